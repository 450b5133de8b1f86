/*
 * Contract between a writer executor and the writer logic behind its LogManagers: hooks before and
 * after a run, registration, lookup by unique key, close handling, and LogManager maps split into
 * LB-queue and MMAP-queue groups.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.manager.LogManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Interface providing methods for executor to communicate with the writers of its queues
 */
public interface LogManagerWriter {
	public void preRun() throws Exception;
	public void registerLogManager(LogManager lm);
	public LogManager getLogManager(String uniqKey);
	public void handleClose(LogManager lm);
	public LogManager getMMAPQueueLogManager();
	public Map<String,LogManager> getLBQueueLogManagerMap();
	public Map<String,LogManager> getMMAPQueueLogManagerMap();
	public Iterator<Map.Entry<String, LogManager>> getAllLogManagers();
	public void postRun();
	
	public void resetQueueMeta() throws Exception;
	
}
