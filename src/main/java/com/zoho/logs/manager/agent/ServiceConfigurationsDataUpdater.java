/*
 * Periodically fetches this agent's service configuration as JSON over HTTP, hands it to
 * ServiceConfigurations, and then reloads the upload server IP list. The request URL comes from
 * one of three sources: the console URL, a multi-master list of org IDs, or a per-service host.
 * For the per-service host, master, slave and read-only variants are tried in turn when no console
 * URL is known. A static flag makes only the first console request carry the JVM start time.
 * loadConsoleUrl seeds the console URL and org ID, preferring configuration JSON that is already
 * loaded.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;

import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceConfigurationsDataUpdater extends TimerTask {
	private static final Logger LOGGER = Logger.getLogger(ServiceConfigurationsDataUpdater.class.getName());
	private static ServiceConfigurationsDataUpdater serviceConfigurationUpdater = null;
	private static final String DISENGAGE_THROTTLING_TIME = "disengageThrottlingTime";
	/**
	 * Cleared by the first URL built on the console path, so only one request per JVM carries the
	 * throttling parameter.
	 */
	private static boolean isFirstRequestToConsole = true;
	private static final String GET_MY_CONFIGURATIONS_URI = "/getmyconfigurations.zl";
	private static final long JVM_START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static ServiceConfigurationsDataUpdater getInstance() {
		if (serviceConfigurationUpdater == null) {
			serviceConfigurationUpdater = new ServiceConfigurationsDataUpdater();
		}
		return serviceConfigurationUpdater;
	}

	@Override
	public void run() {
		try {
			JSONObject configurationJson = getAgentConfigurations(false, false);
			// A null result ends the run here, so the server IP list below is not reloaded in that
			// case. An exception from updateConfiguration is logged instead, and the IP list step
			// still runs.
			if(configurationJson == null) {
				return;
			}
			
			LOGGER.log(Level.FINE, "Configuration Json is here {0}", configurationJson);
			ServiceConfigurations.updateConfiguration(configurationJson);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while collecting data", ex);
		}

		try {
			LOGGER.log(Level.INFO, "Loading server IP list from server");
			ServiceConfigurations.loadUploadServerIPList();
		}  catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while loading server IP list due to ", ex);
		}
	
	}

	/**
	 * Fetches the configuration for all agent services. On failure with no console URL, it retries
	 * four host variants in order: master, slave, read-only master, read-only slave. It returns
	 * null after the last variant or on any other failure.
	 */
	private static JSONObject getAgentConfigurations(boolean isSuffixNeeded,boolean isSlave) {

		List<String> serviceList = AgentManager.getServiceNames();

		try {
			String url = getMyUrl(serviceList, AgentConf.getOrgId(), isSuffixNeeded,isSlave);
			return (JSONObject) ServiceConfigurations.getConfigurationsFromUrl(url, false);
		} catch (Exception ex) {
			 // The fallback applies only when no console URL is set, because the console branch of
			 // getUrlForAgent ignores both flags and would send the same request again.
			 if(StringUtil.isEmpty(ServiceConfigurations.getConsoleUrl())) {
				try {
				if(!isSlave && !isSuffixNeeded) {
					return getAgentConfigurations(false, true);
				}
				else if(isSlave && !isSuffixNeeded) {
					return getAgentConfigurations(true, false);
				}
				else if(!isSlave && isSuffixNeeded) {
					return getAgentConfigurations(true, isSuffixNeeded);
				}
				else if(isSlave && isSuffixNeeded) {
					return null;
				}
				}
				catch(Exception e) {
					// Logs the exception caught here.
					LOGGER.log(Level.INFO, "Exception while determining details", e);
				}
				}
			return null;

		}
	}
	/**
	 * Returns an empty string for an empty array; otherwise returns the array's JSON text,
	 * URL-encoded, as a messageRates parameter that starts with an ampersand.
	 */
	public static String getAgentInfoParam(JSONArray logRates){

		String param = "";

		if(logRates.length() == 0) {
			return "";
		} else {
			param = "&messageRates="+ URLEncoder.encode(logRates.toString());
		}

		return param;
	}

	/**
	 * The first non-empty service name builds the full base URL, and each later one is appended as
	 * an extra ServiceName parameter, followed by DC info. Example: services a and b give
	 * base(a)&ServiceName=b plus the DC suffix.
	 */
	private static String getMyUrl(List<String> serviceName, String orgID, boolean isSuffixNeeded,boolean isSlave) {
		StringBuilder domain = null;
		if (ServerIdentifier.isMultiMaster()) {
			domain = new StringBuilder(getConsoleUrlForMultiMaster());
		} else {
			JSONArray logRates = new JSONArray();

			for (String service : serviceName) {
				if (StringUtil.isEmpty(service)) {
					continue;
				}

				if (domain == null) {
					domain = new StringBuilder(getUrlForAgent(service, orgID, isSuffixNeeded,isSlave));
				} else {
					domain.append("&").append("ServiceName=").append(service);
				}
			}

			if (domain != null) {
				domain.append(ServiceConfigurations.getDCInfo());
				domain.append(getAgentInfoParam(logRates));
			}
		}

		return domain.toString();
	}

	/**
	 * Repeats appid once per org ID to load, joined by ampersands: IDs 1 and 2 give
	 * consoleUrl/serviceconfigurations.zl?appid=1&appid=2.
	 */
	private static String getConsoleUrlForMultiMaster() {
		StringBuilder domain = new StringBuilder(ServiceConfigurations.getConsoleUrl() + "/" + "serviceconfigurations.zl?");
		String paramName = "appid=";

		for (int i = 0; i < ServiceConfigurations.getOrgIdsToBeLoaded().size(); i++) {
			domain.append(paramName).append(ServiceConfigurations.getOrgIdsToBeLoaded().get(i));
			if (i != ServiceConfigurations.getOrgIdsToBeLoaded().size() - 1) {
				domain.append("&");
			}
		}

		return domain.toString();
	}

	private static String getUrlForAgent(String serviceName, String orgID, boolean isSuffixNeeded,boolean isSlave) {
		String url = null;
		String suffix = "";
		URIBuilder builder = null;
		String domain = null;
		try {
			if(isSuffixNeeded) {
				suffix = "-ro";
			}
			if(ServiceConfigurations.getConsoleUrl() == null &&  StringUtil.isNotEmpty(AgentConf.globalConf.getMMHost(serviceName))) {
				domain = getMMDomain(isSlave,suffix,serviceName);
				if(!domain.startsWith("http")) {
					domain = "http://"+domain;
				}

				builder = new URIBuilder(domain).setPath(GET_MY_CONFIGURATIONS_URI);
			}
			else {

				domain = ServiceConfigurations.getConsoleUrl();
				if(!domain.startsWith("http")) {
					domain = "http://"+domain;
				}
				builder = new URIBuilder(domain).setPath(GET_MY_CONFIGURATIONS_URI);
				// Only the console branch consumes the one-time flag, so requests to an MM host
				// leave it set.
				if(isFirstRequestToConsole) {
					isFirstRequestToConsole=false;
					builder.addParameter(DISENGAGE_THROTTLING_TIME, String.valueOf(JVM_START_TIME));
				}
			} 
			builder.addParameter("ServiceName", serviceName);
			builder.addParameter("appid", orgID);				
			builder.addParameter("agentVersion", String.valueOf(2));
			builder.addParameter("account", AgentConf.getAccount());
			builder.addParameter("ip", AgentConf.getIpAddress());
			url=builder.toString();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getting url for agent", e);
		}
		return url;
	}

	/**
	 * Builds host, suffix, role tag, a colon, then the HTTP port. The role tag is skipped only
	 * when host plus suffix equals localhost, ignoring case. Example: host mm, suffix -ro and
	 * slave give mm-ro-Slave:port.
	 */
	private static String getMMDomain(boolean isSlave,String suffix,String serviceName) {
		String url = AgentConf.globalConf.getMMHost(serviceName) + suffix;
		if (!url.equalsIgnoreCase("localhost")) {
			if(isSlave) {
				url = url + "-Slave";
			}
			else {
				url = url + "-Master";
			}
		}
		url = url + ":" + CommonUtil.getHttpPort(AgentConf.globalConf.getMMPort(serviceName));
		return url;
	}


	/**
	 * If the loaded configuration JSON already has keys, the console URL and org ID come from it.
	 * Otherwise a fresh fetch sets the console URL, and the org ID is read from the ORG_ID field
	 * of the first entry. That ID is stored only when none is stored yet or it differs.
	 */
	public static  void loadConsoleUrl() {
		if (ServiceConfigurations.serviceConfigurationsJson.keys().hasNext()) {
			ServiceConfigurations.setConsoleUrl(ServiceConfigurations.serviceConfigurationsJson);
			ServiceConfigurations.setOrgID(ServiceConfigurations.serviceConfigurationsJson);
		}	
		else {
				JSONObject configurationJson = getAgentConfigurations(false, false);
				if(configurationJson != null) {
					ServiceConfigurations.setConsoleUrl(configurationJson);
					String orgIDFromMM = null;
					if(!configurationJson.keys().hasNext()) {
						return;
					}
					String key = (String) configurationJson.keys().next();
					if(configurationJson.getJSONObject(key).has("ORG_ID")) {
						orgIDFromMM = configurationJson.getJSONObject(key).getString("ORG_ID");
					}
					if(StringUtil.isEmpty(orgIDFromMM)) {
						return;
					}
					if ((StringUtil.isEmpty(ServiceConfigurations.getMyOrgID())) || !ServiceConfigurations.getMyOrgID().equals(orgIDFromMM)) {
						ServiceConfigurations.setOrgID(configurationJson);
					}
				}			
			}
	}

}
