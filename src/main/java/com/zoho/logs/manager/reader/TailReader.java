/*
 * Reader whose open and close do nothing, whose read returns null and whose isThreadNeeded returns
 * false, so it only carries the manager and configuration it was built with.
 */
package com.zoho.logs.manager.reader;

import com.zoho.logs.manager.LogManager;

public class TailReader extends LogReader
{

	public TailReader(LogManager logManager,ReaderConf readerConf) {
		super(logManager,readerConf);
	}

	@Override
	public void open() 
	{
		//no implementation
	}

	@Override
	public void close() 
	{
		//no implementation
	}

	@Override
	public byte[] read() 
	{
		return null;
	}

	@Override
	public boolean isThreadNeeded()
	{
		return false;
	}
}
