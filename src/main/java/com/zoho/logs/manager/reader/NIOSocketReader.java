/*
 * Reader tied to the LogChannel taken from the log manager's properties. It reads nothing itself,
 * and its only real work is handing that channel to CommunicationUtil on close. Construction fails
 * with a LogManagerException when the properties carry no channel.
 */
package com.zoho.logs.manager.reader;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.communication.CommunicationUtil;
import com.zoho.logs.manager.communication.LogChannel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NIOSocketReader extends LogReader
{
	private static final Logger LOGGER = Logger.getLogger(NIOSocketReader.class.getName());
	private LogChannel logChannel;
	public NIOSocketReader(LogManager logManager,ReaderConf readerConf) throws LogException 
	{
		super(logManager,readerConf);
		// The same channel object is the one close later hands to CommunicationUtil.
		this.logChannel=logManager.getLogManagerProperties().getLogChannel();
		if(logChannel==null)
		{
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SOCKET_NOT_PASSED_IN_LOG_MANAGER_PROPS,"Configured Reader is NIOSocketReader,but channel is not passed");
		}
	}
	

	public void open() 
	{
		//no implementation
	}
	public void close() 
	{
		LOGGER.log(Level.INFO,"close called in niosocket reader");
		CommunicationUtil.closeLogChannel(logChannel);
	}
	public byte[] read() 
	{
		// Returns null on every call.
		return null;
		
	}
	
	public boolean isThreadNeeded()
	{
		// Returns false, unlike the base class default.
		return false;
	}
}
