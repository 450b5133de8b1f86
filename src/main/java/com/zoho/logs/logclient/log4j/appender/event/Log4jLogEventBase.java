/*
 * Common view of a log event, implemented by both the log4j 1.x and log4j2 adapters so that
 * consumers handle either library alike.
 */
package com.zoho.logs.logclient.log4j.appender.event;

public interface Log4jLogEventBase {

    long getTimeMillis();

    String getLevel();

    String getLoggerName();

    String getThreadName();

    String getMessage();

    StackTraceElement getSource();

    Throwable getThrown();

    public String getClassName();

    public String getMethodName();

    int getLoggerWrapperLevel();
}
