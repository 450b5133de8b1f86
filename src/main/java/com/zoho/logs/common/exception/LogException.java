/*
 * Defines a checked exception that carries an ErrorCode, along with the enum of log error codes
 * that implements that interface. Each code pairs a number with a flag. The flag decides whether
 * exceptions built from that code drop their cause and skip stack-trace capture. Shorter
 * constructors read the flag from the code, and every constructor chain ends in the five-argument
 * one. The exception caches the code's string form when it is built and reuses it in toString,
 * which uses the same class:code:description: message layout as the static prepareThrowableString.
 * Optional payload data and an error-details map are mutable fields that callers set after
 * construction.
 */
package com.zoho.logs.common.exception;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LogException extends Exception implements ExceptionInterface {

    /**
     * Each constant is a numeric code, optionally with a truncate flag set to true. Codes declared
     * with the two-argument form produce exceptions without a cause or stack trace, unless the
     * caller picks a truncation value explicitly. The description of every constant is its own
     * name.
     */
    public static enum LogErrorCodes implements ErrorCode {
        DUMMY(-1),
        SUCCESS(0),
        FAILURE(2, true),
        FILE_NOT_FOUND(1),
        CLASS_NOT_FOUND(3),
        ALREADY_EXISTS(12),
        CONNECTION_TIMEOUT(15),
        INVALID_ZIP_PATH(16),
        ERROR(100),
        OUT_OF_MEMORY_ERROR(101),
        SSL_ENGINE_STOPPED(11),
        INVALID_ORG_ID(312, true),
        CANNOT_LIST_ALL_ORGS(313, true),
        MAIL_NOT_SENT(314, true),
        INVALID_DEPLOYMENT(315),
        DB_SYNC_LAG(300),

        //Space
        ORG_PASSED_ZUID_IS_NULL(501),
        SPACE_IS_NULL(515),
        DATA_SPACE_MIGRATION(517),
        NO_DATASPACE_AVAILABLE(518),
        ISC_SIGNATURE_NOT_AUTHORIZED_FOR_ORG(519, true),
        INVALID_CONFIGURATION(520),
        APP_ACCOUNT_DOESNOT_EXITS_IN_IAMSERVICE(521),
        IAM_SERVICE_DOES_NOT_EXIST(522),

        INVALID_VALUE(604),
        TYPE_NOT_SUPPORTED(605),
        INVALID_EXPIRY_LIMT(606),

        INVALID_USER_QUERY(615),
        HUGE_REVERT_TIME(616),
        INVALID_GROUP_ID(761),
        INVALID_IPACC_ID(762),
        INVALID_ZAC_URL(763),
        IP_NOT_ALLOWED_IN_ZAC(764),
        ZSERVICE_NAME_NOT_PRESENT_IN_DB(765),
        INVALID_PARAMETERS(766),
        SEARCH_AGGREGATION_UNAVAILABLE(768),
        ZAC_DOMAIN_API_NOT_ALLOWED_IN_DATACENTER(769),
        ZAC_OAUTH_NOT_ENABLED(770),

        ROW_TO_CRITERIA_CONVERSION_ERROR(801),
        NO_FAILED_REQUESTS(802),

        INVALID_TAIL_REQUEST(1003),
        INVALID_FIELD(1005),
        BROWSER_STOPPED(1006),
        INVALID_FIELD_VALUE(1007),
        INVALID_TAIL_QUERY(1008),
        INVALID_FIELD_FORMAT(1009),

        AUTHENTICATION_FAILED_CIPHER_NOT_PRESENT(1204, true),
        AUTHENTICATION_FAILED_INVALID_CIPHER(1205, true),
        AUTHENTICATION_FAILED_INVALID_DC(1206, true),
        AUTHENTICATION_FAILED_INVALID_TIME(1207, true),
        AUTHENTICATION_FAILED_INVALID_DC_PARAM(1208, true),

        INVALID_REGEX_PATTERN(1302),
        REGEX_TIMEOUT(6201),
        INVALID_DATE_RANGE(1304),
        INVALID_DATE_FORMAT(1707),

        PROJECT_IS_NOT_AVAILABLE(1505, true),
        USER_DO_NOT_HAVE_ORG_ACCOUNT(1506, true),
        AUTHENTICATION_NOT_CONFIGURED(1507),
        PROJECT_IS_INACTIVE(1508, true),
        APP_ACCOUNT_ALREADY_EXISTS(1510),
        APP_ACCOUNT_NOT_AVAILABLE_IN_IAM(1510),

        DATE_RANGE_FILTER_MISMATCH(1511), //No I18N
        INVALID_TOPIC_INFO(1512),
        INSTANCE_NOT_FOUND(1603),
        HANDLER_NOT_AVAILABLE(1608, true),
        INVALID_SEARCH_CRITERIA(1704),
        INVALID_ID(1705),
        DATE_RANGE_NOT_SUPPORTED(1706),

        INVALID_FILE_NAME(1800),
        CANNOT_INDEX_META_FILE(1801),
        DB_TRANSACTION_NOT_ALLOWED(1803),
        CSRF_NOT_CONFIGURED(2000),

        EAR_REFRESH_TOKEN_NOT_AVAILABLE(2001),
        LABEL_CLUSTER_MAPPING_NOT_EXISTS(2100, true),
        LABEL_NAME_EXISTS(2105, true),
        LABEL_STATUS_STILL_USED(2106, true),
        LABEL_STATUS_NOT_USED(2107, true),
        MODULE_ID_ALREADY_EXISTS(2108, true),
        FEATURE_ID_ALREADY_EXISTS(2109, true),
        SERVICE_ID_COLUMN_NOT_EXISTS(2110, true),
        INVALID_OPERATION(2111, true),
        ZERO_COUNTRIES_FETCHED(2201), //No I18N
        INVALID_PARSE_REGEX(2400), //No I18N
        INVALID_FILE_TYPE(2501, true), //No I18N
        DOWNLOADSERVER_DELETE_UNSUCCESSFUL(2502, true), //No I18N
        DOWNLOADSERVER_READ_UNSUCCESSFUL(2503, true), //No I18N
        SPACE_UNAVAILABLE(2600), //No I18N

        SOME_INDEX_ALREADY_AVAILABLE(2602),
        INDEX_ALREADY_AVAILABLE(2603),
        REINDEX_ALREADY_AVAILABLE(2604), //No I18N
        SPACE_MIGHT_BE_UNAVAILABLE_DUE_TO_EMPTY_QUERY_CRITERIA(2605), //No I18N

        INVALID_QUERY_PARAMS(2800),//No I18N
        NEGATIVE_SERVICE_ID_SKIPPED(2801),//No I18N
        INDEX_NOT_AVAILABLE_IN_DB(2901),//No I18N
        ES_REJECTED_EXECUTION_EXCEPTION(2902),//No I18N
        ES_CLUSTER_BLOCK_EXCEPTION(2903),//No I18N
        SHARD_UNAVAILABLE_EXCEPTION(2904),//No I18N
        INDEX_DOCUMENT_ADDITION_FAILED(2905),//No I18N
        INVALID_EXACT_COUNT_FIELD(2906),//No I18N
        MAPPING_PARSING_EXCEPTION(2907),//No I18N
        INDEX_ALREADY_EXISTS_EXCEPTION(2908),//No I18N
        INDEX_NOT_FOUND_EXCEPTION(2909),//No I18N
        DOCUMENT_ALREADY_EXISTS_EXCEPTION(2910),//No I18N
        INVALID_DIMENSION_FIELD(2911),//No I18N
        DIMENSION_ALREADY_EXISTS(2912),//No I18N

        INDEX_NOT_AVAILABLE_IN_ES_WHILE_INDEXING(2913),//No I18N
        NO_FIELDS_AVAILABLE_IN_DB_WHILE_INDEXING(2914),//No I18N
        UNABLE_TO_OPEN_DFSFILE_READER(2915),//No I18N
        NO_FIELDS_PRESENT_FOR_INDEXING(2916),//No I18N
        TOO_MANY_SEARCHES(2917),//No I18N
        ILLEGAL_ARGUMENT_EXCEPTION(2918),
        TESTING_INDEXING_BREAK_EXCEPTION(2919),
        ES_CLUSTER_BULK_REQ_EXCEPTION(2920),
        SHARD_UNASSIGNED_EXCEPTION(2921),
        VERSION_CONFLICT_EXCEPTION(2922),
        SCHEDULE_VIEW_EXCEPTION(2923),
        UNKNOWN_INDEXING_EXCEPTION(2924),

        TEMPRORY_ERROR(3000),
        INVALID_SERVICE(3001),
        LARGE_FILE(3003),
        INVALID_NODE_ID(3004),

        DB_IN_RW(3501),
        DB_IN_RO(3502),
        DB_SYNC_ERROR(3503),
        GAC_MODULE_PRESENT(3502),

        ZK_PATH_DOES_NOT_EXIST(3601),
        ZK_VALIDATION_FAILED(3602),
        TEST_DFS_DIRECTORY_NOT_FOUND(4000),
        TEST_INDICES_DIRECTORY_NOT_FOUND(4001),
        DIRECTOTY_COULD_NOT_BE_CREATED(4002),
        TEST_RESULTS_UNAVAILABLE(4003),
        TEST_RESULTS_NOT_GENERATED(4004),
        HTTP_METHOD_NOT_SUPPORTED(4005),
        FAILED_TO_UPDATE_AUTOMATION_TEST_RUN_COLUMN_IN_DB(4006),
        PARALLEL_TESTING_RESTRICTED(4007),
        ISSUE_WHILE_INITIATING_AUTOMATION_TEST_RUN(4008),
        INVALID_TARGET_PATH(4009),
        TARGET_FILE_NOT_FOUND(4010),
        TARGET_FILE_CONTENT_UNAVAILABLE(4011),
        REGEX_NOT_MATCHED(4500),

        JOB_NOT_EXECUTED(5001),
        LONG_RUNNING_TIMER_TASK(5003),
        DATACENTER_REPLICATION_FILEENTRY_DISABLED(1115),
        REPLICATION_SERVER_NOT_PRESENT(1117),

        INVALID_SERVER_METRIC_TYPE(7001),
        INVALID_WHITELIST_ID(7003, true),
        INVALID_QUERY(7005, true),
        INVALID_WHITELIST_PARAM(7007, true),
        WHITELIST_CRITERIA_NOT_PRESENT(7008, true),
        WHITELIST_ALREADY_EXISTS(7009, true),
        EXCLUDE_RULE_ALREADY_EXISTS(7010),
        INVALID_WHITELIST_FIELD(7011, true),
        DATA_NOT_FOUND(7013, true),
        EXCLUDE_CRITERIA_NOT_PRESENT(7014, true),
        WHITELIST_ID_NOT_FOUND(7015, true),
        TEMPLATE_NAME_ALREADY_EXISTS(7017, true),
        INVALID_QUERY_TEMPLATE(7019, true),
        INVALID_TEMPLATE_ID(7019, true),
        INVALID_TEMPLATE_NAME(7020, true),
        TEMPLATE_PREFERENCE_LIMIT_REACHED(7021, true),
        TEMPLATE_ALREADY_CONFIGURED(7023, true),
        TEMPLATE_FIELD_NOT_PRESENT(7025, true),
        AUDIT_PARSING_EXCEPTION(7027), //No I18N
        INVALID_AUDIT_CONFIG(7029), //No I18N
        NOT_ALLOWED_LOG_LEVEL(7050), //No I18N
        REVERT_TIME_GREATER_THAN_ALLOWED_LIMIT(7052), //No I18N
        APPSERVER_COUNT_GREATER_THAN_ALLOWED_LIMIT(7054), //No I18N
        JOB_NOT_FOUND(7100),
        JOB_ALREADY_PRESENT(7102),
        MULTIDC_SYNC_DISABLED(7500, true),
        MULTIDC_FETCH_DISABLED(7501, true),
        INVALID_ZAC_RESPONSE(7600), //No I18N
        FILTER_TYPE_INCOMPATABLE(8001), //No I18N

        //SELF UPLOAD
        UPLOADED_SUCCESSFULLY(200),
        WARNING(600),
        DUPLICATE_UPLOAD(400),
        ERROR_OCCURED(500),
        NOT_A_NUMBER(1803),
        INVALID_IP_ADDRESS(1850),
        INVALID_SUBNET(1851),
        UNKNOWN_IP_TYPE(1852),

        //OAUTH EX
        OAUTH_ACCESS_DENIED(401),
        DC_MODE_MISMATCH(402),
        INVALID_OFFSET(403),
        INVALID_DESERIALIZER(404),
        OAUTH_KEY_NOT_FOUND(405),
        OAUTH_ACCESS_TOKEN_NOT_GENERATED(406),
        NOT_ABLE_TO_FETCH_FROM_ZAC(407),
        INVALID_ACCESS_TOKEN(408),
        OAUTH_INVALID_OPERATION(409),
        INVALID_API_KEY(410),

        LOCATION_NAME_NOT_PRESENT_IN_DB(901),
        ZSERVICE_LOCATION_APPGRID_NAME_NOT_PRESENT_IN_DB(902),
        INVALID_BUILD_URL(903),
        MIGRATION_NOT_FOUND(904),
        INVALID_BUILD_LABEL(905),
        BUILD_NOT_FOUND(906),
        PARAMETER_NOT_FOUND(907),
        INVALID_SEARCH_URI(908),
        INVALID_BUILD_UPGRADE_REQUEST(909),
        ZACSERVICE_LOCATION_NOT_PRESENT_IN_DB(910),
        INVALID_GROUP_NAME(911),
        INVALID_ZACSERVICE_NAME(912),
        INVALID_NOTIFICATION_TYPE(913),
        MANUAL_TESTING_RESTRICTED(914),
        CHANGESET_NOT_FOUND(915),
        INVALID_GROUP_NAME_TRACKING_BASE_PAIR(916),
        UNKNOWN_REPOSITORY(917),

        NO_REQ_FOUND(8000), //No i18N
        CANNOT_CANCEL(8001), //No i18N
        FAILED_EL_DOWNLOAD(8002), //No i18N
        INVALID_TIME_RANGE(8003), //No i18N
        INVALID_SORTFIELD(8004), //No i18N
        INVALID_LOGTYPE(8005),
        NOTIFICATION_FEATURE_NOT_EXISTS(8006),
        SERVICE_CLIQ_BOT_NOT_EXISTS(8007),
        REGEX_GROUP_NAME_NOT_FOUND(8008),
        REGEX_GROUP_NAME_FOUND(8009),

        STATS_NO_ROWS_FOUND(9000), //No I18N
        OAUTH_NOT_FOUND(9001),
        UK_NOT_FOUND(9002),
        SAME_CATEGORY_NOT_ALLOWED(9003), //No I18N
        HTTP_REQUEST_FAILED(9004),//No I18N
        SCHEMA_NOT_FOUND(9005), //No I18N
        FEATURE_NOT_ASSOCIATED_WITH_CATEGORY(9007), //No I18N
        PROCESSING_SPACE_NOT_ASSIGNED(9008),//No I18N
        HTTP_DB_PROXY_DOMAIN_NOT_CONFIGURED(9009),//No I18N
        USER_SPACE_NOT_ASSIGNED(9010),//No I18N
        INVALID_PATH(9011),//No I18N
        ORGDETAILS_ID_NOT_FOUND(9012, true),
        FK_NOT_ALLOWED_FOR_PS_TABLES(9013, true),
        FILE_ATTACHMENT_IS_NOT_SUPPORTED_FOR_REGISTERED_NOTIFICATIONS(9014, true),  //No I18N
        CLUSTER_NOT_INITIALIZED(9015),//No I18N
        LABEL_NOT_AVAILABLE(9016,true),
        SIZE_IS_GREATER_THAN_ALLOWED_VALUE(9017,true),
        PS_AND_ORG_SPACE_TABLE_SHOULD_BE_UPDATED_IN_DIFFERENT_TRANSACTION(9018), //No I18N
        MULTIPLE_PS_FEATURES_PRESENT(9019), //No I18N
        COMPOSITE_FK_IS_NOT_SUPPORTED(9020, true), //No I18N
;

        /**
         * The prefix prepended to every numeric code in its string form.
         */
        private static final String SHORT_CODE = "L"; //No I18N
        private final int errorCode;

        /**
         * Scans values() in declaration order and returns the first constant whose number matches.
         * Where a number is shared, the earlier constant wins: 1510 resolves to
         * APP_ACCOUNT_ALREADY_EXISTS and 3502 to DB_IN_RO. A number with no constant, such as 999,
         * ends in a plain Exception with the message "Invalid error code".
         */
        public static LogErrorCodes findLogErrorCodesByCode(int errorCode) throws Exception{
            LogErrorCodes[] codes = LogErrorCodes.values();
            for (LogErrorCodes logErrorCodes : codes) {
                if (logErrorCodes.getErrorCode() == errorCode) {
                    return logErrorCodes;
                }
            }
            throw new Exception("Invalid error code");
        }

        /**
         * Starts as false and is set only by the two-argument constructor, so every constant
         * declared with a single number keeps full traces.
         */
        private boolean isTruncateTrace = false;

        private LogErrorCodes(int errorcode) {
            this.errorCode = errorcode;
        }

        private LogErrorCodes(int errorcode, boolean isTruncateTrace) {
            // Delegates first so that errorCode is assigned, and only then overrides the default
            // flag.
            this(errorcode);
            this.isTruncateTrace = isTruncateTrace;
        }

        @Override
        public String getDescription() {
            return this.name();
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getErrorCodeAsString() {
            // Joins the prefix and the number, so INVALID_ORG_ID gives "L312". The capacity of 15
            // is only an initial buffer size.
            return new StringBuilder(15).append(SHORT_CODE).append(errorCode).toString();
        }

        @Override
        public String getShortCode() {
           return SHORT_CODE;
        }

        @Override
        public boolean isTruncateTrace() {
            return this.isTruncateTrace;
        }
    }

    /**
     * This will return the formatted string that can be used to find the cause of the exception from
     * the log messages for the specified throwable and error type.
     * <br><br>
     * <i>&lt;class_name&gt;:&lt;ERROR_ID&gt;:&lt;ERROR_DESCRIPTION&gt;: &lt;ERROR_MESSAGE&gt;</i>
     *
     * @param throwable the throwable for which the log string is to be returned
     * @param errorCode of the specified throwable
     * @return log string corresponding to the specified throwable and error type
     * @see #toString()
     */
    public static String prepareThrowableString(Throwable throwable, ErrorCode errorCode) {
        // Uses the runtime class of the given throwable, not LogException, so it can format any
        // exception against any code. For an IOException with message "disk" and INVALID_PATH, it
        // gives "java.io.IOException:L9011:INVALID_PATH: disk". Only a null message drops the
        // trailing part. An empty message still leaves ": " at the end.
        StringBuilder builder = new StringBuilder(100);
        builder.append(throwable.getClass().getName()).append(":");
        builder.append(errorCode.getErrorCodeAsString());
        builder.append(":").append(errorCode.getDescription());
        String msg = throwable.getMessage();
        if (msg != null) {
            builder.append(":").append(" ");
            builder.append(msg);
        }
        return builder.toString();
    }

    /**
     * Arbitrary payload attached by callers through setData. It stays null until set.
     */
    private Object data = null;

    /**
     * Extra error details supplied by callers. It is null until setErrorDetails is called, and the
     * getter returns whatever reference was stored.
     */
    private Map<String, Object> errorDetailsMap = null;

    /**
     * The code object is kept so that its description and number can be read later.
     */
    protected ErrorCode errCode;
    /**
     * The string form of errCode, captured once in the constructor and reused by
     * getErrorCodeAsString and toString.
     */
    protected String errorCode;

    /**
     * Set only by the constructors that take urlInfo, and null otherwise.
     */
    protected String urlInfo ;

    public LogException(ErrorCode err, String message) {
        // Takes the truncation choice from the code, so INVALID_ORG_ID yields a truncated
        // exception while INVALID_PATH does not.
        this(err, message, err.isTruncateTrace());
    }

    public LogException(ErrorCode err, String message, boolean isTruncated) {
        this(err, message, null, isTruncated);
    }

    public LogException(ErrorCode err, String message, String urlInfo ) {
        // No cause is passed, so only the message, the code and urlInfo are recorded. Truncation
        // still follows the code's flag.
        this(err, message, null, err.isTruncateTrace(),urlInfo);
    }

    public LogException(ErrorCode err, String message, Throwable cause) {
        this(err, message, cause, err.isTruncateTrace());
    }

    public LogException(ErrorCode err, String message, Throwable cause, boolean isTruncated) {
        this(err, message, cause, isTruncated, null);
    }

    public LogException(ErrorCode err, String message, Throwable cause, boolean isTruncated ,String urlInfo ) {
        // Uses Throwable's four-argument constructor. When isTruncated is true, the cause is
        // discarded and writableStackTrace is false, so getCause() returns null and the stack
        // trace stays empty. Suppression is enabled in both cases. err must be non-null, because
        // its string form is read here.
        super(message, isTruncated ? null : cause, true, !isTruncated);
        this.errCode = err;
        this.errorCode = err.getErrorCodeAsString();
        this.urlInfo = urlInfo ;
    }

    public LogException(ErrorCode err, Throwable cause) {
        this(err, cause, err.isTruncateTrace());
    }

    public LogException(ErrorCode err, Throwable cause, boolean isTruncated) {
        // Passes an empty string rather than null as the message, so toString on such an exception
        // ends with ": " and nothing after it.
        this(err, "", cause, isTruncated);
    }

    public Object getData() {
        return data;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errCode;
    }

    @Override
    public int getErrorCodeAsInt() {
        // Reads the number from the code object on each call, rather than parsing the cached
        // string.
        return errCode.getErrorCode();
    }

    @Override
    public String getErrorCodeAsString() {
        return errorCode;
    }

    public String getURLInfo() { return urlInfo ;}

    /**
     * Collects the value of one column from every error row of the DataAccessException into a
     * HashSet, so repeated values collapse into one entry. The cast to K is unchecked, so a wrong
     * K surfaces only when the caller uses an element. With no error rows, the result is an empty
     * set.
     */
    public static <K> Set<K> getErrorColumnValuesAsSetForDataAccessException(String column, DataAccessException exception) {
        Set<K> columnValuesSet = new HashSet<>();

        for (int i = 0; i < exception.getErrRows().size(); i++) {
            // Each element of the error-row list is cast to Row before the column is read.
            Row errRow = (Row) exception.getErrRows().get(i);
            columnValuesSet.add((K) errRow.get(column));
        }
        return columnValuesSet;
    }

    public Map<String, Object> getErrorDetails() {
        return this.errorDetailsMap;
    }

    /**
     * Stores the reference as given and replaces any earlier payload.
     */
    public void setData(Object obj) {
        data = obj;
    }

    /**
     * Keeps the caller's map reference, so later changes the caller makes to that map show through
     * getErrorDetails.
     */
    public void setErrorDetails(Map<String, Object> errorDetailsMap) {
        this.errorDetailsMap = errorDetailsMap;
    }

    /**
     * This will return the formatted string that can be used to find the cause of the exception from
     * the log messages.
     * <br>
     * <i>&lt;class_name&gt;:&lt;ERROR_ID&gt;:&lt;ERROR_DESCRIPTION&gt;: &lt;ERROR_MESSAGE&gt;</i>
     *
     * @return log string for the exception
     * @see #prepareThrowableString(Throwable, ErrorCode)
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(100);
        // getClass() names the concrete subclass, so a LogKafkaException prints its own class
        // name.
        builder.append(getClass().getName()).append(":");
        // Reuses the cached string rather than asking errCode again, which gives the same result
        // as prepareThrowableString for this exception.
        builder.append(errorCode);
        builder.append(":").append(errCode.getDescription());
        String msg = getMessage();
        if (msg != null) {
            builder.append(":").append(" ");
            builder.append(msg);
        }
        return builder.toString();
    }

}
