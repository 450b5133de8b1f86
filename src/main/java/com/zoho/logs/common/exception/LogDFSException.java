/*
 * Declares the exception for DFS failures such as merges, replication, resource mapping and file
 * moves, with a DFSErrorCodes enum. Constructors pass the code, optional message, cause and
 * truncation flag to LogException as given. The enum stores each number, formats it behind the D
 * prefix and sets the truncation flag per constant.
 */
package com.zoho.logs.common.exception;

public class LogDFSException extends com.zoho.logs.common.exception.LogException {

    public LogDFSException(DFSErrorCodes errCode, String message) {
        super(errCode, message);
    }

    public LogDFSException(DFSErrorCodes errCode, String message, boolean truncateTrace) {
        super(errCode, message, truncateTrace);
    }

    public LogDFSException(DFSErrorCodes errCode, String message, Throwable cause) {
        super(errCode, message,cause);
    }

    public LogDFSException(DFSErrorCodes errCode, String message, Throwable cause, boolean truncateTrace) {
        super(errCode, message,cause, truncateTrace);
    }

    public LogDFSException(DFSErrorCodes errCode, Throwable cause) {
        super(errCode, cause);
    }

    public LogDFSException(DFSErrorCodes errCode, Throwable cause, boolean truncateTrace) {
        super(errCode, cause, truncateTrace);
    }
    public enum DFSErrorCodes implements ErrorCode {
        /**
         * UN_AUTHORIZED_DELETION sits in the 1500s while the rest fall between 901 and 930, so
         * declaration order does not follow the numbers; no constant takes 903.
         */
        UN_AUTHORIZED_DELETION(1510),
        // Merge exceptions
        CAN_NOT_DERIVE_MINUTE_FILE_NAME_WITH_HOUR_FROM_FULL_NAME(901),
        MERGE_MINUTEFILE_ERROR(902),

        DFS_RW_DISABLED(904),
        DFS_COPY_ERROR(905),
        INVALID_DFS_PATH_FORMAT(906),
        NO_DFS_CLUSTER_CONFIGURED(907),
        DFS_CONF_NOT_LOADED(908),
        RESOURCE_NAME_ALREADY_EXISTS(909),
        RESOURCEID_DOESNOT_EXISTS(910),
        RESOURCE_MAPPING_NOT_FOUND(911),
        DFS_VERIFICATION_NOT_ALLOWED(912),
        /**
         * 914 is declared before 913, another sign that ordinal() does not track the code.
         */
        DFS_DISK_BALANCER_PLAN_NOT_GENERATED(914),
        DFS_PATH_NOT_AVAILABLE(913),

        MIN_FILE_META_NOT_AVAILABLE_IN_MERGED_FILE(915),
        META_NOT_FOUND_IN_MERGED_FILE(916),

        RESOURCE_FEATURE_MAPPING_NOT_FOUND(917),
        RESOURCE_FEATURE_MAPPING_EXISTS(918),

        FILE_NOT_CLOSED_PROPERLY(919),

        REPLICATION_GREATER_THAN_DEFAULT_FACTOR(920),
        REPLICATION_LESS_THAN_MIN_FACTOR(921),

        REPLICATION_PENDING_FOR_FILE(922),

        UNABLE_TO_MOVE_FILE(923),

        MAX_RETRY_FOR_NAME_THRESHOLD_REACHED(924),

        /**
         * MERGE_FAILED, CORRUPTED_FILE and UNKNOWN_FILE_TYPE are the only DFS codes passing true,
         * so only they report isTruncateTrace as true.
         */
        MERGE_FAILED(925, true),
        CORRUPTED_FILE(926, true),
        OPERATION_RESTRICTED(927),

        UNKNOWN_FILE_TYPE(928, true),
        FILE_NOT_INITIALIZED(929),

        LONG_RUNNING_TRUNCATE_CALL(930)
        ;

        private final int errorCode;
        private boolean isTruncateTrace = false;


        DFSErrorCodes(int errorcode) {
            this.errorCode = errorcode;
        }

        /**
         * Runs the one-argument constructor first so errorCode is set, then overrides the false
         * default.
         */
        DFSErrorCodes(int errorcode, boolean isTruncateTrace) {
            this(errorcode);
            this.isTruncateTrace = isTruncateTrace;
        }

        @Override
        public String getDescription() {
            return this.name();
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public String getErrorCodeAsString() {
            // e.g. CORRUPTED_FILE formats as D926.
            return SHORT_CODE + this.errorCode;
        }

        private static final String SHORT_CODE = "D";

        @Override
        public String getShortCode() {
            return SHORT_CODE;
        }

        @Override
        public boolean isTruncateTrace() {
            return this.isTruncateTrace;
        }


    }
}
