/*
 * Rate-limits log messages per key and writes each permitted one on the caller's own logger. Each
 * logPerXMillis overload first asks isLogNeededNow whether the key's interval has passed. It then
 * sends the message through a dedicated logger whose ZLoggerHandler forwards it to the caller's
 * logger. The parameter array carries a fresh Throwable and the target logger at its tail, plus
 * the exception when one is given, so the handler can find the calling frame and the destination.
 * The key is set in LogClientThreadLocal only while the log call runs. Last-logged times live in a
 * static map guarded by the class lock, which is emptied once it holds more than 1000 keys.
 */
package com.zoho.logs.common.util.logging;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {
    private static final java.util.logging.Logger LOG_PER_INTERVAL_LOGGER = Logger.getLogger("LOG_PER_INTERVAL_LOGGER");
    /**
     * Plain HashMap; every access goes through synchronized static methods of this class.
     */
    private static Map<String, Long> loggerMap;

    static {
        // Parent handlers are off so records reach only ZLoggerHandler, which re-logs them on the
        // caller's logger; without this each message would also go to the root logger's handlers.
        LOG_PER_INTERVAL_LOGGER.setUseParentHandlers(false);
        // Level ALL lets every record through here; the real level check is made against the
        // caller's logger in isLogNeededNow.
        LOG_PER_INTERVAL_LOGGER.setLevel(Level.ALL);
        LOG_PER_INTERVAL_LOGGER.addHandler(new ZLoggerHandler());
        loggerMap = new HashMap<>();
    }

    public static void logPerXMillis(java.util.logging.Logger logger, Level level, String msg, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // The tail order Throwable then logger is the layout ZLoggerHandler expects when
                // the last parameter is a Logger.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{new Throwable(), logger});
            } finally {
                LogClientThreadLocal.clearLoggerKey();
            }
            // Clearing only bounds the map's size; a key dropped by the clear is allowed to log
            // again on its next call.
            clearMapIfNeeded();
        }
    }

    public static void logPerXMillis(java.util.logging.Logger logger, Level level, String msg, Exception e, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // The exception goes last, so ZLoggerHandler sees a non-Logger final element and
                // reads the logger and the Throwable from the two slots before it.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{new Throwable(), logger, e});
            } finally {
                LogClientThreadLocal.clearLoggerKey();
            }
            clearMapIfNeeded();
        }
    }

    public static void logPerXMillis(java.util.logging.Logger logger, Level level, String msg, Object[] args, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            // The copy grows the array by two so the caller's arguments keep their indices for the
            // format string, e.g. {a, b} becomes {a, b, Throwable, logger}.
            Object[] loggerArgs = Arrays.copyOf(args, args.length + 2);
            loggerArgs[loggerArgs.length - 2] = new Throwable();
            loggerArgs[loggerArgs.length - 1] = logger;
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                LOG_PER_INTERVAL_LOGGER.log(level, msg, loggerArgs);
            } finally {
                LogClientThreadLocal.clearLoggerKey();
            }
            clearMapIfNeeded();
        }
    }

    public static void logPerXMillis(java.util.logging.Logger logger, Level level, String msg, Object args, String loggerKey, long intervalInMillis) {
        if (isLogNeededNow(loggerKey, logger, level, intervalInMillis)) {
            try {
                LogClientThreadLocal.setLoggerKey(loggerKey);
                // The single argument goes first so it stays at index 0 for the message format.
                LOG_PER_INTERVAL_LOGGER.log(level, msg, new Object[]{args, new Throwable(), logger});
            } finally {
                LogClientThreadLocal.clearLoggerKey();
            }
            clearMapIfNeeded();
        }
    }

    public static void logPerMinute(java.util.logging.Logger logger, Level level, String msg, String loggerKey) {
        // 1000 * 60 = 60000 ms, an int product that is widened to long on the call.
        logPerXMillis(logger, level, msg, loggerKey, 1000 * 60);
    }

    public static void logPerMinute(java.util.logging.Logger logger, Level level, String msg, Exception e, String loggerKey) {
        logPerXMillis(logger, level, msg, e, loggerKey, 1000 * 60);
    }

    public static void logPerMinute(java.util.logging.Logger logger, Level level, String msg, Object[] args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 1000 * 60);
    }

    public static void logPerMinute(java.util.logging.Logger logger, Level level, String msg, Object args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 1000 * 60);
    }

    public static void logPerTenMinutes(java.util.logging.Logger logger, Level level, String msg, String loggerKey) {
        logPerXMillis(logger, level, msg, loggerKey, 1000 * 60 * 10);
    }

    public static void logPerTenMinutes(java.util.logging.Logger logger, Level level, String msg, Exception e, String loggerKey) {
        logPerXMillis(logger, level, msg, e, loggerKey, 1000 * 60 * 10);
    }

    public static void logPerTenMinutes(java.util.logging.Logger logger, Level level, String msg, Object[] args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 1000 * 60 * 10);
    }

    public static void logPerTenMinutes(java.util.logging.Logger logger, Level level, String msg, Object args, String loggerKey) {
        logPerXMillis(logger, level, msg, args, loggerKey, 1000 * 60 * 10);
    }

    /**
     * Records the current time and returns true when the key is new, maps to null, or was last
     * logged more than intervalInMillis ago. For example, with an interval of 60000 and a last
     * time of 10000, a call at 70000 gives a difference of 60000, which is not greater, so it
     * returns false; a call at 70001 returns true. A null logger or level, or a level the logger
     * would not log, returns false without touching the map.
     */
    public static synchronized boolean isLogNeededNow(String loggerKey, java.util.logging.Logger logger, Level level, long intervalInMillis) {
        if (logger == null || level == null || !logger.isLoggable(level)) {
            return false;
        }
        if (!loggerMap.containsKey(loggerKey)) {
            loggerMap.put(loggerKey, DateUtil.getCurrentTimeMillis());
            return true;
        } else {
            Long lastLoggedTime = loggerMap.get(loggerKey);
            if (lastLoggedTime == null) {
                loggerMap.put(loggerKey, DateUtil.getCurrentTimeMillis());
                return true;
            } else if (DateUtil.getCurrentTimeMillis() - lastLoggedTime > intervalInMillis) {
                loggerMap.put(loggerKey, DateUtil.getCurrentTimeMillis());
                return true;
            } else {
                return false;
            }
        }
    }

    private static synchronized void clearMapIfNeeded() {
        // Past 1000 keys every entry is dropped at once instead of evicting old ones, so all keys
        // become eligible to log immediately.
        if (loggerMap.size() > 1000) {
            loggerMap.clear();
        }
    }

    public static java.util.logging.Logger getConsoleLogger() {
        return java.util.logging.Logger.getLogger("Console");
    }

    /**
     * Defers decoding the bytes until toString is first called, then caches the String; decoding
     * uses the platform default charset.
     */
    public static class StringByteArrayWrapper {
        String str;
        byte[] ba;

        public StringByteArrayWrapper(byte[] ba) {
            this.ba = ba;
        }

        @Override
        public String toString() {
            if (str == null) {
                str = new String(ba);
            }
            return str;
        }
    }
}
