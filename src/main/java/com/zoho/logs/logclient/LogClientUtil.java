/*
 * Static helpers that the log client shares for its setup and for building log entries. A
 * user-supplied header format is checked against the known fields of its log type, and the default
 * field list is used when the check fails. Deployment details such as the webapp name and whether
 * this is the root context are read from the agent's lib and conf paths. The logging properties
 * are loaded from the classpath first and from the JVM property second. The agent milestone and
 * the version string are each looked up once and cached in static fields without synchronization,
 * so two threads calling at the same first moment may both do the lookup.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.config.ConfigException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.LogTypes;
import com.zoho.logs.common.util.MapUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.manager.agent.AgentManager;
import com.zoho.logs.shaded.com.google.common.base.CharMatcher;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class LogClientUtil {
    
    /**
     * Fallback milestone, used only when the build resource is missing and the manifest of the API
     * class yields no version.
     */
    private static final String DEFAULT_CURRENT_MILESTONE = "ZohoLogServer_LogAgent_8.7.2";

    private static final Logger LOGGER = Logger.getLogger(LogClientUtil.class.getName());

    /**
     * Class whose jar manifest is asked for a milestone when the build resource is absent.
     */
    private static final String LOG_AGENT_CLASSNAME = "com.zoho.logs.logclient.v2.LogAPI";

    public static final String ACCESSLOG_PARAMS_MAP = "ACCESSLOG_PARAMS_MAP";

    public static final String SECURITY_LOG_REQUEST_WRAPPER = "com.adventnet.iam.security.SecurityLogRequestWrapper";

    public static final String SECURITY_LOG_RESPONSE_WRAPPER = "com.adventnet.iam.security.SecurityLogResponseWrapper";

    public static final String ACCESSLOG_EXCLUDED_PARAMS = "ACCESSLOG_EXCLUDED_PARAMS";

    public static final String EXCLUDED_URL = "EXCLUDED_URL";
    public static final String ACCESSLOG_STREAM_CONTENT = "ACCESSLOG_STREAM_CONTENT";
    public static final String ZSEC_LOG_RESPONSE_COOKIES = "ZSEC_LOG_RESPONSE_COOKIES";
    public static final String ZLOGS_VERSION = "ZLOGS_VERSION";


    public static final String METHOD_ATTRIBUTE_NAME = "method";
    public static final String PATH_ATTRIBUTE_NAME = "path";
    public static final String OPERATION_PARAM_ATTRIBUTE_NAME = "operation-param";
    public static final String OPERATION_VALUE_ATTRIBUTE_NAME = "operation-value";

    
    /**
     * A header may hold only whitespace, lowercase letters and underscores, so "time level" passes
     * while "Time" or "req-id" fails before any field-name check is made.
     */
    private static final CharMatcher VALID_HEADER_MATCHER =
            CharMatcher.whitespace().or(CharMatcher.javaLowerCase()).or(CharMatcher.is('_'));

	/**
	 * Stays null until a lookup stores a value, so a failed or empty lookup is simply retried on
	 * the next call.
	 */
	private static String agentMilestone = null;
    private static String kafkaVersion = null;

    private static final String TOMCAT_CONTEXT = "/tomcat/";
    public static final String ROOT_WAR = "ROOT";
    private static final String JVM_LOGGING_CONF_PATH = "java.util.logging.config.file";
    public static final String BLOG_ZOHOLOGSERVER_TXT = "/blog/zohologserver.txt";
	public static final String KAFKA_VERSION_PROPERTIES = "/kafka/kafka-version.properties";
	 /**
	  * Built once at class initialization; the context loader recorded is the one of whichever
	  * thread first loads this class, and any null loader is dropped.
	  */
	 private static final List<ClassLoader> CLASS_LOADERS = Stream.of(
             AgentConfigManager.class.getClassLoader(), 
             Thread.currentThread().getContextClassLoader(), 
             ClassLoader.getSystemClassLoader()
     ).filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
     
    
    /**
     * 
     * This method returns true if the ip address is private.
     * @param ipaddress ipaddress. 
     * @return boolean. 
       
     */
    public static boolean isPrivateIP( String ipaddress) {
    				
		try {
			
			if(ipaddress == null){
				return false;
			}
			// A literal address is parsed directly, but a host name here goes through a DNS
			// lookup, which can block or fail.
			InetAddress inetAddress = InetAddress.getByName(ipaddress);
			return inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress();
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception while finding private ip @ LogClientUtil", ex);
			return false;
		}
	}


    /**
     * The class is loaded through Class.forName and built with its no-arg constructor; a class of
     * another type fails at the cast with ClassCastException.
     */
    public static ExtendedMessageFormat getLogRecordFormatter( String formatterName) throws Exception{
        Class classObj = Class.forName(formatterName);
        return (ExtendedMessageFormat) classObj.newInstance();
    }

    public static DefaultCustomLogManipulator getLogRecordManipulator( String manipulatorName) throws Exception{
        Class classObj = Class.forName(manipulatorName);
        return (DefaultCustomLogManipulator) classObj.newInstance();
    }
    
    
    /**
     * Returns the user format unchanged when it passes validation; otherwise the defaults are
     * joined by single spaces and lowercased, so a list of TIME and LEVEL becomes "time level".
     */
    public static String getHeaders(String userFormat, String logType) {
        List<String> defaultFields = LogTypes.getHeaderList(logType);
        if (isValidHeader(logType, userFormat, defaultFields)) {
            return userFormat;
        }
        LOGGER.log(Level.FINE, "Header format Configured for {0} log type is not valid, Initializing Default header..", logType);
        String defaultHeader = String.join(" ", defaultFields).toLowerCase();
        return defaultHeader;
    }

    /**
     * Rejects an empty header, any character outside the matcher, and any space-separated token
     * that is not found in the field list in lowercase form. The first failure is logged and
     * returns false.
     */
    private static boolean isValidHeader(String logtype, String header, List<String> defaultFieldsInLowerCaseList) {
        if (StringUtil.isEmpty(header)) {
            LOGGER.log(Level.FINE, "{0} Header is empty.", logtype);
            return false;
        }
        if (!VALID_HEADER_MATCHER.matchesAllOf(header)) {
            LOGGER.log(Level.WARNING, "{0} Header contains special character not allowed - {1}", new Object[] {logtype, header});
            return false;
        }
        
        Iterable<String> headerList = StringUtil.SPACE_SPLITTER.split(header);
        for (String userHeader : headerList) {
            if (!defaultFieldsInLowerCaseList.contains(userHeader.toLowerCase())) {
                LOGGER.log(Level.WARNING, "{0} Header contains unknown field name - {1}", new Object[] {logtype, userHeader});
                return false;
            }
        }
        return true;
    }


    /**
     * Takes the path segment right after "webapps/", so "/opt/srv/webapps/myapp/WEB-INF/lib" gives
     * "myapp". It returns null when there is no "webapps/", and a '/' must follow the name for the
     * substring to succeed.
     */
    public static String getWarName() {
        final String termBeforeWar = "webapps/";
        String libPath = com.zoho.logs.manager.agent.AgentManager.getLibPath();
        int termBeforeWarIndex = libPath.indexOf(termBeforeWar);
        if (termBeforeWarIndex == -1) {
            return null;
        }
        int startIndex = termBeforeWarIndex + termBeforeWar.length();
        int endIndex = libPath.indexOf('/', startIndex);
        String warName = libPath.substring(startIndex, endIndex);
        LOGGER.log(Level.FINER, "Found war name {0}.", warName);
        return warName;
    }


    /**
     * Every failure, including a missing instrument class, is logged and swallowed, so startup
     * goes on without the request-ID consumer.
     */
    public static void setMIConsumer() {
        try {
            MIRequestIDConsumer.setMIConsumer();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception while setting MI request consumer", e);
            LOGGER.log(Level.WARNING, "com.zoho.instrument.InstrumentManager is not found in the server library, not harmful");
        }
    }


    /**
     * Under a "/tomcat/" conf path, the result is true only if "ROOT" appears anywhere in that
     * path; any other layout is treated as root.
     */
    public static boolean isRootContext() {
        String confDirPath = AgentManager.getConfDirPath();
        if (confDirPath.indexOf(TOMCAT_CONTEXT) != -1) {
            return confDirPath.contains(ROOT_WAR);
        }
        return true;
    }


    /**
     * MessageFormat is applied only when there are parameters, so a message with no parameters
     * keeps its quotes and braces exactly as written.
     */
    public static String format(String pattern, Object[] params) {
        if (params != null && params.length > 0) {
                return MessageFormat.format(pattern, params);
        }
        return pattern;
    }


    /**
     * Each entry is put into the JSON in turn, replacing any value already held under the same
     * key.
     */
    public static void setCustomFields(JSONObject msgJson, Map<String, Object> customFields) {
        if (MapUtil.isNotEmpty(customFields)) {
            customFields.forEach(msgJson::put);
        }
    }

    /**
     * Adds the new-style fields first and the old map second, wrapped as a ZLMap. Any exception is
     * logged through the per-minute logger, and entries added before the failure remain.
     */
    public static void setCustomFields(ZLMap msgJson, ZLMap customFields, Map<String, Object> oldCustomFields) {
        try {
            if (customFields != null && !customFields.isEmpty()) {
                msgJson.addAll(customFields);
            }
            if (oldCustomFields != null && !oldCustomFields.isEmpty()) {
                msgJson.addAll(new ZLMap(oldCustomFields));
            }
        } catch (Exception e) {
            LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Unable to log customeFields", e, LogClientUtil.class.getName());
        }
    }


    /**
     * Resolution order is a logging.properties resource on the context class loader, then the file
     * named by the JVM property, then a ConfigException. A missing file at that path throws
     * FileNotFoundException.
     */
    public static Map<String, String> getLoggingDotProperties() throws Exception {
        InputStream loggingPropertiesStream = loadJuliLoggingProperties();
        if (loggingPropertiesStream == null) {
            String loggingConfFilePath = System.getProperty(JVM_LOGGING_CONF_PATH);
            if (loggingConfFilePath == null) {
                throw new ConfigException(JVM_LOGGING_CONF_PATH, "Mandatory file (logging.properties) to use logagent is not defined. "
                        + "Please configure logging.properties in WEB-INF/classes dir (if SAS build) or in JVM args. "
                        + "For more details, please refer https://docs.example/manual/logagent/article/logging-properties");
            }
            loggingPropertiesStream = new FileInputStream(loggingConfFilePath);
            
        }
        return IOUtil.getLoadedPropertiesMap(loggingPropertiesStream);
    }

    private static InputStream loadJuliLoggingProperties() throws Exception{
    	
   	     // Needs the calling thread to have a context class loader; the resource lookup is made
   	     // through it alone.
   	     ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	     return classLoader.getResourceAsStream("logging.properties");
    }

    /**
     * 
     * Get Agent MileStone
     * @return logclient milestone. 
       
     */
    public static String getAgentMilestone()
	{
	    // Tries the properties resource and its BuildLabel first, then the manifest version of the
	    // API class, then the default. A resource without BuildLabel, or an IOException, leaves
	    // the cache null.
	    if(agentMilestone == null)
		{
	        try
			{
                InputStream is = Util.getResourceAsStream(BLOG_ZOHOLOGSERVER_TXT);
				if(is == null)
				{
					String agentVersionFromMetaInf = CommonUtil.getMilestoneVersionWithProd(LOG_AGENT_CLASSNAME);
					if(StringUtil.isEmpty(agentVersionFromMetaInf)){
						agentMilestone = DEFAULT_CURRENT_MILESTONE;
					}
					else{
						LOGGER.log(Level.INFO, "LogAgent Milestone Version from MANIFEST.MF is {0}",agentVersionFromMetaInf);
						agentMilestone = agentVersionFromMetaInf;
					}
				}
				else{
					Properties prop = new Properties();
					prop.load(is);
					agentMilestone = prop.getProperty("BuildLabel");
				}
				IOUtil.close(is);
			}
	        catch (IOException e) {
                // Intentionally ignored
            }
    	}
    	return agentMilestone;
	}

    /**
     * Gives "DEV" when the properties resource is absent, and otherwise its "version" entry; a
     * missing entry or an IOException leaves the cache null, so the lookup runs again.
     */
    public static String getKafkaVersion(){
        if(kafkaVersion == null)
		{
	        try
			{
                InputStream is = Util.getResourceAsStream(KAFKA_VERSION_PROPERTIES);
				if(is == null)
				{
					kafkaVersion = "DEV";
				}
				else{
					Properties prop = new Properties();
					prop.load(is);
					kafkaVersion = prop.getProperty("version");
				}
				IOUtil.close(is);
			}
	        catch (IOException e) {
                // Intentionally ignored
            }
    	}
        return kafkaVersion;
    }

    
}
