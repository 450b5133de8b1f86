/*
 * Builds named thread factories whose threads all report escaped exceptions to one shared logging
 * handler. Each thread's name is the pool name plus a running counter, so pool "flush" gives
 * "flush-1", "flush-2" and so on. Threads run at normal priority and are non-daemon unless the
 * two-argument overload asks for daemon threads.
 */
package com.zoho.logs.common.util.thread;

import com.zoho.logs.shaded.org.apache.commons.lang3.concurrent.BasicThreadFactory;

import java.util.concurrent.ThreadFactory;

public class ThreadUtil {

    /**
     * A single instance is reused by every factory built here and by AppThread; it holds no state,
     * so sharing it across threads needs no locking.
     */
    private static final LogsUncaughtExceptionHandler LOGS_UNCAUGHT_EXCEPTION_HANDLER = new LogsUncaughtExceptionHandler();

    public static ThreadFactory getThreadPoolFactory(String poolName) {
        return getThreadPoolFactory(poolName, false);
    }

    public static ThreadFactory getThreadPoolFactory(String poolName, boolean daemon) {
        BasicThreadFactory factory = new BasicThreadFactory.Builder()
                .namingPattern(poolName + "-%d")
                .daemon(daemon)
                .priority(Thread.NORM_PRIORITY)
                .uncaughtExceptionHandler(getLogsUnCaughtExceptionHandler())
                .build();
        return factory;
    }

    public static LogsUncaughtExceptionHandler getLogsUnCaughtExceptionHandler() {
        return LOGS_UNCAUGHT_EXCEPTION_HANDLER;
    }

}
