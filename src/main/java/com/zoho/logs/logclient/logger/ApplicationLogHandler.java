/*
 * java.util.logging handler that turns each published LogRecord into a ZLMap and passes it to
 * LogAPI under the "application" type. While the log agent is enabled, the first construction or
 * publish attaches one shared forwarding handler to the log client's own package loggers. A class
 * lock and a static flag guard this so it happens once. A record is built in a fixed order: line
 * number, logger and thread attributes, message and parameters, build details, user and request
 * identity, then custom fields. Most steps catch their own failures, so one bad field does not
 * drop the record.
 */
package com.zoho.logs.logclient.logger;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.RuntimeLogException;
import com.zoho.logs.common.format.LogMessageFormat;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.ThrowablesUtil;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.handlers.UDPFwdLogServerLocalFileHandler;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.valve.IAMLogUtil;
import com.zoho.logs.shaded.com.google.common.base.Throwables;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ApplicationLogHandler extends Handler {
	
	
	/**
	 * Field names used in the ZLMap sent for each record.
	 */
	private static final class ApplicationLogKeys {
        private static final String WAR_NAME = "war_name";
        private static final String MESSAGE_PARAMS = "message_params";
        private static final String TICKET_DIGEST = "ticket_digest";
        private static final String LOGGER_KEY = "logger_key";
        private static final String ZUID = "zuid";
        private static final String LINE_NO = "line_no";
        private static final String LOGGER_NAME = "logger_name";
        private static final String CLASS_NAME = "class_name";
        private static final String THREAD_ID = "thread_id";
        private static final String THREAD_NAME = "thread_name";
        private static final String VALUE = "value";
        private static final String THROWABLE = "throwable";
        private static final String MESSAGE = "message";
        private static final String LEVEL = "level";
        private static final String REQ_ID = "req_id";
        private static final String INDEX = "index";
        private static final String METHOD = "method";
    }

    /**
     * Always available, unlike logger below; used for publish failures and for template-format
     * warnings.
     */
    private static final Logger LOGGER = Logger.getLogger(ApplicationLogHandler.class.getName());
    /**
     * Set only on the constructor path. It stays null if the agent was disabled when the handler
     * was built, in which case the constructor does nothing else and setup waits for the first
     * publish. It is also null when the name is empty.
     */
    private static String warName = null;
    /**
     * Set once the package loggers are wired to the forwarding handler. publish reads it outside
     * the lock as a quick check, which is why it is volatile.
     */
    public static volatile boolean isAgentHandlerInitialized=false;
    /**
     * Null until initializeLogsAgentHandler succeeds, so populate-step errors before then are not
     * logged.
     */
    private static Logger logger = null;
    
	private static final List<String> ZOHOLOGS_PACKAGES = new ArrayList<String>() {
		{
			add("com.zoho.logs.logclient");
			add("com.zoho.logs.manager");
			add("com.zoho.logs.common");
		}
	};
    
	public ApplicationLogHandler() {
		
		if (AgentConfigManager.isLogAgentEnabled()) {
			initializeLogsAgentHandler();
		} else {
			return;
		}
	
		initializeWarName();
	}
	private void initializeWarName() {
				try {
					// Empty names are stored as null. The exception is rethrown only while logger
					// is still null, that is, while agent setup has not completed.
					warName = StringUtil.isEmpty(Util.getWarName()) ? null : Util.getWarName();
				} catch (Exception e) {
					if (logger != null) {
						logger.log(Level.SEVERE, "Exception while Handler init", e);
					} else {
						throw e;
					}
				}
	}
	
	 private void initializeLogsAgentHandler() {
	        // Route the log client's own package loggers only to the forwarding handler
	        synchronized (ApplicationLogHandler.class) {
	        if (!isAgentHandlerInitialized) {
	        	try {
	        		UDPFwdLogServerLocalFileHandler udpHandler = new UDPFwdLogServerLocalFileHandler();

					for (String logger : ZOHOLOGS_PACKAGES) {
						Logger logclientLogger = Logger.getLogger(logger);
						// With parent handlers off, records from these packages reach only
						// udpHandler and not the handlers on the root logger.
						logclientLogger.setUseParentHandlers(false);
						logclientLogger.addHandler(udpHandler);
					}
	                logger = Logger.getLogger(ApplicationLogHandler.class.getName());
	                // If anything above throws, the flag stays false and the next publish tries
	                // again. While logger is still null, that failure goes unlogged.
	                isAgentHandlerInitialized = true;
	            } catch (Exception e) {
	            	if(logger!=null) {
	            		logger.log(Level.SEVERE, "Exception while LogAgent Handler init", e);
	            	}
	            }
	        }
	        }
	    }
	

	private static void populateLoggerAttributes(LogRecord lc, ZLMap appMsg) {
		String className = null;
		String loggerName = null;
		String method = null;
		try {
			className = lc.getSourceClassName();
			loggerName = lc.getLoggerName();
			method = lc.getSourceMethodName();
			appMsg.put(ApplicationLogKeys.CLASS_NAME, className);
			// logger_name is sent only when it adds information. For example, class "com.a.B" with
			// logger "com.a.B" gives only class_name, while logger "app" gives both.
			if (StringUtil.isEmpty(className) || !className.equals(loggerName)) {
				appMsg.put(ApplicationLogKeys.LOGGER_NAME, loggerName);
			}
			appMsg.put(ApplicationLogKeys.METHOD, method);
			// Thread id and name come from the thread calling publish, not from the LogRecord.
			Thread thread = Thread.currentThread();
			appMsg.put(ApplicationLogKeys.THREAD_ID, thread.getId());
			appMsg.put(ApplicationLogKeys.THREAD_NAME, thread.getName());
			appMsg.put("_zl_process_id", Util.getProcessID());
			appMsg.put(ApplicationLogKeys.WAR_NAME, warName);
			appMsg.put(ApplicationLogKeys.LEVEL, lc.getLevel().getName());
			// Both timestamps take the record's creation time. A failure partway through leaves
			// the fields already put in place.
			appMsg.put("_zl_timestamp", lc.getMillis());
			appMsg.put("_zl_received_time", lc.getMillis());
		} catch (Exception e) {
			if (logger != null) {
				logger.log(Level.SEVERE, "Exception while populating logger attributes", e);
			}
		}
	}

	private static void populateLogMessgae(LogRecord lc, Throwable throwable, ZLMap appMsg) {
		String message = null;
		try {
			// The message stays the raw template unless local formatting below succeeds; a
			// template that fails still goes out as raw text.
			message = lc.getMessage();
			Object[] prms = lc.getParameters();
			if (prms != null && prms.length > 0) {
				// In local mode the parameters are substituted into the text. Otherwise the
				// template is sent unchanged and each argument index it uses is sent separately as
				// message_params.
				if (AgentConfigManager.isLocal()) {
					LogMessageFormat logFormat = new LogMessageFormat(message);
					message = logFormat.format(prms);
				} else {
					LogMessageFormat logFormat = new LogMessageFormat(message);
					ZLList<ZLMap> messageParams = getMessageParamZLList(logFormat.getArgumentIndexes(), prms);
					if (messageParams.size() != 0) {
						appMsg.put(ApplicationLogKeys.MESSAGE_PARAMS, messageParams);
					}
				}
			}
		} catch (Exception e) {
			// Builds a context string of the form exception:class.method:line::template. line_no
			// is present only because fillLineNo ran earlier in getAsZLMap.
			String lineNo = appMsg.contains(ApplicationLogKeys.LINE_NO)
					? String.valueOf(appMsg.get(ApplicationLogKeys.LINE_NO)) : "N/A";
			StringBuilder sb = new StringBuilder(e.toString()).append(":");
			sb.append(appMsg.get(ApplicationLogKeys.CLASS_NAME)).append(".")
					.append(appMsg.get(ApplicationLogKeys.METHOD));
			sb.append(":").append(lineNo);
			sb.append(":").append(":").append(message);
			LoggerUtil.logPerMinute(LOGGER, Level.WARNING, "Unable to format message",
					new RuntimeLogException(LogException.LogErrorCodes.INVALID_VALUE, sb.toString(), e), "INVALID_TEMPLATE");
		}
		if (message != null) {
			appMsg.put(ApplicationLogKeys.MESSAGE, message);
		}
		if (throwable != null) {
			appMsg.put(ApplicationLogKeys.THROWABLE, getThrowable(throwable));

		}
	}

	private static void populateBuildDetails(ZLMap appMsg) {
		try {
			appMsg.put("build_label", AgentConfigManager.getBuildVersion().getBuildLabel());
			appMsg.put("build_name", AgentConfigManager.getBuildVersion().getBuildName());
			appMsg.put("milestone", AgentConfigManager.getBuildVersion().getMilestoneName());
		} catch (Exception e) {
			if (logger != null) {
				logger.log(Level.SEVERE, "Exception while populating build details", e);
			}
		}
	}

	@SuppressWarnings("all")
	public static ZLMap getAsZLMap(LogRecord lc, Throwable throwable, Map<String, Object> customFields) {
		ZLMap appMsg = new ZLMap();

		try {
			if (AgentConfig.isLogLineNumberEnabled()) {
				fillLineNo(appMsg);
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.log(Level.SEVERE, "Exception while populating line no", e);
			}
		}

		populateLoggerAttributes(lc, appMsg);

		populateLogMessgae(lc, throwable, appMsg);

		populateBuildDetails(appMsg);

		try {
			appMsg.put(ApplicationLogKeys.ZUID, IAMLogUtil.getZUID());
			String ticket = IAMLogUtil.getTicketDigest();
			appMsg.put(ApplicationLogKeys.TICKET_DIGEST, ticket);
			appMsg.put(ApplicationLogKeys.LOGGER_KEY, LogClientThreadLocal.getLoggerKey());
			String reqID = LogClientThreadLocal.getRequestID();
			if (reqID != null) {
				appMsg.put(ApplicationLogKeys.REQ_ID, reqID);
			}
			if (!LogClientThreadLocal.isSearchEnabled()) {
				appMsg.put("_zl_search", false);
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.log(Level.SEVERE, "Exception while populating other attributes", e);
			}
		}

		// This call is outside any try, so a failure here reaches the caller; in publish that
		// drops the record.
		LogClientUtil.setCustomFields(appMsg, LogClientThreadLocal.getCustomFieldsZLMap("application"),
				LogClientThreadLocal.getCustomFields());
		return appMsg;
	}

	private static void fillLineNo(ZLMap appMsg) {
		// The stack is captured here, inside the handler, so choosing the caller's frame is left
		// to ThrowablesUtil.getCurrentStackTraceElement. No line_no is added when it returns null.
		Throwable lineNoThrowable = new Throwable();
		StackTraceElement frame = ThrowablesUtil.getCurrentStackTraceElement(lineNoThrowable);
		if (frame != null) {
			appMsg.put(ApplicationLogKeys.LINE_NO, frame.getLineNumber());
		}
	}

	private static ZLList<ZLMap> getMessageParamZLList(int[] argumentIndexes, Object[] prms) {
		ZLList<ZLMap> result = new ZLList<ZLMap>(ZLMap.class);
		if (prms == null) {
			return result;
		}
		// One entry is made per argument index in the template. An index past the end of prms
		// gives an entry holding only its index: indexes [0, 2] with two parameters yield a value
		// and index 0, then index 2 alone.
		for (int index : argumentIndexes) {
			Object obj = null;
			if (index < prms.length) {
				obj = prms[index];
			}
			populateZLList(result, obj, index);
		}
		return result;
	}
	
   private static String getThrowable(Throwable t) {
		return Throwables.getStackTraceAsString(t);
	}

	/**
	 * A null argument gets only an index entry, with no value key.
	 */
	private static void populateZLList(ZLList<ZLMap> result, Object obj, int i) {
		ZLMap json = new ZLMap();
		if (obj == null) {
			json.put(ApplicationLogKeys.INDEX, i);
			result.add(json);
			return;
		}
		// Integral values that fit in a long are sent as long, other numbers as double
		if ((obj instanceof Long) || (obj instanceof Integer) || (obj instanceof Short) || (obj instanceof Byte)
				|| (obj instanceof AtomicInteger) || (obj instanceof AtomicLong)
				|| ((obj instanceof BigInteger) && ((BigInteger) obj).bitLength() < 64)) {
			// BigInteger is included only when bitLength is under 64. For example, 2^63 - 1 has
			// bitLength 63 and is sent as a long, while 2^63 has bitLength 64 and falls to the
			// double branch.
			json.put(ApplicationLogKeys.VALUE, ((Number) obj).longValue());

		} else if (obj instanceof Number) {
			json.put(ApplicationLogKeys.VALUE, ((Number) obj).doubleValue());
		} else {
			json.put(ApplicationLogKeys.VALUE, String.valueOf(obj));
		}
		json.put(ApplicationLogKeys.INDEX, i);
		result.add(json);
	}

	/**
	 * publish hands every record straight to LogAPI, so this handler holds nothing to flush or
	 * release.
	 */
	@Override
	public void close() throws SecurityException {

	}

	@Override
	public void flush() {

	}


	@Override
	public void publish(LogRecord lc) {
		// Checked on every record, so disabling the agent stops sending from the next record on.
		if (!AgentConfigManager.isLogAgentEnabled()) {
			return;
		}

		// The first record after enabling triggers setup and is then sent like any other record.
		if (!isAgentHandlerInitialized) {
			initializeLogsAgentHandler();
		}

		Throwable throwable = lc.getThrown();
		ZLMap appMsg;
		try {
			appMsg = getAsZLMap(lc, throwable, null);
			LogAPI.log("application", appMsg);
			LogClientThreadLocal.incrementApplicationLogCount();

		} catch (Exception e) {
			// Exceptions from building or sending are logged here and the record is dropped, so
			// they do not reach the logger that called publish.
			LOGGER.log(Level.SEVERE, "Error while adding log", e);
		}
	}
}
