/*
 * Resolves identity values for the access record. Most getters first read LogClientThreadLocal and
 * fall back to an IAM_ request attribute on the request held in THREAD_LOCAL.
 * AccessLogHandler.handleStartOfLog stores that request, so the fallback works only on the thread
 * handling it; getInternalIP instead uses the request passed in.
 */
package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import javax.servlet.http.HttpServletRequest;

public class IAMLogUtil {

    /**
     * Cleared and then set to the current request by AccessLogHandler.handleStartOfLog.
     */
    static final ThreadLocal<HttpServletRequest> THREAD_LOCAL = new ThreadLocal<>();

    private static class IAMRequestAttributeNames { // No I18N
        // Do not modify the names
        public static final String ZAID = "IAM_ZAID"; // No I18N
        public static final String ZOID = "IAM_ZOID"; // No I18N
        public static final String ZUID = "IAM_ZUID"; // No I18N
        public static final String TICKET_DIGEST = "IAM_TICKET"; // No I18N
        public static final String FORWARDED_USER_AGENT = "IAM_FORWARDED_USER_AGENT"; // No I18N
        public static final String INTERNAL_IP = "IAM_INTERNAL_IP"; // No I18N
        public static final String OAUTH_ZID = "IAM_OAUTH_ZID";
    }

    public static String getZAID() {

        String zaid = LogClientThreadLocal.getZAID();

        final HttpServletRequest request = THREAD_LOCAL.get();
        if (zaid == null && request != null) {
            zaid = (String) request.getAttribute(IAMRequestAttributeNames.ZAID);
        }

        return zaid;
    }

    public static String getZOID() {

        String zoid = LogClientThreadLocal.getZOID();

        final HttpServletRequest request = THREAD_LOCAL.get();
        if (zoid == null && request != null) {
            zoid = (String) request.getAttribute(IAMRequestAttributeNames.ZOID);
        }

        return zoid;
    }

    /**
     * A ZUID attribute string is parsed as a long; an empty or missing one leaves the result null,
     * and a non-numeric one throws NumberFormatException.
     */
    public static Long getZUID() {

        Long zuid = LogClientThreadLocal.getZUID();

        final HttpServletRequest request = THREAD_LOCAL.get();
        if (zuid == null && request != null) {
            final String zuidString = (String) request.getAttribute(IAMRequestAttributeNames.ZUID);
            if (StringUtil.isNotEmpty(zuidString)) {
                zuid = Long.parseLong(zuidString);
            }
        }

        return zuid;
    }

    public static String getTicketDigest() {

        String ticketDigest = LogClientThreadLocal.getTicket();

        final HttpServletRequest request = THREAD_LOCAL.get();
        if (ticketDigest == null && request != null) {
            ticketDigest = (String) request.getAttribute(IAMRequestAttributeNames.TICKET_DIGEST);
        }

        return ticketDigest;
    }

    static String getForwardedUserAgent() {

        String forwardedUA = LogClientThreadLocal.getForwardedUserAgent();

        final HttpServletRequest request = THREAD_LOCAL.get();
        if (forwardedUA == null && request != null) {
            forwardedUA = (String) request.getAttribute(IAMRequestAttributeNames.FORWARDED_USER_AGENT);
        }

        return forwardedUA;
    }
    
    /**
     * Checked in order: thread-local value, then the IAM_INTERNAL_IP attribute, then the raw
     * x-forwarded-for header, which may list several addresses separated by commas.
     */
    static String getInternalIP(HttpServletRequest request) {
        
        String internalIP = LogClientThreadLocal.getInternalIP();
        if (internalIP == null) {
            internalIP = (String) request.getAttribute(IAMRequestAttributeNames.INTERNAL_IP);
        }
        if (internalIP == null) {
            return request.getHeader("x-forwarded-for");
        }
        return internalIP;
    }
    
    /**
     * Unlike the other getters, this one has no LogClientThreadLocal value to try, so only the
     * request attribute is read.
     */
    static String getOAuthZID() {
        final HttpServletRequest request = THREAD_LOCAL.get();
        String oAuthZID = null;
        if (request != null) {
            oAuthZID = (String) request.getAttribute(IAMRequestAttributeNames.OAUTH_ZID);
        }
        return oAuthZID;
    }

}
