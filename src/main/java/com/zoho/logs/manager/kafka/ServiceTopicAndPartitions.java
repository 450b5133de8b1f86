/*
 * Picks the Kafka topic partition for a service's records by rotating through round-robin lists: a
 * log type with its own list uses that list, and any other log type uses the service-wide list.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.util.MapUtil;
import com.zoho.logs.common.util.collection.RoundRobinList;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;

import java.util.Map;

public class ServiceTopicAndPartitions {
	final RoundRobinList<TopicPartition> serviceTopicAndPartition;
	final Map<Long, RoundRobinList<TopicPartition>> logtypeTopicAndPartitions;
	/**
	 * Computed once in the constructor from the map as passed in; the map is kept by reference, so
	 * entries added later to a map that started empty are not consulted.
	 */
	final boolean isLogtypeSpecificMappingPresent;

	public ServiceTopicAndPartitions(RoundRobinList<TopicPartition> serviceTopicAndPartition,
			Map<Long, RoundRobinList<TopicPartition>> logtypeTopicAndPartitions) {
		this.serviceTopicAndPartition = serviceTopicAndPartition;
		this.logtypeTopicAndPartitions = logtypeTopicAndPartitions;
		this.isLogtypeSpecificMappingPresent = MapUtil.isNotEmpty(this.logtypeTopicAndPartitions);
	}

	public TopicPartition getTopicPartition(Long logTypeID) {
		if (this.isLogtypeSpecificMappingPresent) {
			RoundRobinList<TopicPartition> topicAndPartitions = this.logtypeTopicAndPartitions.get(logTypeID);
			// A log type with no entry of its own falls through to the service-wide list.
			if (topicAndPartitions != null) {
				return topicAndPartitions.getNext();
			}
		}
		return this.serviceTopicAndPartition.getNext();
	}

	public String toString() {
		return "ServiceTopicAndPartitions : [" + serviceTopicAndPartition + "," + logtypeTopicAndPartitions + "]";
	}

}
