/*
 * Receives records from the dedicated loggers in LoggerUtil and OnDemandSearchLogger and re-logs
 * each one on the logger carried in its parameters. It credits the class and method found from the
 * carried Throwable. Parameters end either in Throwable, Logger, with or without format arguments
 * before them, or in Throwable, Logger, Exception. The type of the last element picks which layout
 * is read.
 */
package com.zoho.logs.common.util.logging;

import com.zoho.logs.common.util.ThrowablesUtil;

import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ZLoggerHandler extends Handler {


    @Override
    public void publish(LogRecord record) {
        Object[] parameters = record.getParameters();
        if (parameters[parameters.length - 1] instanceof Logger) {
            Logger originalLogger = (Logger) parameters[parameters.length - 1];
            Throwable throwable = (Throwable) parameters[parameters.length - 2];
            // Strips the two trailing entries; when only those two were present the record is
            // re-logged with null parameters, e.g. {Throwable, logger} becomes null.
            if (parameters.length > 2) {
                parameters = Arrays.copyOf(parameters, parameters.length - 2);
            } else {
                parameters = null;
            }

            // A null trace falls back to the source class and method that java.util.logging
            // inferred for this record.
            StackTraceElement trace = ThrowablesUtil.getCurrentStackTraceElement(throwable);
            if (trace == null) {
                originalLogger.logp(record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), record.getMessage(), parameters);
            } else {
                originalLogger.logp(record.getLevel(), trace.getClassName(), trace.getMethodName(), record.getMessage(), parameters);
            }
        } else {
            // Any layout not ending in a Logger must end in an Exception, or this cast throws
            // ClassCastException.
            Exception e = (Exception) parameters[parameters.length - 1];
            Logger originalLogger = (Logger) parameters[parameters.length - 2];
            Throwable throwable = (Throwable) parameters[parameters.length - 3];

            StackTraceElement trace = ThrowablesUtil.getCurrentStackTraceElement(throwable);
            if (trace == null) {
                originalLogger.logp(record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), record.getMessage(), e);
            } else {
                originalLogger.logp(record.getLevel(), trace.getClassName(), trace.getMethodName(), record.getMessage(), e);
            }
        }

    }

    @Override
    public void flush() {

    }

    @Override
    public void close() throws SecurityException {

    }
}
