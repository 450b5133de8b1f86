/*
 * Defines the exception for search failures together with its "S"-prefixed error code enum. Most
 * constructors forward code, message, cause and truncation flag to LogException unchanged. Two
 * constructors instead accept any ErrorCode and also store a message key, a message array, a UI
 * data key and array, and optionally a reindex duration, so a caller can hand structured detail
 * back alongside the code. The getters return those fields as stored. Exceptions built through the
 * other constructors leave all five fields null.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

/**
 * To handle exceptions related to log search
 * 
 *
 */
public class LogSearchException extends LogException {
	
	/**
	 * Numbers are set per constant and are not sequential (770, then 1707, then 1701), so
	 * ordinal() must not be used as the code. Each constant uses the one-argument constructor, so
	 * isTruncateTrace is false throughout.
	 */
	public static enum SearchErrorCodes implements ErrorCode {
	
		LOG_SEARCH_RANGE_GREATER_THAN_LIMIT(751),
		LOG_SEARCH_FROM_TIME_CANNOT_BE_GREATER_THAN_TO_TIME(752),
		
		LOG_SEARCH_DATE_GREATER_THAN_CURRENT_TIME(754),
		LOG_SEARCH_INVALID_DATE_RANGE(755),
		LOG_SEARCH_UNAVAILABLE(756),
		INVALID_SEARCH_REQUEST(757),
		SEARCH_ID_NOTFOUND(759),
		SEARCH_CRITERIA_ALREADY_AVAILABLE(760),
		TEMPLATE_NOT_FOUND(761),
		INVALID_DOCS_RANGE(762),
		SEARCH_TIME_ELASPSED(763),
		TOO_MANY_BUCKETS(764),
		QUERY_EXECUTION_ERROR(765),
		NO_FIELD_VALUE(766),
		RESOURCE_SHORTAGE_IN_SEARCH_CLUSTER(767),
		RANGE_NOT_FOUND(768),
		INVALID_SORT_OPTION(769),
		INVALID_HAVING_OPTION(770),
		
		NOT_YET_INDEXED(1707),
		INDEX_NOT_AVAILABLE_IN_ES(1701),
		FROM_TIME_ADJUSTED(1702),
		INVALID_OPERATOR(1705),
		UNSUPPORTED_OPERATION(1706),
		UNABLE_TO_READ_MATCHED_DFS_DOCS(1708),
		
		CLUSTER_NOT_FOUND(1709),
		
		MAX_USER_STATS_DAY_RANGE(1710),
		
		INVALID_IP(1711),
		
		INVALID_LIMIT(1712),
		
		DFS_IN_SEARCH_OUT_DFS_IN_SEARCH_OUT(1721),
		DFS_OUT_SEARCH_OUT_DFS_OUT_SEARCH_OUT(1722),
		DFS_IN_SEARCH_OUT_DFS_IN_SEARCH_IN(1723),
		DFS_OUT_SEARCH_OUT_DFS_IN_SEARCH_OUT(1724),
		DFS_OUT_SEARCH_OUT_DFS_IN_SEARCH_IN(1725),
		SAVED_SEARCH_TITLE_ALREADY_EXISTS(1726),
		NO_SCRIPTS_CONFIGURED(1727),
		RULE_DOES_NOT_EXIST(1728),
		CRITERIA_DOES_NOT_EXIST(1729),
		LOG_TYPE_NOT_CONFIGURED(1730),
		REINDEX_SEARCH_ERROR_MESSAGE(1731),
		INVALID_ESCAPE_CHARACTERS_IN_QUERY(1732);
		
		private final int errorCode;
		private static final String SHORT_CODE = "S";
		private boolean isTruncateTrace = false;
		
		private SearchErrorCodes(int errorcode) {
			this.errorCode = errorcode;
		}
		private SearchErrorCodes(int errorcode, boolean isTruncateTrace) {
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
			// For example INVALID_SEARCH_REQUEST yields "S" + 757 = "S757".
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
	 * These five fields are set only by the two structured constructors below and otherwise stay
	 * null, so readers of the getters must handle null.
	 */
	private JSONArray errorMessageAsJSONArray = null;
	private JSONArray errorUiData = null;
	private String errorMessageKey;
	private String uiDataKey;
	private JSONObject reindexDuration;	

	public JSONArray getMessageAsJSONArray() {
		return errorMessageAsJSONArray;
	}
	
	public JSONArray getErrorUiDataAsJSONArray() {
		return errorUiData;
	}
	
	public String getErrorMessageKey() {
		return errorMessageKey;
	}
	
	public String getUIDataKey() {
		return uiDataKey;
	}
	
	public JSONObject getReindexDuration() {
		return reindexDuration;
	}
	
    /**
     * 
     * @param errCode the error code
     * @param s Message
     */
    public LogSearchException(SearchErrorCodes errCode, String s)
    {
    	super(errCode, s);
    }
    
    /**
     * Accepts any ErrorCode rather than only SearchErrorCodes. The message key is passed up as the
     * exception message and also kept as errorMessageKey, while messages and uiData are kept as
     * given, including null.
     */
    public LogSearchException(ErrorCode errCode, String messageKey,  JSONArray messages, String uiDataKey, JSONArray uiData)
    {
    	super(errCode, messageKey);
    	this.errorMessageKey = messageKey;
    	this.errorMessageAsJSONArray = messages;
    	this.errorUiData = uiData;
    	this.uiDataKey = uiDataKey;
    }
    
    /**
     * Same as the constructor above with a reindex duration added; it is the only constructor that
     * sets reindexDuration.
     */
    public LogSearchException(ErrorCode errCode, String messageKey,  JSONArray messages, String uiDataKey, JSONArray uiData, JSONObject reindexDuration)
    {
    	super(errCode, messageKey);
    	this.errorMessageKey = messageKey;
    	this.errorMessageAsJSONArray = messages;
    	this.uiDataKey = uiDataKey;
    	this.errorUiData = uiData;
    	this.reindexDuration = reindexDuration;
    }

    /**
     * The flag is forwarded to LogException; this class never reads it.
     */
    public LogSearchException(SearchErrorCodes errCode, String s, boolean isTruncated)
    {
    	super(errCode, s, isTruncated);
    }
    
    
    /**
     * 
     * @param errCode the error code
     * @param s Message
     * @param throwable ParentException
     */
    public LogSearchException(SearchErrorCodes errCode, String s, Throwable throwable)
    {
    	super(errCode, s, throwable);
    }
    
    public LogSearchException(SearchErrorCodes errCode, String s, Throwable throwable, boolean isTruncated)
    {
    	super(errCode, s, throwable, isTruncated);
    }
    
    

    /**
     * 
     * @param errCode the error code
     * @param throwable ParentException
     */
    public LogSearchException(SearchErrorCodes errCode, Throwable throwable)
    {
    	super(errCode, throwable);
    }

    public LogSearchException(SearchErrorCodes errCode, Throwable throwable, boolean isTruncated)
    {
    	super(errCode, throwable, isTruncated);
    }

}
