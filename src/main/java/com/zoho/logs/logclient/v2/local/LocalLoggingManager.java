/*
 * Creates and caches one java.util.logging Logger per project, service and log type, with an
 * optional prefix, and writes log maps to it. Each new logger is cut off from parent handlers and
 * gets a LocalFileHandler writing into the agent logs directory. It gets none when a
 * CustomLogHandler is already attached. logLocally passes the map as the record's only parameter,
 * and the handler formats it into a CSV line.
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.logger.CustomLogHandler;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.shaded.com.google.common.collect.MapMaker;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalLoggingManager {

	/**
	 * Holds each Logger strongly so it and its file handler stay alive; the setup under the lock
	 * runs once per logger name.
	 */
	private static final Map<String, Logger> ID_VS_LOCAL_LOGGER = new MapMaker().makeMap();

	/**
	 * Guards creation so two threads asking for the same new name do not both attach a file
	 * handler.
	 */
	private static final CloseableLock LOCK = new CloseableLock(new ReentrantLock());

	public static Logger getLogger(final ProjectServiceLogTypeNames idKey) throws IOException {
		return getLogger(null, idKey);
	}

	public static Logger getLogger(String prefix, final ProjectServiceLogTypeNames idKey) throws IOException {
		final String loggerName = getLoggerName(prefix, idKey);
		// Checked once without the lock for the common cached case, then again under the lock so
		// only the first thread builds the logger.
		Logger logger = ID_VS_LOCAL_LOGGER.get(loggerName);
		if (logger == null) {
			try (CloseableLock.ResourceLock ignored = LOCK.lock()) {
				logger = ID_VS_LOCAL_LOGGER.get(loggerName);
				if (logger == null) {
					logger = Logger.getLogger(loggerName);
					// Stops records from also reaching the root logger's handlers, so they go only
					// to this logger's handlers.
					logger.setUseParentHandlers(false);
					boolean alreadyInit = false;
					for (final Handler handler : logger.getHandlers()) {
						if (handler instanceof CustomLogHandler) {
							// A CustomLogHandler is already attached, so no file handler is added
							alreadyInit = true;
							break;
						}
					}
					if (!alreadyInit) {
						logger.addHandler(new LocalFileHandler(idKey, loggerName, getFileName(loggerName)));
					}

					// Cached only after the handler is attached, so the unlocked lookup never
					// returns a logger still being set up.
					ID_VS_LOCAL_LOGGER.put(loggerName, logger);
				}
			}
		}
		return logger;
	}

	private static String getLoggerName(String prefix, final ProjectServiceLogTypeNames idKey) {
		if (prefix != null && prefix.length() != 0) {
			// E.g. prefix "p" with project "a", service "b" and log type "c" gives "p-a-b-c"; a
			// null or empty prefix gives "a-b-c".
			return prefix + '-' + idKey.projectName + '-' + idKey.serviceName + '-' + idKey.logTypeName;
		} else {
			return idKey.projectName + '-' + idKey.serviceName + '-' + idKey.logTypeName;
		}
	}

	public static String getFileName(final String loggerName) {
		final String logsDir = AgentConfigManager.getLogsDir();
		// %g is FileHandler's rotation generation, so the name "a-b-c" writes files a-b-c0.txt,
		// a-b-c1.txt and so on.
		final String filePattern = logsDir + '/' + loggerName + "%g.txt";
		final File logDir = new File(logsDir);
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		return filePattern;
	}

	public static void logLocally(final String prefix, final ProjectServiceLogTypeNames idKey, final ZLMap log) throws IOException {
		final Logger logger = getLogger(prefix, idKey);
		// The map rides as the single log parameter with a null message; SEVERE lets it pass any
		// logger level short of OFF.
		logger.log(Level.SEVERE, null, log);
	}

	public static void logLocally(final ProjectServiceLogTypeNames idKey, final ZLMap log) throws IOException {
		logLocally(null, idKey, log);
	}
}
