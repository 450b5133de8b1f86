/*
 * Defines the exception for log type validation and configuration failures, paired with an
 * "LT"-prefixed error code enum. Unlike the sibling enums, this one defaults isTruncateTrace to
 * true. Constructors pass code, message, cause and truncation flag through to LogException and
 * hold nothing themselves.
 */
package com.zoho.logs.common.exception;

/**
 * To handle exceptions related to LogType
 * 
 *
 */
public class LogTypeException extends LogException {
	
	/**
	 * Numbers are fixed per constant and are not in declaration order (213, 204, 205, then 1504
	 * onward). Several also occur in the log manager enum, e.g. 1504 and 1507, where they read
	 * "LM1504" rather than "LT1504".
	 */
	public static enum LogTypeErrorCodes implements ErrorCode {
 		
 		LOGS_SIZE_MAX_THRESHOLD(213),
 		INVALID_LOG_TYPE(204),
 		SERVICE_LOG_TYPE_DOESNOT_EXIST(205),
 		LOG_TYPE_UNPARSABLE(1504),
 		EXCEEDS_MAX_RETENTION(1507),
 		FIELD_NAME_LENGTH_RESTRICTION(1509),
 		STORAGE_INDEX_DAYS_INCONSISTENCT(1510),
 		FIELD_NAME_PATTERN_RESTRICTION(1511),
 		FIELD_NAME_COUNT_RESTRICTION(1512),
 		FIELD_TYPE_STATS_RESTRICTION(1513),
 		LOGTYPE_NAME_PATTERN_RESTRICTION(1515),
 		INVALID_VIEW(1516),
 		LOGTYPE_VIEW_NAME_RESTRICTION(1518),
 		LOGTYPE_METADATA_UNAVAILABLE(1522),
 		LOGTYPE_CONFIGURATION_NOT_ALLOWED(1523),
 		INVALID_RETENTION_DAYS(1524),
 		NESTED_FIELD_LEVEL_RESTRICTION(1525),
 		INVALID_COMMON_LOGTYPE(1526),
 		INVALID_RELATION_CONFIG(1527),
 		INVALID_NESTED_FIELD(1528),
 		LOGTYPE_MODIFICATION_RESTRICTION(1529),
 		INVALID_FIELD_TYPE(1530),
 		INVALID_ARCHIVE_TYPE(1531),
 		MAX_FIELD_CRITERIA_RESTRICTION(1532),
 		MAX_DATA_RULES_RESTRICTION(1533),
 		DATA_RULE_ALREADY_EXISTS(1534),
 		ALLOWED_LOGTYPE_CATEGORY_RESTRICTION(1535),
 		FIELD_TYPE_GROUPBY_RESTRICTION(1536),
 		MAX_GROUPBY_DISABLED_COUNT_RESTRICTION(1537),
 		INVALID_LOGTYPE_CANONICAL_NAME(1538),
 		INVALID_LOGTYPE_CANONICAL_TYPE(1539)
		;
		
		private final int errorCode;
		private static final String SHORT_CODE = "LT";
		/**
		 * Every constant uses the one-argument constructor, so this initializer leaves all of them
		 * reporting true; a constant would need the two-argument form with false to opt out.
		 */
		private boolean isTruncateTrace = true;
		
		private LogTypeErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}
		private LogTypeErrorCodes(int errorcode, boolean isTruncateTrace) {
			this(errorcode);
			// This runs after this(errorcode), whose field initialization has already set true, so
			// the passed flag wins.
			this.isTruncateTrace = isTruncateTrace;
		}
		
		@Override
		public int getErrorCode() 
		{
			return errorCode;
		}
		
		@Override
		public String getErrorCodeAsString() 
		{
			// For example INVALID_LOG_TYPE gives "LT" + 204 = "LT204".
			return SHORT_CODE+errorCode;
		}

		@Override
		public String getDescription() 
		{
			return this.name(); 
		}
		
		@Override
		public String getShortCode() {
			return SHORT_CODE;
		}
		
		@Override
		public boolean isTruncateTrace()
    	{
    		return isTruncateTrace;
    	}
	}
		
	/**
	 * 
	 * @param errCode the error code
	 * @param s Message
	 */
	public LogTypeException(LogTypeErrorCodes errCode, String s)
	{
		super(errCode, s);
	}
	
	public LogTypeException(LogTypeErrorCodes errCode, String s, boolean isTruncated)
	{
		super(errCode, s, isTruncated);
	}
	

	/**
	 * 
	 * @param errCode the error code
	 * @param s Message
	 * @param throwable ParentException
	 */
	public LogTypeException(LogTypeErrorCodes errCode, String s, Throwable throwable)
	{
		super(errCode, s, throwable);
	}
	
	public LogTypeException(LogTypeErrorCodes errCode, String s, Throwable throwable, boolean isTruncated)
	{
		super(errCode, s, throwable, isTruncated);
	}
	
	/**
	 * 
	 * @param errCode the error code
	 * @param throwable ParentException
	 */
	public LogTypeException(LogTypeErrorCodes errCode, Throwable throwable)
	{
		super(errCode, throwable);
	}

	public LogTypeException(LogTypeErrorCodes errCode, Throwable throwable, boolean isTruncated)
	{
		super(errCode, throwable, isTruncated);
	}
}
