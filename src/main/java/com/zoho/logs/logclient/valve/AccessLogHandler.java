/*
 * Builds one "access" log record per HTTP request from a start hook and an end hook.
 * handleStartOfLog resets the per-thread state, records the start time and request ID, and stores
 * the request in IAMLogUtil's thread local. handleEndOfLog works out the status, skips successful
 * health-check URIs, builds a ZLMap in prepareAccessLog and passes it to LogAPI.log. The ZLMap is
 * filled from the request, the response, thread-local values and the configured data provider.
 * init must run first, because it stores the filter configuration, gets the provider and derives
 * the header lists that prepareAccessLog reads. All state is static and shared by every request
 * thread, and both hooks catch and log their own exceptions instead of throwing.
 */
package com.zoho.logs.logclient.valve;

import com.adventnet.iam.security.SecurityLogRequestWrapper;
import com.adventnet.iam.security.SecurityLogResponseWrapper;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.RuntimeLogException;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.valve.Constants.Fields;
import com.zoho.logs.shaded.com.google.common.base.Splitter;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AccessLogHandler {
    
    private static final Logger LOGGER = Logger.getLogger(AccessLogHandler.class.getName());
    
    /**
     * Set by init from AccessLogFactory; every path, param, header, cookie and stream content
     * lookup in prepareAccessLog goes through it, so those calls fail until init has run.
     */
    protected static AccessLogFactory.AccessLogDataProvider accessLogImpl = null;
    
    /**
     * Set by init; populateExcludeAndSecretValues reads its comma separated excludeHeaders and
     * headersAsField entries, so it must be assigned before that call.
     */
    private static Map<String, String> filterConf;
    
    
    /**
     * Matched with endsWith, so a prefixed path such as /ctx/_app/health also counts; these URIs
     * are skipped only when the status is 200 or 300.
     */
    private static final List<String> EXCLUDE_URIS = ImmutableList.of(
        
        "/_app/health",
        "/login/servercheck.jsp",
        "/_app/health/a",
        "/_app/health/b"
    
    );
    private static final String TRACE_ID = "trace_id";
    private static final String LB_SSL_VERSION = "lb_ssl_version";
    private static final String WAF_CLIENT_ID = "waf_client_id";
    
    /**
     * Merged with the configured excludes and lowercased in populateExcludeAndSecretValues;
     * User-Agent and Referer still reach the record as their own fields, and trace_id does through
     * handleWafFields.
     */
    protected static final List<String> EXCLUDE_HEADERS = ImmutableList.of("Cookie", "Set-Cookie", "Set-Cookie2",
        "User-Agent", "Referer", TRACE_ID);
    
    public static void handleEndOfLog(HttpServletRequest request,HttpServletResponse response) {
        try {

            // Uses getStatus, so a filter exception reported with status 200 counts as 500 and is
            // never skipped as a health check.
            int status = getStatus(request, response);
            if (status == 200 || status == 300) {
                if (isSkipLogging(request.getRequestURI())) {
                    // The exclude meter is updated only when the agent config asks for it; the
                    // request is skipped either way.
                    if (AgentConfigManager.isExcludeUrlMetricsToBeUpdated()) {
                        AgentMetrics.markMeterExclude("access", DateUtil.getCurrentTimeMillis());
                    }
                    return;
                }
            }
            ZLMap accessLog = prepareAccessLog(request,response);
            try {
                // A null record means the provider had no request and response wrapper pair for
                // this request.
                if (accessLog != null) {
                    LogAPI.log("access", accessLog);
                } else {
                    LOGGER.log(Level.SEVERE, "Access log not logged.", new RuntimeLogException(LogException.LogErrorCodes.ERROR, "SecurityLogRequest Wrapper not available for this request. Requests that are not passed via Security Filter will not be logged"));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while adding log record in logmanager queue , thus written in local file", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while construting LogRecord ", e);
        }
    }
    
    
    public static void handleStartOfLog(HttpServletRequest request) {
        try {
            // Clearing first makes the values set below start from empty per-thread state. The
            // request is stored in IAMLogUtil's thread local only as the last step, so if an
            // earlier step throws, it stays null and the IAMLogUtil getters fall back to nothing.
            LogClientThreadLocal.clear(true);
            IAMLogUtil.THREAD_LOCAL.set(null);
            
            LogClientThreadLocal.setWebRequest();
            // prepareAccessLog later reads this start time for both timestamp fields and for
            // time_taken.
            LogClientThreadLocal.setStartTime(DateUtil.getCurrentTimeMillis());
            LOGGER.log(Level.FINE, "Before Request ID Set");
            LogClientThreadLocal.generateRequestIDForNonInstrumentedRequest();
            LOGGER.log(Level.FINE, "After Request ID Set");
            setLogMileStoneVersion(request);
            IAMLogUtil.THREAD_LOCAL.set(request);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in AccessLogFilter - AccessLogHandler-->handleStartOfLog", e);
        }
        
    }
    
    /**
     * The order matters: filterConf must be set before populateExcludeAndSecretValues reads it,
     * and both hooks need the provider assigned here.
     */
    public static void init(final Map<String, String> accessConf) throws Exception {
        LOGGER.log(Level.FINER, "Access Configuration is {0}", accessConf);
        AccessLogHandler.filterConf = accessConf;
        AccessLogHandler.accessLogImpl = AccessLogFactory.getAccessLogDataProvider();
        LogClientUtil.setMIConsumer();
        AccessLogHandler.populateExcludeAndSecretValues();
    }
    
    /**
     * A null URI throws NullPointerException here; handleEndOfLog's outer catch logs it, and no
     * record is written.
     */
    public static boolean isSkipLogging(String requestURI) {
        for (String excludeURI : EXCLUDE_URIS ) {
            if (requestURI.endsWith(excludeURI)) {
                return true;
            }
        }
        return false;
    }
    /**
     * set_cookie is added only when the provider returns a non-empty list.
     */
    private static void addResponseCookieInfo(final HttpServletRequest request, final HttpServletResponse response,ZLMap accessLog) {//No I18N
        ZLList<ZLMap> cookieContent = accessLogImpl.getSetCookieContentForLoggingZLList(request, response);
        if(cookieContent!=null && !cookieContent.isEmpty()) {//No I18N
            accessLog.put(Constants.Fields.SET_COOKIE,cookieContent);
        }
    }
    
    /**
     * Example: attribute true with status 200 gives 500; attribute true with status 404 stays 404;
     * a missing or non-Boolean attribute returns the response status unchanged.
     */
    private static int getStatus(HttpServletRequest request,HttpServletResponse response) {//No I18N
        Object attribute =request.getAttribute(Constants.Attributes.EXCEPTION_IN_FILTER);
        if(attribute instanceof Boolean && (Boolean)attribute  && response.getStatus()==200) {
            return 500;
        }
        return response.getStatus();        
    }
    
    /**
     * The _custom_fields attribute may be a ZLMap or a plain Map, each passed in its own argument
     * position; the thread's custom fields for the access stream are applied afterwards.
     */
    private static void handleCustomFields(ZLMap accessLog, HttpServletRequest request) {
        Object customFields = request.getAttribute("_custom_fields");
        if (customFields instanceof ZLMap) {
            LogClientUtil.setCustomFields(accessLog, (ZLMap)customFields, null);
        } else if (customFields instanceof Map) {
            LogClientUtil.setCustomFields(accessLog, null, (Map)customFields);
        }
        LogClientUtil.setCustomFields(accessLog, LogClientThreadLocal.getCustomFieldsZLMap("access"), null);
    }
    
    /**
     * Both attributes are cast to String, so a value of another type throws ClassCastException,
     * which prepareAccessLog catches without marking the record.
     */
    private static void handleWafFields(final ZLMap accessLog, final HttpServletRequest request) {        
        if (request.getAttribute(WAF_CLIENT_ID) != null) {
            accessLog.put(WAF_CLIENT_ID, (String)request.getAttribute(WAF_CLIENT_ID));
        }
        if (request.getAttribute(TRACE_ID) != null) {
            accessLog.put(TRACE_ID, (String)request.getAttribute(TRACE_ID));
        }        
    }
    
    /**
     * Each configured header with a non-empty value becomes a top-level field named exactly as
     * configured, e.g. header X-Region with value eu gives field X-Region = eu.
     */
    private static void handleHeadersAsField(final SecurityLogRequestWrapper requestWrapper,final ZLMap accessLog) {
        for (String headerName : requestHeadersToLogAsField) {
            String headerValue = accessLogImpl.getHeader(requestWrapper, headerName);
            if (StringUtil.isNotEmpty(headerValue)) {
                accessLog.put(headerName, headerValue);
            }
        }
    }
    
    private static void markException(ZLMap zlMap) {
        zlMap.put(Fields.ZL_EXCEPTION, true);
    }

    /**
     * Example: excludeHeaders "X-Token" and headersAsField "X-Token,X-Region" give an excluded
     * list of x-token, cookie, set-cookie, set-cookie2, user-agent, referer, trace_id, and headers
     * as fields of X-Region and lb_ssl_version.
     */
    private static void populateExcludeAndSecretValues() {
        excludedHeaders =
                ImmutableList.copyOf(prepareExcludeOrSecretValues(Constants.FilterConfigKeys.EXCLUDE_HEADERS, EXCLUDE_HEADERS, true));
        Splitter commaSplitter = Splitter.on(',').omitEmptyStrings();
        List<String> tempList = Lists.newArrayList(commaSplitter.split(filterConf.getOrDefault(Constants.FilterConfigKeys.HEADERS_AS_FIELD, "")));
        tempList.addAll(HEADERS_TO_LOG_AS_FIELD);

        // Names are compared in lower case because excludedHeaders was lowercased; the kept
        // entries keep their original case.
        tempList.removeIf((String header) -> {
            String lowerCase = header.toLowerCase();
            return excludedHeaders.contains(lowerCase);
        });

        requestHeadersToLogAsField = ImmutableList.copyOf(tempList);
        LOGGER.log(Level.INFO, "Populated values {0} : {1} ", new Object[] { excludedHeaders, requestHeadersToLogAsField });
    }
    
    /**
     * Optional steps after the build info each have their own try block, so one failure still
     * yields a record. Request and response header collection is not guarded, so an exception
     * there propagates to handleEndOfLog and nothing is written.
     */
    private static ZLMap prepareAccessLog(final HttpServletRequest request, final HttpServletResponse response) {
        
        // Returns null before any time or field is computed when there is no wrapper pair.
        final Tuple<SecurityLogRequestWrapper, SecurityLogResponseWrapper> requestAndResponseWrapper = accessLogImpl.getRequestAndResponseWrapper(request);
        if(requestAndResponseWrapper == null) {
            return null;
        }

        final long endMillis = DateUtil.getCurrentTimeMillis();
        final long startMillis = LogClientThreadLocal.getStartTime();
        // Example: start 1000 and end 1250 give time_taken 250 ms; both timestamp fields hold the
        // start time, not the end time.
        final long timeTaken = endMillis - startMillis;

        final ZLMap accessLog = new ZLMap();
        
        accessLog.put("_zl_timestamp", startMillis);
        accessLog.put("_zl_received_time", startMillis);
        accessLog.put(Fields.TIME_TAKEN, timeTaken);
        accessLog.put(Fields.THREAD_ID, Thread.currentThread().getId());
        accessLog.put(Fields.REWRITE_ID, LogClientThreadLocal.getReWriteID());
        accessLog.put(Fields.REQ_ID, LogClientThreadLocal.getRequestID());
        accessLog.put(Fields.ZAID, IAMLogUtil.getZAID());
        accessLog.put(Fields.ZOID, IAMLogUtil.getZOID());
        accessLog.put(Fields.ZUID, IAMLogUtil.getZUID());
        accessLog.put(Fields.TICKET_DIGEST, IAMLogUtil.getTicketDigest());
        accessLog.put(Fields.FORWARDED_USER_AGENT, IAMLogUtil.getForwardedUserAgent());
        accessLog.put(Fields.OAUTH_ZID, IAMLogUtil.getOAuthZID());
        
        // IP Fields
        final Tuple<String, String> remoteAddress = AccessLogUtil.getRemoteAddressInfo(request);
        accessLog.put(Fields.REMOTE_IP, remoteAddress.t1());
        accessLog.put(Fields.LB_IP, remoteAddress.t2());

        final Tuple<Integer, Integer> remotePort = AccessLogUtil.getRemotePortInfo(request);
        accessLog.put(Fields.REMOTE_PORT, remotePort.t1());
        accessLog.put(Fields.LB_PORT, remotePort.t2());

        accessLog.put(Fields.INTERNAL_IP, IAMLogUtil.getInternalIP(request));
        
        // getSession(false) never creates a session, so session_id appears only when one already
        // exists.
        final HttpSession session = request.getSession(false);
        if (session != null) {
            accessLog.put(Fields.SESSION_ID, session.getId());
        }
        
        accessLog.put(Fields.PROTOCOL, request.getProtocol());
        accessLog.put(Fields.SERVER_NAME, request.getServerName());
        accessLog.put(Fields.SERVER_PORT, request.getServerPort());
        final String method = AccessLogUtil.getMethod(request);
        accessLog.put(Fields.METHOD, AccessLogUtil.getMethod(request));
        // security_method is added only when the provider's method differs from the combined
        // method string; a provider returning null therefore always adds the field.
        final String configuredMethod = accessLogImpl.getSecurityConfigMethod(request);
        if (!method.equals(configuredMethod)) {
            accessLog.put(Fields.SECURITY_METHOD, accessLogImpl.getSecurityConfigMethod(request));
        }
        accessLog.put(Fields.REQUEST_URI, request.getRequestURI());
        // getContentLength returns -1 when the length is unknown, and bytes_in is then omitted.
        final int contentLength = request.getContentLength();
        if (contentLength != -1) {
            accessLog.put(Fields.BYTES_IN, contentLength);
        }

        accessLog.put(Fields.CONTEXT_PATH, request.getContextPath());
        accessLog.put(Fields.PATH, accessLogImpl.getPath(request));
        accessLog.put(Fields.OPERATION_PARAM, accessLogImpl.getOperationParam(request));
        accessLog.put(Fields.OPERATION_VALUE, accessLogImpl.getOperationValue(request));
        // The status goes through getStatus again, so the filter-exception override matches the
        // one used for skipping.
        accessLog.put(Fields.STATUS, AccessLogHandler.getStatus(request, response));
        accessLog.put(Fields.REFERER, request.getHeader("Referer"));
        accessLog.put(Fields.USER_AGENT, request.getHeader("User-Agent"));
        accessLog.put(Fields.APP_LOG_COUNT, LogClientThreadLocal.getApplicationLogCount());
        // Throttling is recorded as a tag on the message rather than as its own key.
        if(LogClientThreadLocal.isMessageThrottledInThread()) {
            Util.appendTagToMessage(accessLog,Fields.THROTTLED_IN_THREAD);
        }
       
        accessLog.put("build_label", AgentConfigManager.getBuildVersion().getBuildLabel());
        accessLog.put("build_name", AgentConfigManager.getBuildVersion().getBuildName());
        accessLog.put("milestone", AgentConfigManager.getBuildVersion().getMilestoneName());
        handleCustomFields(accessLog, request);
        

        // Failures in params, headers-as-field and stream content set _zl_exception through
        // markException. Cookie and WAF failures are only logged, through LoggerUtil.logPerXMillis
        // with a window of 86400000 ms, which is 24 hours.
        try {
            final Map<String, String[]> params = accessLogImpl.getParams(requestAndResponseWrapper.t1());
            AccessLogFactory.setParamsField(params, request, accessLog);
            
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while processing params", ex);
            AccessLogHandler.markException(accessLog);
        }

        // excludedHeaders is passed so the provider can leave those headers out; an empty list is
        // not added to the record.
        final ZLList requestHeaders = accessLogImpl.getRequestHeaders(requestAndResponseWrapper.t1(), request,
            AccessLogHandler.excludedHeaders);

        if(requestHeaders.size()>0) {
            accessLog.put(Fields.REQUEST_HEADERS, requestHeaders);
        }

        final ZLList responseHeaders = accessLogImpl.getResponseHeaders(requestAndResponseWrapper.t2(), response,
            AccessLogHandler.excludedHeaders);
        if(responseHeaders.size()>0) {
            accessLog.put(Fields.RESPONSE_HEADERS, responseHeaders);
        }
        
        try {
            addResponseCookieInfo(request,response,accessLog);
        }
        catch(Exception ex) {
            LoggerUtil.logPerXMillis(LOGGER, Level.SEVERE, "Exception while adding response cookie info", ex, "access", 86400000L);
        }

        try {
            AccessLogHandler.handleWafFields(accessLog, request);
        }
        catch(Exception ex) {
            LoggerUtil.logPerXMillis(LOGGER,Level.SEVERE,"Exception while adding WAF Fields",ex,"access",86400000L);
        }

        try {
            AccessLogHandler.handleHeadersAsField(requestAndResponseWrapper.t1(), accessLog);
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception while processing headers as fields",ex);
            AccessLogHandler.markException(accessLog);
        }
        
        try {
            setStreamContent(request, accessLog);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while Obtaining steam content",e);
            AccessLogHandler.markException(accessLog);
        }
        // The encoding is recorded only when it equals "UTF-8" exactly, so null, other charsets
        // and lowercase utf-8 are all left out.
        final String encoding = request.getCharacterEncoding();
        if (StringUtil.isNotEmpty(encoding) && encoding.equals(StandardCharsets.UTF_8.name())) {
            accessLog.put(Fields.ENCODING, encoding);
        }

        return accessLog;
    }
    
    
    /**
     * Example: key value "A,,b" with defaults [C] gives [a, b, c] when toLower is true.
     * Lists.transform returns a lazy view, which the caller copies into an ImmutableList.
     */
    private static List<String> prepareExcludeOrSecretValues(final String key, final Collection<String> additionalValues,
        final boolean toLower) {
        
        Splitter commaSplitter = Splitter.on(',').omitEmptyStrings();
        List<String> tempList = Lists.newArrayList(commaSplitter.split(filterConf.getOrDefault(key, "")));
        tempList.addAll(additionalValues);
        
        if (toLower) {
            return Lists.transform(tempList, String::toLowerCase);
        }
        
        return tempList;
    }

    private static void setLogMileStoneVersion(HttpServletRequest request) {
        // Every request passing through handleStartOfLog carries this attribute with the value 2.
        request.setAttribute("ZLOGS_VERSION",AccessLogHandler.ZLOGS_VERSION);
        
    }

    private static void setStreamContent(HttpServletRequest request, ZLMap accessLog) {
        Object streamContent = accessLogImpl.getStreamContent(request);
        if (streamContent != null) {
            // Any non-null provider value is stored as its String.valueOf text.
            accessLog.put(Fields.STREAM_CONTENT, String.valueOf(streamContent));
        }
    }

    static final int ZLOGS_VERSION = 2;
    /**
     * This list and the next stay null until init calls populateExcludeAndSecretValues.
     */
    private static List<String> excludedHeaders = null;
    private static List<String> requestHeadersToLogAsField = null;
    /**
     * Appended to the configured headers-as-field list unless that header name is excluded.
     */
    private static final List<String> HEADERS_TO_LOG_AS_FIELD = ImmutableList.of(LB_SSL_VERSION);

}
