package com.zoho.logs.logclient.bridge;

import com.zoho.logs.logclient.log4j.appender.LogLevelConverter;

import java.util.Objects;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Hands each JUL record to the log4j 1 logger of the same name (the root logger for a record
 * without a name), with the level mapped by LogLevelConverter, the message with its parameters
 * filled in, and the record's time, source class and method, and throwable.
 */
public class JULToLog4jBridgeHandler extends Handler {

    private static final Formatter MESSAGE_FORMATTER = new SimpleFormatter();

    private final LoggerRepository repository;

    public JULToLog4jBridgeHandler(LoggerRepository repository) {
        this.repository = repository;
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        Logger logger = record.getLoggerName() == null ? repository.getRootLogger() : repository.getLogger(record.getLoggerName());
        Level level = LogLevelConverter.toLog4j(record.getLevel());
        if (!logger.isEnabledFor(level)) {
            return;
        }
        LocationInfo location = new LocationInfo(LocationInfo.NA, Objects.toString(record.getSourceClassName(), LocationInfo.NA),
                Objects.toString(record.getSourceMethodName(), LocationInfo.NA), LocationInfo.NA);
        ThrowableInformation thrown = record.getThrown() == null ? null : new ThrowableInformation(record.getThrown());
        // Records are published on the thread that logged them.
        logger.callAppenders(new LoggingEvent(JULToLog4jBridgeHandler.class.getName(), logger, record.getMillis(), level,
                MESSAGE_FORMATTER.formatMessage(record), Thread.currentThread().getName(), thrown, NDC.get(), location, null));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
