/*
 * Defines the exception type for log manager failures, paired with a nested enum of its error
 * codes. Each constant couples a fixed number with the "LM" prefix, so a failure can be reported
 * both as a name and as a string such as "LM103". Every constructor only forwards its code,
 * message, cause and truncation flag to LogException and adds no state of its own. The
 * constructors accept only LogManagerErrorCodes, so codes from the sibling enums cannot be
 * attached to this exception type.
 */
package com.zoho.logs.common.exception;

/**
 * To handle exceptions related to log manager
 * 
 *
 */
public class LogManagerException extends LogException {
	
	/**
	 * Numeric values are assigned by hand and do not follow declaration order, so a new constant
	 * may take any unused number, and ordinal() has nothing to do with the code. Numbers can
	 * repeat across the sibling enums (1504 is also a log type code), and only the prefix keeps
	 * their string forms apart.
	 */
	public static enum LogManagerErrorCodes implements ErrorCode {
		
		ERROR(100),
		FAILED_TO_CREATE_DIR(102),
		UNABLE_TO_WRITE_DATA(103),
		SOCKET_NOT_PASSED_IN_LOG_MANAGER_PROPS (105),
		ERROR_INSTANTIATING_LOG_MANAGER (106),
		ERROR_OPENING_LOG_WRITER (107),
		ERROR_OPENING_LOG_READER (108),
		QUEUE_SIZE_REACHED_MAX_THRESHOLD(111),
		FAILED_QUEUE_REACHED_MAX_THRESHOLD(121),
		LOG_MANAGER_CONF_PATH_NOT_PASSED_IN_PROP(112),
		LOG_MANAGER_CLOSED(113),
		KAFKA_WRITER_PING_FAILED(114),
		KAFKA_MESSAGE_RECEIVER_NOT_INITIALISED(120),
		LOGMANANGER_STOPPED(117),
		LOGMANANGER_CONNECTIONCLOSED(118),
		INVALID_SERVICE_NAME(303),
		INVALID_AUTHTOKEN_IN_HEADER(119),
		RESPONSE_INVALID_HEADER(1001),
		RESPONSE_INVALID_LOGTYPE(1004),
		RESPONSE_INVALID_AUTHTOKEN(1005),
 		
		INVALID_HEADER_RECEIVED(2),
		INVALID_INCREASE_PERCENT(4),
		CONNECTION_HANDLER_NOT_SET(6),
		BUFFER_SIZE_ALLOCATOR_NOT_SET(7),
		NEW_CONNECTION_QUEUE_FULL(8),
		SSL_HANDSHAKE_FAILURE(9),
		NEGATIVE_SIZE(10),
		BOSS_THREAD_ZERO(12),
		
		INVALID_HOST_NAME(205),
		
		LOGTYPE_NOT_CONFIGURED(208),
		
		SERVICE_INFO_NOT_LOADED(3600),
		
		
		CANNOT_WRITE_IN_A_POSITION_TO_A_STREAM(1509),
		UNIQUE_KEY_LENGTH_LARGE(1503),
		MESSAGE_LENGTH_LARGE(1504),
		UNIQUE_KEY_LENGTH_NEGATIVE(1506),
		SOCKET_CLOSED(1507),
		HOST_PORT_MODIFIED(1514),
		CHANNEL_NOT_READY(1508),
		QUEUE_NOT_PRESENT(1510),
		SOCKET_BUFFERSIZE_NOT_AVAILABLE(1511),
		RESET_QUEUE_META(1512),
		KAFKA_SEND_FAILURE(1513),
		KAFKA_CONF_NOT_AVAILABLE(1515),
		
		UNABLE_TO_CREATE_PAGE_RESOURCE_FOR_WRITE_FILE(1516),
		;
	
		private final int errorCode;
		private static final String SHORT_CODE = "LM";
		/**
		 * Every constant here is built with the one-argument constructor, so this stays false for
		 * all of them; the two-argument constructor is the only way to set it.
		 */
		private boolean isTruncateTrace = false;
		
		private LogManagerErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}
		private LogManagerErrorCodes(int errorcode, boolean isTruncateTrace) {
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
			// Concatenates prefix and number, e.g. UNABLE_TO_WRITE_DATA gives "LM" + 103 =
			// "LM103".
			return SHORT_CODE+errorCode;
		}

		@Override
		public String getDescription() 
		{
			// Returns the constant's name, so renaming a constant changes the description callers
			// see.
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
    public LogManagerException(LogManagerErrorCodes errCode, String s)
    {
    	super(errCode, s);
    	
    }
    
    public LogManagerException(LogManagerErrorCodes errCode, String s, boolean isTruncated)
    {
    	super(errCode, s, isTruncated);
    }

    /**
     * 
     * @param errCode the error code
     * @param s Message
     * @param throwable ParentException
     */
    public LogManagerException(LogManagerErrorCodes errCode, String s, Throwable throwable)
    {
    	super(errCode, s, throwable);
    }
    
    public LogManagerException(LogManagerErrorCodes errCode, String s, Throwable throwable, boolean isTruncated)
    {
    	super(errCode, s, throwable, isTruncated);
    }

    /**
     * 
     * @param errCode the error code
     * @param throwable ParentException
     */
    public LogManagerException(LogManagerErrorCodes errCode, Throwable throwable)
    {
    	super(errCode, throwable);
    }
    
    public LogManagerException(LogManagerErrorCodes errCode, Throwable throwable, boolean isTruncated)
    {
    	super(errCode, throwable, isTruncated);
    }
}
