/*
 * Sends each log record to Kafka as soon as it arrives, reusing its parent's round-robin partition
 * choice but with no time-based rotation.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.containers.TopicAndPartition;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;

public class KafkaSyncTarget extends KafkaTarget {
    public KafkaSyncTarget(ProjectServiceLogTypeNames idKey,
                           AgentConfig agentConfig) {
        // An interval of -1 disables time-based rotation.
        super(idKey, agentConfig, -1);
    }

    @Override
    protected boolean send0(byte[] data, ZLMap log)
    throws IOException {
        try {
        	 // Picks the next topic and partition for this log type and stamps the partition into
        	 // the shared key before sending.
        	 TopicAndPartition topicPartition = AgentConfigManager.getAgentDynamicConfig().logTypeNameVsLogTypeInfo.get(idKey.logTypeName).loadRoundRobinListAndGet();
	            key.setPartId(topicPartition.partition);
        
            // Unlike the parent, this passes null where the parent passes itself; any failure from
            // the lookup or the send comes back as an IOException.
            kafkaProducer.sendData(null, null, topicPartition.topic, key, data, false, false);
            return true;
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }
}
