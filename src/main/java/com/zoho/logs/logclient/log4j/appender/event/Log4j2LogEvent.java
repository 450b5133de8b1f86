/*
 * Adapts a log4j2 LogEvent to the Log4jLogEventBase view, delegating most getters straight to the
 * wrapped event. The stored wrapper level is not applied to the event itself. It is only handed on
 * to Log4jAppenderUtil.getSource, together with the log4j2 base logger class name, when a source
 * frame is requested.
 */
package com.zoho.logs.logclient.log4j.appender.event;

import com.zoho.logs.logclient.log4j.appender.Log4jAppenderUtil;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.spi.AbstractLogger;

public class Log4j2LogEvent implements Log4jLogEventBase {

    /**
     * Name of the log4j2 API's base logger class, passed to Log4jAppenderUtil.getSource as the
     * logger implementation name.
     */
    private static final String LOGGER_IMPLEMENTATION_CLASS_NAME = AbstractLogger.class.getName();

    private final LogEvent event;

    private final int loggerWrapperLevel;

    public Log4j2LogEvent(LogEvent event, int loggerWrapperLevel) {
        this.loggerWrapperLevel = loggerWrapperLevel;
        this.event = event;
    }

    @Override
    public long getTimeMillis() {
        return event.getTimeMillis();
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
        // getFormattedMessage returns the message with its parameters already filled in, not the
        // raw pattern.
        return event.getMessage().getFormattedMessage();
    }

    @Override
    public StackTraceElement getSource() {
        return Log4jAppenderUtil.getSource(LOGGER_IMPLEMENTATION_CLASS_NAME, loggerWrapperLevel);
    }

    @Override
    public Throwable getThrown() {
        return event.getThrown();
    }

    @Override
    public int getLoggerWrapperLevel() {
        return loggerWrapperLevel;
    }

    @Override
    public String getClassName() {
        // Uses the event's own source; null when the event carries no location (an async
        // appender without includeLocation).
        return event.getSource() == null ? null : event.getSource().getClassName();
    }

    @Override
    public String getMethodName() {
        return event.getSource() == null ? null : event.getSource().getMethodName();
    }
}
