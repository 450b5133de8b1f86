/*
 * Loads two rule files, relative to the working directory, into one SecurityFilterProperties. It
 * then registers that object under "Multimaster" in the global filter-instance map. Any exception
 * is logged and not rethrown, so callers cannot tell whether the call succeeded.
 */
package com.zoho.logs.manager;

import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityFilterProperties;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrivatekeyApiGenerator {
	private static final Logger LOGGER = Logger.getLogger(PrivatekeyApiGenerator.class.getName());

	public static void signature() {
		try
		{
			SecurityFilterProperties filterConfig = new SecurityFilterProperties();
			RuleSetParser.initSecurityRules(filterConfig, new File("../conf/security-properties.xml"));
			RuleSetParser.initSecurityRules(filterConfig, new File("../conf/security-privatekey.xml"));
			SecurityFilterProperties.FILTER_INSTANCES.put("Multimaster", filterConfig);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception while initializing security filter ", ex);
		}
	}
}
