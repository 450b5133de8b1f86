/*
 * Static helpers for building the access record: the HTTP method combined with any override
 * header, and address and port pairs read by HttpRequestUtil, which AccessLogHandler stores as
 * remote and load balancer values.
 */
package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.http.HttpRequestUtil;

import javax.servlet.http.HttpServletRequest;

public class AccessLogUtil {

    public static String getMethod(HttpServletRequest request) {

        String method = request.getMethod();

        String overRideMethod = request.getHeader("X-HTTP-Method-Override");
        if (overRideMethod != null) {
            // Example: POST with override DELETE gives "POST-DELETE".
            method = method + "-" + overRideMethod;
        }
        return method;
    }
    
    public static Tuple<String, String> getRemoteAddressInfo(final HttpServletRequest request) {
        return HttpRequestUtil.getRemoteIPInfo(request);
    }
    
    public static Tuple<Integer, Integer> getRemotePortInfo(final HttpServletRequest request) {
        return HttpRequestUtil.getRemotePortInfo(request);
    }
}
