// Stand-in for the multi-master program's Kafka configuration (not on any registry), which
// CommonMMOrServerConf loads by name in multi-master mode: the agent's, with MM metrics on.
package com.zoho.logs.multimaster;

import com.zoho.logs.manager.kafka.AgentKafkaConf;

/**
 * Orgs, services, log types, brokers and topic partitions are those of the console configuration
 * that ServiceConfigurations loads; a service's org is its ORG_ID there (null for an unknown one).
 */
public class MultimasterKafkaConf extends AgentKafkaConf {

	public MultimasterKafkaConf() {
		setMMMetricsEnabled(true);
	}

	@Override
	public String getOrgIDForService(String serviceName) {
		return serviceNameAndServiceId == null ? null : serviceNameAndServiceId.column(serviceName).keySet().stream().findFirst().orElse(null);
	}
}
