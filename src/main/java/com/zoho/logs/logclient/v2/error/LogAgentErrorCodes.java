/*
 * Defines the log agent's error codes, each constant holding a number that is shown with the
 * prefix "LA", so QUEUE_THRESHOLD_REACHED formats as "LA2002". The description is just the
 * constant name.
 */
package com.zoho.logs.logclient.v2.error;

import com.zoho.logs.common.exception.ErrorCode;

public enum  LogAgentErrorCodes implements ErrorCode {

    INVALID_LOGTYPE(10001),
    INVALID_DEPENDENCY_MILESTONES(10000),
    MILESTONE_EOLED(10002),
    UNABLE_TO_SEND_TO_KAFKA(2001),
    QUEUE_THRESHOLD_REACHED(2002),
    UNABLE_TO_PROCESS(1001),

    INVALID_METRICS_VALUE_COUNT(3001),

    NUMBER_OF_MAX_ALLOWED_MULTI_LEVEL_COUNTER_LIMIT_EXCEEDED(3002),

    NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED(3003)
    ;
    private static final String SHORT_CODE ="LA";
    int errorCode;
    /**
     * Never set after construction, so isTruncateTrace always returns false.
     */
    private boolean isTruncateTrace = false;

    LogAgentErrorCodes(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getDescription() {
        return name();
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String getErrorCodeAsString() {
        return SHORT_CODE + this.errorCode;
    }

    @Override
    public String getShortCode() {
        return SHORT_CODE;
    }

    @Override
    public boolean isTruncateTrace() {
        return isTruncateTrace;
    }
}
