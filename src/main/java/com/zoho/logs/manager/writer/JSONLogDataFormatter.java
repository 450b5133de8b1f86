/*
 * Turns space-delimited log lines into structured data using the field names from the log's header
 * configuration. Each of the three constructors reaches that header configuration through a
 * different owner, a manager, a reader or a writer, and then calls init, which caches the header
 * fields and metadata. formatData passes data through unchanged when the log format is already
 * JSON. Otherwise it converts the data through FormatAPI.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.reader.LogReader;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONLogDataFormatter implements LogDataFormatter {
	
	private static final Logger LOGGER = Logger.getLogger(JSONLogDataFormatter.class.getName());

	private String logTypeName;
	private List<String> headerList;
	private FormatAPI.FORMAT format=null;
	private String service;
	private String appip;
	
	public JSONLogDataFormatter(LogManager logManager) throws Exception {
		LOGGER.log(Level.FINE, "JSONLogDataFormatter constructor called with LogManager {0}", logManager);
		LogHeaderConf headerConf = logManager.getLogHeaderConf();
		init(headerConf);
	}
	public JSONLogDataFormatter(LogReader logReader) throws Exception {
		LOGGER.log(Level.FINE, "JSONLogDataFormatter constructor called with LogReader {0}", logReader);
		LogHeaderConf headerConf = logReader.getLogManager().getLogHeaderConf();
		init(headerConf);
	}
	public JSONLogDataFormatter(LogWriter logWriter) throws Exception {
		LOGGER.log(Level.FINE, "JSONLogDataFormatter constructor called with LogWriter {0}", logWriter);
		LogHeaderConf headerConf = logWriter.getLogManager().getLogHeaderConf();
		init(headerConf);
	}
	
	private void init(LogHeaderConf headerConf) {
		String header = headerConf.getHeader();
		// The header is lowercased and split on single spaces, so the field order must match the
		// column order in the data. Consecutive spaces produce empty field names.
		headerList=Arrays.asList(header.toLowerCase().split(" "));
		LOGGER.log(Level.INFO, "{0} header list for json conversion is:{1}", new Object[] { headerConf.getUniqueKey(), headerList });
		logTypeName = headerConf.getLogType();
		format=headerConf.getLogFormat();
		service=headerConf.getServiceName();
		appip=headerConf.getAppIpAddress();
	}

	@Override
	public byte[] formatHeader(byte[] logData) {
		// Header bytes are never converted.
		return logData;
	}
	
	@Override
	public byte[] formatData(byte[] logData) {
		try {
			if(format==FormatAPI.FORMAT.JSON) {
				return logData;
			}
			// The space character is the column delimiter for the conversion.
			return FormatAPI.getDataFromCSV(new String(logData), headerList, ' ', false, logTypeName).toByteArray();
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while formatting data Message:"+new String(logData)+" ,service:"+service+", appip "+appip+",logtype "+logTypeName, e);
		}
		// Returns null after logging a conversion failure, so callers must handle a null result.
		return null;
	}
}
