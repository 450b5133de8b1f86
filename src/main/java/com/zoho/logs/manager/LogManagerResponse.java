/*
 * Wraps a JSONObject as a response whose message, status and header keys are set by its setters.
 * getBytes serializes that object, and getHeader unwraps a header that was stored as JSON text.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;

public class LogManagerResponse{
	private JSONObject logManagerResponse;
	
	public LogManagerResponse(){
		this.logManagerResponse=new JSONObject();
	}
	
	/**
	 * The given object is stored without copying, so later setters change the caller's JSONObject
	 * as well.
	 */
	public LogManagerResponse(JSONObject logManagerResponse){
		this.logManagerResponse=logManagerResponse;
	}
	
	public void setMessage(String message){
		this.logManagerResponse.put("message",message);
	}
	
	public void setStatus(int status){
		this.logManagerResponse.put("status",status);
	}
	
	public byte[] getBytes(){
		return this.logManagerResponse.toByteArray();
	}
	
	public void setHeader(String header){
		this.logManagerResponse.put("header",header);
	}
	
	public int getStatus(){
		return this.logManagerResponse.getInt("status");
	}
	
	@Override
	public String toString(){
		return this.logManagerResponse.toString();
	}
	
	/** The stored header is itself a JSON string; returns its nested "header" value. */
	public String getHeader() throws JSONException, Exception{
		// If no header key is present, this returns null instead of parsing; a stored header that
		// is not valid JSON makes the JSONObject constructor throw.
		if(this.logManagerResponse.has("header")){
			return new JSONObject(this.logManagerResponse.getString("header")).optString("header");
		}
		return null;
	}
}
