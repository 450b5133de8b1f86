/*
 * Wraps a JSONObject so it can be used as a Message, sending field access straight to that object.
 * serialize returns the object's JSON text as UTF-8 bytes and ignores any requested field order.
 */
package com.zoho.logs.common.format.message;

import com.zoho.logs.common.jsonorg.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Set;

public class JSONMessage implements Message {
	private JSONObject message;

	public JSONMessage(JSONObject message) {
		this.message = message;
	}
	
	public JSONMessage() {
		this.message = new JSONObject();
	}

	/**
	 * Parses the bytes into a new JSONObject; any parse failure is thrown to the caller.
	 */
	public JSONMessage(byte[] message) throws Exception {
		this.message = new JSONObject(message);
	}

	@Override
	public <U> U get(String key) {
		return (U) message.opt(key);
	}

	@Override
	public void put(String key, Object value) {
		message.put(key, value);
	}

	@Override
	public void putIfNotNull(String key, Object value) {
		if (value != null) {
			put(key, value);
		}
	}
	
	@Override
	public Object remove(String key) {
		return message.remove(key);
	}
	
	@Override
	public Set<String> keySet() {
		return message.keySet();
	}

	/**
	 * Returns the wrapped object itself, so changes made through it appear in this message.
	 */
	public JSONObject getJSONObject() {
		return this.message;
	}

	@Override
	public Object getMessage() {
		return this.message;
	}

	@Override
	public String toString() {
		return message.toString();
	}

	@Override
	public boolean has(String key) {
		return message.has(key);
	}

	@Override
	public byte[] serialize(String[] cacheFields) {
		return serialize();
	}

	@Override
	public byte[] serialize() {
		return message.toString().getBytes(StandardCharsets.UTF_8);
	}
}
