package com.zoho.logs.logclient.v2.loglevel;

import com.zoho.logs.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JULLogLevelModificationHandler extends LogLevelModificationHandler {

	@Override
	public String getLevel(String loggerName) {
		// A logger with no level of its own returns null, which becomes the string "null".
		return String.valueOf(Logger.getLogger(loggerName).getLevel());
	}

	@Override
	public void setLevel(String loggerName, String levelString) {
		// A null, empty or "null" string (what getLevel reports for no level) clears the level so
		// the logger inherits its parent's level. Level.parse throws IllegalArgumentException on an
		// unknown name.
		Level level = null;
		if (!StringUtil.isNullOrEmpty(levelString) && !"null".equals(levelString)) {
			level = Level.parse(levelString);
		}
		Logger.getLogger(loggerName).setLevel(level);
	}

	@Override
	public String getEquivalentLevelFromJUL(Level julLevel) {
		return julLevel.getName();
	}

}
