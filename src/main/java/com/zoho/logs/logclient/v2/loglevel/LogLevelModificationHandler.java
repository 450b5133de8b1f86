/*
 * The per-framework contract used by LoggingFrameWork: reading and setting a logger's level as a
 * string, and naming a java.util.logging level in the framework's terms.
 */
package com.zoho.logs.logclient.v2.loglevel;

import java.util.logging.Level;

public abstract class LogLevelModificationHandler {
	
	public abstract String getLevel(String loggerName);
	
	public abstract void setLevel(String loggerName,String levelString);
	
	public abstract String getEquivalentLevelFromJUL(Level julLevel);

}
