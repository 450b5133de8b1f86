/*
 * Keeps per-thread logging context: request and rewrite ids, user and org ids, ticket, IP and user
 * agent, custom fields grouped by log type, throttling and search flags, and an application log
 * counter. Static methods read and write the calling thread's own store. Because the store is an
 * InheritableThreadLocal, a newly constructed thread starts with a copy of its creator's values,
 * and later changes on either side do not reach the other. clear resets per-request values but
 * leaves reqID, loggerKey and the throttling and search flags as they are.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLList;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class LogClientThreadLocal {

	/**
	 * Shared across all threads, and both start at 1, so the first id handed out from each is 1.
	 */
	private static final AtomicLong REQ_COUNT = new AtomicLong(1);
	private static final AtomicLong RE_WRITE_COUNT = new AtomicLong(1);

    /**
     * Holds one thread's state; code reaches it only through getLocalStore, so each thread works
     * on its own instance.
     */
    private static class ThreadLocalStore {
        private Long startTime, zuid, reWriteID;
    	private boolean isMessageThrottled = false, isMessageThrottledInThread = false, isSearchEnabled = true, isWebRequest = false;
    	private String loggerKey, reqID, zaid, zoid, ticket, emailID, internalIP, forwardedUserAgent;
    	private Map<String, Object> customFields;
    	/**
    	 * Caches the custom fields added within the current thread, keyed by log type.
    	 */
    	private ZLMap customFieldsMap = new ZLMap();

    	// reset to 0 only when the store is cleared
		private Long applicationLogCount = 0L;

		public ThreadLocalStore() {
			
		}
		
		/**
		 * Copies the ids, ticket, IP, user agent and both custom field collections. The child
		 * starts with default flags, a null loggerKey and an applicationLogCount of 0.
		 */
		public ThreadLocalStore(ThreadLocalStore parentValue) {
			startTime = parentValue.startTime;
			zuid = parentValue.zuid;
			reWriteID = parentValue.reWriteID;
			reqID = parentValue.reqID;
			zoid = parentValue.zoid;
			zaid = parentValue.zaid;
			ticket = parentValue.ticket;
			emailID = parentValue.emailID;
			internalIP = parentValue.internalIP;
			forwardedUserAgent = parentValue.forwardedUserAgent;
			// A new HashMap, so the child's put and remove calls do not change the parent's map,
			// although the values themselves are shared.
			customFields = parentValue.customFields == null ? null : new HashMap<String, Object>(parentValue.customFields);
			customFieldsMap = Util.getZLNewZLMap(parentValue.customFieldsMap);
		}

    	/**
    	 * With isInitClearance true, reWriteID survives, so an id set by resetReWriteID stays
    	 * valid across the reset.
    	 */
    	public void clear(boolean isInitClearance) {
			if(!isInitClearance) {
				reWriteID = null;
			}
			customFieldsMap.removeAll();
    		customFields = null;
    		zuid = null;
    		startTime = null;
    		forwardedUserAgent = null;
    		internalIP = null;
    		emailID = null;
    		ticket = null;
    		zoid = null;
    		zaid = null;
    		applicationLogCount = 0L;
			isWebRequest = false;
    	}
	}
    
    /**
     * initialValue creates an empty store lazily on a thread's first access. childValue runs when
     * a thread is constructed and copies the creator's store.
     */
    private static ThreadLocal<ThreadLocalStore> store = new InheritableThreadLocal<ThreadLocalStore>() {
        @Override
        protected ThreadLocalStore initialValue() {
            return new ThreadLocalStore();
        }

        @Override
		protected ThreadLocalStore childValue(ThreadLocalStore parentValue) {
			return new ThreadLocalStore(parentValue);
		}
    };
    
    private static ThreadLocalStore getLocalStore() {
    	return store.get();
    }
    
    public static String getRequestID() {
        return getLocalStore().reqID;
    }

    public static void setRequestID(String requestID) {
    	getLocalStore().reqID = requestID;
    }

    /**
     * Ids starting with "0" mark locally generated ones. Example: with reqID null and the counter
     * at 5, the id becomes "05" and is stored. An existing "0..." id is replaced by a fresh one,
     * while ids from elsewhere are kept.
     */
    public static String generateRequestIDForNonInstrumentedRequest() {
    	String newValue = getRequestID();
    	if((newValue == null) || newValue.startsWith("0")) {// locally generated ids start with "0"
    		newValue = "0" + Long.toString(REQ_COUNT.getAndIncrement());
    		setRequestID(newValue);
    	}
    	return newValue;
    }

    /**
     * Clears only locally generated ("0"-prefixed) ids, and returns the previous value either way.
     */
    public static String resetRequestIDForNonInstrumentedRequest() {
    	String oldValue = getRequestID(), requestLogID = null;
    	if((oldValue != null) && oldValue.startsWith("0")) {
    		setRequestID(requestLogID);
    	}
    	
    	return oldValue;
    }

    public static Long getReWriteID() {
        return getLocalStore().reWriteID;
    }

    public static void setReWriteID(Long reWriteID) {
    	getLocalStore().reWriteID = reWriteID;
    }

    /**
     * Takes a new global number only when the thread has no rewrite id, so repeated calls keep the
     * same id.
     */
    public static void resetReWriteID() {
    	if(getReWriteID() == null) {
    		Long newValue = RE_WRITE_COUNT.getAndIncrement();
    		setReWriteID(newValue);
    	}
    }

    public static void setStartTime( long startTime){
    	getLocalStore().startTime = startTime;
    }
    
    public static Long getStartTime(){
        return getLocalStore().startTime;
    }
    
    
    public static void setTicket(String ticket){
    	getLocalStore().ticket = ticket;
    }
    
    public static void setWebRequest(){
		getLocalStore().isWebRequest = true;
	}

	/**
     *  You can use this method to get an existing ticket associated with a request.
     */
    public static String getTicket(){
        return getLocalStore().ticket;
    }
    
    public static void setZUID(Long zuid){
    	getLocalStore().zuid = zuid;
    }
    
    public static Long getZUID(){
        return getLocalStore().zuid;
    }
    
    public static void setEmailID(String emailID){
    	getLocalStore().emailID = emailID;
    }
    
    public static String getEmailID(){
        return getLocalStore().emailID;
    }
    
    public static void setZOID(String zoid){
    	getLocalStore().zoid = zoid;
    }
    
    public static String getZOID(){
        return getLocalStore().zoid;
    }
    
    public static void setZAID(String zaid){
    	getLocalStore().zaid = zaid;
    }
    
    public static String getZAID(){
        return getLocalStore().zaid;
    }
    
    public static void setInternalIP(String internalIP){
    	getLocalStore().internalIP = internalIP;
    }
    
    public static String getInternalIP(){
        return getLocalStore().internalIP;
    }

	public static boolean isWebRequest() {
		return getLocalStore().isWebRequest;
	}
    public static void setForwardedUserAgent(String forwardedUserAgent){
    	getLocalStore().forwardedUserAgent = forwardedUserAgent;
    }
    
    public static String getForwardedUserAgent(){
        return getLocalStore().forwardedUserAgent;
    }
    
    /**
     * Each setUserInfo overload sets only the fields it names and leaves the rest as they were.
     */
    public static void setUserInfo(String ticket,Long zuid){
    	setZUID(zuid);
        setTicket(ticket);
    }
    
    public static void setUserInfo(String ticket,Long zuid,String emailID){
    	setZUID(zuid);
        setTicket(ticket);
        setEmailID(emailID);
    }
    
    public static void setUserInfo(String ticket,Long zuid,String emailID,String zoid){
    	setTicket(ticket);
        setZUID(zuid);
        setEmailID(emailID);
        setZOID(zoid);
    }
    
    /**
     * Told apart from the overload above by the position of the Long argument.
     */
    public static void setUserInfo(String zaid,String zoid,Long zuid,String ticket){
    	setZAID(zaid);
        setZOID(zoid);
        setZUID(zuid);
        setTicket(ticket);
    }

    /**
	 * Passing <code>isInitClearance</code> as true keeps the rewrite id.
	 */
    public static void clear(boolean isInitClearance){
		getLocalStore().clear(isInitClearance);
    }

	public static void clear() {
		clear(false);
	}

    @Deprecated
	public static void setCustomFields( Map<String,Object> customFields ){
    	getLocalStore().customFields = customFields;
    }

    @Deprecated
	public static void clearCustomFields(){
		setCustomFields( null );
	}
	@Deprecated
	public static Map<String,Object> getCustomFields(){
		return getLocalStore().customFields;
	}    

	/**
	 * The two throttling flags are neither reset by clear nor inherited by child threads, which
	 * start with false.
	 */
	public static boolean isPreviousMessageThrottled(){
		return getLocalStore().isMessageThrottled;
	}
	
	public static void setIsPreviousMessageThrottled(boolean isMessageThrottled){
		getLocalStore().isMessageThrottled = isMessageThrottled;
	}

    public static boolean isMessageThrottledInThread(){
		return getLocalStore().isMessageThrottledInThread;
	}
	
	public static void setMessageThrottledInThread(boolean isMessageThrottled){
		getLocalStore().isMessageThrottledInThread = isMessageThrottled;
	}
	
	public static boolean isSearchEnabled() {
		return getLocalStore().isSearchEnabled;
	}

	/**
	 * Returns the previous value so the caller can restore it afterwards.
	 */
	public static boolean setSearchEnabled(boolean isSearchEnabled) {
		boolean oldVal = getLocalStore().isSearchEnabled;
		getLocalStore().isSearchEnabled = isSearchEnabled;
		
		return oldVal;
	}

	@Deprecated
	public static ZLMap getCustomFieldsZLMap(String logType) {
		// Returns null when nothing has been added for that log type.
		return getLocalStore().customFieldsMap.getMap(logType);
	}

	public static void addCustomField(String logType, String key, String value) {
		getLogTypeMap(logType).put(key, value);
	}

		public static void addCustomField(String logType, String key, Boolean value) {
			getLogTypeMap(logType).put(key, value);
	}

		public static void addCustomField(String logType, String key, Integer value) {
			getLogTypeMap(logType).put(key, value);
	}

		public static void addCustomField(String logType, String key, Long value) {
			getLogTypeMap(logType).put(key, value);
	}

		public static void addCustomField(String logType, String key, Float value) {
			getLogTypeMap(logType).put(key, value);
	}

		public static void addCustomField(String logType, String key, Double value) {
			getLogTypeMap(logType).put(key, value);
	}

		public static void addCustomField(String logType, String key, ZLMap value) {
			getLogTypeMap(logType).put(key, value);
	}

		public static void addCustomField(String logType, String key, ZLList value) {
			getLogTypeMap(logType).put(key, value);
	}

	/**
	 * Creates and registers the per-type map on first use, so the addCustomField overloads never
	 * hit a null map.
	 */
	private static ZLMap getLogTypeMap(String logType) {
		ZLMap map = getLocalStore().customFieldsMap;
		ZLMap logTypeMap = map.getMap(logType);

		if (logTypeMap == null) {
			logTypeMap = new ZLMap();
			map.put(logType, logTypeMap);
		}
		return logTypeMap;
	}

	/**
	 * Does nothing when the log type has no fields.
	 */
	public static void removeCustomField(String logType, String key){
		ZLMap logTypeMap = getLocalStore().customFieldsMap.getMap(logType);
		if(logTypeMap == null) {
			return;
		}
		logTypeMap.remove(key);
	}

	public static void removeCustomFields(String logType, String ... keys){
		ZLMap logTypeMap = getLocalStore().customFieldsMap.getMap(logType);
		if(logTypeMap == null) {
			return;
		}

		for(String key : keys){
			logTypeMap.remove(key);
		}
	}
	
	public static void setLoggerKey(String loggerKey) {
		getLocalStore().loggerKey = loggerKey;
	}

	public static String getLoggerKey() {
		return getLocalStore().loggerKey;
	}
	
	public static void clearLoggerKey() {
		setLoggerKey(null);
	}

	/**
	 * Only the owning thread reaches its store through this method, so the counter needs no
	 * locking. It returns to 0 only through clear.
	 */
	public static void incrementApplicationLogCount() {
		ThreadLocalStore localStore = getLocalStore();
		Long l = localStore.applicationLogCount;
		localStore.applicationLogCount = localStore.applicationLogCount + 1;
	}

	public static Long getApplicationLogCount() {
		return getLocalStore().applicationLogCount;
	}
}
