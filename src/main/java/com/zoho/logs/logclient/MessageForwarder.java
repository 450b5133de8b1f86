/*
 * Contract for a transport that sends finished log messages and reports the largest size it
 * accepts.
 */
package com.zoho.logs.logclient;

public interface MessageForwarder {

	public int getMaxLength();
	public void submitMessage(String message) throws Exception;
	public void submitMessage(byte[] message) throws Exception;
	public void close();
}
