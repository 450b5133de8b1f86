/*
 * Accessors through which an exception exposes its ErrorCode, as an object, an int or a string.
 */
package com.zoho.logs.common.exception;

public interface ExceptionInterface {
    ErrorCode getErrorCode();
    int getErrorCodeAsInt();

    String getErrorCodeAsString();
}
