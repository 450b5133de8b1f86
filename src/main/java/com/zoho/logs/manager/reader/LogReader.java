/*
 * Base class for the readers a log manager uses. Each subclass supplies open, close and read. This
 * class holds the manager, a ReaderConf and an optional data formatter. The single-argument
 * constructor builds the ReaderConf from the manager's properties map, while the other takes one
 * already built.
 */
package com.zoho.logs.manager.reader;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.writer.LogDataFormatter;

public abstract class LogReader
{
	protected LogManager logManager;
	protected ReaderConf readerConf;
	protected LogDataFormatter dataFormatter;
	String uniqueKey=null;
	public LogReader(LogManager logManager)
	{
		this.logManager = logManager;
		this.readerConf = new ReaderConf(logManager,logManager.getLogManagerProperties().getPropertiesMap());
	}
	public LogReader(LogManager logManager,ReaderConf readerConf)
	{
		this.logManager=logManager;
		this.readerConf=readerConf;
	}

	public LogManager getLogManager() 
	{
		return logManager;
	}	
	public String getName() 
	{
		return StringUtil.getLastPart(getClass().getName(),".");
	}
	/**
	 * Built on the first call from the simple class name, an underscore and the header conf's
	 * unique key, then cached, so later changes to the header conf are not picked up.
	 */
	public String getUniqueKey(){
		if(uniqueKey==null){
		  uniqueKey=getName()+"_"+(getLogManager()).getLogHeaderConf().getUniqueKey();
		}
		return uniqueKey;
	  }
	public abstract void open() throws Exception;
	public abstract void close() throws Exception;
	public abstract byte[] read() throws Exception;
	/**
	 * Both subclasses in this package override this to return false.
	 */
	public boolean isThreadNeeded()
	{
		return true;
	}
	public LogDataFormatter getDataFormatter() {
		return dataFormatter;
	}
	public void setDataFormatter(LogDataFormatter dataFormatter) {
		this.dataFormatter = dataFormatter;
	}
	public ReaderConf getReaderConf() {
		return readerConf;
	}
	public void setReaderConf(ReaderConf readerConf) {
		this.readerConf = readerConf;
	}
	
	
}
