/*
 * Supplies the agent's settings by combining static properties loaded once at class initialization
 * with the server-supplied dynamic config held in AgentDynamicConfigManager.agentDynamicConfig,
 * which can be null. Most getters prefer the dynamic value when it is loaded and otherwise fall
 * back to the static property or a fixed default. The static initializer calls init(), which
 * either starts central logging right away or leaves a ConfigLoader waiting for a config
 * notification to start it. Log types the dynamic config does not know are collected in a shared
 * list; a LogTypeConfigLoader drops each one, and its LogAPI source, once a later config lists it.
 * Build version, DC mode, IAM service name and the dev-setup flag are computed on first use and
 * cached.
 */
package com.zoho.logs.logclient.v2.config;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.SASConfigUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.BuildVersion;
import com.zoho.logs.logclient.LogClientUtil;
import com.zoho.logs.logclient.logger.GCLogHandler;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationListener;
import com.zoho.logs.logclient.v2.metrics.AgentGranularMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.source.LogSource;
import com.zoho.logs.logclient.v2.upload.FileUploadAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AgentConfigManager {

	static class ConfigLoader extends ConfigNotifier {

		public ConfigLoader() {
			subscribeForNotification();
		}

		/**
		 * Returns true while no dynamic config has arrived. Once one exists it clears old sources,
		 * runs the central-logging setup and drops the static reference, then returns false.
		 */
		@Override
		protected boolean processNotification() {
			if (AgentDynamicConfigManager.agentDynamicConfig == null) {
				return true;
			}
			LogAPI.clearExisitingSource();
			initForCentralLogging();
			configLoader=null;
			return false;
		}
	}

	static class LogTypeConfigLoader extends ConfigNotifier {

		public LogTypeConfigLoader() {
			subscribeForNotification();
		}

		/**
		 * Rechecks each pending invalid log type against the newly arrived config. Calling
		 * isInValidLogType while holding the list's monitor works because Java monitors are
		 * reentrant, and a name that is still unknown is already listed, so it is not added twice.
		 * Returns false and clears the static reference only when every pending name has become
		 * valid.
		 */
		@Override
		protected boolean processNotification() {
			if (AgentDynamicConfigManager.agentDynamicConfig == null) {
				return true;
			}
			synchronized (invalidLogTypes) {
				Iterator<String> iterator = invalidLogTypes.iterator();
				while (iterator.hasNext()) {
					String logTypeName = iterator.next();
					if (!isInValidLogType(logTypeName)) {
						iterator.remove();
						// The source built while the name was invalid is removed, so later logging
						// for this log type does not reuse it.
						LogAPI.removeSource(new ProjectServiceLogTypeNames(LogAPI.PROJECT_NAME, LogAPI.SERVICE_NAME, logTypeName));
						LOGGER.log(Level.INFO, "LogType removed from invalid log List {0}", logTypeName);
					}
				}
				if (invalidLogTypes.isEmpty()) {
					logtypeConfigLoader = null;
					return false;
				} else {
					return true;
				}
			}
		}
	};

	public static final AgentConfig AGENT_CONFIG;

	private static volatile ConfigLoader configLoader = null;
	private static volatile LogTypeConfigLoader logtypeConfigLoader = null;
	/**
	 * Names seen while the dynamic config did not contain them. Every read and write synchronizes
	 * on the list itself.
	 */
	private static ArrayList<String> invalidLogTypes = new ArrayList<String>();
	private static volatile BuildVersion buildVersion;
	private static String iamServiceName, dcMode;
	/**
	 * Null means not yet computed; see isDevSetup().
	 */
	private static Boolean isDevSetup = null;
	private static final CloseableLock LOCK = new CloseableLock(new ReentrantLock());
	private static final Logger LOGGER = Logger.getLogger(AgentConfigManager.class.getName());
	private static final String JDK14_LOGGER_CLASS = "com.zoho.logs.shaded.org.apache.commons.logging.impl.Jdk14Logger";

	static {
		try {
			System.setProperty("com.zoho.logs.shaded.org.apache.commons.logging.Log", JDK14_LOGGER_CLASS);
			AGENT_CONFIG = new AgentConfig(LogClientUtil.getLoggingDotProperties());
			init();
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	public static AgentDynamicConfig getAgentDynamicConfig() {
		return AgentDynamicConfigManager.agentDynamicConfig;
	}

	/**
	 * Double-checked locking: the volatile field is assigned only after init() has filled the new
	 * BuildVersion, so a thread that sees it non-null never sees a half-initialized object.
	 */
	public static BuildVersion getBuildVersion() {
		if (buildVersion == null) {
			try (CloseableLock.ResourceLock resourceLock = LOCK.lock()) {
				if (buildVersion != null) {
					return buildVersion;
				}
				BuildVersion version = new BuildVersion();
				version.init(AGENT_CONFIG.getString("build.version.path"), AGENT_CONFIG.getString("build.name"),
						AGENT_CONFIG.getString("milestone.version.path"), AGENT_CONFIG.getString("milestone.name"));
				buildVersion = version;
			}
		}
		return buildVersion;
	}

	/**
	 * The SAS value wins. If it is empty, the integer property is used, for example dc.mode=2
	 * gives "2", and if that is absent too the result is "". An empty result is cached as well, so
	 * the lookup is not repeated.
	 */
	public static String getDCMode() {
		if (dcMode == null) {
			dcMode = SASConfigUtil.getDCMode();
			if (StringUtil.isEmpty(dcMode)) {
				dcMode = AGENT_CONFIG.getInt("dc.mode") == null ? "" : String.valueOf(AGENT_CONFIG.getInt("dc.mode"));
			}
		}
		return dcMode;
	}

	public static String getIAMServiceName() {
		if (iamServiceName == null) {
			// valueOf throws IllegalArgumentException when the property is not the exact name of
			// an AuthMechanism constant.
			AgentConfig.AuthMechanism authMechanism = AgentConfig.AuthMechanism.valueOf(AGENT_CONFIG.getString("authentication.mechanism"));
			// These mechanisms need no IAM service name, so "" is cached and the security filter
			// is never queried.
			if(authMechanism == AgentConfig.AuthMechanism.NONE || authMechanism == AgentConfig.AuthMechanism.API_TOKEN || authMechanism == AgentConfig.AuthMechanism.API_KEY) {
				iamServiceName = "";
				return iamServiceName;
			}				
			try{
				iamServiceName = SecurityFilterProperties.getServiceName();
			}catch(Exception e) {
				LOGGER.log(Level.INFO,"Exception while fetching IAM Service Name",e);
			}catch(Error e) {
				LOGGER.log(Level.INFO,"Error while fetching IAM Service Name",e);
			}
			if(iamServiceName == null) {
				iamServiceName = "";
			}
		}
		return iamServiceName;
	}

	public static String getLogsDir() {
		String dir = AGENT_CONFIG.getString("logs.directory");
		if(dir.contains("${user.home}")) {
			dir = dir.replace("${user.home}", CommonUtil.getUserHomeDir());
		}
		return dir;
	}

	public static int getMaxNumberOfAllowedMultiAttributeCounter() {
		// A static property wins. Without one, the dynamic config's value (150 by default) is
		// used, or 100 when no dynamic config is loaded.
		return AGENT_CONFIG.getInt("metrics.max.number.multilevelcounter.count") == null ? (AgentDynamicConfigManager.agentDynamicConfig == null ? 100: AgentDynamicConfigManager.agentDynamicConfig.metricsMaxNumberOfMultiLevelCounter) : AGENT_CONFIG.getInt("metrics.max.number.multilevelcounter.count");
	}

	public static int getFileRotationSizeInMB(String logTypeName) {
		return AGENT_CONFIG.getInt(logTypeName, "file.rotation.size.mb");
	}

	public static long getFileRotationMinutes(String logTypeName) {
		return AGENT_CONFIG.getInt(logTypeName, "file.rotation.time.minutes");
	}

	public static int getAgentExecutorSize() {
		return AGENT_CONFIG.getInt("agent.executor.size");
	}

	public static int getMaxNumberOfLevelAllowed() {
		return AGENT_CONFIG.getInt("metrics.max.number.key") == null ? (AgentDynamicConfigManager.agentDynamicConfig == null ? 100: AgentDynamicConfigManager.agentDynamicConfig.metricsMaxNumberOfKey) : AGENT_CONFIG.getInt("metrics.max.number.key");
	}

	public static int getNumberOfFilesToBeUploadedPerSchedule() {
		// Needs the dynamic config to be loaded. A value of 0 there means unset and falls back to
		// upload.files.count.
		return AgentDynamicConfigManager.agentDynamicConfig.numberOfFilesToBeUploadedPerSchedule != 0 ? AgentDynamicConfigManager.agentDynamicConfig.numberOfFilesToBeUploadedPerSchedule : AGENT_CONFIG.getInt("upload.files.count");
	}

	public static int getQueueSize(ProjectServiceLogTypeNames idKey) {
		return AGENT_CONFIG.getInt(idKey.logTypeName, "queue.size");
	}

	public static int getQueueThresholdPercentage() {
		if(isAgentdynamicConfigAvailable()) {
			// The stricter of the two limits applies; for example static 80 and dynamic 70 give
			// 70.
			return Math.min(AGENT_CONFIG.getInt("queue.threshold.percentage"), AgentDynamicConfigManager.agentDynamicConfig.queueThresholdPercentage);
		} else {
			return AGENT_CONFIG.getInt("queue.threshold.percentage");
		}
	}

	public static long getThreshold(String logType) {
		// Long.MAX_VALUE, used when the log type has no entry, means no throttling threshold.
		long threshold = Long.MAX_VALUE;
		if(isAgentdynamicConfigAvailable() && AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.containsKey(logType)) {
			return AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(logType).throttlingThreshold;
		}
		return threshold;
	}

	public static long getThresholdForThrottling(String logType) {
		// For threshold 1000 and multiplier 1.0 this returns 2000. With the default Long.MAX_VALUE
		// the double product exceeds the long range, and Math.round clamps it to Long.MAX_VALUE.
		return Math.round(getThreshold(logType) * (1 + getThresholdMultiplier(logType)));
	}

	public static double getThresholdMultiplier(String logType) {
		double multiplier = 1.0;
		if(isAgentdynamicConfigAvailable() && AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.containsKey(logType)) {
			return AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(logType).throttlingMultiplier;
		}
		return multiplier;
	}

	/**
	 * Checked in order: external agents always write to disk; with ISU migration the choice is
	 * Kafka when dynamic config exists, otherwise UDP; without dynamic config, disk; otherwise the
	 * per-log-type override, then the global override, then the log type's static
	 * transport.mechanism property.
	 */
	public static AgentConfig.TransportMechanism getTransportMechanism(ProjectServiceLogTypeNames idKey) {
		if(isExternal()) {
			return AgentConfig.TransportMechanism.FILE_DISK;
		}

		if(AGENT_CONFIG.getBoolean("isu.migration.enabled")) {
			return isAgentdynamicConfigAvailable() ? AgentConfig.TransportMechanism.KAFKA : AgentConfig.TransportMechanism.UDP;
		}

		if(!isAgentdynamicConfigAvailable()) {
			return AgentConfig.TransportMechanism.FILE_DISK;
		}
		return (AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(idKey.logTypeName) != null && AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(idKey.logTypeName).logTypeSpecificTransportOverried != null) ? AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(idKey.logTypeName).logTypeSpecificTransportOverried : (AgentDynamicConfigManager.agentDynamicConfig.globalTransportOverride == null ? AgentConfig.TransportMechanism.valueOf(AGENT_CONFIG.getString(idKey.logTypeName,"transport.mechanism")) : AgentDynamicConfigManager.agentDynamicConfig.globalTransportOverride) ; 
	}

	/**
	 * A disabled agent skips everything, GC logging included. Local logging skips metrics and
	 * central setup but still reaches GC logging. Central setup is deferred to a ConfigLoader when
	 * the config is missing or names a different project or service.
	 */
	public static void init() throws Exception {
		if (!isLogAgentEnabled()) {
			return;
		}
		if (!isLocalLoggingEnabled()) {
			AgentMetrics.init();
			AgentGranularMetrics.init();

			if (! isInValidProjectOrServiceName() && isAgentdynamicConfigAvailable()) {
				initForCentralLogging();
			} else {
				configLoader = new ConfigLoader();
			}
		}
		initializeGCLogging();
	}

	private static void initializeGCLogging() {
		if(AGENT_CONFIG.getBoolean("logtype.gc.enabled")) {
			GCLogHandler.init();
		}
	}

	public static boolean isExternal() {
		return AGENT_CONFIG.getBoolean("is.external");
	}

	/**
	 * Reports invalid only when dynamic config is loaded and lacks the name; with no config every
	 * name passes. The first sighting queues a server refresh one second later. The error is
	 * logged through logPerTenMinutes keyed by the log type name, and the name is recorded for
	 * LogTypeConfigLoader to recheck.
	 */
	public static boolean isInValidLogType(String logTypeName) {
		if (isAgentdynamicConfigAvailable() && !AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.containsKey(logTypeName)) {
			if(!AgentDynamicConfigManager.newlogTypeList.contains(logTypeName)) {
				AgentDynamicConfigManager.newlogTypeList.add(logTypeName);
				AgentScheduleManager.schedule(() -> AgentDynamicConfigManager.refreshFromServer() , 1, TimeUnit.SECONDS);
			}
			Exception e = new LogException(LogAgentErrorCodes.INVALID_LOGTYPE, "Invalid logtype " + logTypeName + " is being logged.");
			LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Logs will not be forwarded for " + logTypeName, e, logTypeName);
			synchronized (invalidLogTypes) {
				if(!invalidLogTypes.contains(logTypeName)) {
					invalidLogTypes.add(logTypeName);
				}
			}
			if(logtypeConfigLoader == null) {
				logtypeConfigLoader = new LogTypeConfigLoader();    
			}   
			return true;
		}
		return false;
	}

	public static boolean isLocal() {
		return isLocalLoggingEnabled() || isInValidProjectOrServiceName();
	}

	public static boolean isLocalLoggingEnabled() {
		return AGENT_CONFIG.getBoolean("local.logging") || isDevSetup();
	}

	public static boolean isInValidProjectOrServiceName() {
		// Parsed as (config loaded and (org differs or service differs)) or the manager's
		// invalid-service flag, so that flag alone makes the name invalid even without dynamic
		// config.
		return isAgentdynamicConfigAvailable() && ((!AgentDynamicConfigManager.agentDynamicConfig.orgName.equals(AGENT_CONFIG.getString("project.name"))) || !( AgentDynamicConfigManager.agentDynamicConfig.serviceName.equals(AGENT_CONFIG.getString("service.name")))) || AgentDynamicConfigManager.isInvalidServiceNameInLoggingDotProps;
	}

	public static boolean isThrottlingEnabled(String logType) {
		boolean throttlingEnabled = false;
		// ISU migration turns throttling off for every log type.
		if(AGENT_CONFIG.getBoolean("isu.migration.enabled")) {
			return throttlingEnabled;
		}
		if(isAgentdynamicConfigAvailable() && AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.containsKey(logType)) {
			return AgentDynamicConfigManager.agentDynamicConfig.logTypeNameVsLogTypeInfo.get(logType).throttlingEnabled;
		}
		return throttlingEnabled;
	}

	private static void initForCentralLogging() {
		// The refresh listener starts only for a non-external agent in a non-grid context with
		// config.refresh set. Upload and log-level listeners start in every case.
		if(!AGENT_CONFIG.getBoolean("is.external") && Util.isNonGridContext() && AGENT_CONFIG.getBoolean("config.refresh")) {  
			ConfigRefreshListener.init();  
		}
		FileUploadAPI.init();
		LogLevelModificationListener.init();
	}

	private static boolean isDevSetup() {
		if (isDevSetup == null) {
			Pattern r = Pattern.compile(AGENT_CONFIG.getString("dev.account.regex"));
			// matches() must cover the whole host account. A host account that does not match
			// dev.account.regex counts as a dev setup, which forces local logging.
			if ( ! r.matcher(CommonUtil.getHostAccount()).matches()) {
				isDevSetup = true;
			} else {
				isDevSetup = false;
			}
		}
		return isDevSetup;
	}

	public static boolean isAgentdynamicConfigAvailable() {
		return AgentDynamicConfigManager.agentDynamicConfig != null;
	}

	public static String getUDPHost() {
		return isAgentdynamicConfigAvailable() ? getAgentDynamicConfig().udpServerInfo.ip : AGENT_CONFIG.getString("target.udp.host");
	}

	public static int getUDPPort() {
		return isAgentdynamicConfigAvailable() ? getAgentDynamicConfig().udpServerInfo.port : AGENT_CONFIG.getInt("target.udp.port");
	}

	public static boolean isLogAgentEnabled() {
		return AGENT_CONFIG.getBoolean("zlogsagent.enabled");
	}

	public static String getServiceName() {
		return AGENT_CONFIG.getString("service.name");
	}

	public static boolean isEmptyAgentMetricsToBeUpdated() {
		boolean updateEmptyAgentMetrics = false;
		if(isAgentdynamicConfigAvailable()) {
			updateEmptyAgentMetrics = getAgentDynamicConfig().updateEmptyAgentMetrics;
		}
		return updateEmptyAgentMetrics;
	}

	public static boolean isExcludeUrlMetricsToBeUpdated() {
		boolean upadteExcludeUrlMetrics = false;
		if(isAgentdynamicConfigAvailable()) {
			upadteExcludeUrlMetrics = getAgentDynamicConfig().upadteExcludeUrlMetrics;
		}
		return upadteExcludeUrlMetrics;
	}

	/**
	 * Takes all registered sources out of LogAPI and closes each one.
	 */
	public static void clearExistingSources() {
		Map<String, LogSource> prevLogSource = LogAPI.clearAndGetLogSource();
		for(LogSource source : prevLogSource.values()) {
			LOGGER.log(Level.INFO, "Clearing source for key {0} ", source.getIdkeyAsString());
			source.closeSource();
		}
	}

}
