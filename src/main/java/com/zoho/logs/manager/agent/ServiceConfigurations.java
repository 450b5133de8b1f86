package com.zoho.logs.manager.agent;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.kafka.CommonConf;
import com.zoho.logs.common.util.IOUtil;
import com.zoho.logs.common.util.SASConfigUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.collection.RoundRobinList;
import com.zoho.logs.common.util.http.AgentConnectionUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpGet;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The console configuration of this agent (reply of getmyconfigurations.zl):
 * {"commonConf":{"brokerList":[..],"datacenter_id":1,..,"file_upload_enabled":true,
 * "upload_servers":[{"SERVER_IP":"..","SERVER_PORT":8080}]},"logTypes":{"name":id},
 * "<service>":{"ORG_ID":"..","SERVICE_ID":1,"CONSOLE_URL":"..","MultiMaster_HOST":"..",
 * "MultiMaster_PORT":10000,"MESSAGE_FORWARDING_TYPE":..,"topicPartition":{..}}}.
 * The last reply is kept in a state file and loaded from there at start-up.
 */
public class ServiceConfigurations {

	private static final Logger LOGGER = Logger.getLogger(ServiceConfigurations.class.getName());
	private static final String STATE_FILE = "../logs/serviceconfigurations.json";
	private static final String ORG_ID = "ORG_ID";
	private static final String CONSOLE_URL = "CONSOLE_URL";
	private static final String MESSAGE_FORWARDING_TYPE = "MESSAGE_FORWARDING_TYPE";
	private static final String FILE_UPLOAD_ENABLED = "file_upload_enabled";
	private static final String UPLOAD_SERVERS = "upload_servers";

	/**
	 * Service name to service configuration; "commonConf" and "logTypes" are taken out by
	 * AgentKafkaConf.loadKafkaAgentConf.
	 */
	public static JSONObject serviceConfigurationsJson = new JSONObject();

	private static volatile String myOrgID;
	private static volatile String consoleUrl;
	private static volatile RoundRobinList<Map<String, Object>> uploadServers;
	private static volatile boolean messageForwardingTypeRotationNeeded = false;
	private static volatile boolean rotationCompleted = true;

	/**
	 * A missing state file (first start) leaves everything unset.
	 */
	public static synchronized void loadFromStateFile() throws Exception {
		if (!new File(STATE_FILE).exists()) {
			LOGGER.log(Level.INFO, "No service configurations state file {0}", STATE_FILE);
			return;
		}
		load(IOUtil.readFileAsJson(STATE_FILE));
		loadUploadServerIPList();
	}

	/**
	 * Keeps the reply in the state file, applies it and lets Kafka pick up changed brokers and
	 * partitions.
	 */
	public static synchronized void updateConfiguration(JSONObject configurationJson) throws Exception {
		// Taken before load, which removes commonConf and logTypes; written only once it loaded.
		String configuration = configurationJson.toString();
		load(configurationJson);
		IOUtil.createDirAndWriteFile(new File(STATE_FILE), configuration);
		CommonMMOrServerConf.confObj.reloadProducer();
		CommonMMOrServerConf.confObj.reloadTopicPartitions();
		// A rotation asked for by KafkaWriter (a service without forwarding type) is done by this
		// refresh.
		if (messageForwardingTypeRotationNeeded) {
			messageForwardingTypeRotationNeeded = false;
			rotationCompleted = true;
		}
	}

	private static void load(JSONObject configurationJson) throws Exception {
		// The org is set first: loadKafkaAgentConf files the log types under getMyOrgID().
		setOrgID(configurationJson);
		CommonMMOrServerConf.confObj.loadKafkaAgentConf(configurationJson);
		serviceConfigurationsJson = configurationJson;
		setConsoleUrl(configurationJson);
	}

	/**
	 * GET on the console or multi-master; anything but 200 throws, so the caller can try the next
	 * host. The reply is a JSONObject, or a JSONArray when asked for.
	 */
	public static Object getConfigurationsFromUrl(String url, boolean isJSONArray) throws Exception {
		HttpResponse response = AgentConnectionUtil.execute(new HttpGet(url));
		if (!ConnectionUtil.isSuccess(response)) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException("Error response " + ConnectionUtil.getStatus(response) + " from " + url);
		}
		if (isJSONArray) {
			return ConnectionUtil.getResponseAs(response, JSONArray.class);
		}
		return ConnectionUtil.getResponseAs(response, JSONObject.class);
	}

	public static void loadUploadServerIPList() throws Exception {
		JSONObject commonConf = CommonConf.getCommonConf();
		if (commonConf == null || !commonConf.has(UPLOAD_SERVERS) || commonConf.getJSONArray(UPLOAD_SERVERS).length() == 0) {
			uploadServers = null;
			return;
		}
		JSONArray servers = commonConf.getJSONArray(UPLOAD_SERVERS);
		List<Map<String, Object>> serverList = new ArrayList<>();
		for (int i = 0; i < servers.length(); i++) {
			Map<String, Object> server = new HashMap<>();
			server.put("SERVER_IP", servers.getJSONObject(i).getString("SERVER_IP"));
			server.put("SERVER_PORT", servers.getJSONObject(i).getInt("SERVER_PORT"));
			serverList.add(server);
		}
		uploadServers = new RoundRobinList<>(serverList);
	}

	/**
	 * The upload servers in turn; null when the console names none.
	 */
	public static Map<String, Object> getUploadServerIPWithPort() {
		RoundRobinList<Map<String, Object>> servers = uploadServers;
		return servers == null ? null : servers.getNext();
	}

	public static boolean isFileUploadEnabled() {
		JSONObject commonConf = CommonConf.getCommonConf();
		return commonConf == null || !commonConf.has(FILE_UPLOAD_ENABLED) || commonConf.getBoolean(FILE_UPLOAD_ENABLED);
	}

	public static String getMyOrgID() {
		return myOrgID;
	}

	public static void setMyOrgID(String orgID) {
		myOrgID = orgID;
	}

	/**
	 * Takes ORG_ID of the first service that has one.
	 */
	public static void setOrgID(JSONObject configurationJson) {
		JSONObject service = getFirstServiceWith(configurationJson, ORG_ID);
		if (service != null) {
			myOrgID = service.getString(ORG_ID);
		}
	}

	public static String getConsoleUrl() {
		return consoleUrl;
	}

	public static void setConsoleUrl(JSONObject configurationJson) {
		JSONObject service = getFirstServiceWith(configurationJson, CONSOLE_URL);
		if (service != null) {
			consoleUrl = service.getString(CONSOLE_URL);
		}
	}

	/**
	 * The console URL with https added when it has no scheme, e.g. "console:8443" gives
	 * "https://console:8443"; a URL given with its scheme is kept as it is. Null when there is none.
	 */
	public static String getConsoleUrlWithHttpsProtoCol() {
		String url = consoleUrl;
		if (StringUtil.isEmpty(url)) {
			return null;
		}
		return url.matches("^https?://.*") ? url : "https://" + url;
	}

	/**
	 * URL parameter for the DC mode of this setup, or "" when unknown.
	 */
	public static String getDCInfo() {
		String dcMode = SASConfigUtil.getDCMode();
		return StringUtil.isEmpty(dcMode) ? "" : "&dcMode=" + dcMode;
	}

	/**
	 * This agent's org and the orgs of the configured services.
	 */
	public static List<String> getOrgIdsToBeLoaded() {
		Set<String> orgIds = new LinkedHashSet<>();
		if (StringUtil.isNotEmpty(myOrgID)) {
			orgIds.add(myOrgID);
		}
		JSONObject services = serviceConfigurationsJson;
		Iterator<String> keys = services.keys();
		while (keys.hasNext()) {
			Object service = services.opt(keys.next());
			if (service instanceof JSONObject && ((JSONObject) service).has(ORG_ID)) {
				orgIds.add(((JSONObject) service).getString(ORG_ID));
			}
		}
		return new ArrayList<>(orgIds);
	}

	public static Object getMessageForwardingType(String serviceName) {
		JSONObject services = serviceConfigurationsJson;
		return services.has(serviceName) ? services.getJSONObject(serviceName).opt(MESSAGE_FORWARDING_TYPE) : null;
	}

	public static boolean isMessageForwardingTypeRotationNeeded() {
		return messageForwardingTypeRotationNeeded;
	}

	public static void setMessageForwardingTypeRotationNeeded(boolean needed) {
		messageForwardingTypeRotationNeeded = needed;
	}

	public static boolean isRotationCompleted() {
		return rotationCompleted;
	}

	public static void setRoatationCompleted(boolean completed) {
		rotationCompleted = completed;
	}

	/**
	 * Service entries are the JSONObject values; commonConf and logTypes never hold these keys.
	 */
	private static JSONObject getFirstServiceWith(JSONObject configurationJson, String key) {
		Iterator<String> keys = configurationJson.keys();
		while (keys.hasNext()) {
			Object service = configurationJson.opt(keys.next());
			if (service instanceof JSONObject && ((JSONObject) service).has(key)) {
				return (JSONObject) service;
			}
		}
		return null;
	}
}
