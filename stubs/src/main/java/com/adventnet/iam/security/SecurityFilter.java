// Stand-in for the IAM security framework (not on any registry): a servlet filter that wraps the
// request and response for the access log and exposes the matched URL rule as request attributes.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Init params (both optional): "context-name" (default "ROOT"), the FILTER_INSTANCES key whose URL
 * rules are matched; "rule-file", a rule file (see RuleSetParser) loaded under that key at init.
 */
public class SecurityFilter implements Filter {

    private String contextName = "ROOT";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (filterConfig.getInitParameter("context-name") != null) {
            contextName = filterConfig.getInitParameter("context-name");
        }
        String ruleFile = filterConfig.getInitParameter("rule-file");
        if (ruleFile != null) {
            SecurityFilterProperties properties = new SecurityFilterProperties();
            try {
                RuleSetParser.initSecurityRules(properties, new File(ruleFile));
            } catch (Exception e) {
                throw new ServletException("Unable to read security rules from " + ruleFile, e);
            }
            SecurityFilterProperties.FILTER_INSTANCES.put(contextName, properties);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        SecurityLogRequestWrapper requestWrapper = new SecurityLogRequestWrapper(request);
        SecurityLogResponseWrapper responseWrapper = new SecurityLogResponseWrapper((HttpServletResponse) servletResponse);
        request.setAttribute(SecurityLogRequestWrapper.class.getName(), requestWrapper);
        request.setAttribute(SecurityLogResponseWrapper.class.getName(), responseWrapper);

        ActionRule actionRule = getActionRule(request);
        if (actionRule != null) {
            request.setAttribute("urlrule", actionRule);
            request.setAttribute("method", actionRule.getMethod());
            request.setAttribute("path", actionRule.getPath());
            request.setAttribute("operation-param", actionRule.getOperationParam());
            request.setAttribute("operation-value", actionRule.getOperationValue());
        }
        chain.doFilter(requestWrapper, responseWrapper);
    }

    /**
     * The action for the request's path within its context and its method; when the rule has an
     * operation parameter, the request's value of that parameter selects the action.
     */
    private ActionRule getActionRule(HttpServletRequest request) {
        SecurityFilterProperties properties = SecurityFilterProperties.getInstance(contextName);
        if (properties == null) {
            return null;
        }
        URLRule urlRule = properties.getURLRule(request.getRequestURI().substring(request.getContextPath().length()));
        if (urlRule == null) {
            return null;
        }
        ActionRule actionRule = urlRule.getActionRule(request.getMethod(), null);
        if (actionRule != null && actionRule.getOperationParam() != null) {
            actionRule = urlRule.getActionRule(request.getMethod(), request.getParameter(actionRule.getOperationParam()));
        }
        return actionRule;
    }

    @Override
    public void destroy() {
    }
}
