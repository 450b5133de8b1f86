/*
 * Agent-side Kafka configuration. loadKafkaAgentConf consumes a configuration JSON and fills the
 * shared static state: org-scoped service name/ID tables in both directions, a log type name-to-ID
 * table, broker details, the datacenter ID and the common Kafka settings. The lookup getters then
 * answer from those tables and return -1 when nothing is loaded or the pair is unknown. Topic
 * partitions for a service come from the console in multi-master mode, otherwise from the
 * in-memory service configuration. They are turned into a round-robin default partition plus
 * per-log-type override lists. Producer start and reload run only when isKafkaProducerStartNeeded
 * allows them.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.kafka.CommonConf;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.collection.RoundRobinList;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.manager.agent.ServiceConfigurations;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentKafkaConf extends CommonMMOrServerConf {

	private static final Logger LOGGER = Logger.getLogger(AgentKafkaConf.class.getName());
	/**
	 * Console API path. getTopicPartition appends the appid and serviceId query parameters to it.
	 */
	private static final String TOPIC_PARTITION_DETAILS = "/getMyPartition.zl";
	
	@Override
	public long getServiceID(String org, String serviceName) {
		// A null table means no configuration has been loaded yet. A null name, an unloaded table
		// and an unknown org/name pair all give -1.
		if (serviceNameAndServiceId != null && serviceName != null)  {
			Long serviceID = serviceNameAndServiceId.get(org, serviceName);
			if (serviceID == null) return -1;
			return serviceID;
		}
		return -1;
	}
	@Override
	public long getLogTypeID(String org, String logTypeName) {
		// An empty log type name is looked up as "others".
		if(StringUtil.isEmpty(logTypeName)){
			logTypeName = "others";
		}
		
		if(logtypeNameAndLogtypeId == null) {
			return -1;
		}
		
		Long logTypeID = logtypeNameAndLogtypeId.get(org, logTypeName);
		if (logTypeID == null)  return -1;
		return logTypeID;
	}
	@Override
	public String getServiceNameForID(String org, long serviceID) throws Exception {
		// When the reverse table is not built yet, this starts a reload from the state file but
		// still throws, so the caller has to retry once loading is done.
		if (serviceIdAndServiceName == null) {
			ServiceConfigurations.loadFromStateFile();
			throw new LogManagerException(LogManagerException.LogManagerErrorCodes.SERVICE_INFO_NOT_LOADED, "service id not yet loaded");
		}
		return serviceIdAndServiceName.get(org, serviceID);
	}	

	@Override
	public Tuple<String, List<String>> getBrokerDetails() {
		return kafkaDetails;
	}

	@Override
	public ServiceTopicAndPartitions getTopicPartition(String projectID, Long serviceID) throws Exception {
		JSONObject topicPartitonDetails;
		// Multi-master hosts ask the console over HTTP; other hosts read the topicPartition block
		// already loaded in ServiceConfigurations.
		if (ServerIdentifier.isMultiMaster()) {
			topicPartitonDetails = getFromConsole(TOPIC_PARTITION_DETAILS + "?appid=" + projectID + "&serviceId=" + serviceID);
		}
		else {
			topicPartitonDetails = getTopicPartitionAgent(projectID,serviceID);
		}
		return getTopicPartion(topicPartitonDetails);
	}
	
	private JSONObject getTopicPartitionAgent(String projectID, Long serviceID) {
		// projectID is used as the org key to find the service name, and that name selects the
		// service's entry in the loaded configuration JSON.
		return ServiceConfigurations.serviceConfigurationsJson.getJSONObject(serviceIdAndServiceName.get(projectID, serviceID)).getJSONObject("topicPartition");
	}


	/**
	 * Expects "topic", "partition" and an optional "logTypeSpecificOverride" object that maps log
	 * type IDs to arrays of {topic, partition}. Example:
	 * {"topic":"t","partition":3,"logTypeSpecificOverride":{"12":[{"topic":"a","partition":0},{"topic":"b","partition":1}]}}
	 * yields a default list holding t-3 and a map entry 12 -> [a-0, b-1].
	 */
	public ServiceTopicAndPartitions getTopicPartion(JSONObject topicPartitonDetails) {
		String topic = topicPartitonDetails.getString("topic");
		int partition = topicPartitonDetails.getInt("partition");

		TopicPartition serviceTopicAndPartition = new TopicPartition(topic, partition);
		RoundRobinList<TopicPartition> rrList = new RoundRobinList<>(serviceTopicAndPartition);

		Map<Long, RoundRobinList<TopicPartition>> logtypeTopicAndPartitions = new HashMap<>();
		if(topicPartitonDetails.has("logTypeSpecificOverride")){
			JSONObject logtypeSpecificOVerride = topicPartitonDetails.getJSONObject("logTypeSpecificOverride");
			Iterator<String> logtypes = logtypeSpecificOVerride.keys();
			while(logtypes.hasNext()){
				String logtype = logtypes.next();
				JSONArray topicPartitions = logtypeSpecificOVerride.getJSONArray(logtype);
				List<TopicPartition> topicPartitionList = new ArrayList<>();
				for(int i=0;i<topicPartitions.length();i++){
					String logTypeTopic = topicPartitions.getJSONObject(i).getString("topic");
					int logTypepartition = topicPartitions.getJSONObject(i).getInt("partition");
					
					TopicPartition logTypeTopicParttion = new TopicPartition(logTypeTopic, logTypepartition);
					topicPartitionList.add(logTypeTopicParttion);
				}
				RoundRobinList<TopicPartition> topicAndPartitions = new RoundRobinList<>(topicPartitionList);
				// Override keys must be numeric log type IDs; a non-numeric key makes
				// Long.parseLong throw.
				logtypeTopicAndPartitions.put(Long.parseLong(logtype), topicAndPartitions);
			}
		}
		ServiceTopicAndPartitions serviceTopicAndPartitions = new ServiceTopicAndPartitions(rrList, logtypeTopicAndPartitions);
		return serviceTopicAndPartitions;
	}


	//For Multi-Master
	private static JSONObject getFromConsole(String apiWithParams) throws Exception {
		// When no console URL is configured, this returns null instead of calling the console.
		String consoleUrl = ServiceConfigurations.getConsoleUrlWithHttpsProtoCol();
		if(StringUtil.isEmpty(consoleUrl)){
			return null;
		}
		return (JSONObject) ServiceConfigurations.getConfigurationsFromUrl(consoleUrl+apiWithParams, false);
	}
	
	@Override
	public MessageReceiver getMessageReceiver( String uniqueKey) {
		return new LogMessageKafkaHandler(uniqueKey);
	}

	@Override
	public int getKafkaProducerMaxSizePerBatch() {
		return CommonConf.getKafkaProducerMaxSizePerBatch();
	}

	@Override
	public int getKafkaProducerMaxRequestSize() {
		return CommonConf.getKafkaProducerMaxRequestSize();
	}

	@Override
	public String getKafkaProducerCompressionType() {
		return CommonConf.getKafkaProducerCompressionType();
	}

	@Override
	public int getKafkaProducerNumMsgPerBatch() {
		return CommonConf.getKafkaProducerNumMsgPerBatch();
	}

	@Override
	public boolean isKafkaProducerStartNeeded() {
		try {
			// Start is skipped only when the config is available, version 2 was loaded and
			// producer_enabled is false. Missing config, an older version or any error reading the
			// flag all default to starting.
			if (!isKafkaConfigAvailable() || version != 2) {
				return true;
			}
			return CommonConf.getCommonConf().getBoolean("producer_enabled");
		}
		catch (Exception e) {
			return true;
		}
	}

	@Override
	public boolean isKafkaConfigAvailable() {
		try {
			return KafkaConfUtil.isKafkaConfigAvailable();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void loadKafkaAgentConf(JSONObject configurationJson) throws Exception {
		// Version is set before anything is parsed, so even a configuration without commonConf
		// counts as version 2.
		version = 2;
		// remove() strips commonConf, and later logTypes, out of configurationJson. That must
		// happen before the service loop below, which treats every remaining top-level key as a
		// service name.
		JSONObject kafkaConfJson = (JSONObject) configurationJson.remove("commonConf");
		if (kafkaConfJson == null) {
			return;
		}


		JSONArray brokers = kafkaConfJson.getJSONArray("brokerList");
		List<String> brokersList = new ArrayList<>();
		for (int i = 0; i < brokers.length(); i++) {
			brokersList.add(brokers.getString(i));
		}
		loadKafkaDetails(brokersList);
		dcId = (Long) kafkaConfJson.remove("datacenter_id");
		// What is left of commonConf (without datacenter_id) becomes the settings read through
		// CommonConf's getters.
		CommonConf.setCommonConfJson(kafkaConfJson);

		// Log types are stored under this agent's own org ID, taken from
		// ServiceConfigurations.getMyOrgID.
		JSONObject logTypesJson = (JSONObject) configurationJson.remove("logTypes");
		Iterator<String> logTypesKeys = logTypesJson.keys();
		while(logTypesKeys.hasNext()) {
			if (logtypeNameAndLogtypeId ==null) {
				logtypeNameAndLogtypeId = HashBasedTable.create();
			}
			String logType = logTypesKeys.next();
			logtypeNameAndLogtypeId.put(ServiceConfigurations.getMyOrgID(), logType, logTypesJson.getLong(logType));
		}


		// Each service is written into both tables under the org taken from its ORG_ID, keeping
		// the name-to-ID and ID-to-name lookups in step. The tables are created lazily on first
		// use, and a later load adds to them rather than clearing them.
		Iterator<String> services = configurationJson.keys();
		while(services.hasNext()) {
			String service = services.next();
			if (serviceNameAndServiceId == null) {
				serviceNameAndServiceId = HashBasedTable.create();
			}
			if (serviceIdAndServiceName == null) {
				serviceIdAndServiceName = HashBasedTable.create();
			}
			JSONObject serviceJson = configurationJson.getJSONObject(service);
			String org = serviceJson.getString("ORG_ID");
			serviceNameAndServiceId.put(org, service, serviceJson.getLong("SERVICE_ID"));
			serviceIdAndServiceName.put(org, serviceJson.getLong("SERVICE_ID"), service);
		}
	}

	@Override
	public void loadConf(JSONObject configurationsJson) throws Exception{
	}

	@Override
	public void reloadTopicPartitions() {
		if (isKafkaProducerStartNeeded()) {
			KafkaProducerController.reloadTopicPartitons();
		}
	}

	@Override
	public void reloadProducer() throws Exception {
		if (isKafkaProducerStartNeeded()) {
			KafkaProducerController.reloadProducer();
		}
	}

	@Override
	public String getOrgName(long orgID) {
		// An org ID with no known name falls back to its decimal string, e.g. 42 -> "42".
		String orgName = ORG_ID_VS_ORG_NAME.get(orgID);
		if (orgName == null) return Long.toString(orgID);
		return orgName;
	}

	@Override
	public Long getOrgID(String orgName) {
		// Reads the inverse view of the bimap and returns null when the name is unknown.
		return ORG_ID_VS_ORG_NAME.inverse().get(orgName);
	}

	@Override
	public long getDcId() {
		return dcId;
	}

	@Override
	public boolean isMMMetricsEnabled() {
		return isMMMetricsEnabled;
	}
	@Override
	public void setMMMetricsEnabled(boolean isMMMetricsEnabled) {
		LOGGER.log(Level.INFO, "MM Metrics {0}", isMMMetricsEnabled ? "Enabled" : "Disabled");
		// The flag is static, so the change is seen by every configuration instance.
		AgentKafkaConf.isMMMetricsEnabled = isMMMetricsEnabled;
	}
	@Override
	public String getOrgIDForService(String serviceName) {
		return null;
	}

	@Override
	public String getValidatedOrg(String orgIDString) {
		return null;
	}

	@Override
	public String getZodoorOrg() {
		return null;
	}

	/**
	 * Fixed producer settings for agents: acknowledgement from the partition leader only, 1000 ms
	 * linger, and a batch-size multiplier of 5.
	 */
	@Override
	protected String getKafkaProducerAck() {
		return "1";
	}
	
	@Override
	protected String getKafkaProducerLingerMS() {
		return "1000";
	}

	@Override
	protected int getKafkaProducerMaxSizeBatchMultiplyer() {
		return 5;
	}

	@Override
	public Map<String, Object> getAuthBrokerDetails(boolean isAuthNeeded, String shadedClassNamespace) throws Exception {
		// With auth, this returns the prepared authBrokerDetails map. Without auth, it returns a
		// single bootstrap.servers entry built from the combined broker string.
		if (isAuthNeeded) {
			return authBrokerDetails;
		}
		return Collections.singletonMap("bootstrap.servers", kafkaDetails.t1);
	}

	@Override
	public boolean isAuthBrokerEnabled() {
		return isAuthBrokerConfEnabled;
	}
}
