/*
 * Defines the exception for service log type group failures and its "SLGE"-prefixed error code
 * enum. Its constructors only forward code, message, cause and truncation flag to LogException.
 */
package com.zoho.logs.common.exception;

/**
 * To handle exceptions related to service log type groups
 * 
 *
 */
public class ServiceLogTypeGroupException extends LogException{
	
/**
 * Numbers skip values (313, 317, 319) and overlap with the service enum, where 312, 314 and 315
 * become "SE312" and so on, while here they read "SLGE312", "SLGE314" and "SLGE315". No constant
 * passes a truncation flag, so isTruncateTrace is false for all.
 */
public static enum ServiceLogTypeGroupErrorCodes implements ErrorCode {
	
		SERVICE_LOGTYPE_GROUP_NOT_PRESENT(312),
		
		SERVICE_NOT_PRESENT_IN_GROUP(314),
		SERVICE_MUST_BE_PRESENT_IN_GROUP(315),
		
		LOGTYPE_MUST_BE_PRESENT_IN_GROUP(316),
		LOGTYPE_NOT_PRESENT_IN_GROUP(318),
		
		SERVICE_LOGTYPE_GROUP_ALREADY_PRESENT(320),
		MASTER_SERVICE_MUST_BE_PRESENT(321);
		
		private final int errorCode;
		private static final String SHORT_CODE = "SLGE";
		private boolean isTruncateTrace = false;
		
		private ServiceLogTypeGroupErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}
		private ServiceLogTypeGroupErrorCodes(int errorcode, boolean isTruncateTrace) {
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
			// For example MASTER_SERVICE_MUST_BE_PRESENT gives "SLGE" + 321 = "SLGE321".
			return SHORT_CODE+errorCode;
		}

		@Override
		public String getDescription() 
		{
			// Returns the constant name, so it changes if a constant is renamed.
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
	
	public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, String s)
	{
		super(errCode, s);
	}
	
	public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, String s, boolean isTruncated)
	{
		super(errCode, s, isTruncated);
	}
	
	public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, String s, Throwable throwable)
	{
		super(errCode, s, throwable);
	}
    
	public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, String s, Throwable throwable, boolean isTruncated)
	{
		super(errCode, s, throwable, isTruncated);
	}
	
	public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, Throwable throwable)
	{
		super(errCode, throwable);
	}
	
	public ServiceLogTypeGroupException(ServiceLogTypeGroupErrorCodes errCode, Throwable throwable, boolean isTruncated)
	{
		super(errCode, throwable, isTruncated);
	}
}
