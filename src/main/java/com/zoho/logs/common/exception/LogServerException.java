/*
 * Defines the exception for log server failures and its "LS"-prefixed error code enum. Each
 * constructor hands its code, message, cause and truncation flag straight to LogException and adds
 * no state, and only LogsServerErrorCodes values are accepted.
 */
package com.zoho.logs.common.exception;

/**
 * To handle exceptions related to LogServer
 * 
 *
 */
public class LogServerException extends LogException {
	
	/**
	 * Codes fall in separate number bands (201 to 212, 617 to 618, 2001 to 2005) and are fixed per
	 * constant, so inserting a constant never shifts existing numbers. Every constant uses the
	 * one-argument constructor, leaving isTruncateTrace false.
	 */
	public static enum LogsServerErrorCodes implements ErrorCode {
	
 		MODULE_NAME_NOT_SPECIFIED_IN_MOD_DOT_PROP(201),
 		
 		INVALID_MODULE_NAME_SPECIFIED_IN_MOD_DOT_PROP(202),
 		
 		UNFRIENDLY_MODULES_SPECIFIED_IN_MOD_DOT_PROP(203),
 		
 		NO_ROW_FOR_SERVER(210),

 		KEYSTORE_VERIFICATION_FAILED(212),
 		
 		SERVER_DOWN(617),
 		
 		CROSS_DC_CONNECTION_ERROR(618),
 		
 		ORG_ID_NOT_FOUND_IN_MESSAGE_KEY(2001),
 		
 		LOGTYPE_NOT_FOUND_IN_MESSAGE_KEY(2002),
 		
 		SERVICE_ID_NOT_FOUND_IN_MESSAGE_KEY(2003),
 		
 		LOGTYPE_INFO_NOT_FOUND_IN_MESSAGE_KEY(2004),
 		
 		MESSAGE_KEY_NOT_FOUND(2005),
		
		;
		
		private final int errorCode;
		private static final String SHORT_CODE = "LS";
		private boolean isTruncateTrace = false;
		
		private LogsServerErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}
		private LogsServerErrorCodes(int errorcode, boolean isTruncateTrace) {
			this(errorcode);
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
			// For example MESSAGE_KEY_NOT_FOUND produces "LS" + 2005 = "LS2005".
			return SHORT_CODE+errorCode;
		}

		@Override
		public String getDescription() 
		{
			// The enum name doubles as the description, so a rename alters the reported text.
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
	public LogServerException(LogsServerErrorCodes errCode, String s)
	{
		super(errCode, s);
	}
	
	/**
	 * Each constructor with a trailing boolean differs from its partner only by the truncation
	 * flag, which is passed to LogException and not read here.
	 */
	public LogServerException(LogsServerErrorCodes errCode, String s, boolean isTruncated)
	{
		super(errCode, s, isTruncated);
	}
	

	/**
	 * 
	 * @param errCode the error code
	 * @param s Message
	 * @param throwable ParentException
	 */
	public LogServerException(LogsServerErrorCodes errCode, String s, Throwable throwable)
	{
		super(errCode, s, throwable);
	}
    
	
	public LogServerException(LogsServerErrorCodes errCode, String s, Throwable throwable, boolean isTruncated)
	{
		super(errCode, s, throwable, isTruncated);
	}
	
	
	/**
	 * 
	 * @param errCode the error code
	 * @param throwable ParentException
	 */
	public LogServerException(LogsServerErrorCodes errCode, Throwable throwable)
	{
		super(errCode, throwable);
	}
	
	public LogServerException(LogsServerErrorCodes errCode, Throwable throwable, boolean isTruncated)
	{
		super(errCode, throwable, isTruncated);
	}
}
