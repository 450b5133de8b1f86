package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.log4j.appender.LogLevelConverter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jLogLevelModificationHandler extends LogLevelModificationHandler {

	@Override
	public String getLevel(String loggerName) {
		// Reports the effective level, which is inherited from ancestors when the logger has none
		// of its own.
		return String.valueOf(Logger.getLogger(loggerName).getEffectiveLevel());
	}

	@Override
	public void setLevel(String loggerName, String levelString) {
		Level level = null;
		if (!StringUtil.isNullOrEmpty(levelString)) {
			// Log4j Level.toLevel falls back to DEBUG for an unknown name. Null clears the level
			// so it is inherited.
			level = Level.toLevel(levelString);
		}
		Logger.getLogger(loggerName).setLevel(level);
	}

	@Override
	public String getEquivalentLevelFromJUL(java.util.logging.Level julLevel) {
		return LogLevelConverter.toLog4j(julLevel).toString();
	}
}
