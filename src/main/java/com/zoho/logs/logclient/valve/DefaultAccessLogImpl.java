/*
 * Default AccessLogInterface implementation: the lifecycle hooks do nothing, the ticket check
 * always passes, and the path and operation getters return null whenever the request has no
 * urlrule attribute.
 */
package com.zoho.logs.logclient.valve;

import com.adventnet.iam.security.ActionRule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the default implementation class of {@link AccessLogInterface}.
 * Path and operation values are read from the request's URL rule.
 */

@Deprecated
public class DefaultAccessLogImpl implements AccessLogInterface{


    @Override
    public void startOfRequest(HttpServletRequest request, HttpServletResponse response) {
        //Nothing to do by default
    }

    @Override
    public void endOfRequest(HttpServletRequest request, HttpServletResponse response) {
        //Nothing to do by default
    }
    
    @Override
    public String getResponse (HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    /**
     * A missing urlrule attribute yields null; a value of any other type than ActionRule throws
     * ClassCastException.
     */
    private static ActionRule getActionRule(HttpServletRequest request) {
        return (ActionRule) request.getAttribute("urlrule");
    }

    @Override
    public String getPath(HttpServletRequest request) {
        ActionRule actionRule = getActionRule(request);
        if (actionRule == null) {
            return null;
        }
        return actionRule.getPath();
    }

    @Override
    public String getOperationParam(HttpServletRequest request) {
        ActionRule actionRule = getActionRule(request);
        if (actionRule == null) {
            return null;
        }
        return actionRule.getOperationParam();
    }

    @Override
    public String getOperationValue(HttpServletRequest request) {
        ActionRule actionRule = getActionRule(request);
        if (actionRule == null) {
            return null;
        }
        return actionRule.getOperationValue();
    }

    @Override
    public boolean validateTicket(HttpServletRequest request) {
        // Every request is accepted, because no ticket is inspected.
        return true;
    }

    @Override
    public String getSecurityConfigMethod(HttpServletRequest request) {
        // Because this is null, AccessLogHandler adds security_method to every record when this
        // implementation supplies the method.
        return null;
    }
}
