/*
 * Holds per-handler logging settings as a plain mutable bean: a logtype name, a category, a
 * wrapper level and flags choosing which record details (class, method, logger, thread name,
 * thread id, zuid, request id) are wanted.
 */
package com.zoho.logs.logclient.v2.handlers;

public class Log4jProperties {

	private String logtypeName;
	/**
	 * Defaults to 0 unless set.
	 */
	private int wrapperLevel = 0;
	private String category;
	/**
	 * The class, method, logger and thread flags default to true; the zuid and request-id flags
	 * default to false.
	 */
	private boolean isClassNameNeeded = true;
	private boolean isMethodNameNeeded = true;
	private boolean isLoggerNameNeeded = true;
	private boolean isThreadNameNeeded = true;
	private boolean isThreadIdNeeded = true;
	private boolean isZuIdNeeded = false;
	private boolean isReqIDNeeded = false;


	public String getLogtypeName() {
		return logtypeName;
	}
	public void setLogtypeName(String logtypeName) {
		this.logtypeName = logtypeName;
	}
	public int getWrapperLevel() {
		return wrapperLevel;
	}
	public void setWrapperLevel(int wrapperLevel) {
		this.wrapperLevel = wrapperLevel;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public boolean isClassNameNeeded() {
		return isClassNameNeeded;
	}
	public void setClassNameNeeded(boolean isClassNameNeeded) {
		this.isClassNameNeeded = isClassNameNeeded;
	}
	public boolean isMethodNameNeeded() {
		return isMethodNameNeeded;
	}
	public void setMethodNameNeeded(boolean isMethodNameNeeded) {
		this.isMethodNameNeeded = isMethodNameNeeded;
	}
	public boolean isLoggerNameNeeded() {
		return isLoggerNameNeeded;
	}
	public void setLoggerNameNeeded(boolean isLoggerNameNeeded) {
		this.isLoggerNameNeeded = isLoggerNameNeeded;
	}
	public boolean isThreadNameNeeded() {
		return isThreadNameNeeded;
	}
	public void setThreadNameNeeded(boolean isThreadNameNeeded) {
		this.isThreadNameNeeded = isThreadNameNeeded;
	}
	public boolean isThreadIdNeeded() {
		return isThreadIdNeeded;
	}
	public void setThreadIdNeeded(boolean isThreadIdNeeded) {
		this.isThreadIdNeeded = isThreadIdNeeded;
	}
	/**
	 * The accessors spell the property Zuid while the field is isZuIdNeeded, so bean-style
	 * property lookup sees the name zuidNeeded.
	 */
	public boolean isZuidNeeded() {
		return isZuIdNeeded;
	}
	public void setZuidNeeded(boolean isZuIdNeeded) {
		this.isZuIdNeeded = isZuIdNeeded;
	}
	/**
	 * Getter and setter follow the is/set bean pattern, so the property name seen by bean tools is
	 * reqIDNeeded.
	 */
	public boolean isReqIDNeeded() {
		return isReqIDNeeded;
	}
	public void setReqIDNeeded(boolean isReqIDNeeded) {
		this.isReqIDNeeded = isReqIDNeeded;
	}


}
