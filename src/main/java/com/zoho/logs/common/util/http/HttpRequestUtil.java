/*
 * Reports a servlet request's client address and port, preferring the values forwarded in the
 * LB_SSL_REMOTE_IP_HEADER_NAME and LB_REMOTE_PORT headers. Each result is a Tuple of the effective
 * value and the directly connected peer's value, and the second element is null when no header was
 * sent.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.common.util.containers.Tuple;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestUtil {

    public static final String LB_SSL_REMOTE_IP_HEADER_NAME = System.getProperty("com.zoho.lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP");
    public static final String LB_REMOTE_PORT = "LB_REMOTE_PORT";
    
    public static Tuple<String, String> getRemoteIPInfo(HttpServletRequest request) {
        String remoteAddr = request.getRemoteAddr();
        String lbIP = null;
        if (request.getHeader(LB_SSL_REMOTE_IP_HEADER_NAME) != null) {
            lbIP = remoteAddr;
            remoteAddr = request.getHeader(LB_SSL_REMOTE_IP_HEADER_NAME);
        }
        return new Tuple<>(remoteAddr, lbIP);
    }

    public static Tuple<Integer, Integer> getRemotePortInfo(HttpServletRequest request) {
        Integer remotePort = request.getRemotePort();
        Integer lbPort = null;
        if (request.getHeader(LB_REMOTE_PORT) != null) {
            lbPort = remotePort;
            // getIntHeader throws NumberFormatException for a non-integer value.
            remotePort = request.getIntHeader(LB_REMOTE_PORT);
        }
        return new Tuple<>(remotePort, lbPort);
    }

}
