/*
 * Single entry point for level conversion. The overload is chosen by argument type: log4j 1.x
 * levels go to Log4jLogLevelConverter and log4j2 levels go to Log4j2LogLevelConverter.
 */
package com.zoho.logs.logclient.log4j.appender;

import java.util.logging.Level;

public class LogLevelConverter {

  public static Level toJUL(org.apache.log4j.Level log4jLevel) {
	return Log4jLogLevelConverter.toJUL(log4jLevel);
  }

  public static org.apache.log4j.Level toLog4j(Level julLevel) {
	return Log4jLogLevelConverter.toLog4j(julLevel);
  }
  
  public static Level toJUL(org.apache.logging.log4j.Level log4j2Level) {
	return Log4j2LogLevelConverter.toJUL(log4j2Level);
  }

  public static org.apache.logging.log4j.Level toLog4j2(Level julLevel) {
    return Log4j2LogLevelConverter.toLog4j2(julLevel);
  }
}
