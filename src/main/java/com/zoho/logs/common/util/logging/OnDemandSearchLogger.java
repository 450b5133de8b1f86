/*
 * Sends messages through a lazily created dedicated logger whose ZLoggerHandler re-logs them on
 * the caller's logger. Search is turned off in LogClientThreadLocal while each call runs. Each log
 * overload appends a fresh Throwable and the target logger, plus the exception when one is given,
 * in the same layout LoggerUtil uses. The previous search flag is restored in a finally block.
 * There is no rate limiting here.
 */
package com.zoho.logs.common.util.logging;

import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnDemandSearchLogger {

    /**
     * Volatile, so the double-checked lazy init below publishes the fully built logger, which is
     * assigned last.
     */
    private static volatile java.util.logging.Logger logger;

    private static java.util.logging.Logger getInstance() {
        if (logger == null) {
            synchronized (OnDemandSearchLogger.class) {
                if (logger == null) {
                    // The logger is configured in a local and assigned to the field only when
                    // fully set up, so no thread can see it without its handler.
                    Logger tempLogger = Logger.getLogger("ONDEMAND_SEARCH_LOGGER");
                    tempLogger.setUseParentHandlers(false);
                    tempLogger.setLevel(Level.ALL);
                    tempLogger.addHandler(new ZLoggerHandler());
                    logger = tempLogger;
                }
            }
        }
        return logger;
    }

    public static void log(Logger logger, Level level, String msg) {
        // The value handed back is kept and restored in finally, so a nested call leaves the outer
        // search setting as it was.
        boolean oldVal = LogClientThreadLocal.setSearchEnabled(false);
        try {
            getInstance().log(level, msg, new Object[]{new Throwable(), logger});
        } finally {
            LogClientThreadLocal.setSearchEnabled(oldVal);
        }
    }

    public static void log(Logger logger, Level level, String msg, Exception e) {
        boolean oldVal = LogClientThreadLocal.setSearchEnabled(false);
        try {
            getInstance().log(level, msg, new Object[]{new Throwable(), logger, e});
        } finally {
            LogClientThreadLocal.setSearchEnabled(oldVal);
        }
    }

    public static void log(Logger logger, Level level, String msg, Object[] args) {
        // The caller's arguments keep their indices, and two slots are added at the end for the
        // Throwable and the logger.
        Object[] loggerArgs = Arrays.copyOf(args, args.length + 2);
        loggerArgs[loggerArgs.length - 2] = new Throwable();
        loggerArgs[loggerArgs.length - 1] = logger;
        boolean oldVal = LogClientThreadLocal.setSearchEnabled(false);
        try {
            getInstance().log(level, msg, loggerArgs);
        } finally {
            LogClientThreadLocal.setSearchEnabled(oldVal);
        }
    }

    public static void log(Logger logger, Level level, String msg, Object args) {
        boolean oldVal = LogClientThreadLocal.setSearchEnabled(false);
        try {
            getInstance().log(level, msg, new Object[]{args, new Throwable(), logger});
        } finally {
            LogClientThreadLocal.setSearchEnabled(oldVal);
        }
    }
}
