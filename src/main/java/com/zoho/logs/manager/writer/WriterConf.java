/*
 * Holds one writer's settings as a map keyed by strings. The map is built from the built-in
 * defaults, then overridden by the supplied parameters, then by the manager's host and port. Typed
 * getters read entries from the map and cast them. getConfMap hands out the map itself, so writer
 * subclasses add or replace entries in place after construction.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;

import java.util.HashMap;
import java.util.Map;

public class WriterConf {
	LogManager logManager;
	protected Map<String, Object> writerParams;
	/**
	 * Shared defaults: rotate every 1 hour, flush every 2 seconds, and retry every 2 seconds up to
	 * 25 times.
	 */
	private static int rotateTime = 1;
	private static String rotateUnit = "hour";
	private static int flushTime = 2;
	private static int connectionRetryTime = 2;
	private static int connectionRetryCount = 25;
	/**
	 * Zero means the value has not been computed yet.
	 */
	private long retryIntervalInMillis = 0;

	public WriterConf(LogManager logManager, Map writerParams) {
		this.logManager = logManager;
		this.writerParams = getDefaultValues();
		// Caller entries replace defaults that have the same key; a null map makes putAll throw.
		this.writerParams.putAll(writerParams);
		// Host and port from the manager properties win over both, but only when the host is set
		// and the port is positive.
		if(logManager.getLogManagerProperties().getHost()!=null && logManager.getLogManagerProperties().getPort() > 0){
			this.writerParams.put("host", logManager.getLogManagerProperties().getHost());
			this.writerParams.put("port", logManager.getLogManagerProperties().getPort());
		}
	}

	public Map<String,Object> getDefaultValues(){
		Map<String, Object> defaultValues = new HashMap<>();
		defaultValues.put("rotate_time", rotateTime);
		defaultValues.put("flush_time", flushTime);
		defaultValues.put("rotate_unit", rotateUnit);
		defaultValues.put("connection_retry_time", connectionRetryTime);
		defaultValues.put("connection_retry_count", connectionRetryCount);
		return defaultValues;
	}

	public long getFlushIntervalInMillis() {
		// The value is read as a Number, so either an Integer or a Long works; the default of 2
		// seconds gives 2000.
		long flushTimeInSecs = ((Number)writerParams.get("flush_time")).longValue();
		long flushTimeInMS = (flushTimeInSecs*1000);
		return flushTimeInMS;
	}

	public int getRotateTime() {
		// Unlike flush_time, this value must be an Integer; a Long here throws ClassCastException.
		return ((Integer)writerParams.get("rotate_time")).intValue();
	}

	public String getRotateUnit() {
		// String.valueOf turns a null entry into the text "null", so the unit checks below return
		// false instead of throwing.
		return String.valueOf(writerParams.get("rotate_unit"));
	}
	public boolean isDayRotation(){
		return checkRotationUnit("day");
	}
	public boolean isHourRotation(){
		return checkRotationUnit("hour");
	}
	
	public boolean isMinuteRotation(){
		return checkRotationUnit("minute");
	}
	private boolean checkRotationUnit(String rotateUnit){
		return getRotateUnit().equalsIgnoreCase(rotateUnit);
	}

	public String getHost() throws Exception{
		return (String)writerParams.get("host");
	}

	public String getDataFormatter() {
		return (String)writerParams.get("formatter");
	}

	public Map<String, Object> getConfMap(){
		return writerParams;
	}

	@Override
	public String toString() {
		return "WriterConf [writerParams=" + writerParams + "]";
	}

	public long getRetryIntervalInMillis(){
		// The value is computed on first use and cached; setting it to 0 makes the next call
		// recompute it from connection_retry_time, so 2 gives 2000.
		if(retryIntervalInMillis == 0){
			long retry_time = ((Integer)writerParams.get("connection_retry_time")).longValue();
			retryIntervalInMillis = retry_time*1000;
		}
		return retryIntervalInMillis;
	}

	public void setRetryIntervalInMillis(long retryInterval) {
		this.retryIntervalInMillis = retryInterval;
	}

	public int getRetryCount(){
		return ((Integer)writerParams.get("connection_retry_count")).intValue();
	}
	
	public boolean isEnabled(){
		return StringUtil.isTrue(writerParams, "enabled", true);
	}
	
	public boolean isDisabled(){
		return !isEnabled();
	}
	
	public String getRotatePattern(){
		return (String)writerParams.get("rotate_pattern");
	}
	
	public boolean isCompressionNeeded() {
		return StringUtil.isTrue(writerParams, "compression", false);
	}
	
	public int getCompressionType(){
		// The stored value must unbox to int; an absent key gives -1.
		return (int)writerParams.getOrDefault("compressionType", -1);
	}
	
	public boolean isTestWriter(){
		return StringUtil.isTrue(writerParams, "test_writer", false);
	}
	public boolean isRetrySupported(){
		return StringUtil.isTrue(writerParams, "retry", true);
	}

	public String getWriterName() {
		return (String)writerParams.get("type");
	}
}
