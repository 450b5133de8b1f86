/*
 * Log4j2 appender plugin that replays each event on the java.util.logging logger of the same name.
 * It converts the level through LogLevelConverter and passes the event's source class and method,
 * so the JUL record names the original caller. Events the JUL logger would not log at the
 * converted level are dropped before the message is formatted.
 */
package com.zoho.logs.logclient.log4j.appender;

import java.io.Serializable;
import java.util.logging.Logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "Log4j2JULBridge", category = "Core", elementType = "appender", printObject = true)
public class Log4j2ToJULBridge extends AbstractAppender {

    protected Log4j2ToJULBridge(String name, Filter filter, Layout<? extends Serializable> layout) {
        super(name, filter, layout);
    }

    protected Log4j2ToJULBridge(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }

    @Override
    public void append(LogEvent event) {
        Level level = event.getLevel();
        java.util.logging.Level javaLevel = LogLevelConverter.toJUL(level);
        // A level the converter cannot map is logged as INFO rather than dropped.
        if (javaLevel == null) {
            javaLevel = java.util.logging.Level.INFO;
        }
        String loggerName = event.getLoggerName();
        Logger julLogger = Logger.getLogger(loggerName);
        if (!julLogger.isLoggable(javaLevel)) {
            return;
        }
        String msg = event.getMessage().getFormattedMessage();
        // The source is null when the event carries no location (an async appender without
        // includeLocation).
        StackTraceElement source = event.getSource();
        String className = source == null ? null : source.getClassName();
        String methodName = source == null ? null : source.getMethodName();
        // logp takes the class and method explicitly instead of letting JUL infer them from the
        // current stack, and null values leave the record without source details.
        julLogger.logp(javaLevel, className, methodName, msg, event.getThrown());
    }

    @PluginFactory
    public static Log4j2ToJULBridge createAppender(@PluginAttribute("name") String name) {
        if (name == null) {
            LOGGER.error("No name provided for Log4j2Appender");
            return null;
        }
        // The appender is built with no layout and no filter, and with ignoreExceptions set to
        // false.
        Log4j2ToJULBridge log4j2ToJULBridge = new Log4j2ToJULBridge(name, null, null, false);

        return log4j2ToJULBridge;

    }
}
