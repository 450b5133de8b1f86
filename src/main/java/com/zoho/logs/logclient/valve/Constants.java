/*
 * Groups the string keys shared by the access log code: filter configuration keys, field names in
 * the access record, and request attribute names that the filter and AccessLogHandler both read.
 */
package com.zoho.logs.logclient.valve;

public class Constants {

    /**
     * Keys looked up in the map passed to AccessLogHandler.init; each value is a comma separated
     * list with empty items dropped and no trimming, so " X-Region" keeps its leading space.
     */
    public static class FilterConfigKeys {
        public static final String EXCLUDE_HEADERS = "excludeHeaders";
        public static final String HEADERS_AS_FIELD = "headersAsField";
    }

    /**
     * Field names written into the access log ZLMap; changing one renames that field in every
     * record produced from then on.
     */
    public static class Fields {
        public static final String TIME_TAKEN = "time_taken";
        public static final String THREAD_ID = "thread_id";
        public static final String REWRITE_ID = "rewrite_id";
        public static final String REQ_ID = "req_id";
        public static final String ZUID = "zuid";
        public static final String ZOID = "zoid";
        public static final String ZAID = "zaid";
        public static final String OAUTH_ZID = "oauth_zid";
        public static final String TICKET_DIGEST = "ticket_digest";
        public static final String REMOTE_IP = "remote_ip";
        public static final String LB_IP = "lb_ip";
        public static final String INTERNAL_IP = "internal_ip";
        public static final String FORWARDED_USER_AGENT = "forwarded_user_agent";
        public static final String SESSION_ID = "session_id";
        public static final String PROTOCOL = "protocol";
        public static final String SERVER_NAME = "server_name";
        public static final String SERVER_PORT = "server_port";
        public static final String METHOD = "method";
        public static final String REQUEST_URI = "request_uri";
        public static final String BYTES_IN = "bytes_in";
        public static final String CONTEXT_PATH = "context_path";
        public static final String PATH = "path";
        public static final String OPERATION_PARAM = "operation_param";
        public static final String OPERATION_VALUE = "operation_value";
        public static final String STATUS = "status";
        public static final String REFERER = "referer";
        public static final String USER_AGENT = "user_agent";
        public static final String PARAMS = "params";
        public static final String PARAM_NAME = "param_name";
        public static final String PARAM_VALUE = "param_value";
        public static final String REQUEST_HEADERS = "request_headers";
        public static final String RESPONSE_HEADERS = "response_headers";
        public static final String EMAIL_ID = "email_id";
        public static final String STREAM_CONTENT = "stream_content";
        public static final String NAME = "name";
        public static final String VALUE = "value";
        public static final String SECURITY_METHOD = "security_method";
        public static final String ENCODING = "encoding";
        public static final String SET_COOKIE = "set_cookie";
        public static final String APP_LOG_COUNT = "app_log_count";
        public static final String REMOTE_PORT = "remote_port";
        public static final String LB_PORT = "lb_port";
        /**
         * Used as a tag appended to the message when the thread was throttled, not as a key of its
         * own.
         */
        public static final String THROTTLED_IN_THREAD = "throttled_in_thread";
        public static final String MARKED_FOR_THROTTLING = "marked_for_throttling";
        public static final String TRUNCATED_LOG = "truncated_log";
        public static final String UN_SEARCHABLE = "unsearchable";
        public static final String UN_SEARCHABLE_VALUE = "(unsearchable)";
        /**
         * Set to true by AccessLogHandler.markException when params, headers as fields or stream
         * content fail, so the record is still sent but flagged.
         */
        public static final String ZL_EXCEPTION = "_zl_exception";
    }

    public static class Attributes {
        /**
         * When this attribute is Boolean true and the response status is still 200,
         * AccessLogHandler reports the status as 500.
         */
        public static final String EXCEPTION_IN_FILTER = "ZLOGS_EXCEPTION_IN_FILTER";
    }
}
