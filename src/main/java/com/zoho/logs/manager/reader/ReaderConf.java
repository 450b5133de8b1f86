/*
 * Holds a reader's parameters as a map: the result of getDefaultValues, an empty map, overlaid
 * with the supplied literals map. Entries from the literals map therefore win on duplicate keys.
 * The formatter name and the enabled flag are read from it.
 */
package com.zoho.logs.manager.reader;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;

import java.util.HashMap;
import java.util.Map;

public class ReaderConf 
{
	LogManager logManager;
	Map<String,Object> readerParams;
	public ReaderConf(LogManager logManager,Map literalsMap)
	{
		this.logManager=logManager;
		this.readerParams=getDefaultValues();
		// A null literals map makes putAll throw NullPointerException.
		readerParams.putAll(literalsMap);
	}
	public Map getDefaultValues()
	{
		Map defaultValues = new HashMap<>();
		return defaultValues;
	}

	public String getDataFormatter() 
	{
		return (String)readerParams.get("formatter");
	}
	@Override
	public String toString()
	{
		return "ReaderConf [readerParams=" + readerParams + "]";
	}
	public boolean isEnabled() 
	{
		return StringUtil.isTrue(readerParams,"enabled",true);
	}
	public boolean isDisabled()
	{
		return !isEnabled();
	}
	
	
}
