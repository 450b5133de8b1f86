/*
 * Checks strings and outgoing HTTP request targets against named regex patterns held in the
 * security filter properties. setRootDirPath must run first, because every lookup reads those
 * properties from the stored root directory. verifyWhiteListedHost and verifyWhiteListedURL reduce
 * a request to its host or its full URI and pass it to validateRegex, which throws on a mismatch.
 */
package com.zoho.logs.common.util;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpRequestBase;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityRegexUtil {
	/**
	 * Shared by all callers and stays null until setRootDirPath is called.
	 */
	private static String rootDirPath = null;
	
	private static final Logger LOGGER = Logger.getLogger(SecurityRegexUtil.class.getName());

	public static void setRootDirPath(String rootDir) {
		rootDirPath = rootDir;
		LOGGER.log(Level.INFO,"Root Directory path {0}",rootDirPath);
	}
	
	public static void verifyWhiteListedHost(HttpRequestBase request,String whiteListedDomainUrlRegexName) throws LogException {
		String host = request.getURI().getHost();
		validateRegex(whiteListedDomainUrlRegexName, host);
	}
	
	public static void verifyWhiteListedURL(HttpRequestBase request,String whiteListedDomainUrlRegexName) throws LogException {
		String hostURL = request.getURI().toString();
		validateRegex(whiteListedDomainUrlRegexName, hostURL);
	}
	
	public static void validateRegex(String regextNameInSecurityXML, String content) throws LogException {
		Pattern pattern = getRegexPatternFromSecurityXML(regextNameInSecurityXML);
		// matches() needs the whole content to fit the pattern; a matching substring is not
		// enough.
		Matcher matcher = pattern.matcher(content);
		if (matcher.matches()) {
			return;
		}
		throw new LogException(LogException.LogErrorCodes.REGEX_NOT_MATCHED, content+" is not matched with "+pattern.pattern());
	}

	public static Pattern getRegexPatternFromSecurityXML(String regexName) throws LogException {
		if(rootDirPath == null) {
			throw new LogException(LogException.LogErrorCodes.INVALID_FIELD_VALUE, "Root Directory not initialized");
		}
		SecurityFilterProperties securityfilterproperties = SecurityFilterProperties.getInstance(rootDirPath);
		Pattern regexPattern =  securityfilterproperties.getRegexPattern(regexName);
		// An unknown name gives null from the properties, and this turns it into a DATA_NOT_FOUND
		// error.
		if(regexPattern == null) {
			String errorMsg = "Regex Pattern with the name "+regexName+" not found";
			throw new LogException(LogException.LogErrorCodes.DATA_NOT_FOUND, errorMsg);
		}
		return regexPattern;
	}
	
}
