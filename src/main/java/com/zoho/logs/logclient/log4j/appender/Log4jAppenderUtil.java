/*
 * Turns log4j and log4j2 events, wrapped as Log4jLogEventBase, into ZLMap records, and holds the
 * helpers the appenders use for configuration and for locating a log call's source. formLogZLMap
 * reads the flags that setExcludeFields and setWhitelistingFields store on Log4jProperties to
 * decide which fields go in. getSource finds a caller frame by walking a freshly captured stack
 * past the logger implementation and any wrapper frames. Request id, custom fields and thread id
 * come from the thread running formLogZLMap.
 */
package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ThrowablesUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.log4j.appender.event.Log4jLogEventBase;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.handlers.Log4jProperties;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.valve.IAMLogUtil;
import com.zoho.logs.shaded.com.google.common.base.Splitter;
import com.zoho.logs.shaded.com.google.common.base.Throwables;
import com.zoho.logs.shaded.com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Log4jAppenderUtil {

    /**
     * It converts the log into Zlmap object
     */
    public static ZLMap formLogZLMap(Log4jLogEventBase event, Log4jProperties properties) {
        ZLMap log = new ZLMap();
        log.put("_zl_timestamp", event.getTimeMillis());
        log.put(Log4jConstants.LEVEL, event.getLevel());
        if(properties.isLoggerNameNeeded()) {
            log.put(Log4jConstants.LOGGER_NAME, event.getLoggerName());
        }
        if (properties.isThreadNameNeeded()) {
            log.put(Log4jConstants.THREAD_NAME, event.getThreadName());
        }
        if (properties.isThreadIdNeeded()) {
            // Unlike the thread name, which the event supplies, this is the id of the thread
            // building the map, which differs from the logging thread when an async appender calls
            // in.
            log.put(Log4jConstants.THREAD_ID, Thread.currentThread().getId());
        }
        if (properties.isZuidNeeded()) {
            log.put(Log4jConstants.ZUID, IAMLogUtil.getZUID());
        }
        if (properties.isReqIDNeeded()) {
            log.put(Log4jConstants.REQID, LogClientThreadLocal.getRequestID());
        }
        if (properties.getCategory() != null) {
            log.put("_zl_category", properties.getCategory());
        }
        log.put(Log4jConstants.MESSAGE, event.getMessage());

        if (properties.isClassNameNeeded() || properties.isMethodNameNeeded()) {
            StackTraceElement traceElement = null;
            // The event's source is fetched only when wrapper frames must be skipped or line
            // numbers are on, and only when a class or method name is wanted, so excluding both
            // names also drops line_no.
            if (event.getLoggerWrapperLevel() != 0 || AgentConfig.isLogLineNumberEnabled()) {
                traceElement = event.getSource();
                fillLineNoIfNeeded(traceElement, log);
            }

            // traceElement is null when no logger frame is on this thread's stack (an async
            // appender's thread), and the event's class and method are used then. A logp frame
            // lies inside the JUL logger, so for logp they are used too.
            if (event.getLoggerWrapperLevel() != 0 && traceElement != null && !traceElement.getMethodName().equals(Log4jConstants.JUL_LOGP_METHOD_NAME)) {
                populateLogSourceFromTrace(properties, traceElement, log);
            } else {
                populateLogSourceFromEvent(properties, event, log);
            }
        }

        Throwable throwable = event.getThrown();
        if (throwable != null) {
            log.put("throwable", Throwables.getStackTraceAsString(throwable));
        } else {
            log.remove("throwable");
        }

        log.put("build_label", AgentConfigManager.getBuildVersion().getBuildLabel());
        log.put("build_name", AgentConfigManager.getBuildVersion().getBuildName());
        log.put("milestone", AgentConfigManager.getBuildVersion().getMilestoneName());
        LogClientUtil.setCustomFields(log,
                LogClientThreadLocal.getCustomFieldsZLMap(properties.getLogtypeName()),
                LogClientThreadLocal.getCustomFields());
        return log;
    }

	/**
	 * This method will return the correct Source of the tracestack
	 *
	 * @param loggerImplementationClassName - logger implementation class name
	 * @param loggerWrapperLevel - number of wrapper frames above the logger implementation
	 * @return - Correct source of the trace
	 */
	public static StackTraceElement getSource(String loggerImplementationClassName, int loggerWrapperLevel) {

		StackTraceElement returnTrace = null;

		try {
			// The Throwable only captures the current stack and is never thrown.
			Throwable stackCapture = new Throwable();
			List<StackTraceElement> stacks = ThrowablesUtil.lazyStackTrace(stackCapture);
			int depth = stacks.size();
			// The walk goes from the outermost frame inward, so the first logger-implementation
			// frame met is the outermost one, where the application called in; index 0 is never
			// examined.
			for(int i= depth-1;i != 0; i--) {

				StackTraceElement trace = stacks.get(i);
				String className = trace.getClassName();

				// If logger was "java.util.logging.Logger" via logp, we get it here
				if(className.equals(Log4jConstants.JUL_LOGGER_CLASS_NAME) && trace.getMethodName().equals(Log4jConstants.JUL_LOGP_METHOD_NAME)){
					// A JUL logp frame met before any logger frame is returned as is; formLogZLMap
					// recognises it by its method name and falls back to the event's source.
					return trace;
				}

				if (className.equals(loggerImplementationClassName)) {

					// The frame after the logger frame is its caller, and each wrapper level skips
					// one more frame: with depth 10, a logger frame at 4 and wrapper level 2, the
					// target is 7.
					int targetIndex = i + 1 + loggerWrapperLevel;

					if (targetIndex >= depth) {
						// If the wrappers would run past the outermost frame, only the direct
						// caller is used: depth 6, i 4 and level 2 give 7, which is cut back to 5.
						// A match at the outermost frame still yields index depth, and the get
						// throws into the catch below, so null is returned.
						targetIndex -= loggerWrapperLevel;
					}

					returnTrace = stacks.get(targetIndex);
					break;
				}
			}

		} catch (Exception e) {} // To prevent from trace getters from creating any exceptions

		// The result is null when neither a logp frame nor the implementation class was found.
		return returnTrace;

	}

    public static void handleCustomFields(JSONObject appMsg, Map<String, Object> customFields){
        if(customFields == null){
            return;
        }
        Iterator<Map.Entry<String,Object>> it = customFields.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Object> pairs = it.next();
            String key = pairs.getKey();
            Object val = pairs.getValue();
            // Entries are copied in map order, and a key already present in appMsg is overwritten.
            appMsg.put(key, val);
        }
    }

    /**
     * Taking the provided comma separated exclude fields
     * and setting required values to be sent as post field
     * Any invalid fields will be ignored.
     * Fields are not case sensitive.
     *
     * @param excludeFields comma separated field names to exclude
     * @param properties properties to update
     */
    public static void setExcludeFields(String excludeFields, Log4jProperties properties) {

        if (excludeFields == null) {
            return;
        }

        // The list is lowercased and split on commas without trimming, so a name with surrounding
        // spaces does not match and is ignored like any unknown name.
        Iterable<String> split = Splitter.on(',').split(excludeFields.toLowerCase());
        Set<String> set = Sets.newHashSet(split);

        // Every call sets all five flags, so any field left out of the list becomes needed again:
        // "ClassName,threadId" turns off class name and thread id and turns on method, logger and
        // thread name.
        properties.setClassNameNeeded(!set.remove("classname"));
        properties.setMethodNameNeeded(!set.remove("methodname"));
        properties.setLoggerNameNeeded(!set.remove("loggername"));
        properties.setThreadNameNeeded(!set.remove("threadname"));
        properties.setThreadIdNeeded(!set.remove("threadid"));

    }

    public static void setWhitelistingFields(String whitelistingfields, Log4jProperties conf) {

        if (whitelistingfields == null) {
            return;
        }

        Iterable<String> split = Splitter.on(',').split(whitelistingfields.toLowerCase());
        Set<String> set = Sets.newHashSet(split);

        // This is the reverse of exclusion: zuid and req_id are sent only when listed, and a call
        // whose list lacks one of them turns it off.
        conf.setZuidNeeded(set.remove(Log4jConstants.ZUID));
        conf.setReqIDNeeded(set.remove(Log4jConstants.REQID));

    }

    private static void populateLogSourceFromTrace(Log4jProperties properties, StackTraceElement traceElement, ZLMap log) {
        if (properties.isClassNameNeeded()) {
            log.put(Log4jConstants.CLASS_NAME, traceElement.getClassName());
        }
        if (properties.isMethodNameNeeded()) {
            log.put(Log4jConstants.METHOD_NAME, traceElement.getMethodName());
        }
    }

    private static void populateLogSourceFromEvent(Log4jProperties properties, Log4jLogEventBase event, ZLMap log) {
        if (properties.isClassNameNeeded()) {
            log.put(Log4jConstants.CLASS_NAME, event.getClassName());
        }
        if (properties.isMethodNameNeeded()) {
            log.put(Log4jConstants.METHOD_NAME, event.getMethodName());
        }
    }

    private static void fillLineNoIfNeeded(StackTraceElement traceElement, ZLMap log) {
        // A logp frame gets no line_no, because its line number belongs to the logger's own code.
        if (traceElement != null && AgentConfig.isLogLineNumberEnabled() && !traceElement.getMethodName().equals(Log4jConstants.JUL_LOGP_METHOD_NAME)) {
            log.put(Log4jConstants.LINE_NO, traceElement.getLineNumber());
        }
    }

}
