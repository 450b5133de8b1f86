/*
 * Declares the exception raised for alert-processing failures and the error codes that go with it.
 * Every constructor hands an AlertErrorCodes value, with an optional message, cause and
 * trace-truncation flag, straight to LogException, so the code value and its flags come from the
 * enum below. The enum holds each code's number and formats it with the AE prefix.
 */
package com.zoho.logs.common.exception;

public class AlertException extends com.zoho.logs.common.exception.LogException {

    public AlertException(AlertErrorCodes errCode, String message) {
        super(errCode, message);
    }

    public AlertException(AlertErrorCodes errCode, String message, boolean truncateTrace) {
        super(errCode, message, truncateTrace);
    }

    public AlertException(AlertErrorCodes errCode, String message, Throwable cause) {
        super(errCode, message,cause);
    }

    public AlertException(AlertErrorCodes errCode, String message, Throwable cause, boolean truncateTrace) {
        super(errCode, message,cause, truncateTrace);
    }

    public AlertException(AlertErrorCodes errCode, Throwable cause) {
        super(errCode, cause);
    }

    public AlertException(AlertErrorCodes errCode, Throwable cause, boolean truncateTrace) {
        super(errCode, cause, truncateTrace);
    }

    public enum AlertErrorCodes implements ErrorCode {
        MAX_SEARCH_ALERT_COUNT_REACHED(403),
        ANALYSER_DELAY(404),
        LAG_FOUND_IN_ALERT_ANALYSIS(405),
        SEARCH_ALERT_LPT_FORWARDED(406),
        SEARCH_ALERT_DATE_CYCLE_SWITCH(407),
        SEARCH_ALERT_LPT_MISMATCH(408),
        SEARCH_ALERT_TO_TIME_GREATER_THAN_FETCHING_TIME(409),
        DATAPOINT_NOT_AVAILABLE(410),
        LOGFILETIME_TABLE_EMPTY(411),
        CANNOT_UPDATE_VALUE(412),
        INDEXER_DELAY(413),
        ALERT_NOT_EXISTS(414),
        INDEXING_INFO_NOT_AVAILABLE(415),
        AGGREGATION_NOT_FOUND(416);

        private final int errorCode;

        /**
         * Starts at true, and every constant uses the one-argument constructor, so all alert codes
         * report isTruncateTrace as true, unlike the file-import, grid and DFS codes that default
         * to false.
         */
        private boolean isTruncateTrace = true;

        AlertErrorCodes(int errorcode) {
            this.errorCode = errorcode;
        }

        AlertErrorCodes(int errorcode, boolean isTruncateTrace) {
            this(errorcode);
            this.isTruncateTrace = isTruncateTrace;
        }

        @Override
        public boolean isTruncateTrace() {
            return this.isTruncateTrace;
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public String getDescription() {
            // The description is the constant name itself, so renaming a constant changes the
            // reported text.
            return this.name();
        }

        @Override
        public String getShortCode() {
            return SHORT_CODE;
        }

        @Override
        public String getErrorCodeAsString() {
            // e.g. ANALYSER_DELAY formats as AE404.
            return SHORT_CODE + this.errorCode;
        }

        private static final String SHORT_CODE = "AE";


    }
}
