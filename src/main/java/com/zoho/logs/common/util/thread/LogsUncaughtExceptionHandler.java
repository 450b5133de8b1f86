/*
 * Logs any exception that escapes a thread at SEVERE level, with a message naming the exception
 * and the thread's name and id, and the stack trace attached.
 */
package com.zoho.logs.common.util.thread;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = Logger.getLogger(LogsUncaughtExceptionHandler.class.getName());

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String message = e.toString() + " exception in thread " + t.getName() + "(" + t.getId() + ")";
        LOGGER.log(Level.SEVERE, message, e);
    }

}
