/*
 * Turns each non-empty log record into a SysLog-style line by putting the priority, the current
 * timestamp, the host address and the service name in front of it. All four values are read from
 * the writer's configuration once, at construction. Headers pass through unchanged, and only data
 * records are rewritten.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;

import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DataFormatter that prepends a SysLog header (priority, timestamp, host and source) to each log data record.
 */
public class SysLogDataFormatter implements LogDataFormatter{
	private static final Logger LOGGER = Logger.getLogger(SysLogDataFormatter.class.getName());

	private final LogWriter logWriter;
	private boolean proto;
	private String logTypeName; 
	private String priorityValue;
	private String hostname;
	private String source;
	private DateTimeFormatter dateFormat;
	
	/**
	 * Every header value is captured here, so a later change to the configuration does not reach a
	 * formatter that already exists.
	 */
	public SysLogDataFormatter(LogWriter logWriter) {
		LOGGER.log(Level.INFO, "SysLogDataFormatter constructor called with LogWriter {0}", logWriter);
		this.logWriter = logWriter;
		this.logTypeName = logWriter.getLogManager().getLogHeaderConf().getLogType();
		this.proto = logWriter.getFileWriterConf().isProto();
		this.priorityValue = logWriter.getFileWriterConf().getPriorityValue();
		this.hostname = logWriter.getLogManager().getLogHeaderConf().getAppIpAddress();
		this.source = logWriter.getLogManager().getLogHeaderConf().getServiceName();
		this.dateFormat = DateFormat.getFormatter(logWriter.getFileWriterConf().getTimeStampFormat());
	}

	@Override
	public byte[] formatHeader(byte[] logData) {
		return logData;
	}

	@Override
	public byte[] formatData(byte[] logData) {
		LOGGER.log(Level.FINER, "LogData (Object)to be converted into SysLog format is {0}", logData);
		// An empty record is returned as it is, so no line with only a header is ever produced; a
		// null array fails on the length check.
		if(logData.length != 0){
			// The bytes are decoded with the platform default charset before the header is joined
			// on.
			String sysLogData = appendSysLogHeader(new String(logData));
			LOGGER.log(Level.FINER, "LogData (String) afer converted into SysLog format is {0}", sysLogData);
			return LogWriter.getBytes(sysLogData);
		}
		return logData;
	}
	
	
	private String appendSysLogHeader(String logDataInStr) {
		String timeStamp = DateFormat.getFormatted(dateFormat, DateUtil.getCurrentTimeMillis());
		String sysLogHeader = "<"+priorityValue+"> "+timeStamp+" "+hostname+" "+source+": ";
		return sysLogHeader+logDataInStr;
	}
}
