package com.zoho.logs.common.util.thread;

public class AppThread extends Thread {

    /**
     * Every AppThread logs uncaught exceptions through the shared handler instead of the default
     * one.
     */
    public AppThread() {
        setUncaughtExceptionHandler(ThreadUtil.getLogsUnCaughtExceptionHandler());
    }

    /**
     * Set name to the current thread.
     * @param threadName - Thread name
     * @return Initial thread name before setting the given name.
     */
    public static String setCurrentThreadName(String threadName) {
        Thread currentThread = currentThread();
        String oldThreadName = currentThread.getName();
        currentThread.setName(threadName);
        return oldThreadName;
    }

}
