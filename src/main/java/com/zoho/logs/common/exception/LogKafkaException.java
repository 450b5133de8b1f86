/*
 * Specialises LogException for Kafka failures, with its own enum of codes whose string form
 * carries the prefix "K". For example, EMPTY_POLL gives "K1406".
 */
package com.zoho.logs.common.exception;

public class
LogKafkaException extends LogException {

    public enum KafkaErrorCodes implements ErrorCode {

        KAFKA_CONFIG_INVALID_PROPERTY(1401),
        KAFKA_CONFIG_INVALID_VALUE(1402),
        KAFKA_TOPIC_ALREADY_EXISTS(1403),
        INVALID_KEY_VALIDATOR(1404),
        BROKER_ERROR_RESPONSE(1405),
        EMPTY_POLL(1406);

        private static final String SHORT_CODE = "K";
        private final int errorCode;

        private KafkaErrorCodes(int errorcode) {
            this.errorCode = errorcode;
        }

        /**
         * No constructor or method changes this value, so every Kafka code keeps its full cause
         * and stack trace by default.
         */
        private boolean isTruncateTrace = false;

        @Override
        public boolean isTruncateTrace() {
            return isTruncateTrace;
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getDescription() {
            return this.name();
        }

        @Override
        public String getShortCode() {
            return SHORT_CODE;
        }

        @Override
        public String getErrorCodeAsString() {
            return new StringBuilder(15).append(SHORT_CODE).append(errorCode).toString();
        }
    }

    public LogKafkaException(ErrorCode err, String message) {
        // The truncation setting comes from err.isTruncateTrace(). The parameter type accepts any
        // ErrorCode, not only Kafka codes.
        super(err, message);
    }

}
