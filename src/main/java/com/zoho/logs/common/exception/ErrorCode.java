/*
 * Contract for error-code enums: number, name, prefix, formatted string and trace-truncation flag.
 */
package com.zoho.logs.common.exception;

public interface ErrorCode {
     boolean isTruncateTrace();
     int getErrorCode();
     String getDescription();
     String getShortCode();
     String getErrorCodeAsString();
}
