/*
 * Static helpers shared by the log manager. They build a LogHeaderConf either from local
 * properties or from a header message sent by an app server, which is parsed as JSON first and as
 * the colon-separated form if that fails. They load the YAML configuration, falling back to its
 * "generic" section, and create formatters, frequency handlers and reader handlers either by
 * reflection or by reader count. They also convert a writer's rotation unit into milliseconds and
 * a date path, and compute the cleanup cutoff day. Process-wide settings live in static fields
 * that any caller may set or read.
 */
package com.zoho.logs.manager;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.format.FormatAPI;
import com.zoho.logs.common.jsonorg.JSONException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.reader.LogReader;
import com.zoho.logs.manager.reader.ReaderConf;
import com.zoho.logs.manager.util.LogFrequencyHandler;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.manager.writer.LogDataFormatter;
import com.zoho.logs.manager.writer.LogWriter;
import com.zoho.logs.manager.writer.WriterConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManagerUtil {
	private static final Logger LOGGER = Logger.getLogger(LogManagerUtil.class.getName());
	/**
	 * Turns a month count into days, with a month taken as exactly 30 days, so 2 months becomes 60
	 * days.
	 */
	private static final int NUMDAYS_IN_MONTH = 30;
	
	private static boolean isMMapQueueNeeded = false;
	private static String logManagerConfFilePath = null;
	
	private static LogConnectionProcessor connectionProcessor = null;
	
	private static String domainSuffix = null;
	/**
	 * Volatile, so a change made by one thread is seen by other threads calling isRoEnabled(); the
	 * other static fields here have no such visibility guarantee.
	 */
	private static volatile boolean isRoEnabled = false;
	
	
	
	public static boolean isRoEnabled() {
		return isRoEnabled;
	}
	public static void setRoEnabled(boolean isRoEnabled) {
		LogManagerUtil.isRoEnabled = isRoEnabled;
	}
	
	public static boolean isMMapQueueNeeded() {
		return isMMapQueueNeeded;
	}
	public static void setMMapQueueNeeded(boolean isMMapQueueNeeded) {
		LogManagerUtil.isMMapQueueNeeded = isMMapQueueNeeded;
	}
	public static void setDomainSuffix(String suffix)
	{
		domainSuffix=suffix;
	}
	/**
	 * Returns "" instead of null when no suffix was set, so callers can append the result
	 * directly.
	 */
	public static String getDomainSuffix(){
		if(domainSuffix!=null)
		{
			return domainSuffix;
		}
		return "";
	}
	
	
	/**
	 * The writer's configuration names the formatter class, and that class is built through its
	 * constructor taking a LogWriter, with this writer passed in.
	 */
	static LogDataFormatter getLogDataFormatter(LogWriter logWriter) throws Exception{
		WriterConf writerConf = logWriter.getWriterConf();
		String logDataFormatClassName = writerConf.getDataFormatter();
		return getLogDataFormatter(logDataFormatClassName, LogWriter.class,logWriter);
	}
	
	static LogDataFormatter getLogDataFormatter(LogReader logReader) throws Exception{
		ReaderConf readerConf = logReader.getReaderConf();
		String logDataFormatClassName = readerConf.getDataFormatter();
		return getLogDataFormatter(logDataFormatClassName, LogReader.class,logReader);
	}
	
	@SuppressWarnings("rawtypes")
	private static LogDataFormatter getLogDataFormatter(String logDataFormatClassName, Class<?> parameterClass, Object parameterObject) throws Exception{
		
		// When the configured class name is empty, no formatter is built and callers get null
		// instead of an exception.
		if(StringUtil.isEmpty(logDataFormatClassName)) {
			return null;
		}
		Class classObj = Class.forName(logDataFormatClassName);
		// The class must have a public constructor taking exactly the given parameter class
		// (LogWriter, LogReader or LogManager), otherwise NoSuchMethodException propagates. A
		// class that is not a LogDataFormatter fails with ClassCastException at the cast below.
		Constructor c = classObj.getConstructor(parameterClass);
		Object logDataFormatterObj = c.newInstance(parameterObject);
		return (LogDataFormatter)logDataFormatterObj;
	}
	
	@SuppressWarnings("rawtypes")
	public static LogFrequencyHandler getLogFrequencyHandler (String frequecyHandlerName) throws Exception{
		Class classObj = Class.forName(frequecyHandlerName);
		LogFrequencyHandler logFrequencyHandler = (LogFrequencyHandler) classObj.newInstance();
		logFrequencyHandler.init();
		return logFrequencyHandler;
	}
	
	/**
	 * Copies the identifying fields from the properties. The log format is always set to MIXED,
	 * whatever the properties hold.
	 */
	public static LogHeaderConf getLogHeaderConf(LogManagerProperties logManagerProperties) {
		LOGGER.log(Level.FINER, "Incoming Prop for LogHeaderCreation is {0}",logManagerProperties);
		LogHeaderConf logHeaderConf = new LogHeaderConf();
		logHeaderConf.setAccount(logManagerProperties.getAccount());
		logHeaderConf.setAppIpAddress(logManagerProperties.getIpAddress());
		logHeaderConf.setLogType(logManagerProperties.getLogType());
		logHeaderConf.setServiceName(logManagerProperties.getServiceName());
		logHeaderConf.setOrgId(logManagerProperties.getOrgId());
		logHeaderConf.setHeader(logManagerProperties.getHeader());
		logHeaderConf.setLogFormat(FormatAPI.FORMAT.MIXED);
		LOGGER.log(Level.FINER, "Created LogHeaderConf is {0}",logHeaderConf);
		return logHeaderConf;
		
	} 
	
	/**
	 * Multiplies the configured rotate time by the length of one unit, and any unrecognised unit
	 * is treated as hours. For example, rotate time 2 with unit "minute" gives 2*60000 = 120000
	 * ms, and 2 with unit "week" gives 7200000 ms. A null unit makes the string switch throw
	 * NullPointerException.
	 */
	public static long getRotateTimeInMillis(LogWriter writer) {
		String rotationUnit = writer.getWriterConf().getRotateUnit();
		switch (rotationUnit) {
		case "second":
			return writer.getWriterConf().getRotateTime()*1000;
		case "minute":
			return writer.getWriterConf().getRotateTime()*60000L;
		case "hour":
			return writer.getWriterConf().getRotateTime()*3600000L;
		case "day":
			return writer.getWriterConf().getRotateTime()*86400000L;
		default :
			return writer.getWriterConf().getRotateTime()*3600000L;
		}
	}
	
	/**
	 * The date pattern's granularity follows the rotation unit: "hour" gives a year/month/day/hour
	 * pattern. "second" and any other unit return null, so callers must handle null.
	 */
	public static String getDateFormattedStr(LogWriter writer) {
		String rotationUnit = writer.getWriterConf().getRotateUnit();
		switch (rotationUnit) {
		case "day":
			return com.zoho.logs.common.date.DateFormat.yyyy_slash_MM_slash_dd.format();
		case "hour":
			return com.zoho.logs.common.date.DateFormat.yyyy_slash_MM_slash_dd_slash_HH.format();
		case "minute":
			return com.zoho.logs.common.date.DateFormat.yyyy_slash_MM_slash_dd_slash_HH_slash_mm.format();
		default :
			return null;
		}
	}
	
	/**
	 * Looks up the section named logConfName in the parsed YAML. If that section is absent, the
	 * file is read and parsed a second time and the "generic" section is used instead. If
	 * "generic" is also missing, a null map is passed to LogManagerConf.
	 */
	public static LogManagerConf getLogManagerConf(String logConfName, LogManagerProperties logManagerProperties) throws Exception{
		
		Map logConfMap = (Map)((Map) getLogManagerConfMap(logConfName, logManagerProperties)).get(logConfName);
		if(logConfMap == null) {
			logConfMap = (Map)((Map) getLogManagerConfMap("generic", logManagerProperties)).get("generic");
		}
		
		LogManagerConf lmConf = new LogManagerConf(logConfName,logConfMap);
		return lmConf;
	}
	
	@SuppressWarnings("rawtypes")
	public static Map getLogManagerConfMap(String logType, LogManagerProperties logManagerProperties) throws Exception{
		InputStream is = null;
		if (logManagerProperties.getLogManagerConfPath() == null) {
			File file = new File(LogManagerConstants.LOGMANAGER_CONF);
			is = new FileInputStream(file);
		} else if (logManagerProperties.isAgentWriter()) {
			is = LogManagerUtil.class.getResourceAsStream(logManagerProperties.getLogManagerConfPath());
		} else {
			// This branch is reached only when the path is non-null, so the check rejects an empty
			// path with LOG_MANAGER_CONF_PATH_NOT_PASSED_IN_PROP.
			if (!StringUtil.isNotEmpty(logManagerProperties.getLogManagerConfPath())) {
				throw new LogManagerException(LogManagerException.LogManagerErrorCodes.LOG_MANAGER_CONF_PATH_NOT_PASSED_IN_PROP, "Key LOGMANAGER_CONF_PATH is not passed while starting LogManager");
			}
			LOGGER.log(Level.FINER, "Taking logmanager.yaml from passed properties,Path passed is {0}", logManagerProperties.getLogManagerConfPath());
			File file = new File(logManagerProperties.getLogManagerConfPath());
			is = new FileInputStream(file);
		}
		Map logManagerMap = IOUtil.parseYAML(is);
		return logManagerMap;
	}
	
	static LogWriterHandler getLogWriterHandler(LogManager logManager){
		LogWriterHandler writerHandler = new LogWriterHandler(logManager);
		return writerHandler;
	}
	
	/**
	 * Exactly one configured reader gives a SingleLogReaderHandler. Zero or two or more readers
	 * give a MultiLogReaderHandler.
	 */
	static LogReaderHandler getLogReaderHandler(LogManager logManager){
		List readerConfList = LogWriterAndReaderFactory.getReaders(logManager.getLogManagerConf().getLogManagerConfMap());
		LogReaderHandler readerHandler ;
		if(readerConfList.size() == 1) {
			LOGGER.log(Level.INFO, "Log Type {0}. Single Reader Configured for {1}", new Object[]{logManager.getLogType(), logManager.getLogHeaderConf().getUniqueKey()});
			readerHandler = new SingleLogReaderHandler(logManager);
		}else {
			LOGGER.log(Level.INFO, "Log Type {0}. Multiple Readers Configured for {1}", new Object[]{logManager.getLogType(), logManager.getLogHeaderConf().getUniqueKey()});
			readerHandler = new MultiLogReaderHandler(logManager);
		}
		return readerHandler;
	}
	
	/**
	 * Converts the unit and amount into a day count through getCleanupDays and passes it to
	 * StartEndTime.getDayStartTimeGivenDaysBefore. For example, unit "months" with time 3 asks for
	 * 90 days before.
	 */
	public static long getDateToBeCleanup(String cleanupUnit,int cleanupTime) {
		long cleanupDate = StartEndTime.getDayStartTimeGivenDaysBefore(getCleanupDays(cleanupUnit,cleanupTime));
		LOGGER.log(Level.INFO, "Date to be cleaned up is {0}", com.zoho.logs.common.date.DateFormat.yyyy_MM_dd.format(cleanupDate));
		return cleanupDate;
	}
	
	/**
	 * Only "days", in any letter case, is taken as days. Every other unit, including null, is
	 * treated as months of 30 days.
	 */
	private static int getCleanupDays(String cleanupUnit,int cleanupTime) {
		if("days".equalsIgnoreCase(cleanupUnit)) {
			return cleanupTime;
		}
		return cleanupTime * NUMDAYS_IN_MONTH;
	}
	
	//for AppServer
	public static LogHeaderConf getLogHeaderConf(byte[] data,String ipAddress) throws Exception {
		// The bytes are decoded as UTF-8 and parsed as JSON first. A JSONException means the peer
		// sent the colon-separated header form, which getOldHeaderConf handles. In multi-master
		// mode the org id is replaced by the one configured for the header's service name.
		String head = new String(data, StandardCharsets.UTF_8.name());
		LOGGER.log(Level.INFO, "Header message received from app server is {0}", head);
		try {
			JSONObject jsonObj = new JSONObject(head);
			LOGGER.log(Level.INFO, "New Agent LogHeader received:{0}", jsonObj);
			LogHeaderConf logHeaderConf = new LogHeaderConf(jsonObj, ipAddress);

			if (ServerIdentifier.isMultiMaster()) {
				String orgId = CommonMMOrServerConf.confObj.getOrgIDForService(logHeaderConf.getServiceName());
				logHeaderConf.setOrgId(orgId);
			}
			
			return logHeaderConf;

		} catch(JSONException e) {			
			LOGGER.log(Level.INFO, "Old Agent LogHeader received:{0}", head);
			return getOldHeaderConf(head, ipAddress);
		}		
	}
	
	
	/**
	 * Splits the header on ':' into serviceName:account:logType:header, optionally followed by an
	 * ip and further fields, with a format as the seventh field. For example, "svc:acc:access:hdr"
	 * has 4 fields, so it takes the connection's ip address and the CSV format.
	 */
	private static LogHeaderConf getOldHeaderConf(String head,String ipAddress) throws Exception{
		String h[] = null;
		if(head != null){
			h = head.split(":");// No I18N
		}
		// Any field count outside 4 to 7 is rejected with INVALID_HEADER_RECEIVED, after logging
		// the expected layout.
		if (h == null || !(h.length == 4 || h.length == 5 || h.length == 6 || h.length == 7)) {
			LOGGER.log(Level.SEVERE, "Invalid header received from app server {0}", head);
			String headerFormat = "ServiceName:Account:LogType(Access/Application):Header:IPAddress";
			LOGGER.log(Level.INFO, "Excepted header format is {0}", headerFormat);
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED, "Invalid header received from app server " + ipAddress);
		}
	
		String serviceName = h[0];
		LogHeaderConf logHeaderConf = new LogHeaderConf();
		logHeaderConf.setServiceName(h[0]);
		logHeaderConf.setAccount(h[1]);
		logHeaderConf.setLogType(h[2]);
		logHeaderConf.setHeader(h[3]);
		
		// With exactly 4 fields the IP comes from the connection; with 5 or more, the fifth field
		// overrides it.
		if (h.length == 4) {
			logHeaderConf.setAppIpAddress(ipAddress);
		} else {
			logHeaderConf.setAppIpAddress(h[4]);
		}
		
		String orgID = null;
		// An org id is looked up only in multi-master mode; otherwise it stays null.
		if (ServerIdentifier.isMultiMaster()) {
			orgID = CommonMMOrServerConf.confObj.getOrgIDForService(serviceName);
		}
		if (orgID != null) {
			LOGGER.log(Level.INFO, "OrgId is {0}", orgID);
		} else {
			LOGGER.log(Level.INFO, "OrgId is EMPTY");
		}
		logHeaderConf.setOrgId(orgID);
		
		// Only a 7-field header names its own format. Shorter headers default to CSV for log type
		// access or application (any letter case) and to PLAIN for any other type.
		if (h.length == 7) {
			LOGGER.log(Level.INFO, "Format {0}", h[6]);
			logHeaderConf.setLogFormat(FormatAPI.FORMAT.getFormat(h[6]));
		} else {
			LOGGER.log(Level.INFO, "Format is EMPTY");
			if (logHeaderConf.getLogType().equalsIgnoreCase("access") || logHeaderConf.getLogType().equalsIgnoreCase("application")) {
				logHeaderConf.setLogFormat(FormatAPI.FORMAT.CSV);
			} else {
				logHeaderConf.setLogFormat(FormatAPI.FORMAT.PLAIN);
			}
		}
		
		LOGGER.log(Level.INFO, "Header length {0} for {1}", new Object[]{h.length,logHeaderConf.getUniqueKey()});

		// A final check runs on the fully populated conf, and a failure throws the same
		// INVALID_HEADER_RECEIVED error as a bad field count.
		if (!logHeaderConf.checkJSONValid()) {
			LOGGER.log(Level.SEVERE, "Invalid header {0} received from app server {1}", new Object[]{head,ipAddress});
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_HEADER_RECEIVED, "Invalid header received from app server " + ipAddress);
		}
		return logHeaderConf;
	}
	
	/**
	 * Tries the handler's readers in order and returns the first successful formatting result. An
	 * exception is logged and the next reader is tried. If every reader fails, or there are none,
	 * the raw data is returned unchanged.
	 */
	public static byte[] formatData(LogReaderHandler readerHandler,byte[] logData) {
		List<LogReader> readersList = readerHandler.getReaders();
		for(LogReader logReader : readersList) {
			try {
				return (byte[])LogManager.formatData(logReader, logData);
			}catch(Exception e) {
				LOGGER.log(Level.INFO, "Exception while formatting data for " + logReader.getUniqueKey() + " due to ", e);
			}
		}
		return logData;
	}
	
	public static String getLogManagerConfFilePath() {
		return logManagerConfFilePath;
	}
	public static void setLogManagerConfFilePath(String logManagerConfFilePath) {
		LogManagerUtil.logManagerConfFilePath = logManagerConfFilePath;
	}
	
	public static LogConnectionProcessor getConnectionProcessor() {
		return connectionProcessor;
	}
	public static void setConnectionProcessor(
			LogConnectionProcessor connectionHandler) {
		connectionProcessor = connectionHandler;
	}
	
	/**
	 * The formatter class is named by the "read_formatter" key and built with a constructor taking
	 * a LogManager. An empty value yields null.
	 */
	public static LogDataFormatter getReadFormatter(LogManager logManager) throws Exception{
		String logDataFormatClassName = (String)logManager.getLogManagerConf().getLogManagerConfMap().get("read_formatter");
		return getLogDataFormatter(logDataFormatClassName, LogManager.class,logManager);
	}
	
	/**
	 * Returns true when the host matches the IPv4 pattern or either IPv6 pattern, so host names
	 * return false.
	 */
	public static boolean isHostIp(String host) {
		return LogManagerConstants.IPV4_REGEX.matcher(host).matches() 
				|| LogManagerConstants.IPV6_STD_PATTERN.matcher(host).matches() 
				|| LogManagerConstants.IPV6_HEX_PATTERN.matcher(host).matches();
	}
	
	

	/**
	 * Packs the status, message and header into a LogManagerResponse and returns its serialised
	 * bytes.
	 */
	public static byte[] getResponseData(int status, String message, String header) {
		LogManagerResponse logManagerResponse = new LogManagerResponse();
		logManagerResponse.setStatus(status);
		logManagerResponse.setMessage(message);
		logManagerResponse.setHeader(header);
		return logManagerResponse.getBytes();
	}
}
