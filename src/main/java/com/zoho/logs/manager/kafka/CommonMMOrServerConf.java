/*
 * Abstract base for Kafka configuration per server role. Lookup tables, broker details and flags
 * are static fields, so every subclass instance reads and writes the same state. The static
 * initializer picks the implementation by reflection (multi-master first, then log server, else
 * agent) and publishes it in confObj. setLogServerOrMMImplementationForKafka re-checks the role
 * later and swaps in the matching class when confObj is of a different one. Subclasses fill the
 * tables and answer lookups; this class also builds producers and combines broker addresses.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.manager.util.ServerIdentifier;
import com.zoho.logs.shaded.com.google.common.collect.BiMap;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;
import com.zoho.logs.shaded.com.google.common.collect.HashBiMap;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.ByteArraySerializer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CommonMMOrServerConf {
	
	/**
	 * Null until a subclass sets it from loaded configuration.
	 */
	protected static Long dcId;
	protected static boolean isMMMetricsEnabled = false, isAuthBrokerConfEnabled = false;
	/**
	 * All three tables are keyed first by org and stay null until the first configuration load
	 * creates them.
	 */
	protected static HashBasedTable<String, String, Long> serviceNameAndServiceId			= null;
	protected static HashBasedTable<String, Long, String> serviceIdAndServiceName			= null;
	protected static HashBasedTable<String, String, Long> logtypeNameAndLogtypeId			= null;
	
	/**
	 * A BiMap keeps names unique as well as IDs, which is what lets the inverse view look up an ID
	 * by name. Putting an existing name under another ID throws IllegalArgumentException.
	 */
	protected static final BiMap<Long, String> ORG_ID_VS_ORG_NAME 	= HashBiMap.create(10);
	/**
	 * The first element is the combined broker connection string; the second is the original
	 * broker list.
	 */
	protected static Tuple<String, List<String>> kafkaDetails = null;
	protected static Map<String, Object> authBrokerDetails = null;
	/**
	 * Unlike the other fields this is per instance; AgentKafkaConf sets it to 2 when it loads
	 * configuration.
	 */
	protected int version = 1;


	private static final String AGENT_KAFKA_CONF_CLASS = AgentKafkaConf.class.getName();
	/**
	 * These role classes are loaded by name through reflection, so they are resolved only at
	 * runtime, on the role that needs them.
	 */
	private static final String MM_KAFKA_CONF = "com.zoho.logs.multimaster.MultimasterKafkaConf";
	private static final String LOGSERVER_KAFKA_CONF = "com.zoho.logs.server.kafka.LogServerKafkaConf";
	protected static String firewallLogServiceName = "firewall";
	protected static String pfSenseLogsServiceName = "Pfsense";
	protected static String syslog10008PortLogtypeName = "devicelogs";
	/**
	 * Stays null if the static initializer fails to build an implementation.
	 */
	public static CommonMMOrServerConf confObj;

	static {
		try {
			// Multi-master is checked before log server, so a host reporting both roles gets the
			// multi-master class here.
			if (ServerIdentifier.isMultiMaster()) {
				confObj =  (CommonMMOrServerConf) Class.forName(MM_KAFKA_CONF).getConstructor().newInstance();
			}
			else if (ServerIdentifier.isLogServer()) {
				confObj =  (CommonMMOrServerConf) Class.forName(LOGSERVER_KAFKA_CONF).getConstructor().newInstance();
			}
			else {
				confObj =  (CommonMMOrServerConf) Class.forName(AGENT_KAFKA_CONF_CLASS).getConstructor().newInstance();
			}
		}
		catch (Exception e) {
			// The failure is only logged, and confObj keeps its previous value.
			Logger.getLogger(CommonMMOrServerConf.class.getName()).log(Level.SEVERE, "Unable to load Kafka configuration class for this server role", e);
		}
	}

	/**
	 * The log-server check runs first and the multi-master check last. On a host that reports both
	 * roles, the multi-master class therefore ends up in confObj. Class lookup failures on roles
	 * that lack these classes are swallowed.
	 */
	public static void setLogServerOrMMImplementationForKafka(){
		try {
			if(ServerIdentifier.isLogServer() && !Class.forName(LOGSERVER_KAFKA_CONF).isInstance(confObj)){
				confObj =  (CommonMMOrServerConf) Class.forName(LOGSERVER_KAFKA_CONF).getConstructor().newInstance();
			}
			if(ServerIdentifier.isMultiMaster() && !Class.forName(MM_KAFKA_CONF).isInstance(confObj)){
				confObj =  (CommonMMOrServerConf) Class.forName(MM_KAFKA_CONF).getConstructor().newInstance();
			}
		}catch (Exception e){
			//ignore for non multimaster and non server
		}
	}
	
	public abstract long getServiceID(String org, String serviceName) throws Exception;
	public abstract long getLogTypeID(String org, String logTypeName) throws Exception;
	public abstract String getServiceNameForID(String org, long serviceID) throws Exception;
	public abstract String getOrgName(long orgID) throws Exception;
	public abstract Long  getOrgID(String orgName) throws ExecutionException;

	public abstract ServiceTopicAndPartitions getTopicPartition(String projectID, Long serviceID) throws Exception;
	
	public abstract Tuple<String, List<String>> getBrokerDetails() throws Exception;
	public abstract Map<String, Object> getAuthBrokerDetails(boolean isAuthNeeded, String shadedClassNamespace) throws Exception;
	/**
	 * Producers use KafkaKeySerializer for MessageKey keys and ByteArraySerializer for byte-array
	 * values; uk is passed through as the producer's unique key.
	 */
	static LogKafkaProducer<MessageKey, byte[]> getProducer(String uk) throws Exception {
		return KafkaProducerController.getProducer(uk, new KafkaKeySerializer(), new ByteArraySerializer());
	}

	public abstract boolean isKafkaProducerStartNeeded();

	public abstract boolean isKafkaConfigAvailable();

	public abstract int getKafkaProducerNumMsgPerBatch();

	public abstract int getKafkaProducerMaxSizePerBatch();

	public abstract int getKafkaProducerMaxRequestSize();

	public abstract String getKafkaProducerCompressionType();

	public abstract MessageReceiver getMessageReceiver(String uk) throws Exception;

	public abstract void loadKafkaAgentConf(JSONObject configurationJson) throws Exception;
	public abstract void loadConf(JSONObject configurationsJson) throws Exception;
	public abstract void reloadTopicPartitions();
	public abstract String getValidatedOrg(String orgIDString);
	public abstract String getZodoorOrg();
	public abstract long getDcId() throws Exception;
	public abstract void reloadProducer() throws Exception;

	public abstract boolean isMMMetricsEnabled();
	public abstract void setMMMetricsEnabled(boolean isMMMetricsEnabled);
	
	public abstract String getOrgIDForService(String serviceName);

	public abstract boolean isAuthBrokerEnabled();

	protected static void loadKafkaDetails(List<String> brokerList) {
		// 9092, the standard Kafka broker port, is passed as the default port when combining the
		// addresses.
		String brokers = StringUtil.combineIPAddressAndPort(brokerList, 9092);
		kafkaDetails = new Tuple<>(brokers, brokerList);
	}

	/**
	 * This answers from the server role, not from any loaded configuration.
	 */
	public boolean isServer() {
		return ServerIdentifier.isLogServer();
	}
	
	/**
	 * The firewall, pfSense and syslog names start with the defaults above and can be replaced
	 * through these static setters for every instance.
	 */
	public static String getFirewallLogServiceName() {
		return firewallLogServiceName;
	}

	public static void setFirewallLogServiceName(String firewallLogServiceName) {
		CommonMMOrServerConf.firewallLogServiceName = firewallLogServiceName;
	}

	protected abstract String getKafkaProducerAck();
	
	protected abstract String getKafkaProducerLingerMS();

	public static void setPfSenseLogServiceName(String pfsenseLogsServiceName) {
		CommonMMOrServerConf.pfSenseLogsServiceName = pfsenseLogsServiceName;		
	}

	public static String getPfSenseLogsServiceName() {
		return pfSenseLogsServiceName;
	}
	
	public static void setSyslog10008PortLogtypeName(String syslogPort10008LogtypeName) {
		CommonMMOrServerConf.syslog10008PortLogtypeName = syslogPort10008LogtypeName;
	}

	public static String getSyslog10008PortLogtypeName() {
		return syslog10008PortLogtypeName;
	}

	protected abstract int getKafkaProducerMaxSizeBatchMultiplyer();

	public static void setAuthBrokerConfEnabled(boolean isAuthBrokerEnabled) {
		isAuthBrokerConfEnabled = isAuthBrokerEnabled;
	}
}
