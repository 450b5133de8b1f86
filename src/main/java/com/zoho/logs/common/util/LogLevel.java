/*
 * Adds an AUDIT logging level at 1100, just above SEVERE's 1000. It also defines two enums listing
 * level names for application logs.
 */
package com.zoho.logs.common.util;

import java.util.logging.Level;

public class LogLevel extends Level {
	public static final Level AUDIT = new LogLevel("AUDIT", 1100);
	
	/**
	 * Private, so AUDIT is the only LogLevel this class creates.
	 */
	private LogLevel(String name, int value) {
		super(name, value);
	}
	
	public static enum JavaApplicationLogLevel{
		ALL, DEBUG, ERROR, FATAL, INFO, OFF, TRACE, WARN;
		
		/**
		 * Returns the constant's declared name, such as "WARN".
		 */
		public String getName() {
			return this.name();
		}
	}	
	
	public static enum ApplicationLogLevel{
		ALL, CONFIG, FINE, FINER, FINEST, INFO, OFF, SEVERE, WARNING;
		
		public String getName() {
			return this.name();
		}
	}	
	
}
