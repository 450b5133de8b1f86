/*
 * Keeps the log agent's dynamic configuration and refreshes it. A static initializer loads a
 * cached JSON file, then a fixed-delay job repeatedly fetches configuration from the log server.
 * When the CRC32C hash of the fetched bytes differs from the stored hash, the job rewrites the
 * cache file, logs the keys that changed, replaces the parsed config and calls every registered
 * ConfigNotifier. Three static fields hold the shared state: agentDynamicConfig (the typed view),
 * currentConfig (the raw JSON used for diffing and logging) and crc32cAgentConfigHash. The first
 * refresh comes sooner when the cached config does not match the configured project and service.
 */
package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.SecureUtils;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.v2.AgentConnectionUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.loglevel.LoggingFrameWork;
import com.zoho.logs.shaded.com.google.common.io.ByteStreams;
import com.zoho.logs.shaded.com.google.common.io.Files;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpGet;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;
import com.zoho.logs.shaded.org.apache.kafka.clients.producer.ProducerConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AgentDynamicConfigManager {
	/**
	 * Names of the query parameters sent with each configuration request.
	 */
	public static class Params {
		private static final String WAR_NAME = "warName";
		private static final String KAFKA_VERSION = "kafkaVersion";
		private static final String MILESTONE = "milestone";
		private static final String IP = "ip";
		private static final String ACCOUNT = "account";
		private static final String IS_EXTERNAL = "isExternal";
		private static final String IS_UNSHADED = "isUnshaded";
		private static final String SERVICE = "service";
		private static final String APPNAME = "appname";
	}
	
	private static final Logger LOGGER = Logger.getLogger(AgentDynamicConfigManager.class.getName());
	/**
	 * Embedded in the cache file name, so CONFIG_FILE_NAME is "config-2.json".
	 */
	private static final int VERSION= 2;
	private static final int INITIAL_CONFIG_DELAY_TIME_IN_MIN= 2;
	private static final int CONFIG_REFRESH_TIME_IN_MIN= 20;
	private static final String CONFIG_DIR= "zlogs";
	private static final String CONFIG_FILE_NAME= "config-" + VERSION + ".json";
	/**
	 * The logs directory followed by "/zlogs/", where the cache file is read and written.
	 */
	public static final String FULL_CONFIG_DIR= AgentConfigManager.getLogsDir() + '/' + CONFIG_DIR + '/';
	
	/**
	 * As a Java literal this is the text password=\" with a literal backslash, which is how a
	 * quoted password looks inside a JSON string value.
	 */
	private static final String PASSWORD_STRING="password=\\\"";

	/**
	 * Volatile because the scheduler thread replaces it while callers such as getRetentionDays
	 * read it without a lock. It stays null until a file or server load succeeds.
	 */
	static volatile AgentDynamicConfig agentDynamicConfig;
	/**
	 * Hash of the last written config. It is empty until the first server write, or until it is
	 * seeded from the cache file in loadConfigFromServer.
	 */
	private static String crc32cAgentConfigHash;
	/**
	 * Raw JSON of the active config; loadConfigFromServer compares each new key against it.
	 */
	private static JSONObject currentConfig = null;
	/**
	 * One-shot flag: the file-loaded config is printed only on the first refresh.
	 */
	private static boolean printAgentConfig = true;
	private static boolean isInitialRefresh = true;

	/**
	 * Each entry becomes a separate logType query parameter in getConfigurationForLogTypes.
	 */
	public static ArrayList<String> newlogTypeList=new ArrayList<String> ();

	/**
	 * Set when the server rejects the service name. It is reset only when a later refresh loads
	 * changed config.
	 */
	public static Boolean isInvalidServiceNameInLoggingDotProps= false;
	
    private static final String SLF4J_STATIC_LOGGER_BINDER_CLASS_NAME = "org.slf4j.impl.StaticLoggerBinder";
    private static final String SLF4J_GET_BINDING_IMPL_METHOD = "getLoggerFactoryClassStr";
    private static final String SLF4J_BINDER_GET_SINGLETON_METHOD = "getSingleton";
    
    /**
     * A concurrent queue, so processConfigChange can remove notifiers while it iterates and
     * registration can happen from other threads.
     */
    private static ConcurrentLinkedQueue<ConfigNotifier> listOfInstancesToBeNotified = new ConcurrentLinkedQueue<>();	
	
	static {
		// Runs only when the agent is enabled. Exceptions are logged so that class loading itself
		// does not fail.
		try {
			if (AgentConfigManager.isLogAgentEnabled()) {
				init();
			}
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while init", exp);
		}
	}
	
	private static synchronized void init() throws IOException {
		// Guard so that a second call never reloads the file or schedules a second refresh job.
		if (agentDynamicConfig != null) {
			return;
		}
		try {
			AgentDynamicConfig dynamicConfig = loadConfigFromFile();
			if (dynamicConfig != null) {
				agentDynamicConfig = dynamicConfig;
				// Old config is null because this is the first config known in this process.
				processConfigChange(null, agentDynamicConfig);
			}
		}
		catch (Exception exp) {
			throw exp;
		}
		finally {
			// This runs in finally, so the refresh job is scheduled even when reading the file
			// throws. If the cached org and service names match the configured ones, the first
			// server refresh waits the full 20 minutes. Otherwise, including when no file was
			// loaded, it starts after 2 minutes.
			if (agentDynamicConfig != null && agentDynamicConfig.orgName.equals(AgentConfigManager.AGENT_CONFIG.getString("project.name")) && agentDynamicConfig.serviceName.equals(AgentConfigManager.AGENT_CONFIG.getString("service.name"))) {
				AgentScheduleManager.scheduleWithFixedDelay(AgentDynamicConfigManager::refreshFromServer, CONFIG_REFRESH_TIME_IN_MIN, CONFIG_REFRESH_TIME_IN_MIN, TimeUnit.MINUTES);
			}
			else {
				AgentScheduleManager.scheduleWithFixedDelay(AgentDynamicConfigManager::refreshFromServer, INITIAL_CONFIG_DELAY_TIME_IN_MIN, CONFIG_REFRESH_TIME_IN_MIN, TimeUnit.MINUTES);
			}
		}
	}
	
	/**
	 * Scheduled entry point. It prints diagnostics once, fetches config, and calls the notifiers
	 * only when loadConfigFromServer reports a change.
	 */
	static void refreshFromServer() {
		try {
			logAgentConfigIfNeeded();
			logLoggingFrameworkDetails();
			LOGGER.log(Level.INFO, "Config loading from Server");
			AgentDynamicConfig oldConfig = agentDynamicConfig;
			if (loadConfigFromServer()) {
				isInvalidServiceNameInLoggingDotProps = false;
				processConfigChange(oldConfig, agentDynamicConfig);
			}
		}
		catch (Exception exp) {
			// Only the first "Invalid service name" failure clears the sources. Later ones skip
			// this until a successful change resets the flag.
			if(isInvalidServiceName(exp) && !isInvalidServiceNameInLoggingDotProps) {
				isInvalidServiceNameInLoggingDotProps = true;
				//sources are cleared only after the flag has been set to true.
				LogAPI.clearExisitingSource();
			}	
			
			// Expected connection problems are logged at INFO, and the previous agentDynamicConfig
			// stays in use.
			if(AgentConnectionUtil.isKnownException(exp)) {
				LOGGER.log(Level.INFO,"Unable to retrieve configuration from logserver due to {0}. Old config will be used (if available) to forward logs until the new configuration is retrieved from server in the next try.",exp.toString());
			}
			else {
				LOGGER.log(Level.SEVERE, "Exception while refreshing config from server", exp);
			}
		}
	}
	
	private static void logLoggingFrameworkDetails() {
		// Runs once, on the first refresh. It looks up the SLF4J binder by reflection
		// (getSingleton, then getLoggerFactoryClassStr), so there is no compile-time dependency on
		// SLF4J.
		if(isInitialRefresh) {
			try {
				Class clazz = Class.forName(SLF4J_STATIC_LOGGER_BINDER_CLASS_NAME);
				Method getBinderMethod = clazz.getMethod(SLF4J_BINDER_GET_SINGLETON_METHOD);
				Object binder = getBinderMethod.invoke(null);
				Method method = clazz.getMethod(SLF4J_GET_BINDING_IMPL_METHOD);
				Object slf4jBindingImpl = method.invoke(binder,null);
				LOGGER.log(Level.INFO,"Slf4j Bindling : {0}",slf4jBindingImpl);
				
		    } catch (ClassNotFoundException no) {
		    	LOGGER.log(Level.SEVERE,"No SLF4j Bindings were found");
		    }
		    catch(Exception e) {
		    	LOGGER.log(Level.WARNING,"Exception in finding Slf4j Binding",e);
		    }
			
			StringBuilder logFwDetails = new StringBuilder("Logging Framework Details:\n");
			for(LoggingFrameWork lfw: LoggingFrameWork.values()) {
				boolean initialized = lfw.isInitialized();
				String propertiesPath = lfw.getPropertiesPath();
				
				// MisConfig is reported as true when a framework is initialised but has no
				// properties path.
				logFwDetails.append(lfw.name()+"->Initialised:"+initialized+"; Path:"+propertiesPath+
						"; MisConfig:"+(initialized && propertiesPath==null)+"\n" );	
			}
			LOGGER.log(Level.INFO, logFwDetails.toString());
			
			isInitialRefresh = false;
		}
	}
	
	private static void logAgentConfigIfNeeded() {
		if (printAgentConfig) {
			// An empty or absent currentConfig means no cache file was loaded at startup.
			if (currentConfig != null && currentConfig.length() > 0) {
				loggingConfigurationFromFile(currentConfig);
			}
			else {
				LOGGER.log(Level.INFO, "Configuration from config-{0}.json file was not available.", VERSION);
			}
			printAgentConfig = false;
		}
	}
	
	/**
	 * Returns null when no cache file exists. Otherwise the file is parsed twice: once into the
	 * typed config, which is returned, and once into a JSONObject kept in currentConfig for later
	 * diffs.
	 */
	private static AgentDynamicConfig loadConfigFromFile() throws IOException {
		File configFile= new File(FULL_CONFIG_DIR, CONFIG_FILE_NAME);
		if (!configFile.exists()) {
			return null;
		}
		AgentDynamicConfig dynamicConfig = JacksonLibrary.MAPPER.readValue(configFile, AgentDynamicConfig.class);
		JSONObject obj = new JSONObject();
		obj = JacksonLibrary.INSTANCE.deserializeAsJSONObject(obj, configFile);
		currentConfig = obj;
		LOGGER.log(Level.INFO, "Loading configuration from file at {0}", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format());
		return dynamicConfig;
	}
	
	private static void loggingConfigurationFromFile(JSONObject obj) {
		// A null object produces only a message and nothing else is logged.
		if(obj == null) {
			LOGGER.log(Level.INFO, "Exception in getting valid configuration from server");
			return;
		}
		try { isHostAccountNameValid();//only logs when the host account name does not match the configured regex; blocks nothing.
		LOGGER.log(Level.INFO, "Domain : {0} \n Org Name : {1} \n Service Name : {2} \n Org Id : {3} \n Service Id : {4} ", new Object[] { obj.opt("logserverDomain") ,
				obj.opt("orgName") , obj.opt("serviceName") , obj.opt("orgID") , obj.opt("serviceID")});
		LOGGER.log(Level.INFO, "logTypeNameVsLogTypeInfo : {0,json} ", obj.opt("logTypeNameVsLogTypeInfo"));

		LOGGER.log(Level.INFO, "globalTransportOverride :{0} \n globalCompressionOverride : {1} ", new Object[] { obj.opt("globalTransportOverride") , obj.opt("globalCompressionOverride") });
		LOGGER.log(Level.INFO, "queueThresholdPercentage : {0} ", obj.opt("queueThresholdPercentage"));
		// The Kafka overrides are masked before logging so the password does not appear in the
		// log.
		LOGGER.log(Level.INFO, "kafkaProducerConfigOverrides : {0,json} ", obj.has("kafkaProducerConfigOverrides")? morphKafkaProducerSensitiveInfoIfNeeded(obj.getJSONObject("kafkaProducerConfigOverrides").toString()):null);
		LOGGER.log(Level.INFO, "kafkaProducerMaxNumRecordPerBatchCount : {0} ", obj.opt("kafkaProducerMaxNumRecordPerBatchCount"));

		LOGGER.log(Level.INFO, "fileUploadRoundRobinIPList : {0,json} ", obj.opt("fileUploadRoundRobinIPList"));
		LOGGER.log(Level.INFO, "fileUploadInfo : {0,json} ", obj.opt("fileUploadInfo"));
		LOGGER.log(Level.INFO, "consoleInfo : {0,json} ", obj.opt("consoleInfo"));
		LOGGER.log(Level.INFO, "udpServerInfo : {0,json} ", obj.opt("udpServerInfo"));
		LOGGER.log(Level.INFO, "expireTimeInMS : {0} \n localLoggingRequestedTime : {1}  ", new Object[] { obj.opt("expireTimeInMS") , obj.opt("localLoggingRequestedTime") });
		LOGGER.log(Level.INFO, "numberOfFilesToBeUploadedPerSchedule : {0} ", obj.opt("numberOfFilesToBeUploadedPerSchedule"));
		LOGGER.log(Level.INFO, "logLevelModification : {0,json} ", obj.opt("logLevelModification"));
		LOGGER.log(Level.INFO, "commonLogLevelModification : {0,json} ", obj.opt("commonLogLevelModification"));

		LOGGER.log(Level.INFO, "metricsMaxNumberOfKey : {0} \n metricsMaxNumberOfMultiLevelCounter : {1}", new Object[] { obj.opt("metricsMaxNumberOfKey") , obj.opt("metricsMaxNumberOfMultiLevelCounter") });
		LOGGER.log(Level.INFO, "iptoUpload  : {0,json} ", obj.opt("iptoUpload"));
		}
		catch(Exception e) {
			// Errors here are logged only and never reach the refresh logic.
			LOGGER.log(Level.INFO, "Exception in logging the configurations", e);
		}
	}
	
	/**
	 * Returns true only when new config was written and installed. Example: after startup from
	 * file the hash is empty, so it is seeded from the file. If that equals the server hash, the
	 * method returns false and nothing is written.
	 */
	private static boolean loadConfigFromServer() throws IOException {
		byte[] configFromServer = getConfigurationForLogTypes();
		String newCRC32CHash = SecureUtils.base16Encode(SecureUtils.crc32c(configFromServer));
		
		if (StringUtil.isEmpty(crc32cAgentConfigHash) && agentDynamicConfig != null) {
			File configFile= new File(FULL_CONFIG_DIR, CONFIG_FILE_NAME);
			if (configFile.exists()) {
				crc32cAgentConfigHash = SecureUtils.crc32c(configFile);
			}
		}

		// With no config loaded, the server response is always written, even if the hashes match.
		if ((agentDynamicConfig == null) || (!Objects.equals(crc32cAgentConfigHash, newCRC32CHash))) {
			File configFile= new File(FULL_CONFIG_DIR, CONFIG_FILE_NAME);
			// The old file is deleted and the directory created before the bytes are written.
			configFile.delete();
			IOUtil.createDirIfNotExists(configFile.getParent());			
			Files.write(configFromServer, configFile);
			LOGGER.log(Level.INFO, "Agent configuration changed  at {0}", DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format());
			JSONObject newConfig = new JSONObject();
			newConfig = JacksonLibrary.INSTANCE.deserializeAsJSONObject(newConfig, configFromServer);
			// The first load logs the full config; later loads log only the differing keys.
			if(agentDynamicConfig == null) {
				loggingConfigurationFromFile(newConfig);
			}else {
				Iterator<String> keys = newConfig.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// A key that is missing on either side compares as "". For example, if
					// currentConfig lacks "queueThresholdPercentage" and the new value is 80, then
					// "" is compared with "80" and the change is logged. Keys present only in the
					// old config are not iterated, so removed keys are not logged.
					if (!(currentConfig.has(key) ? currentConfig.get(key) :  "")
							.toString()
							.equals((newConfig.has(key) ? newConfig.get(key): "")
									.toString()))
					{
						LOGGER.log(Level.INFO,"Agent config changed {0} : {1} ",new Object[] {key,key.equals("kafkaProducerConfigOverrides")? morphKafkaProducerSensitiveInfoIfNeeded(newConfig.getJSONObject("kafkaProducerConfigOverrides").toString()) : newConfig.opt(key)});
					}
				}					
			}
			// State is updated only after the file write succeeds. If parsing throws, the hash
			// keeps its old value and the next refresh tries again.
			agentDynamicConfig = JacksonLibrary.MAPPER.readValue(configFromServer, AgentDynamicConfig.class);
			currentConfig = newConfig;
			crc32cAgentConfigHash = newCRC32CHash;
			return true;
		}
		else {
			return false;
		}
	}
	
	private static void processConfigChange(AgentDynamicConfig oldConfig, AgentDynamicConfig newConfig) {
		// Each notifier's return value decides whether it stays registered: false removes it from
		// the queue.
		for(ConfigNotifier notifer: listOfInstancesToBeNotified) {
			boolean scheduleForNextNotification=notifer.processModification();
			if(!scheduleForNextNotification) {
				listOfInstancesToBeNotified.remove(notifer);
			}
		}
	}
	
	/**
	 * Builds the same query as getConfigurationForLogTypes but without logType parameters and
	 * against the GET_CONFIG path.
	 */
	private static byte[] getConfigFromServer() throws IOException {
		URIBuilder builder = new URIBuilder();
		builder.addParameter(Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));
		builder.addParameter(Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));
		Boolean isExternal= AgentConfigManager.AGENT_CONFIG.getBoolean("is.external");
		// The is.external flag is sent only when it is false.
		if (!isExternal) {
			builder.addParameter(Params.IS_EXTERNAL , isExternal.toString());
		}
		builder.addParameter(Params.ACCOUNT, CommonUtil.getHostAccount());
		builder.addParameter(Params.IP, CommonUtil.getHostIpAddress());
		builder.addParameter(Params.MILESTONE, LogClientUtil.getAgentMilestone());
		builder.addParameter(Params.KAFKA_VERSION, LogClientUtil.getKafkaVersion());
		if (StringUtil.isNotEmpty(Util.getWarName())) {
			builder.addParameter(Params.WAR_NAME, Util.getWarName());
		}
		if (isUnshadedAgentJar()) {
			builder.addParameter(Params.IS_UNSHADED, String.valueOf(true));
		}
		AgentConnectionUtil.UrlType.GET_CONFIG.fillDomainAndPath(builder);
		HttpGet httpGet = new HttpGet(builder.toString());
		HttpResponse response = AgentConnectionUtil.execute(httpGet);
		if (ConnectionUtil.isSuccess(response)) {
			return ByteStreams.toByteArray(response.getEntity().getContent());
		}
		String failureMessage = null;
		// Tries to take the server's "Message" field from the error body. If the body cannot be
		// parsed, the entity is consumed and the status code is reported instead. Either way the
		// method throws an IOException.
		try {
			JSONObject failureResponse = new JSONObject(response.getEntity().getContent());
			failureMessage = failureResponse.getString("Message");
		}
		catch(Exception exp) {
			EntityUtils.consumeQuietly(response.getEntity());
			failureMessage = "Error get response " + response.getStatusLine().getStatusCode() + " from server";
		}
		throw new IOException(failureMessage);
	}
	
	public static void registerForConfigNotification(ConfigNotifier notifier) {
		listOfInstancesToBeNotified.add(notifier);
	}
	
	public static void removeFromConfigNotification(ConfigNotifier notifier) {
		listOfInstancesToBeNotified.remove(notifier);
	}
	
	/**
	 * Returns -1 for an unknown log type. It requires agentDynamicConfig to be loaded.
	 */
	public static int getRetentionDays(String logType) {
		AgentDynamicConfig.LogTypeInfo info = agentDynamicConfig.logTypeNameVsLogTypeInfo.get(logType);
		if (Objects.isNull(info))
			return -1;
		return info.retentionDays;
	}
	
	/**
	 * Fetches config from the NEW_GET_CONFIG path, adding one logType parameter for each entry in
	 * newlogTypeList.
	 */
	private static byte[] getConfigurationForLogTypes() throws IOException { 
		URIBuilder builder = new URIBuilder();
		builder.addParameter(Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));
		builder.addParameter(Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));
		Boolean isExternal= AgentConfigManager.AGENT_CONFIG.getBoolean("is.external");
		if (!isExternal) {
			builder.addParameter(Params.IS_EXTERNAL , isExternal.toString());
		}
		builder.addParameter(Params.ACCOUNT, CommonUtil.getHostAccount());
		builder.addParameter(Params.IP, CommonUtil.getHostIpAddress());
		builder.addParameter(Params.MILESTONE, LogClientUtil.getAgentMilestone());
		builder.addParameter(Params.KAFKA_VERSION, LogClientUtil.getKafkaVersion());
		if (StringUtil.isNotEmpty(Util.getWarName())) {
			builder.addParameter(Params.WAR_NAME, Util.getWarName());
		}
		if (isUnshadedAgentJar()) {
			builder.addParameter(Params.IS_UNSHADED, String.valueOf(true));
		}
		 
		LOGGER.log(Level.INFO,"Getting configuration for logTypes {0}",newlogTypeList.toString());
		
		for(int i=0;i<newlogTypeList.size();i++)
		{
			builder.addParameter("logType", newlogTypeList.get(i));
		}			
		
		AgentConnectionUtil.UrlType.NEW_GET_CONFIG.fillDomainAndPath(builder);
		
		HttpGet httpGet = new HttpGet(builder.toString());
		HttpResponse response = AgentConnectionUtil.execute(httpGet);
		
		if (ConnectionUtil.isSuccess(response)) {		
				LOGGER.log(Level.INFO, "Request executed Successfully.");
				byte[] resArr =  ByteStreams.toByteArray(response.getEntity().getContent());
				// The raw response is logged only at FINE, with any Kafka password masked.
				LOGGER.log(Level.FINE,"Respone from server : {0}",morphKafkaProducerSensitiveInfoIfNeeded(new String(resArr)));
				
				return resArr;		
		}
		else {
		String failureMessage = null;
		try {
			// The resulting IOException message is what isInvalidServiceName inspects in
			// refreshFromServer.
			JSONObject failureResponse = new JSONObject(response.getEntity().getContent());
			failureMessage = failureResponse.getString("Message");
		}
		catch(Exception exp) {
			EntityUtils.consumeQuietly(response.getEntity());
			failureMessage = "Error get response " + response.getStatusLine().getStatusCode() + " from server";
		}
		throw new IOException(failureMessage);
		}
		
	}
	private static boolean isUnshadedAgentJar() {
		// In the shaded build the Kafka classes are relocated under the shaded package prefix.
		// Finding the plain class name means the jar is unshaded.
		if (ProducerConfig.class.getName().startsWith("com.zoho.logs.shaded")) {
			return false;
		}
		return true;
	}
	
	public static void isHostAccountNameValid() {
		// The regex must match the whole host account name. On a mismatch only a SEVERE message is
		// written; nothing is returned or blocked.
		Pattern pattern = Pattern.compile(AgentConfigManager.AGENT_CONFIG.getString("dev.account.regex"));
		if(!pattern.matcher(CommonUtil.getHostAccount()).matches()) {
			LOGGER.log(Level.SEVERE, "HostName: {0} does not match the pattern {1}. Logs will not be forwarded and will be available in local" , new Object[] {CommonUtil.getHostAccount(), AgentConfigManager.AGENT_CONFIG.getString("dev.account.regex") });
		}	
	}
	private static boolean isInvalidServiceName(Exception exp) {
		// Matches on message text, so it depends on the exact wording of the server error.
		return (exp instanceof IOException && exp.getMessage() != null && exp.getMessage().contains("Invalid service name"));
	}

	private static String morphKafkaProducerSensitiveInfoIfNeeded(String config) {
		try {

			// The password is taken from after password=\" up to the last backslash in the whole
			// string. Every occurrence of it is replaced with the masked form. For example, in a
			// JSON string holding password=\"secret\"; the extracted text is secret. Any error
			// leaves the input unchanged.
			if (config.contains(PASSWORD_STRING)) {
				String pass = config.substring(config.indexOf(PASSWORD_STRING)+PASSWORD_STRING.length(), config.lastIndexOf("\\")); 
				String morphedPass = StringUtil.morphPassword(pass);
				config = config.replace(pass, morphedPass); 
			}	
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while masking sensitive info", e);
		}
		return config;
	}

}
