// Stand-in for the IAM security framework (not on any registry): a servlet filter that wraps the
// request and response for the access log and puts the wrappers on the request as attributes.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        SecurityLogRequestWrapper requestWrapper = new SecurityLogRequestWrapper(request);
        SecurityLogResponseWrapper responseWrapper = new SecurityLogResponseWrapper((HttpServletResponse) servletResponse);
        request.setAttribute(SecurityLogRequestWrapper.class.getName(), requestWrapper);
        request.setAttribute(SecurityLogResponseWrapper.class.getName(), responseWrapper);
        chain.doFilter(requestWrapper, responseWrapper);
    }

    @Override
    public void destroy() {
    }
}
