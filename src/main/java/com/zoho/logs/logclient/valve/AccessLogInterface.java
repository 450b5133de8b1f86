/*
 * Declares the application hooks for access logging: callbacks at the start and end of a request,
 * a response string, the path, operation parameter and value and security config method for a
 * request, and a ticket check.
 */
package com.zoho.logs.logclient.valve;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Supplies application specific access log fields.
 * The default implementation is {@link DefaultAccessLogImpl}.
 */
@Deprecated
public interface AccessLogInterface {
    
    void startOfRequest(HttpServletRequest request, HttpServletResponse response);
    
    void endOfRequest(HttpServletRequest request , HttpServletResponse response);
    
    String getResponse(HttpServletRequest request, HttpServletResponse response);
    
    String getPath(HttpServletRequest request);
    
    String getOperationParam(HttpServletRequest request);
    
    String getOperationValue(HttpServletRequest request);
    
    String getSecurityConfigMethod(HttpServletRequest request);
    
    boolean validateTicket(HttpServletRequest request);

}
