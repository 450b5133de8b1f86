/*
 * Log4j 1.x appender that converts each event into a ZLMap through Log4jAppenderUtil.formLogZLMap
 * and hands it to LogAPI.log under the configured logtype. The public setters are the properties
 * that log4j's configurator fills in, such as logtype, category and loggerWrapperLevel. They all
 * write into one Log4jProperties object, which every later append reads. Any failure while
 * forwarding is logged at trace level and swallowed, so logging never throws into the caller.
 */
package com.zoho.logs.logclient.log4j.appender;

import com.zoho.logs.logclient.log4j.appender.event.Log4jLogEvent;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.handlers.Log4jProperties;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.logging.Level;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
* 
* Custom log4j appender that transforms the log4j log events to a
* ZLMap and passes it to {@link LogAPI}.
* 
 * Configuring log4j.properties should be like below
 * <p>
 * {@code log4j.logger.stderr=ALL,LogClient<br/>
 * log4j.additivity.stderr=false}  <br/>
 * {@code log4j.appender.LogClient=com.zoho.logs.logclient.log4j.appender.Log4jAppender} <br/>
 * {@code log4j.appender.LogClient.layout=org.apache.log4j.PatternLayout} <br/>
 * {@code log4j.appender.LogClient.layout.ConversionPattern=[ %-5p ] - %m%n } <br/>
 * {@code log4j.appender.LogClient.logtype=logfile} <br/>
 * {@code log4j.appender.LogClient.category=APPLICATION} <br/>
 * {@code log4j.appender.LogClient.loggerWrapperLevel=2}</p>
 *
 */
public class Log4jAppender extends AppenderSkeleton {

	private static final Logger LOG4J_LOGGER = Logger.getLogger("Log4jAppender");
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(Log4jAppender.class.getName());
    private Log4jProperties properties = new Log4jProperties();

	/**
	 * Custom log4j Handler's constructor
	 */
	public Log4jAppender() { }

	@Override
	public void append(LoggingEvent event) {
		try {
			// getLevel returns only a level set directly on this JUL logger, so only an explicit
			// OFF for this class name silences the appender.
			if(Level.OFF.equals(LOGGER.getLevel()) || !AgentConfigManager.isLogAgentEnabled()) {
				return;
			}
			ZLMap message = Log4jAppenderUtil.formLogZLMap(new Log4jLogEvent(event,properties.getWrapperLevel()), properties);
			LogAPI.log(properties.getLogtypeName(), message);
		} catch(Exception e){
			LOG4J_LOGGER.trace("Exception while forwarding log for "+ Log4jAppender.class.getName() + " named \"" + getName() + "\".", e);
		}
	}

	public void setLoggerWrapperLevel(String wrapperLevel){
		try {
			properties.setWrapperLevel(Integer.parseInt(wrapperLevel));
		} catch (Exception e){
			// On a non-numeric value, the wrapper level keeps whatever value the properties
			// already held.
			LOG4J_LOGGER.error("Exception while converting wrapper level string to int, so using 0 for named \""+this.name +"\".", e);
		}
	}

	public void setLogtype(String logtype) {
		properties.setLogtypeName(logtype);
	}

	public void setCategory(String category) {
		// A null category throws a NullPointerException here.
		properties.setCategory(category.toUpperCase());
	}

	public void setExcludeFields(String excludeFields) {
		Log4jAppenderUtil.setExcludeFields(excludeFields, properties);
	}

	public void setwhitelistFields(String whitelistFields) {
		Log4jAppenderUtil.setWhitelistingFields(whitelistFields, properties);
	}

	@Override
	public boolean requiresLayout() {
		// The message comes from the event rather than a layout, so log4j does not need to attach
		// one.
		return false;
	}

	@Override
	public void close() {
		// AppenderSkeleton.doAppend refuses events once closed is true.
		this.closed = true;
	}

}
