/*
 * Runs JSON log messages through two fixed pipelines. getLogMessage handles normal messages and
 * getLargeLogMessage handles oversized ones. The final methods set the order of steps, and the two
 * non-final getCustom... methods are hooks that subclasses can override; by default they return
 * the message unchanged. On the large path, application logs get a shortened message with params
 * and custom fields removed, and access logs are marked as locally logged.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class DefaultCustomLogManipulator {
	public final JSONObject getManipulatedLogMessage(
			String srcServerName,String logtype,JSONObject message,
			Object param) {
		return message;
	}
	/**
	 * What param holds depends on logtype: a Map whose keys are custom field names for
	 * "application", and an HttpServletRequest for "access". Any other log type is returned
	 * untouched. A param of the wrong type causes a ClassCastException, and a null logtype throws
	 * NullPointerException in the string switch.
	 */
	public final JSONObject getTruncatedLargeLogMessage(String srcServerName,String logtype,JSONObject httpreq,Object param) {
		JSONObject reqMsg = httpreq;
		switch(logtype) {
			case "application":
				Map<String, Object> customFields = null;
				if(param != null) {
					customFields = (Map<String, Object>) param;
				}
				reqMsg = handleApplicationLogDataTruncation(reqMsg, customFields);
			break;
			case "access":
				HttpServletRequest request = null;
				if(param != null) {
					request = (HttpServletRequest) param;
				}
				reqMsg = handleAccessLogDataTruncation(reqMsg, request);
			break;
		}
		return reqMsg;
	}
	/**
	 * Subclass hook, called after the fixed manipulation in getLogMessage.
	 */
	public JSONObject getCustomManipulatedLogMessage(String srcServerName,String logtype,JSONObject message){
		return message;
	}
	/**
	 * Subclass hook, called last in getLargeLogMessage, after truncation.
	 */
	public JSONObject getCustomManipulatedLargeLogMessage(String srcServerName,String logtype,JSONObject message){
		return message;
	}
	
	/**
	 * The steps run in order: fixed manipulation, then the subclass hook, then the
	 * application-only cleanup. The cleanup therefore sees any fields the hook added or removed.
	 */
	public final JSONObject getLogMessage(
			String srcServerName,String logtype,JSONObject message,
			Object param) {
		message = getManipulatedLogMessage(srcServerName,logtype,message,param);
		message = getCustomManipulatedLogMessage(srcServerName, logtype, message);
		if(logtype.equals("application")) {
			String loggerName = message.optString("logger_name", null);
			if(loggerName == null) {
				return message;
			}
			
			// Because getString is used here, any application message that has a logger_name must
			// also carry class_name.
			String className = message.getString("class_name");
			// Example: logger_name "a.B" with class_name "a.B" drops logger_name, so the name is
			// not sent twice.
			if(loggerName.equals(className)) {
				message.remove("logger_name");
			}
		}
		return message;
	}
		
	public final JSONObject getLargeLogMessage(String srcServerName, String logtype, JSONObject httpreq,
			Object param) {
		httpreq = getTruncatedLargeLogMessage(srcServerName, logtype, httpreq, param);
		return getCustomManipulatedLargeLogMessage(srcServerName, logtype, httpreq);
	}
	
	/**
	 * The message is edited in place and the same object is returned.
	 */
	private static JSONObject handleApplicationLogDataTruncation(JSONObject appMsg, Map<String, Object> customFields){

		String message = appMsg.getString("message"); 
		// Example: a 1000-char message keeps chars 0–255, then " ... ", then substring(743, 1000),
		// which is 257 chars. A message of 512 chars or fewer is kept whole behind the prefix.
		if(message.length()>(256*2)) {
			appMsg.put("message","MESSAGE TRUNCATED as size than 256 KB. "+message.substring(0, 256)+" ... "+message.substring(message.length()-256-1,message.length()));
		}else {
			appMsg.put("message","MESSAGE TRUNCATED as size than 256 KB. "+message);
		}
		if(appMsg.has("message_params")) {
			appMsg.remove("message_params");
		}
		// Custom fields are removed by key name only, and the map's values are ignored.
		if(customFields != null){
			Set<String> fields = customFields.keySet();
			for(String customField : fields) {
				appMsg.remove(customField);
			}
		}
		return appMsg;
	}
	
	/**
	 * Any existing params array is replaced by a single entry with locally_logged=true.
	 */
	private static JSONObject handleAccessLogDataTruncation(JSONObject accessLog, HttpServletRequest request){
		
		JSONArray paramArr = new JSONArray();
		JSONObject param = new JSONObject();
		param.put("param_name","locally_logged");
		param.put("param_value","true");
		paramArr.put(param);
		accessLog.put("params", paramArr);
		
		if(request != null) {
			Object customFields = request.getAttribute("_custom_fields");
			// Custom fields are removed only when the "_custom_fields" attribute is a HashMap;
			// other Map types are left alone.
			if(customFields instanceof HashMap){
		        Set<String> fields = ((HashMap<String,Object>)customFields).keySet();
		        for(String customField : fields) {
		        	accessLog.remove(customField);
		        }
		    }
		}
        
        // stream_content is overwritten only if it already exists, so absent content is not added.
        if(accessLog.has("stream_content")){
	        accessLog.put("stream_content", "locally_logged");
	    }
        return accessLog;
	}
}
