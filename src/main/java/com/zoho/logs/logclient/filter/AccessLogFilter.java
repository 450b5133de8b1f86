/*
 * Brackets each HTTP request with AccessLogHandler start and end calls when the log agent is
 * enabled, and otherwise passes requests straight down the chain. Requests that
 * LogAgentRequestHandler.executeOnMatch claims are answered there and never reach the chain or the
 * access log. All instances share one initialisation guarded by INIT_LOCK. The first successful
 * init hands the filter's init parameters to AccessLogHandler, and later instances only add to
 * INSTANCE_COUNT. When the last counted instance is destroyed, the shared flag is cleared so that
 * a later init configures the handler again.
 */
package com.zoho.logs.logclient.filter;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.valve.AccessLogHandler;
import com.zoho.logs.logclient.valve.LogAgentRequestHandler;
import com.zoho.logs.shaded.com.google.common.collect.Iterators;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that records access logs through {@link AccessLogHandler}.
 *
 */
public class AccessLogFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(AccessLogFilter.class.getName());
    /**
     * Shared by every instance and set only after AccessLogHandler.init returns, so a failed
     * attempt leaves it false and the next instance's init tries again.
     */
    private static boolean init = false;
    /**
     * Counts the instances that passed the enabled check in init and have not yet been destroyed.
     */
    private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger();
    private static final Object INIT_LOCK = new Object();
    /**
     * Whether this instance added itself to INSTANCE_COUNT in init.
     */
    private boolean counted = false;

    public AccessLogFilter() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        if (!AgentConfigManager.isLogAgentEnabled()) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        if (LogAgentRequestHandler.executeOnMatch(request, response)) {
            return;
        }

        // Start and end are paired: once start runs, the finally block below calls end whether the
        // chain returns or throws.
        AccessLogHandler.handleStartOfLog(request);
        try {
            chain.doFilter(servletRequest, servletResponse);
        } catch (Exception e){
            // mark the request as failed inside the filter chain, then let the exception propagate
            request.setAttribute("ZLOGS_EXCEPTION_IN_FILTER", true);
            // Rethrowing the caught Exception compiles because Java's precise rethrow limits it to
            // the IOException, ServletException or unchecked exceptions that the chain can throw.
            throw e;
        } finally {
            AccessLogHandler.handleEndOfLog(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            if (!AgentConfigManager.isLogAgentEnabled()) {
                return;
            }
            synchronized (INIT_LOCK) {
                INSTANCE_COUNT.getAndIncrement();
                // This is set before the checks below, so destroy also decrements the count for an
                // instance whose initialisation then throws.
                counted = true;
                if (init) {
                    LOGGER.log(Level.INFO, "AccessLogHandler already inited");
                    return;
                }
                String value = filterConfig.getInitParameter("exclude");
                if (value != null) {
                    throw new LogException(LogException.LogErrorCodes.ERROR,
                            "AccessLogFilter configuration contains invalid init params. Check here for more details - > https://learn.example/portal/team/logs/manual/logagent/article/web-xml");
                }
                UnmodifiableIterator<String> nameItr = Iterators.forEnumeration(filterConfig.getInitParameterNames());
                Map<String, String> filterConf = Maps.toMap(nameItr, filterConfig::getInitParameter);
                LOGGER.log(Level.INFO, "AccessLogHandler init called {0}", filterConf);
                AccessLogHandler.init(filterConf);
                init = true;
            }
        } catch (LogException logException) {
            throw new ServletException(logException);
        } catch (Exception e) {
            // Other failures are only logged, so the container still puts the filter in service
            // with init left false.
            LOGGER.log(Level.SEVERE, "Exception while initialising AccessLogHandler ", e);
        }
    }

    @Override
    public void destroy() {
        if (!counted) {
            return;
        }
        counted = false;
        // Only the last counted instance resets init, which lets a later init configure
        // AccessLogHandler again.
        if (INSTANCE_COUNT.get() == 1) {
            init = false;
            LOGGER.log(Level.INFO, "Closing the LogManager");
        }
        INSTANCE_COUNT.getAndDecrement();
    }
}
