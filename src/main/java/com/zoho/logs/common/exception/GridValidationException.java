/*
 * Declares the exception for grid, cluster and node validation failures together with its
 * GridErrorCodes enum. The six constructors only forward the code, optional message, cause and
 * truncation flag to LogException. The enum maps each constant to a number, formats it behind the
 * G prefix, and lets a constant opt into trace truncation through its second constructor argument.
 */
package com.zoho.logs.common.exception;

public class GridValidationException extends LogException {

    public GridValidationException(GridErrorCodes errCode, String message) {
        super(errCode, message);
    }

    public GridValidationException(GridErrorCodes errCode, String message, boolean truncateTrace) {
        super(errCode, message, truncateTrace);
    }

    public GridValidationException(GridErrorCodes errCode, String message, Throwable cause) {
        super(errCode, message,cause);
    }

    public GridValidationException(GridErrorCodes errCode, String message, Throwable cause, boolean truncateTrace) {
        super(errCode, message,cause, truncateTrace);
    }

    public GridValidationException(GridErrorCodes errCode, Throwable cause) {
        super(errCode, cause);
    }

    public GridValidationException(GridErrorCodes errCode, Throwable cause, boolean truncateTrace) {
        super(errCode, cause, truncateTrace);
    }

    /**
     * Constants are grouped by topic rather than sorted by number, e.g. 6013 precedes 6012, so
     * ordinal() and declaration order say nothing about the code; every number listed is distinct.
     */
    public enum GridErrorCodes implements ErrorCode {
        INVALID_MAIL_ID(512),
        CLUSTER_OPERATION_INPROGRESS(1101),
        NODE_OPERATION_INPROGRESS(1102),
        NODE_NOT_FOUND(1103),
        CLUSTER_NOT_FOUND(1104),
        INVALID_ES_CLUSTER(1105),
        ES_CLUSTER_NOT_SPECIFIED(1106),
        NO_NODES_FOUND_IN_CLUSTER(1107),
        INVALID_CURRENT_PASSWORD(1108),

        FILE_NOT_PRESENT_FOR_SCP(1110),
        CLUSTER_CHILD_ENTRY_ALREADY_EXISTS(1111),
        INVALID_DATACENTER_NAME(1112),

        NOT_ZAC_IP(1116),
        FILE_NOT_PRESENT(1118),
        INVALID_COMMAND(1120),
        CLUSTER_ALREADY_CONFIGURED_FOR_DC(1122),


        /**
         * Only these four constants pass true, so they alone report isTruncateTrace as true; every
         * other grid code keeps the false default.
         */
        UNKNOWN_GRID_USER(6003, true),           //Invalid grid user name
        UNKNOWN_ZAC_CLUSTER(6005, true),            //Cluster not found
        ZAC_ID_NOT_AVAILABLE(6007, true),           //could not get zac client id for zac cluster for user
        USER_NOT_AUTHORIZED_TO_ACCESS_CLUSTER(6009, true),
        INVALID_DATA_PATH(6011),                    //Invalid data path
        INVALID_BROKER_ID(6013),                    //Invalid broker id
        INVALID_ZK_ID(6012),
        INVALID_ZONE_NAME(6010),
        INVALID_ACCOUNT(6008),
        INVALID_NODE_TYPE(6006),
        INVALID_NODE_NAME(6004),                    //Invalid NodeName
        INVALID_DOMAIN_NAME(6015),                  // Invalid domain name
        INVALID_OPTS_NAME(6014),                    // Invalid Opts Name
        INVALID_EXPORTS(6016),
        DUPLICATE_NODE(6017),                       //Node already exists
        EMPTY_RESULT(6019),
        DUPLICATE_ZAC_CLUSTER(6021),
        DUPLICATE_GRID_USER(6023),
        INVALID_ZAC_CLUSTER(6025),                    //Could not find valid cluster for zac group
        INVALID_ZAC_COMPONENT(6027),                    //Could not find valid component for Node
        INVALID_ZAC_GROUP(6029),                    //Could not find group
        /**
         * These 1700s codes follow the 6000s block despite their lower numbers.
         */
        NODE_YET_TO_JOIN(1703),
        INVALID_OPERATOR(1704),
        UNSUPPORTED_OPERATION(1706),
        UNABLE_TO_GENERATE_CERTIFICATES_FOR_ES(1707);





        private final int errorCode;
        /**
         * Not final because the two-argument constructor overwrites the default after delegating
         * to the one-argument one.
         */
        private boolean isTruncateTrace = false;


        GridErrorCodes(int errorcode) {
            this.errorCode = errorcode;
        }

        GridErrorCodes(int errorcode, boolean isTruncateTrace) {
            this(errorcode);
            this.isTruncateTrace = isTruncateTrace;
        }

        @Override
        public String getDescription() {
            // Description is the bare constant name, not the trailing comments, so those comments
            // never reach callers.
            return this.name();
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public String getErrorCodeAsString() {
            // e.g. NODE_NOT_FOUND formats as G1103, and INVALID_MAIL_ID as G512 with no padding.
            return SHORT_CODE + this.errorCode;
        }

        private static final String SHORT_CODE = "G";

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
