package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.log4j.appender.LogLevelConverter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jLogLevelModificationHandler extends LogLevelModificationHandler {

	@Override
	public String getLevel(String loggerName) {
		// Reports the logger's own level; one that has none of its own and inherits one reports
		// "null", as the JUL handler does.
		return String.valueOf(Logger.getLogger(loggerName).getLevel());
	}

	@Override
	public void setLevel(String loggerName, String levelString) {
		Level level = null;
		if (!StringUtil.isNullOrEmpty(levelString) && !"null".equals(levelString)) {
			// Log4j Level.toLevel falls back to DEBUG for an unknown name. Null, empty or "null"
			// (what getLevel reports for no level) clears the level so it is inherited.
			level = Level.toLevel(levelString);
		}
		Logger.getLogger(loggerName).setLevel(level);
	}

	@Override
	public String getEquivalentLevelFromJUL(java.util.logging.Level julLevel) {
		return LogLevelConverter.toLog4j(julLevel).toString();
	}
}
