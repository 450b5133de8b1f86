/*
 * Decides, for records of the "application" and "javaapplication" log types, whether each record
 * should be throttled, and reports that decision from onMessage. Each record marks the log type's
 * EWMA throttler; when that throttler reports throttling engaged, the record's class, method and
 * line key is checked against the sent throttler's drop map. A key in the drop map is tagged on
 * its first hit and throttled after that, unless its logger has a current log level modification.
 * Those modifications are tracked in a static cache of revert times that processNotification
 * refreshes from dynamic config. Thread-local flags tag the first record sent after throttled ones
 * in the same thread.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.common.cache.CacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.MutableTuple;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfig;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationInfo;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationListener;
import com.zoho.logs.logclient.v2.loglevel.LoggingFrameWork;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.throttling.ClassMethodNamesLineNo;
import com.zoho.logs.logclient.v2.throttling.EWMALogThrottler;
import com.zoho.logs.logclient.v2.throttling.EWMASentThrottler;
import com.zoho.logs.logclient.v2.throttling.TopMessageCounterManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.cache.Cache;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThrottlingLogListener extends LogListenerInternal {

    private static final Logger LOGGER = Logger.getLogger(ThrottlingLogListener.class.getName());
    /**
     * Field names read from each ZLMap record; together they form the class, method and line key
     * that throttling decisions are made per.
     */
    private static final String METHOD = "method";
    private static final String THROWABLE = "throwable";
    private static final String LINE_NO = "line_no";
    private static final String MESSAGE = "message";
    private final static String CLASS_NAME = "class_name";
    private final static String LOGGER_NAME = "logger_name";

    /**
     * Incremented once per record that onMessage reports as throttled, registered per id key under
     * the Throttling metrics.
     */
    private Counter throttledMessageCounter;
    /**
     * Shared by every listener instance: maps a logger name to the time until which its throttling
     * is suspended, or -1 when no log level modification matched it.
     */
    private static Cache<String, Long> throttledLogsVsRevertTimeCache = CacheManager.createCacheForSimpleKey(new CacheManager.CacheName(ThrottlingLogListener.class, "ThrottledAndLogLevelChangedCache"), 100, 25, TimeUnit.MINUTES);

    public ThrottlingLogListener(ProjectServiceLogTypeNames idKey) {
        super(idKey);
        // Also makes sure a log-level EWMA throttler exists for this log type, so that
        // isThresholdReached can call getThrottler and mark it for each record.
        throttledMessageCounter = AgentMetricsRegistry.getOrAddCounter(
                "MessageDrop", "Throttling", "count", Collections.singletonMap("id", idKey), false);
        if (EWMALogThrottler.getThrottler(idKey.logTypeName) == null) {
            EWMALogThrottler.fiveMinuteEWMAThrottler(idKey.logTypeName);
        }
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap logRecord) {
        // Local logging and the counter run only for throttled records; a failure in either is
        // logged at most once a minute per id key and does not change the returned decision.
        boolean isThresholdReached = isThresholdReached(idKey.logTypeName, logRecord);
        if (isThresholdReached) {
            try {
                if (AgentConfigManager.AGENT_CONFIG.getBoolean("throttled.logs.local.logging")) {
                    LocalLoggingManager.logLocally("ThrottledLogs", idKey, logRecord);
                }
                throttledMessageCounter.inc();
            } catch (Exception e) {
                LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Exception while writing throttled log messsages" + e, "Throttling Logs Exception" +idKey.toString());
            }
        }
        return isThresholdReached;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames serviceNames, ZLMap logRecord) {
        return null;
    }

    @Override
    public int order() {
        return -1000;
    }

    /**
     * Counts each complete record against its class, method and line key, with a missing line
     * number counted as 0, and keeps the latest message text as that key's sample. Records lacking
     * class, method or message are skipped. Any exception is logged here so counting never stops
     * the throttling check.
     */
    private void incrementMessageCountForLog(String log_type, ZLMap message) {
        try {
            if (TopMessageCounterManager.getLogsCache(log_type) != null) {
                Object className = message.get(CLASS_NAME);
                Object methodName = message.get(METHOD);
                Object logMessage = message.get(MESSAGE);
                if (className == null || methodName == null || logMessage == null) {
                    return;
                }
                int lineNo = getOrDefaultLineNo(message, 0);
                MutableTuple<Counter,String> counterVsSampleMessage = TopMessageCounterManager.getLogsCache(log_type).get(new ClassMethodNamesLineNo((String) className, (String) methodName , lineNo));
                counterVsSampleMessage.getT1().inc();
                counterVsSampleMessage.setT2(String.valueOf(logMessage));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in incrementing message count", e);
        }
    }

    /**
     * Returns true only when the record's key is already in the drop map and
     * populateDropMapInfoOrThrottleLogs says so. A key outside the drop map returns false, and
     * while sample collection is on its per-line counter is incremented. Records lacking class,
     * method or both message and throwable, and sent throttlers not yet initialized, also return
     * false.
     */
    private boolean isThresholdReachedForLine(String log_type, ZLMap message) {
        if (message.contains(CLASS_NAME) && message.contains(METHOD) && (message.contains(MESSAGE) || message.contains(THROWABLE)) ) {
            try {
                EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(log_type);
                if (sentThrottler != null && sentThrottler.isThrottlerInitialized) {
                    String className = (String) message.get(CLASS_NAME);
                    int lineNo = getOrDefaultLineNo(message, 0);
                    String method = (String) message.get(METHOD);
                    ClassMethodNamesLineNo key = new ClassMethodNamesLineNo(className, method, lineNo);
                    if (sentThrottler.dropMap.containsKey(key)) {
                        return populateDropMapInfoOrThrottleLogs(log_type, message, sentThrottler, key);
                    } else {
                        if(sentThrottler.isSampleMapNeedToBePopulated.get() && sentThrottler.classMethodNameLineNoVsCounter != null) {
                            Counter lineLogThrottler = sentThrottler.classMethodNameLineNoVsCounter.get(new ClassMethodNamesLineNo(className, method, lineNo));
                            lineLogThrottler.inc();
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to get throttler values", e);
            }
        }
        return false;
    }

    /**
     * Handles a key in the drop map in two stages. On the first hit it only marks the key and tags
     * the record, which is still sent. Later hits are throttled, and the first of them stores a
     * sample of up to 255 characters and queues the key in valuesToBeUpdatedInDB, once per key.
     * Example: three hits give sent and tagged, throttled with sample, throttled silently.
     */
    private boolean populateDropMapInfoOrThrottleLogs(String log_type, ZLMap message, EWMASentThrottler sentThrottler, ClassMethodNamesLineNo key) {
        // A logger whose level was changed and has not reached its revert time is never throttled
        // here, so the records it was changed to produce still go out.
        if (message.contains(LOGGER_NAME) && isLogLevelChangedForParticularLogger((String) message.get(LOGGER_NAME))) {
            return false;
        }
        EWMASentThrottler.DropMapInfo dropMapInfo = sentThrottler.dropMap.get(key);
        if (dropMapInfo.isLoggerMarkedForThrottling) {
            if (!dropMapInfo.isValuesPresent) {
                LOGGER.log(Level.INFO, "Message {0} is throttled for logtype {1}. Messages with class {2} and lineno {3} will be throttled until incoming rate is reduced.", new Object[]{message, log_type, key.getClassName(), key.getLineNo()});
                String logMessage = this.getMessageOrThrowable(message);
                dropMapInfo.setSampleMessage(StringUtil.getFirstNCharacters(logMessage, 255));
                dropMapInfo.isValuesPresent = true;
                sentThrottler.valuesToBeUpdatedInDB.add(key);
            }
            return true;
        } else {
            dropMapInfo.isLoggerMarkedForThrottling = true;
            //appending tag to log if that log has exceeded counter
            Util.appendTagToMessage(message, "marked_for_throttling");
            return false;
        }
    }

    /**
     * Prefers the message field and falls back to throwable; used for the sample text of a
     * throttled key.
     */
    private String getMessageOrThrowable(ZLMap message) {
        Object logMessage = message.get(MESSAGE);
        if (logMessage != null) {
            return (String) logMessage;
        } else {
            return (String) message.get(THROWABLE);
        }
    }

    /**
     * The cast expects an Integer; any other type throws, which the callers' catch blocks handle.
     */
    private int getOrDefaultLineNo(ZLMap message, int defaultVal) {
        Object lineNo = message.get(LINE_NO);
        if (lineNo != null) {
            return (int) lineNo;
        }
        return defaultVal;
    }

    /**
     * getThrottler is not null-checked here; a missing throttler throws into isThresholdReached's
     * handler, which then returns false.
     */
    private boolean isThrottlingEngaged(String log_type) {
        return EWMALogThrottler.getThrottler(log_type).isThrottlingEngaged();
    }

    /*
    * Check whether count of a particular message in a line number exceeds the threshold value by using ClassMethodNamesLineNo object from dropmap via SentThrottler
    * If Threshold reached:
    *   >mark isLoggerMarkedForThrottling as true
    * If Still throttling persists:
    *   Update the message field as sample message in DropMapInfo
    * */
    private boolean isThresholdReached(String log_type, ZLMap message) {
        boolean isThresholdReached = false;
        try {
            // Other log types are never throttled and leave the thread-local flags untouched.
            if (log_type.equals("application") || log_type.equals("javaapplication")) {

                if(TopMessageCounterManager.isCountEnabled(log_type)) {
                    incrementMessageCountForLog(log_type, message);
                }

                // Every record of these types marks the log-level throttler, whether or not it is
                // later throttled.
                EWMALogThrottler.getThrottler(log_type).mark();

                isThresholdReached = isThrottlingEngaged(log_type);

                if (isThresholdReached) {
                    isThresholdReached = isThresholdReachedForLine(log_type, message);
                    EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(log_type);
                    // The sent throttler is marked only for records that pass, so it measures what
                    // is actually sent.
                    if(sentThrottler != null && !isThresholdReached) {
                        sentThrottler.mark();
                    }
                }

                // After a run of throttled records in a thread, the next record that passes
                // carries the throttled_in_thread tag and clears the flag, so only that first
                // record is tagged.
                if (isThresholdReached) {
                    LogClientThreadLocal.setIsPreviousMessageThrottled(true);
                    if(!LogClientThreadLocal.isMessageThrottledInThread()) {
                        LogClientThreadLocal.setMessageThrottledInThread(true);
                    }
                } else {
                    if(LogClientThreadLocal.isPreviousMessageThrottled()) {
                        Util.appendTagToMessage(message, "throttled_in_thread");
                        LogClientThreadLocal.setIsPreviousMessageThrottled(false);
                    }
                }
            }

        } catch (Exception e) {
            // A failure after the decision was computed still returns that decision; a failure
            // before it returns false.
            LOGGER.log(Level.FINE, "Unable to get throttler values", e);
        }
        return isThresholdReached;
    }

    /**
     * Answers from the cache when it can: a stored time later than now means suspended, and -1
     * always compares as not suspended. On a miss it scans the modification table for every logger
     * or package name that is a prefix of this logger, across all frameworks, and takes the latest
     * expiresIn plus requested time.
     */
    private boolean isLogLevelChangedForParticularLogger(String loggerName) {
        Long revertTimeOfLogger = throttledLogsVsRevertTimeCache.getIfPresent(loggerName);
        if (revertTimeOfLogger != null) {
            if (revertTimeOfLogger > DateUtil.getCurrentTimeMillis()) {
                return true;
            } else {
                return false;
            }
        }

        Long maxExpireByInMillis = null;

        HashBasedTable<LoggingFrameWork, String, LogLevelModificationInfo> logLevelModificationInfoTable = LogLevelModificationListener.getLogLevelModification();

        // Example: for logger a.b.C, entries a.b expiring at 1000 and a expiring at 2000 both
        // match, so the maximum is 2000.
        for (String loggerOrPackageNames : logLevelModificationInfoTable.columnKeySet()) {
            if (loggerName.startsWith(loggerOrPackageNames)) {
                for (LoggingFrameWork rowKey : logLevelModificationInfoTable.column(loggerOrPackageNames).keySet()) {
                    long expireByInMillis = logLevelModificationInfoTable.get(rowKey, loggerOrPackageNames).expiresIn + logLevelModificationInfoTable.get(rowKey, loggerOrPackageNames).getRequestedTime();

                    if (maxExpireByInMillis != null && maxExpireByInMillis >= expireByInMillis) {
                        continue;
                    }
                    maxExpireByInMillis = expireByInMillis;
                }
            }
        }

        if (maxExpireByInMillis == null) {
            // Caching -1 stops the table from being scanned again for this logger while the entry
            // lasts.
            throttledLogsVsRevertTimeCache.put(loggerName, -1L);
            return false;
        }

        // Returns true only while the latest expiry is still in the future; later calls read the
        // stored time.
        setRevertTimeOfThrottledLog(loggerName, maxExpireByInMillis);
        return maxExpireByInMillis > DateUtil.getCurrentTimeMillis();
    }

    @Override
    protected boolean processNotification() {
        // Iterates over a view of the keys and reads each value again, because entries can expire
        // between the two steps; such entries are skipped.
        for (String throttledLog : throttledLogsVsRevertTimeCache.asMap().keySet()) {
            Long cachedExpireTime = throttledLogsVsRevertTimeCache.getIfPresent(throttledLog);
            if (cachedExpireTime == null) {
                continue;
            }
            // Starts from the cached time, including -1, so a dynamic config entry only raises the
            // revert time and never lowers it.
            long maxExpireTime = cachedExpireTime;
            if (AgentConfigManager.getAgentDynamicConfig().logLevelModification != null && AgentConfigManager.getAgentDynamicConfig().logLevelModification.size() > 0) {
                Set<Map.Entry<String, Map<String, AgentDynamicConfig.ModificationInfo>>> logLevelModifications = AgentConfigManager.getAgentDynamicConfig().logLevelModification.entrySet();
                for (Map.Entry<String, Map<String, AgentDynamicConfig.ModificationInfo>> logLevelModification : logLevelModifications) {
                    Set<Map.Entry<String, AgentDynamicConfig.ModificationInfo>> loggerNameAndModificationInfo = logLevelModification.getValue().entrySet();
                    for (Map.Entry<String, AgentDynamicConfig.ModificationInfo> entry : loggerNameAndModificationInfo) {
                        String logger = entry.getKey();
                        // Matching is by prefix, as in isLogLevelChangedForParticularLogger; every
                        // matching entry of every modification group takes part in the maximum.
                        if (throttledLog.startsWith(logger)) {
                            AgentDynamicConfig.ModificationInfo modificationInfo = entry.getValue();
                            if ((modificationInfo.expireTimeInMS + modificationInfo.logLevelModificationRequestedTime) > maxExpireTime) {
                                maxExpireTime = modificationInfo.expireTimeInMS + modificationInfo.logLevelModificationRequestedTime;
                            }
                        }
                    }
                }
            }

            setRevertTimeOfThrottledLog(throttledLog, maxExpireTime);
        }
        return true;
    }

    // revert time is capped at ten minutes from now
    private void setRevertTimeOfThrottledLog(String throttledLog, long maxExpireTime) {
        // Example: with now at 1,000,000, an expiry of 2,000,000 is stored as 1,600,000, while
        // 1,200,000 is stored unchanged. A -1 passes through, since it is below the cap.
        throttledLogsVsRevertTimeCache.put(throttledLog, (maxExpireTime > (DateUtil.getCurrentTimeMillis() + 600000L)) ? (DateUtil.getCurrentTimeMillis() + 600000L) : maxExpireTime);
    }

}
