package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.log4j.appender.LogLevelConverter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class Log4j2LogLevelModificationHandler extends LogLevelModificationHandler {

	@Override
	public String getLevel(String loggerName) {
		// Reports the logger's own configured level; one that has none of its own and inherits
		// one reports "null", as the JUL handler does.
		LoggerConfig loggerConfig = LoggerContext.getContext(false).getConfiguration().getLoggerConfig(loggerName);
		return String.valueOf(loggerConfig.getName().equals(loggerName) ? loggerConfig.getExplicitLevel() : null);
	}

	@Override
	public void setLevel(String loggerName, String levelString) {
		Level level = null;
		if (!StringUtil.isNullOrEmpty(levelString) && !"null".equals(levelString)) {
			// Log4j2 Level.toLevel falls back to DEBUG for an unknown name. A null, empty or "null"
			// string leaves the level null, so it is inherited.
			level = Level.toLevel(levelString);
		}
		Configurator.setLevel(loggerName, level);
	}

	@Override
	public String getEquivalentLevelFromJUL(java.util.logging.Level julLevel) {
		return LogLevelConverter.toLog4j2(julLevel).toString();
	}

}
