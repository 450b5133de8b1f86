/*
 * Reads data-center settings from platform configuration classes that may be absent at runtime.
 * Each getter catches the resulting NoClassDefFoundError, logs it at FINE and returns null, so
 * callers must handle null.
 */
package com.zoho.logs.common.util;

import com.adventnet.sas.provisioning.Configuration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SASConfigUtil {
	private static final Logger LOGGER = Logger.getLogger(SASConfigUtil.class.getName());

	public static String getDCMode() {
		try{
			// Yields "0" when the app is marked read-only and "1" otherwise.
			return Configuration.isAppReadOnly ? "0" : "1";
		} catch (NoClassDefFoundError error) {
			LOGGER.log(Level.FINE, "NoClassDefFoundError", error);
			return null;
		}
	}
	
	public static String getDCName() throws  NoClassDefFoundError{

		try {
			return com.zoho.conf.Configuration.getString("de.name");
		} catch (NoClassDefFoundError error) {
			LOGGER.log(Level.FINE, "NoClassDefFoundError", error);
			return null;
		}
	}
	
	public static String getIAMDomain() throws NoClassDefFoundError{

		try {
			return com.zoho.conf.Configuration.getString("accounts.internal.domain");
		} catch (NoClassDefFoundError error) {
			LOGGER.log(Level.FINE, "NoClassDefFoundError", error);
			return null;
		}
	}
}
