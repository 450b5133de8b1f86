package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.log4j.appender.LogLevelConverter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

public class Log4j2LogLevelModificationHandler extends LogLevelModificationHandler {

	@Override
	public String getLevel(String loggerName) {
		// The result is turned into a string with String.valueOf, so a null level comes back as
		// "null".
		return String.valueOf(LogManager.getLogger(loggerName).getLevel());
	}

	@Override
	public void setLevel(String loggerName, String levelString) {
		Level level = null;
		if (!StringUtil.isNullOrEmpty(levelString)) {
			// Log4j2 Level.toLevel falls back to DEBUG for an unknown name. A null or empty string
			// leaves the level null.
			level = Level.toLevel(levelString);
		}
		Configurator.setLevel(loggerName, level);
	}

	@Override
	public String getEquivalentLevelFromJUL(java.util.logging.Level julLevel) {
		return LogLevelConverter.toLog4j2(julLevel).toString();
	}

}
