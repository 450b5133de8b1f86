/*
 * Field keys and marker strings shared by the appenders when building log records. The two JUL
 * names are compared against stack frames by Log4jAppenderUtil to detect calls made through the
 * java.util.logging logp method.
 */
package com.zoho.logs.logclient.log4j.appender;

public class Log4jConstants {

    public static final String PARTIAL_MESSAGE_WARNING = " <--PART_MSG-->";
    /**
     * This is the length of the marker including its leading space, which is 15 characters.
     */
    public static final int PARTIAL_MESSAGE_WARNING_LENGTH = PARTIAL_MESSAGE_WARNING.length();

    public static final String ID = "_id";
    public static final String ZAAID = "zaaid";
    public static final String SERVICE = "service";
    public static final String LOGTYPE = "logtype";
    public static final String THREAD_NAME = "thread_name";
    public static final String THREAD_ID = "thread_id";
    public static final String THROWABLE = "throwable";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_PARAMS = "message_params";
    public static final String METHOD_NAME = "method";
    public static final String CLASS_NAME = "class_name";
    public static final String LOGGER_NAME = "logger";
    public static final String LEVEL = "level";
    public static final String ACCOUNT = "account";
    public static final String ORI_TIME_STAMP = "ori_time_stamp";
    public static final String APPLICATION_LOG_STRING = "application";
    public static final int FORMAT_ID = 3;

    /**
     * These are the names matched after lowercasing in the whitelist, and also the record keys for
     * those values.
     */
    public static final String ZUID = "zuid";
    public static final String REQID = "req_id";

    public static final String LINE_NO = "line_no";

    public static final String JUL_LOGGER_CLASS_NAME = "java.util.logging.Logger";
    public static final String JUL_LOGP_METHOD_NAME = "logp";
}
