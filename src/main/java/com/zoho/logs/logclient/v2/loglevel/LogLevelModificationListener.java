/*
 * Applies timed log level changes from the agent's dynamic config to every logging framework
 * already loaded. For each change it sets the target level and remembers the level to restore. It
 * then schedules a revert that restores that level and drops the entry. A repeat of an already
 * applied request is skipped. A newer request with an expiry of -1 cancels the pending revert and
 * restores the level at once. The constructor applies the current config and then subscribes, and
 * processNotification runs again on later config changes.
 */
package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfig;
import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogLevelModificationListener extends ConfigNotifier {
	private static final Logger LOGGER = Logger.getLogger(LogLevelModificationListener.class.getName());
	/**
	 * An entry exists per framework and logger while a revert is pending, and the scheduled revert
	 * task removes it.
	 */
	private static final HashBasedTable<LoggingFrameWork, String, LogLevelModificationInfo> LOG_LEVEL_MODIFICATION = HashBasedTable.create();
	private static LogLevelModificationListener handler = null;
	
	public LogLevelModificationListener() {
	    // Applies config that already exists before subscribing, so changes present at startup are
	    // not missed.
	    processNotification();
		subscribeForNotification();
	}

	/**
	 * This method modifies the log level of the given logger unless the request is an ignore or disable request or
	 * has already expired.
	 */
	public static void modiyLogLevel(LoggingFrameWork lfw, String loggerName, String newLevel, long expireTimeInMS,
			Long requestedTime) {

		// Absolute expiry time, e.g. requestedTime 1000 and expireTimeInMS 60000 give 61000.
		long expireBy = requestedTime + expireTimeInMS;

		boolean isDisabledOrIgnored = processIgnoreOrDisableConfigurationIfNeeded(lfw, loggerName, expireTimeInMS,
				requestedTime);

		// With expireTimeInMS -1 and no pending entry, expireBy is requestedTime - 1, already
		// past, so a disable request for an unchanged logger does nothing.
		if (isDisabledOrIgnored || DateUtil.getCurrentTimeMillis() > expireBy) {
			return;
		}
		processLogLevelModification(lfw, loggerName, newLevel, requestedTime, expireBy);
	}

	/**
	 * This method processes an ignore or disable request if needed and returns whether it was one.
	 */
	private static boolean processIgnoreOrDisableConfigurationIfNeeded(LoggingFrameWork lfw, String loggerName,
			long expireTimeInMS, long requestedTime) {

		if (getLogLevelModification().contains(lfw, loggerName)) {

			// A pending entry with the same requestedTime means this request was already applied,
			// so a repeated notification is ignored.
			if (((LogLevelModificationInfo) getLogLevelModification().get(lfw, loggerName)).getRequestedTime() == requestedTime) {
				return true;
			} else if (((LogLevelModificationInfo) getLogLevelModification().get(lfw, loggerName)).getRequestedTime() < requestedTime
					&& expireTimeInMS == -1L) {
				LogLevelModificationInfo modificationInfo = (LogLevelModificationInfo) getLogLevelModification()
						.get(lfw, loggerName);
				modificationInfo.cancel();
				revetLevelAndRemoveFromMap(lfw, loggerName, modificationInfo);
				return true;
			}
		}

		return false;

	}

	/**
	 * This method process the log level modification request and does the log level modification
	 */
	private static void processLogLevelModification(LoggingFrameWork lfw, String loggerName, String targetLevel,
			long requestedTime, long expireBy) {

		// Remaining time from now, not the full duration, so a request seen late still reverts at
		// its original expiry.
		long expireIn = expireBy - DateUtil.getCurrentTimeMillis();

		String defaultLevel = null;

		if (getLogLevelModification().contains(lfw, loggerName)) {
			LogLevelModificationInfo existingRequest = (LogLevelModificationInfo) getLogLevelModification()
					.get(lfw, loggerName);
			existingRequest.cancel();
			// Keeps the level saved by the earlier change, so chained changes INFO to FINE to
			// FINEST still revert to INFO.
			defaultLevel = existingRequest.getRevertLevel();
		}

		// The handlers return String.valueOf, so a logger with no level of its own yields "null",
		// not null.
		String currentLevel = lfw.getLevel(loggerName);
		if (defaultLevel == null) {
			defaultLevel = currentLevel;
		}
		if (!currentLevel.equals(targetLevel)) {
			lfw.setLevel(loggerName, targetLevel);
			LOGGER.log(Level.INFO, "LogLevel modified to {0} for logger - {1} , logging frameWork - {2}",
					new Object[] { targetLevel, loggerName, lfw.name() });
		}

		// When the target is the level to restore, nothing needs reverting, so no entry or task is
		// stored.
		if (!targetLevel.equals(defaultLevel)) {

			LogLevelModificationInfo modificationInfo = new LogLevelModificationInfo(defaultLevel, requestedTime,
					expireIn);
			modificationInfo.setFuture(scheduleAndGetFuture(lfw, loggerName, modificationInfo, expireIn));

			getLogLevelModification().put(lfw, loggerName, modificationInfo);
		}
	}

	/**
	 * This method Schedules the log level revert and returns Future
	 */
	private static ScheduledFuture<?> scheduleAndGetFuture(LoggingFrameWork lfw, String loggerName,
			LogLevelModificationInfo modificationInfo, long expireIn) {
		// The task captures this info object, so it restores the level saved here even if the
		// table changes meanwhile.
		return AgentScheduleManager.schedule(() -> {
			revetLevelAndRemoveFromMap(lfw, loggerName, modificationInfo);
		}, expireIn, TimeUnit.MILLISECONDS);
	}

	/**
	 * This method reverts the log level.
	 */
	private static void revetLevelAndRemoveFromMap(LoggingFrameWork lfw, String loggerName,
			LogLevelModificationInfo modificationInfo) {
		LOGGER.log(Level.INFO, "LogLevel reverted to {0} for logger - {1} , logging frameWork - {2}",
				new Object[] { modificationInfo.getRevertLevel(), loggerName, lfw.name() });
		// A saved "null" is treated by the handlers as no level, so the logger goes back to
		// inheriting its parent's level.
		lfw.setLevel(loggerName, modificationInfo.getRevertLevel());
		getLogLevelModification().remove(lfw, loggerName);
	}

	/**
	 * This method applies the log level modifications from the dynamic config to every initialized logging framework.
	 */
	@Override
	protected boolean processNotification() {
		// Runs only when dynamic config is present with a non-empty map of logger names to
		// modifications.
		if (AgentConfigManager.isAgentdynamicConfigAvailable()
				&& AgentConfigManager.getAgentDynamicConfig().commonLogLevelModification != null
				&& AgentConfigManager.getAgentDynamicConfig().commonLogLevelModification.size() > 0) {
			Set<Map.Entry<String, AgentDynamicConfig.ModificationInfo>> loggerNamesAndModificationInfo = AgentConfigManager
					.getAgentDynamicConfig().commonLogLevelModification.entrySet();
			LoggingFrameWork[] loggingFrameworks = LoggingFrameWork.values();
			for (Map.Entry<String, AgentDynamicConfig.ModificationInfo> entry : loggerNamesAndModificationInfo) {
				String logger = entry.getKey();
				AgentDynamicConfig.ModificationInfo modificationInfo = entry.getValue();
				for (int i = 0; i < loggingFrameworks.length; i++) {
					// Only frameworks whose logger class is already loaded are touched, and the
					// JUL level name is converted to each framework's own name.
					if (loggingFrameworks[i].isInitialized()) {
						modiyLogLevel(loggingFrameworks[i], logger,
								loggingFrameworks[i].getEquivalentLevel(modificationInfo.targetLevel),
								modificationInfo.expireTimeInMS, modificationInfo.logLevelModificationRequestedTime);
					}
				}
			}
		}
		return true;
	}

	public static void init() {
		// Once a listener exists, later calls do nothing.
		if (handler == null) {
			handler = new LogLevelModificationListener();
		}
	}

	public static HashBasedTable<LoggingFrameWork, String, LogLevelModificationInfo> getLogLevelModification() {
		return LOG_LEVEL_MODIFICATION;
	}

}
