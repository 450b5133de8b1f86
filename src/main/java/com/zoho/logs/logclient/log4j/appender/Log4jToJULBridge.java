/*
 * Log4j 1.x appender that re-emits each log4j event through the java.util.logging logger of the
 * same name. It converts the level with LogLevelConverter and drops the event early when that JUL
 * logger would not log at the converted level. Otherwise it passes logp the rendered message, the
 * caller class and method from the event's location data, and any attached throwable.
 */
package com.zoho.logs.logclient.log4j.appender;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class Log4jToJULBridge extends AppenderSkeleton {
	public Log4jToJULBridge()
	{
		java.util.logging.Logger.getLogger(Log4jToJULBridge.class.getName()).log(Level.INFO, "Log4j to JUL Bridge loaded.");
	}

	public void append(LoggingEvent event) {

	    Level julLevel = null;
		org.apache.log4j.Level log4jLevel = event.getLevel();
	    julLevel = LogLevelConverter.toJUL(log4jLevel);
	    if (julLevel == null) {
	      julLevel = Level.INFO;
	    }
	    

	    String loggerName = event.getLoggerName();
	    Logger julLogger = java.util.logging.Logger.getLogger(loggerName);
	    if (!julLogger.isLoggable(julLevel)) {
	      return;
	    }

	    String msg = event.getRenderedMessage();

	    LocationInfo li = event.getLocationInformation();
	    String className = li.getClassName();
	    String methodName = li.getMethodName();

	    ThrowableInformation throwableInfo = event.getThrowableInformation();
	    Throwable throwable = throwableInfo == null ? null : throwableInfo.getThrowable();

	    julLogger.logp(julLevel, className, methodName, msg, throwable);
	  }

	  public boolean requiresLayout() {
	    return false;
	  }

	  public void close() {
	    // AppenderSkeleton.doAppend refuses events once this inherited flag is set, so append is
	    // not reached after close.
	    closed = true;
	  }

}
