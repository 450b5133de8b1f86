/*
 * Variant whose toByteArray output is Smile binary JSON whenever the payload is JSON-shaped,
 * whether it came from a JSON object, JSON or Smile bytes, or a JSON string. Other payloads pass
 * through unchanged. length is measured on that output, and getAsString decodes Smile bytes back
 * into JSON text.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.json.JSONKeyValidator;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.JSONUtil;

public class MessageWrapperSmile extends MessageWrapper{
	@Override
	public byte[] toByteArray() throws Exception{
		if(!isDataSet) {
			return null;
		}
		// The existing JSON is re-encoded when it is modified, when no bytes exist yet, or when
		// the cached bytes are not already Smile.
		if(json != null && ((json.isModified() || bytes == null) || !JSONUtil.isSmileFormat(bytes))) {
			jsonToBytes();
		}
		else if(bytes != null) {
			if(json == null && (JSONUtil.isJSONObject(bytes) || JSONUtil.isSmileFormat(bytes))) {
				json = new JSONObject(bytes, JSONKeyValidator.INSTANCE);
				jsonToBytes();
			}
			else {
				return bytes;
			}
		}
		else {
			if(JSONUtil.isJSONObject(str)) {
				json = new JSONObject(str, JSONKeyValidator.INSTANCE);
				jsonToBytes();
			}
			else {
				// Non-JSON strings are encoded with the platform default charset.
				bytes = str.getBytes();
			}
		}
		return bytes;
	}

	private void jsonToBytes() {
		bytes = json.toSmile();
		json.resetModifiedFlag();
		str = null;
	}

	@Override
	public int length() throws Exception{
		if(!isDataSet) {
			return -1;
		}
		// Always converts through toByteArray, so the result is the Smile byte size, not a
		// character count.
		return toByteArray().length;
	}

	@Override
	public String getAsString() throws Exception{
		if(!isDataSet) {
			return null;
		}
		// The modified flag is not reset here, so a later toByteArray still re-encodes the JSON.
		if(json != null && (json.isModified() || str == null)) {
			str = json.toString();
		}
		else if(str == null) {
			if(JSONUtil.isSmileFormat(bytes)) {
				json = new JSONObject(bytes, JSONKeyValidator.INSTANCE);
				str = json.toString();
			}
			else{
				str = new String(bytes);
			}
		}
		return str;
	}
	
}
