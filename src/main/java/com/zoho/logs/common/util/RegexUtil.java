/*
 * Holds regex fragment constants and helpers that compile, test and join patterns. Compile
 * failures become a LogException in getRegexPattern and a boolean in isValidRegexPattern, and both
 * match helpers require the whole input to match.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.exception.LogException;

import java.util.regex.Pattern;

public class RegexUtil {
	
	public static final String SPACE = "\\s";
	public static final String DOT = "\\.";
	public static final String LOGS_SERVICENAME = "^([a-zA-Z0-9])+$";
	public static final String ONE_TO_SEVEN = "[1-7]";
	public static final String ONE_TO_FOUR = "[1-4]";
	public static final String ONE_AND_TW0 = "[1-2]";
	public static final String ONE = "1";
	public static final String GRID_NODENAME = "[a-zA-Z0-9\\-\\/\\.]+";
	public static final String INTERNALIP = "^([a-zA-Z0-9\\.\\,])+$";
	public static final String ZERO_TO_FIFTEEN = "[0-9]|1[0-5]";
	public static final String ONE_TO_NINE = "[1-9]";
	/**
	 * Needs exactly two digits: "07" and "60" match, while "7" and "61" do not.
	 */
	public static final String ONE_TO_SIXTY = "0[1-9]|1[0-9]|2[0-9]|3[0-9]|4[0-9]|5[0-9]|60";
	public static final String ALPHABETS_UNDERSCORE = "^([a-zA-Z\\_])+$";
	public static final String JSON = "[a-zA-Z0-9\"\\:\\ }{\\-_+=\\.,\\\\\\/\\$]+";
	public static final String DATA_PATH = "^([a-zA-Z0-9\\\\\\/\\,\\.\\$\\{\\}\\_\\:\\;\\-])+$";
	/**
	 * A run of digits followed by one unit letter in either case, such as "512m" or "10G".
	 */
	public static final String DATA_SIZE_REGEX = "^([0-9])+[kKmMgGtTpPeE]$";
	public static final String JAVA_VERSION = "\\d+\\.\\d+.*";
	public static final String DOMAIN_NAME = "^(?!:\\/\\/)([a-zA-Z0-9-_]+\\.)*[a-zA-Z0-9][a-zA-Z0-9-_]+$";
	/**
	 * One octet from 0 to 255 with leading zeros allowed, so "7", "07" and "007" all match while
	 * "256" does not.
	 */
	private static final String IP_ELEMENT = "([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])";
	/**
	 * Four octets joined by literal dots inside a named group "ip", which callers can read with
	 * group("ip").
	 */
	public static final String IP = "(?<ip>" + String.join("",IP_ELEMENT, DOT, IP_ELEMENT,DOT, IP_ELEMENT,DOT, IP_ELEMENT) + ")";
	
	public static Pattern getRegexPattern(String pattern) throws LogException {
		return getRegexPattern(pattern, 0);
	}
	
	public static Pattern getRegexPattern(String pattern, int flag) throws LogException {
		Pattern regexPattern = null;
		try {
			regexPattern = Pattern.compile(pattern, flag);
		}
		catch (Exception e) {
			throw new LogException(LogException.LogErrorCodes.INVALID_REGEX_PATTERN, "Invalid REGEX Pattern");
		}
		return regexPattern;
	}
	
	public static boolean isValidRegexPattern(String pattern) {
		boolean isValid = false;
		try {
			Pattern.compile(pattern);
			isValid = true;
		}
		catch(Exception e) {
			//isValid is already false
		}
		return isValid;
	}
	
	public static boolean isNotValidRegexPattern(String pattern) {
		return (!isValidRegexPattern(pattern));
	}
	
	/**
	 * Puts one whitespace token between each pair of fragments and none at the end, so ("a", "b",
	 * "c") gives "a\\sb\\sc"; no arguments give an empty string.
	 */
	public static String combineRegexsWithSpace(String...allRegexStrings) {
		int noOfRegex = allRegexStrings.length;
		int lastRegexIndex = noOfRegex-1;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < noOfRegex; i++) {
			sb.append(allRegexStrings[i]);
			if(i!=lastRegexIndex) {
				sb.append(RegexUtil.SPACE);
			}
		}
		return sb.toString();
	}

	public static boolean matchesPattern(Pattern pattern, String content) {
		return pattern != null && pattern.matcher(content).matches();
	}

	// If u need to validate data then use below methods
	public static boolean matchesValue(String regex, String content) {
		// The literal text "null" counts as missing and yields false, and the regex is compiled
		// again on each call.
		if(content!=null && !content.equals("null")) {
			return Pattern.matches(regex, content);
		}else {
			return false;
		}
	}


}
