/*
 * Holds shared string constants: record keys used in log messages, a format id value, the path of
 * the logmanager YAML file, and the fully qualified class names of three logger APIs.
 */
package com.zoho.logs.logclient.logger;

import java.util.logging.Logger;

public class LogAPIConstants {
    public static final String MESSAGE_KEY = "message";
    public static final String FORMAT_ID = "_ID";
    public static final String ORG_ID_KEY = "zaaid";
    public static final String SERVICE_KEY = "service";
    public static final String LOGTYPE_KEY = "logtype";
    public static final String ACCOUNT_KEY = "account";
    public static final String LOG_AGENT_VERSION_KEY = "log_agent_version";
    public static final String BUILD_LABEL = "build_label";
    public static final String BUILD_NAME = "build_name";
    public static final String MILESTONE = "milestone";
    public static final String IAM_SERVICE_NAME_KEY = "iam_service_name";
    public static final String ORG_NAME_KEY = "orgname";
    public static final String LOG_FORMAT_ID = "3";
    public static final String LOGMANAGER_PATH = "/conf/logmanager.yaml";
    /**
     * The java.util.logging name is taken from the class itself, while the two log4j names are
     * plain strings, so neither library is needed at compile time.
     */
    public static final String JAVA_UTIL_LOGGER_CLASS = Logger.class.getName();
    public static final String LOG4J_LOGGER_CLASS = "org.apache.log4j.Logger";
    public static final String LOG4J2_LOGGER_CLASS = "org.apache.logging.log4j.Logger";
}
