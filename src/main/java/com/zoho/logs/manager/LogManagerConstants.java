package com.zoho.logs.manager;

import java.util.regex.Pattern;

public class LogManagerConstants {

	/**
	 * The log manager YAML used when LogManagerProperties names no conf path.
	 */
	public static final String LOGMANAGER_CONF = "../conf/logmanager.yaml";

	/**
	 * Service names and accounts are joined with "_" into the unique key and split back on it
	 * (LogHeaderConf, LogManagerWriterUtil, FileUploadApi), and service names become directory
	 * names, so neither may contain "_", "/" or ".." . Accounts may be "*" (MessageKey's default)
	 * or user names with "." and "-".
	 */
	public static final Pattern SERVICE_NAME_REGEX = Pattern.compile("^[a-zA-Z0-9-]+$");
	public static final Pattern ACCOUNT_REGEX = Pattern.compile("^(\\*|[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*)$");

	/**
	 * Dotted IPv4, each part 0-255.
	 */
	public static final Pattern IPV4_REGEX = Pattern.compile("^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])){3}$");

	/**
	 * Full IPv6: eight groups of one to four hex digits.
	 */
	public static final Pattern IPV6_STD_PATTERN = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");

	/**
	 * Compressed IPv6 with one "::" standing for at least one zero group, e.g. "::1" or "fe80::1:2".
	 */
	public static final Pattern IPV6_HEX_PATTERN = Pattern.compile("^((?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,5})?)::((?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,5})?)$");
}
