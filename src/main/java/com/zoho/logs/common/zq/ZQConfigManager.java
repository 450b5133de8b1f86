/*
 * Caches one ZQConfig per topic, with producer and consumer configs kept apart. The init methods
 * create and store a config on the first call for a topic, and on later calls return the stored
 * one while ignoring the properties passed in. The get methods return null until init has run for
 * that topic.
 */
package com.zoho.logs.common.zq;

import com.zoho.logs.shaded.com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;

public class ZQConfigManager {
    private static final Map<String, ZQConfig> TOPIC_VS_CONFIG_FOR_PRODUCER = Maps.newConcurrentMap();
    private static final Map<String, ZQConfig> TOPIC_VS_CONFIG_FOR_CONSUMER = Maps.newConcurrentMap();

    /**
     * Synchronization makes the check and the put one step, so two threads starting the same topic
     * at once cannot each build and store their own config.
     */
    public synchronized static ZQConfig initForProducer(String topic, Properties zqProp) {
        if (TOPIC_VS_CONFIG_FOR_PRODUCER.containsKey(topic)) {
            return TOPIC_VS_CONFIG_FOR_PRODUCER.get(topic);
        }
        // The raw cast lets the Properties object serve as the originals map.
        ZQConfig zqConfig = new ZQConfig((Map) zqProp);
        TOPIC_VS_CONFIG_FOR_PRODUCER.put(topic, zqConfig);
        return zqConfig;
    }

    public synchronized static ZQConfig initForConsumer(String topic, Properties zqProp) {
        if (TOPIC_VS_CONFIG_FOR_CONSUMER.containsKey(topic)) {
            return TOPIC_VS_CONFIG_FOR_CONSUMER.get(topic);
        }
        ZQConfig zqConfig = new ZQConfig((Map) zqProp);
        TOPIC_VS_CONFIG_FOR_CONSUMER.put(topic, zqConfig);
        return zqConfig;
    }

    public static ZQConfig getConfigForProducer(String topic) {
        return TOPIC_VS_CONFIG_FOR_PRODUCER.get(topic);
    }

    public static ZQConfig getConfigForConsumer(String topic) {
        return TOPIC_VS_CONFIG_FOR_CONSUMER.get(topic);
    }
}
