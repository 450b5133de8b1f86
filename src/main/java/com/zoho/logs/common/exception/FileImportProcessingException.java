/*
 * Declares the exception for failures while processing imported files, paired with a
 * FileImportErrorCodes enum. Each constructor passes its code, optional message, cause and
 * truncation flag unchanged to LogException. The enum keeps a number per constant and formats it
 * behind the F prefix.
 */
package com.zoho.logs.common.exception;

public class FileImportProcessingException extends com.zoho.logs.common.exception.LogException {

    public FileImportProcessingException(FileImportErrorCodes errCode, String message) {
        super(errCode, message);
    }

    public FileImportProcessingException(FileImportErrorCodes errCode, String message, boolean truncateTrace) {
        super(errCode, message, truncateTrace);
    }

    public FileImportProcessingException(FileImportErrorCodes errCode, String message, Throwable cause) {
        super(errCode, message,cause);
    }

    public FileImportProcessingException(FileImportErrorCodes errCode, String message, Throwable cause, boolean truncateTrace) {
        super(errCode, message,cause, truncateTrace);
    }

    public FileImportProcessingException(FileImportErrorCodes errCode, Throwable cause) {
        super(errCode, cause);
    }

    public FileImportProcessingException(FileImportErrorCodes errCode, Throwable cause, boolean truncateTrace) {
        super(errCode, cause, truncateTrace);
    }

    /**
     * Codes sit in the 600s and each number is distinct.
     */
    public enum FileImportErrorCodes implements ErrorCode {
        REPARSE_USER_IMPORT_FILE(603),
        REQUEST_NOT_EXISTS(604),
        RAW_FILE_VIEW_NOT_SUPPORTED_FOR_HAR(605);

        private final int errorCode;
        /**
         * Defaults to false and no constant passes the flag, so every file-import code reports
         * isTruncateTrace as false.
         */
        private boolean isTruncateTrace = false;

        FileImportErrorCodes(int errorcode) {
            this.errorCode = errorcode;
        }

        FileImportErrorCodes(int errorcode, boolean isTruncateTrace) {
            this(errorcode);
            this.isTruncateTrace = isTruncateTrace;
        }

        @Override
        public String getDescription() {
            // Uses the constant name as description, so renaming a constant changes the text
            // callers see.
            return this.name();
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public String getErrorCodeAsString() {
            // e.g. REQUEST_NOT_EXISTS formats as F604.
            return SHORT_CODE + this.errorCode;
        }

        private static final String SHORT_CODE = "F";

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
