/*
 * Adapts a log4j 1.x LoggingEvent to the Log4jLogEventBase view. Timestamp, level, names and
 * rendered message come straight from the event. The throwable is unwrapped from its
 * ThrowableInformation, and class and method come from the event's location data. getSource hands
 * the wrapper level and a logger class name to Log4jAppenderUtil.
 */
package com.zoho.logs.logclient.log4j.appender.event;

import com.zoho.logs.logclient.log4j.appender.Log4jAppenderUtil;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class Log4jLogEvent implements Log4jLogEventBase {

    /**
     * Name of the log4j class treated as the logging implementation. It is resolved once at class
     * load: Category is used, with Logger as the fallback if loading Category throws.
     */
    private static final String LOGGER_IMPLEMENTATION_CLASS_NAME;

    static {
        String logImplClass;
        try {
            logImplClass = Category.class.getName();
        } catch (Exception | NoClassDefFoundError ex) {
            logImplClass = Logger.class.getName();
        }
        LOGGER_IMPLEMENTATION_CLASS_NAME = logImplClass;
    }

    private final LoggingEvent event;

    private final int loggerWrapperLevel;

    public Log4jLogEvent(LoggingEvent event, int loggerWrapperLevel) {
        this.event = event;
        this.loggerWrapperLevel = loggerWrapperLevel;
    }

    @Override
    public long getTimeMillis() {
        // LoggingEvent exposes its creation time as a public field in epoch milliseconds.
        return event.timeStamp;
    }

    @Override
    public String getLevel() {
        return event.getLevel().toString();
    }

    @Override
    public String getLoggerName() {
        return event.getLoggerName();
    }

    @Override
    public String getThreadName() {
        return event.getThreadName();
    }

    @Override
    public String getMessage() {
        return event.getRenderedMessage();
    }

    @Override
    public StackTraceElement getSource() {
        return Log4jAppenderUtil.getSource(LOGGER_IMPLEMENTATION_CLASS_NAME, loggerWrapperLevel);
    }

    @Override
    public Throwable getThrown() {
        ThrowableInformation throwableInformation = event.getThrowableInformation();
        // Events logged without an exception carry no ThrowableInformation, so null is returned
        // for them.
        return throwableInformation == null ? null : throwableInformation.getThrowable();
    }

    @Override
    public int getLoggerWrapperLevel() {
        return loggerWrapperLevel;
    }

    @Override
    public String getClassName() {
        return event.getLocationInformation().getClassName();
    }

    @Override
    public String getMethodName() {
        return event.getLocationInformation().getMethodName();
    }
}
