/*
 * Holds the dynamic agent settings as public mutable fields, with defaults that AgentConfigManager
 * falls back on or combines with its static properties. LogTypeInfo carries per-log-type Kafka
 * topics, sensitive-field sets, throttling values and a transport override. Upload targets and
 * Kafka topics are handed out in rotation through RoundRobinList objects built on first request.
 * NotifyListenerConfig pairs a listener type with a notification payload whose concrete class
 * Jackson records and resolves through an "@class" property.
 */
package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.common.util.collection.RoundRobinList;
import com.zoho.logs.logclient.containers.IPAddressAndPort;
import com.zoho.logs.logclient.containers.TopicAndPartition;
import com.zoho.logs.shaded.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.zoho.logs.shaded.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentDynamicConfig {
	public String logserverDomain = null, fileUploadDomain = null;
	public String orgName, serviceName;
	public long orgID, serviceID; 
	public Map<String, LogTypeInfo> logTypeNameVsLogTypeInfo;
	public AgentConfig.TransportMechanism globalTransportOverride;
	public AgentConfig.CompressionType globalCompressionOverride;
	/**
	 * Used as an upper bound: AgentConfigManager takes the minimum of this and the static
	 * threshold.
	 */
	public int queueThresholdPercentage = 70;
	public Map<String, Object> kafkaProducerConfigOverrides;
	public int kafkaProducerMaxNumRecordPerBatchCount;
	public RoundRobinList<IPAddressAndPort> fileUploadRoundRobinIPList;
	public List<IPAddressAndPort> fileUploadInfo;
	public List<IPAddressAndPort> consoleInfo;
	public IPAddressAndPort udpServerInfo;
	public long expireTimeInMS;
	public long localLoggingRequestedTime = 0;
	/**
	 * Zero means unset, and AgentConfigManager then uses the static upload.files.count.
	 */
	public int numberOfFilesToBeUploadedPerSchedule = 0;
	public Map<String, Map<String, ModificationInfo>> logLevelModification = new HashMap<>();
	public Map<String, ModificationInfo> commonLogLevelModification = new HashMap<>();
	public int metricsMaxNumberOfKey = 100;
	public int metricsMaxNumberOfMultiLevelCounter = 150;
	public boolean updateEmptyAgentMetrics = false;
	public boolean upadteExcludeUrlMetrics =  false;

	public static final class LogTypeInfo {
		public long logTypeID;
		public int retentionDays = 0;
		public List<TopicAndPartition> topicInfo = new ArrayList<>();
		public RoundRobinList<TopicAndPartition> roundRobinList = null;
		public Set<String> sensitiveFields = Sets.newHashSet();
		public Map<String,Set<String>> nestedFieldVsSensitiveInfo = Maps.newHashMap();
		public boolean throttlingEnabled = false;
		public double throttlingMultiplier = 1.0;
		/**
		 * The default Long.MAX_VALUE means no threshold applies.
		 */
		public long throttlingThreshold = Long.MAX_VALUE;
		public AgentConfig.TransportMechanism logTypeSpecificTransportOverried;
		public long expireTimeInMS = 0;
		public long localLoggingRequestedTime = 0;

		/**
		 * Builds the rotation from topicInfo on the first call that finds topics, then returns the
		 * next topic on each call. Returns null while no topic list is available.
		 */
		public TopicAndPartition loadRoundRobinListAndGet() {
			if(roundRobinList == null && topicInfo!=null && topicInfo.size()>0) {
				roundRobinList= new RoundRobinList<>(topicInfo);
			}
			if(roundRobinList != null) {
				return roundRobinList.getNext();
			}
			return null;
		}
	}

	public static final class ModificationInfo {
		public String targetLevel;
		public long expireTimeInMS;
		public long logLevelModificationRequestedTime;
	}

	/**
	 * Builds the rotation from fileUploadInfo on first use and returns the next address on each
	 * call, so successive uploads spread across servers. Returns null when no addresses are
	 * configured.
	 */
	public IPAddressAndPort getIPToUpload() {
		if(fileUploadRoundRobinIPList == null && fileUploadInfo!=null && fileUploadInfo.size()>0) {
			fileUploadRoundRobinIPList = new RoundRobinList<>(fileUploadInfo);
		}
		if(fileUploadRoundRobinIPList != null) {
			return fileUploadRoundRobinIPList.getNext();
		}
		return null;
	}

	/**
	 * Returns the first console server whose ip equals srcIP, or null when none matches or no list
	 * is set.
	 */
	public IPAddressAndPort getConsoleServer(String srcIP) {
		if(consoleInfo!=null)
			for(IPAddressAndPort consoleServer:consoleInfo) {
				if(consoleServer.ip.equals(srcIP)) {
					return consoleServer;
				}
			}
		return null;
	}

	public String getFileUploadDomain() {
		return fileUploadDomain;
	}

	public static final class NotifyListenerConfig {
		public enum ListenerType {
			GET_TOP_MESSAGES(true);
			/**
			 * GET_TOP_MESSAGES, the only constant, sets this flag to true.
			 */
			boolean isRefreshConfigNeeded;

			ListenerType(boolean isRefreshConfigNeeded) {
				this.isRefreshConfigNeeded = isRefreshConfigNeeded;
			}
		}

		@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="@class")
		@JsonSubTypes({
			@JsonSubTypes.Type(value=NotificationInfo.class, name="com.zoho.logs.logclient.v2.config.AgentDynamicConfig$NotifyListenerConfig$NotificationInfo"),
			@JsonSubTypes.Type(value=GetTopMessagesNotificationInfo.class, name="com.zoho.logs.logclient.v2.config.AgentDynamicConfig$NotifyListenerConfig$GetTopMessagesNotificationInfo")
		})
		static class NotificationInfo {
			protected String account;
			public String getAccount(){
				return account;
			}

			// Jackson needs a no-argument constructor to create the payload on deserialization;
			// the same holds for the other no-argument constructors here.
			public NotificationInfo() {
			}
		}

		public static final class GetTopMessagesNotificationInfo extends NotificationInfo {
			public String reqId;
			public String logType;
			public int timeInterval;
			public int messageLimit;

			public GetTopMessagesNotificationInfo(String reqId, String account, String logType, int timeInterval, int messageLimit) {
				this.reqId = reqId;
				this.account = account;
				this.logType = logType;
				this.timeInterval = timeInterval;
				this.messageLimit = messageLimit;
			}

			public GetTopMessagesNotificationInfo() {
			}
		}

		public ListenerType listenerType;
		public NotificationInfo notificationData;

		public NotifyListenerConfig(ListenerType listenerType, NotificationInfo notificationData) {
			this.listenerType = listenerType;
			this.notificationData = notificationData;
		}

		public NotifyListenerConfig() {
		}
	}
}
