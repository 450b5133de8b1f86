/*
 * Callbacks a port's handler implements. ConnectionWorker calls newConnection after registering a
 * socket, read for each chunk of data, exceptionCaught on read errors, and close before the
 * channel is closed.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.manager.LogConnectionProcessor;

import java.nio.ByteBuffer;

public interface ConnectionHandler {
	
	public LogConnectionProcessor getProcessor();
	
	//Connection related Events
	public void newConnection(ConnectionInfo connInfo) throws Exception;	
	public void read(ConnectionInfo connInfo,ByteBuffer readBuffer) throws Exception;
	public void close(ConnectionInfo connInfo) throws Exception;
	public void exceptionCaught(ConnectionInfo connectionInfo, Throwable cause);

}
