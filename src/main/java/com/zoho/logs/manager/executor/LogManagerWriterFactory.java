/*
 * Declares how executor threads are counted, named and created; TCP and UDP are the connection
 * types passed to getNextWriterExecutorName.
 */
package com.zoho.logs.manager.executor;

public interface LogManagerWriterFactory
{
	public static final int TCP  = 1;
	public static final int UDP  = 2;

	public int getNumOfExecutorThreadsTCP();

	public String getNextWriterExecutorName(int connectionType);

	public LogManagerWriterExecutor createLogManagerWriterExecutor(String name, boolean isExitNeeded);

	public int getNumOfExecutorThreadForUDP();

	public int getNumOfExecutorThreadForWebsocket();
}
