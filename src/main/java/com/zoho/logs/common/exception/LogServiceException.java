/*
 * Defines the exception for service-related failures and its "SE"-prefixed error code enum. The
 * constructors forward code, message, cause and truncation flag to LogException without adding
 * state.
 */
package com.zoho.logs.common.exception;

/**
 * To handle exceptions related to services
 * 
 *
 */
public class LogServiceException extends LogException {
	
	public static enum ServiceErrorCodes implements ErrorCode {
	
		SERVICE_NAME_IS_NULL(301),
		UNKNOWN_SERVICE_NAME(302),
		UNKNOWN_IAM_SERVICE_NAME(303),
		/**
		 * This is the only constant built with the two-argument constructor, so it alone reports
		 * isTruncateTrace as true; every other constant in this enum reports false.
		 */
		SERVICE_ALREADY_PRESENT(305, true),
		INVALID_ZAC_SERVICE(306),
		INVALID_SERVICE_ID(307),
		INVALID_SERVICE_ACTION(308),
		INVALID_SERVICE_NAME(310),
		INVALID_IAM_SERVICE_NAME(311),
 		
		PROJECTS_EXIST(312),
		//IAM SERVICE RELATED EXCEPTION
		SERVICE_NOT_AUTHORIZED(313),
		NOT_ALLOWED_IAM_SERVICE_INTEG_TYPE(314),
		NO_IAM_ORG_TYPE_PRESENT(315);
		
		private final int errorCode;
		private static final String SHORT_CODE = "SE";
		/**
		 * This is the default for constants declared with just a number; the two-argument
		 * constructor overwrites it after the one-argument constructor has run.
		 */
		private boolean isTruncateTrace = false;
		
		private ServiceErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}
		private ServiceErrorCodes(int errorcode, boolean isTruncateTrace) {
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
			// For example UNKNOWN_SERVICE_NAME gives "SE302". The number 303 here also exists in
			// the log manager enum, where it becomes "LM303", so the prefix is what tells the two
			// apart.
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
	public LogServiceException(ServiceErrorCodes errCode, String s)
	{
		super(errCode, s);
	}

	public LogServiceException(ServiceErrorCodes errCode, String s, boolean isTruncated)
	{
		super(errCode, s, isTruncated);
	}
	
	/**
	 * 
	 * @param errCode the error code
	 * @param s Message
	 * @param throwable ParentException
	 */
	public LogServiceException(ServiceErrorCodes errCode, String s, Throwable throwable)
	{
		super(errCode, s, throwable);
	}
    
	public LogServiceException(ServiceErrorCodes errCode, String s, Throwable throwable, boolean isTruncated)
	{
		super(errCode, s, throwable, isTruncated);
	}
	
	/**
	 * 
	 * @param errCode the error code
	 * @param throwable ParentException
	 */
	public LogServiceException(ServiceErrorCodes errCode, Throwable throwable)
	{
		super(errCode, throwable);
	}
	
	public LogServiceException(ServiceErrorCodes errCode, Throwable throwable, boolean isTruncated)
	{
		super(errCode, throwable, isTruncated);
	}
}
