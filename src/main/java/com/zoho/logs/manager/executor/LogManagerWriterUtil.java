/*
 * Creates and expires connection-less log managers, the ones LogManagerWriterImpl builds for
 * MMAP-queue records whose key has no registered manager. handleConnectionLessLogManagerExpiration
 * is called from preRun with the last run time. It sweeps both maps at most every two minutes and
 * returns the time to store for the next call. Managers are created with the connection marked
 * closed, so they stay eligible for eviction until a real registration reopens them.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerProperties;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.queue.LogQueue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManagerWriterUtil {

	private static final Logger LOGGER = Logger.getLogger(LogManagerWriterUtil.class.getName());

	// min time for which connection less lm will be there in executor
	private static final long TEMP_LM_MIN_ACTIVE_TIME = 60 * 1000L;

	/**
	 * Example: with lastRunTime 0, a call at 100 000 ms returns 0 unchanged because 100 000 < 120
	 * 000. A call at 130 000 sweeps both maps and returns 130 000.
	 */
	public static long handleConnectionLessLogManagerExpiration(Map<String, LogManager> lmMMAPQ,
			Map<String, LogManager> lmLBQ, long lastRunTime) {
		long time = DateUtil.getCurrentTimeMillis();
		if (time - lastRunTime < 2 * TEMP_LM_MIN_ACTIVE_TIME) {
			return lastRunTime;
		}

		process(lmMMAPQ, time);
		process(lmLBQ, time);

		return time;
	}

	private static void process(Map<String, LogManager> lmMap, long time) {
		// The maps passed by LogManagerWriterImpl are ConcurrentHashMaps, whose key-set iteration
		// tolerates the removes made below.
		Set<String> unqiKeys = lmMap.keySet();
		keyLoop:
		for (String unqiKey : unqiKeys) {
			try {
				LogManager logManager = lmMap.get(unqiKey);
				LogWriterHandler writerHandler = logManager.getLogWriterHandler();
				// An LB-queue manager is stopped only if every writer registry's queue is empty
				// and the connection is closed. With an empty registry list the check passes and
				// the manager is stopped.
				if (logManager.isLBQueue()) {
					List<LogWriterRegistry> writerRegList = writerHandler.getLogWriterRegistryList();
					for (LogWriterRegistry writerReg : writerRegList) {
						// Evict only when every writer's queue is empty and the connection is closed
						if (!(writerReg.getQueue().sizeInt() == 0 && logManager.isConnectionClosed())) {
							LOGGER.log(Level.FINER, "LogManager :{0} Writer:{1}, QueueSize:{2} ConnClosed:{3}. Not Evicting.", new Object[] { unqiKey, writerReg.getLogWriter().getName(), writerReg.getQueue().sizeInt(), logManager.isConnectionClosed() });
							continue keyLoop;
						}
					}
					logManager.stopLogManager();
					LOGGER.log(Level.INFO, "Envicting temp LB log manager {0}", unqiKey);
				}
				else {
					// Other managers are judged by the first registry alone. They are stopped and
					// removed once that registry has been silent for over 60 000 ms and the
					// connection is closed, for example at time 200 000 with last sent 130 000.
					Iterator<LogWriterRegistry> writerRegistries = writerHandler.getLogWriterRegistryList().iterator();
					if (writerRegistries.hasNext()) {
						long lastMessageSentTime = writerRegistries.next().getLastMessageSentTime();
						if (time - lastMessageSentTime > TEMP_LM_MIN_ACTIVE_TIME && logManager.isConnectionClosed()) {
							logManager.stopLogManager();
							lmMap.remove(unqiKey);
							LOGGER.log(Level.INFO, "Envicting temp log manager {0}, (time-lastMessageSentTime):{1}, lastMessageSentTime:{2} " , new Object[] { unqiKey, DateUtil.humanReadable((time - lastMessageSentTime)),
									DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(lastMessageSentTime) });
						}
					}
					else {
						LOGGER.log(Level.INFO, "No writerRegisteries for {0}", unqiKey);
					}
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while envicting temp log manager " + unqiKey, e);
				// A failure skips only this key; the pass continues with the remaining keys of this map.
				continue;
			}
		}
	}

	/**
	 * Key "1" gets a fixed syslog header. Otherwise an underscore key is split as
	 * service_appIp_account_logType_orgId, with an optional sixth part naming the format (MIXED
	 * when absent). For example, "svc_host_acct_access_42" gives log type access and org ID 42. A
	 * key with fewer than five parts throws ArrayIndexOutOfBoundsException.
	 */
	public static LogManager createConnectionLessLogManager(String uniqueKey, LogQueue queue) throws Exception {
		LOGGER.log(Level.INFO, "{0} Creating temp LogManager for {1}" ,new Object[]{queue, uniqueKey});

		LogManagerProperties logManagerProperties = new LogManagerProperties();
		logManagerProperties.setQueue(queue);
		logManagerProperties.setLogManagerConfPath(LogManagerUtil.getLogManagerConfFilePath());
		// With no reader set, LogManagerWriterExecutor.register initialises the reader handler if
		// a real connection later registers this key.
		logManagerProperties.setIsReaderNeeded(false);

		LogHeaderConf headerConf = new LogHeaderConf();
		LogManager manager = null;
		if (uniqueKey.equals("1")) {
			String	serviceName   = "DUMMY";
			headerConf.setServiceName(serviceName);
			String appIp = "DUMMY";
			headerConf.setAppIpAddress(appIp);
			String account = "DUMMY";
			headerConf.setAccount(account);
			String logType = "syslog";
			headerConf.setLogType(logType);
			String orgId = "DUMMY";
			headerConf.setOrgId(orgId);
			headerConf.setHeader(null);
			headerConf.setUniqueKey(uniqueKey);
			headerConf.setLogFormat(FormatAPI.FORMAT.MIXED);
			manager = LogManager.getLogManager(logType, logManagerProperties, headerConf);
		}
		else if (uniqueKey.contains("_")){
			String uniqueKeyParts[] = uniqueKey.split("_");
			headerConf.setServiceName(uniqueKeyParts[0]);
			headerConf.setAppIpAddress(uniqueKeyParts[1]);
			headerConf.setAccount(uniqueKeyParts[2]);
			String logType = uniqueKeyParts[3];
			headerConf.setLogType(logType);
			headerConf.setOrgId(uniqueKeyParts[4]);
			headerConf.setHeader(null);
			headerConf.setUniqueKey(uniqueKey);
			if (uniqueKeyParts.length > 5) {
				headerConf.setLogFormat(FormatAPI.FORMAT.getFormat(uniqueKeyParts[5]));
			}
			else {
				headerConf.setLogFormat(FormatAPI.FORMAT.MIXED);
			}
			manager = LogManager.getLogManager(logType, logManagerProperties, headerConf);
		}
		// Takes the first writer registry only to log its queue; next throws
		// NoSuchElementException if the manager has none.
		LogWriterRegistry writerReg = manager.getLogWriterHandler().getLogWriterRegistryList().iterator().next();
		LOGGER.log(Level.INFO, "{0} ConnectionLessLogManager created for {1}", new Object[] { writerReg.getQueue(), uniqueKey });
		// to avoid this object not getting evicted from list if lm started after cleaning up
		manager.setConnectionClosed(true);
		return manager;
	}
}
