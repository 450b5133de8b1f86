package com.zoho.logs.logclient.log4j.appender;

import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 
 * RollingFileAppender that, when BufferedIO is enabled, only flushes for
 * events at or above a configurable threshold level (WARN by default).
 * 
 * Typical application Log Configuration <br/>
 * <br/>
 * &lt;appender name="RollingFileAppender"
 * class="com.zoho.logs.logclient.log4j.appender.CustomizedRFA"> <br/>
 * <br/>
 * .
 * &lt;param name="File" value="${catalina.base}/logs/application.log" />
 * <br/>
 * <br/>
 * .&lt;param name="MaxFileSize" value="10MB" /> <br/>
 * <br/>
 * .&lt;param name="MaxBackupIndex" value="10" /> <br/>
 * <br/>
 * .&lt;param name="Threshold" value="INFO" /> <br/>
 * <br/>
 * .&lt;param name="BufferedIO" value="true" /> <br/>
 * <br/>
 * .&lt;param name="ImmediateFlush" value="false" /> <br/>
 * <br/>
 * .&lt;param name="FlushThresholdLevel" value="WARN" /> <br/>
 * <br/>
 * .&lt;layout class="org.apache.log4j.PatternLayout"> <br/>
 * <br/>
 * .&lt;param name="ConversionPattern" <br/>
 * <br/>
 * value="%d{dd/MM/yy HH:mm:ss:SSS z}%n[%t]%n%-5p%n#%l%n%m%n" /> <br/>
 * <br/>
 * .&lt;/layout> <br/>
 * <br/>
 * &lt;/appender>
 *
 */
public class CustomizedRFA extends RollingFileAppender {

	// default flush threshold is warn
	int flushMinLevelInt = Level.WARN.toInt();

	/**
	 * An unknown level name falls back to DEBUG in Level.toLevel, so every event at DEBUG or above
	 * would flush.
	 */
	public void setFlushThresholdLevel(String level) {
		flushMinLevelInt = Level.toLevel(level).toInt();
	}

	@Override
	/**
	 * 
	 *    Lets the user choose the minimum level at which
	 *    the flush must occur
	 */
	protected boolean shouldFlush(LoggingEvent event) {

		// Without bufferedIO every event flushes. With it and a WARN threshold, INFO events stay
		// in the buffer until a WARN or ERROR event flushes them along with itself.
		if(bufferedIO && event.getLevel().toInt() < flushMinLevelInt) {
			// Below the threshold with buffered IO, so no flush for this event
			return false;
		}
		return true;
	}

}
