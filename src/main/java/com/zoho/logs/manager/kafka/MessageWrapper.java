/*
 * Holds one message payload as bytes, a string or a JSON object, converting lazily between them
 * and caching each form it produces. isDataSet shows whether any payload is present, and each set
 * call clears the other cached forms. The JSON's modified flag decides whether the cached bytes or
 * string are stale: when it is set, the requested form is regenerated and the flag is cleared.
 * getInstance returns the Smile subclass when the static flag is on. The meta map survives
 * resetData but is cleared by reset.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogKafkaException;
import com.zoho.logs.common.json.JSONKeyValidator;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.ByteArrayProvider;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.org.apache.kafka.common.header.Headers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MessageWrapper implements ByteArrayProvider{

	protected byte[] bytes;
	protected String str;
	protected JSONObject json;
	private long dcId;
	protected boolean isDataSet = false;
	protected Map<String, Object> meta;
	/**
	 * This is static, so one switch governs every getInstance call in the process.
	 */
	public static boolean useSmileFormat = false;
	private long msgTimestamp;
	private Headers msgHeader;

	public Headers getMsgHeader() {
		return msgHeader;
	}

	public void setMsgHeader(Headers msgHeader) {
		this.msgHeader = msgHeader;
	}

	public static MessageWrapper getInstance(){
		if(useSmileFormat){
			return new MessageWrapperSmile();
		}
		return new MessageWrapper();
	}
	
	public static MessageWrapper getInstance(byte[] bytes){
		MessageWrapper instance = getInstance();
		instance.set(bytes);
		return instance;
	}
	
	public static MessageWrapper getInstance(JSONObject json) throws LogException{
		MessageWrapper instance = getInstance();
		instance.set(json);
		return instance;
	}
	
	public MessageWrapper reset() {
		resetData();
		if(meta != null) {
			meta.clear();
		}
		return this;
	}
	
	public void resetData() {
		bytes = null;
		str = null;
		json = null;
		isDataSet = false;
	}
	
	public void set(byte[] bytes) {
		resetData();
		this.bytes = bytes;
		isDataSet = true;
	}
	
	public void set(String str) {
		resetData();
		this.str = str;
		isDataSet = true;
	}

	public void set(JSONObject json) throws LogException {
		Validator validator = json.getKeyValidator();
		// The check runs before the old data is cleared, so a rejected JSON leaves the previous
		// payload in place.
		if(!(validator instanceof JSONKeyValidator)) {
			throw new LogKafkaException(LogKafkaException.KafkaErrorCodes.INVALID_KEY_VALIDATOR, "Invalid key validator, JSON should contain jsonKeyValidator");
		}
		resetData();
		this.json = json;
		isDataSet = true;
	}

	public JSONObject getAsJSONObject() throws Exception{
		if(!isDataSet) {
			return null;
		}
		// When both a string and bytes exist, the string is parsed.
		if(json == null) {
			if(str != null) {
				json = new JSONObject(str, JSONKeyValidator.INSTANCE);
			}
			else{
				json = new JSONObject(bytes, JSONKeyValidator.INSTANCE);
			}
		}
		return json;
	}
	
	@Override
	public byte[] toByteArray() throws Exception {
		if(!isDataSet) {
			return null;
		}
		if(json != null) {
			// A modified JSON takes priority: the bytes are regenerated and the string is dropped
			// because it is now stale.
			if(json.isModified()) {		//changed in json
				bytes = json.toByteArray();
				json.resetModifiedFlag();
				str = null;
			}
			else if(bytes == null) {	//converted to json from bytes or str
				if(str != null) {
					bytes = str.getBytes(StandardCharsets.UTF_8);
				}
				else{
					bytes = json.toByteArray();
					json.resetModifiedFlag();
				}
			}
		}
		else if(bytes == null) {	// set str to Wrapper
			bytes = str.getBytes(StandardCharsets.UTF_8);
		}
		return bytes;
	}
	
	/**
	 * Returns -1 when empty. For string-backed data it returns the character count, which can
	 * differ from the UTF-8 byte count; for example, "é" gives 1 here but 2 bytes from
	 * toByteArray.
	 */
	public int length() throws Exception {
		if(!isDataSet) {
			return -1;
		}
		if(json != null) {
			if(json.isModified()) {		//changed in json
				bytes = json.toByteArray();
				json.resetModifiedFlag();
				str = null;
			}
			else if(bytes == null) {	//converted to json from bytes or str
				if(str != null) {
					return str.length();
				}
				bytes = json.toByteArray();
				json.resetModifiedFlag();
			}
		}
		else if(bytes == null) {	// set str to Wrapper
			return str.length();
		}
		return bytes.length;
	}
	
	public String getAsString() throws Exception {
		if(!isDataSet) {
			return null;
		}
		if(json != null) {
			if(json.isModified()) {		// changed in json
				str = json.toString();
				json.resetModifiedFlag();
				bytes = null;
			}
			else if(str == null) {	//converted to json from bytes
				if(bytes != null) {
					// new String(bytes) decodes with the platform default charset, while
					// toByteArray encodes with UTF-8.
					str = new String(bytes);				
				}
				else{
					str = json.toString();
					json.resetModifiedFlag();
				}
			}
		}
		else if(str == null) {	// set bytes to Wrapper
			str = new String(bytes);
			return str;
		}
		return str;
	}
	
	public void addMeta(String key, Object value) {
		if(meta == null) {
			meta = new HashMap<>();
		}
		meta.put(key, value);
	}
	
	public boolean hasMeta(String key) {
		return meta != null && meta.containsKey(key);
	}
	
	public void removeMeta(String key) {
		if(meta != null) {
			meta.remove(key);
		}
	}
	
	public Object getMeta(String key) {
		if(meta != null) {
			return meta.get(key);
		}
		return null;
	}

	public long getDcId() {
		return dcId;
	}

	public void setDcId(long dcId) {
		this.dcId = dcId;
	}

	public void setMsgTimestamp(long timestamp)	{
		this.msgTimestamp = timestamp;
	}

	public long getMsgTimestamp()	{
		return this.msgTimestamp;
	}
}
