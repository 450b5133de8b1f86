/*
 * Keeps one LogKafkaProducer per thread in a ThreadLocal and also registers each one, keyed by its
 * Thread, in PRODUCER_OBJ_REFS, so reloadProducer can reach producers owned by other threads. When
 * the broker configuration changes, reloadProducer closes producers whose settings hash differs.
 * The owning thread then builds a replacement on its next getProducer, because the old producer
 * reports isClosed. Separately, a loading cache maps organisation and service ids to
 * ServiceTopicAndPartitions and fills itself from confObj on a miss. Single keys are dropped by
 * invalidateTopicPartitionCache, and all cached keys are refreshed by reloadTopicPartitons.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.cache.CacheManager;
import com.zoho.logs.shaded.com.google.common.cache.Cache;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;
import com.zoho.logs.shaded.org.apache.kafka.common.TopicPartition;
import com.zoho.logs.shaded.org.apache.kafka.common.serialization.Serializer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KafkaProducerController {

	private static final Logger LOGGER = Logger.getLogger(KafkaProducerController.class.getName());
	private static final ThreadLocal<LogKafkaProducer<MessageKey, byte[]>> KAFKAPRODUCER_THREADLOCAL = new ThreadLocal<>();

	// OrgServiceID --> ServiceTopicAndPartitions
	private static final LoadingCache<OrgServiceID, ServiceTopicAndPartitions> PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION;

	private static final Cache<Thread, LogKafkaProducer<?, ?>> PRODUCER_OBJ_REFS;

	/**
	 * Read once when the class initialises, so producers created later keep this value even if the
	 * configured message count changes.
	 */
	public static final int DEFAULT_BATCH_SIZE = CommonMMOrServerConf.confObj.getKafkaProducerNumMsgPerBatch();

	private static final long MAX_CACHE_SIZE = 5 * 1000;

	static {
		CacheManager.CacheName cacheName = CacheManager.formName(KafkaProducerController.class, "Producer", "Object","Refs");
		PRODUCER_OBJ_REFS = CacheManager.createCacheForSimpleKey(cacheName, MAX_CACHE_SIZE, 4);
		
		CacheManager.CacheName cacheName1= CacheManager.formName(KafkaProducerController.class, "ProjectServiceLogtype","Vs","TopicPartition");
		PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION = CacheManager.createCache(cacheName1, MAX_CACHE_SIZE, 10, 300000L, TimeUnit.MILLISECONDS, new TopicPartitionCacheLoader());
	}

	/**
	 * Returns null when producing is switched off or no broker configuration exists yet, and
	 * getProducer stores that null, so callers must handle a null producer. The producer is named
	 * from the thread name and id. Its PRODUCER_OBJ_REFS entry replaces any earlier entry for the
	 * same thread. uniqueIdentifier is only logged.
	 */
	private static LogKafkaProducer<MessageKey, byte[]> createProducer(String uniqueIdentifier, int batchSize, Serializer<MessageKey> keySerializer, Serializer<byte[]> valueSerializer) throws Exception {
		if (!CommonMMOrServerConf.confObj.isKafkaProducerStartNeeded() || !CommonMMOrServerConf.confObj.isKafkaConfigAvailable()) {
			LOGGER.log(Level.INFO, "Kafka Disabled / kafka conf not available yet.");
			return null;
		}

		Thread t = Thread.currentThread();
		LOGGER.log(Level.INFO, "Creating new kafka producer for thread {0} - {1}, with uq {2}", new Object[] { t, t.getId(), uniqueIdentifier });

		LogKafkaProducer<MessageKey, byte[]> kafkaProducer = new LogKafkaProducer<MessageKey, byte[]>(t.getName() + "-" + t.getId(),batchSize, KafkaConfUtil.getNewProducerConfig(CommonMMOrServerConf.confObj.isAuthBrokerEnabled(), ""), keySerializer, valueSerializer);
		PRODUCER_OBJ_REFS.put(t, kafkaProducer);
		return kafkaProducer;
	}

	/**
	 * A new producer is built only when this thread has none, or its own is closed, and
	 * configuration is available. Otherwise the existing producer, even a closed one, is returned
	 * unchanged.
	 */
	public static LogKafkaProducer<MessageKey, byte[]> getProducer(String uniqueIdentifier,Serializer<MessageKey> keySerializer, Serializer<byte[]> valueSerializer) throws Exception {
		LogKafkaProducer<MessageKey, byte[]> producer = KAFKAPRODUCER_THREADLOCAL.get();
		if ((producer == null || producer.isClosed()) && CommonMMOrServerConf.confObj.isKafkaConfigAvailable()) {
			producer = createProducer(uniqueIdentifier, DEFAULT_BATCH_SIZE, keySerializer, valueSerializer);
			KAFKAPRODUCER_THREADLOCAL.set(producer);
		}
		return producer;
	}

	private static class TopicPartitionCacheLoader extends CacheLoader<OrgServiceID, ServiceTopicAndPartitions> {

		@Override
		public ServiceTopicAndPartitions load(OrgServiceID key) throws Exception {
			// confObj is consulted only on a miss or refresh. If it returns null, the cache's get
			// throws instead of storing the null.
			ServiceTopicAndPartitions value = CommonMMOrServerConf.confObj.getTopicPartition(key.getOrgID(),  key.getServiceID());
			LOGGER.log(Level.FINE, "Cache miss for key {0} and got value {1}.", new Object[] {key,value});
			return value;
		}
	}
	
	public static void invalidateTopicPartitionCache(String projectID, long serviceID) {
		OrgServiceID key = new OrgServiceID(projectID, serviceID);
		PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.invalidate(key);
	}
	
	/**
	 * On a miss, the service's entry is loaded through the cache, and the partition for the log
	 * type is then picked from it. A loader failure surfaces from get as an exception.
	 */
	public static TopicPartition getTopicPartition(String projectID, Long serviceID, Long logTypeID) throws Exception {
		OrgServiceID key = new OrgServiceID(projectID, serviceID);
		ServiceTopicAndPartitions topicAndPartitions = PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.get(key);
		return topicAndPartitions.getTopicPartition(logTypeID);
	}
	
	/**
	 * Refreshes only keys already cached; ids never requested stay absent until their first get.
	 */
	public static void reloadTopicPartitons() {
		ConcurrentMap<OrgServiceID, ServiceTopicAndPartitions> map = PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.asMap();
		Iterator<OrgServiceID> keys = map.keySet().iterator();
		while(keys.hasNext()) {
			OrgServiceID orgServiceID = keys.next();
			PROJECT_SERVICE_LOGTYPE_VS_TOPICPARTITION.refresh(orgServiceID);
		}
	}

	/**
	 * Hashes a freshly built configuration and closes each registered producer whose stored hash
	 * differs. Entries stay in PRODUCER_OBJ_REFS until the owning thread's next createProducer
	 * replaces them.
	 */
	public static void reloadProducer() throws Exception {
		if (!CommonMMOrServerConf.confObj.isKafkaConfigAvailable()) {
			return;
		}
		int hash = KafkaConfUtil.getProducerConfHash(KafkaConfUtil.getNewProducerConfig(CommonMMOrServerConf.confObj.isAuthBrokerEnabled(), ""));
		ConcurrentMap<Thread, LogKafkaProducer<?, ?>> map = PRODUCER_OBJ_REFS.asMap();
		Iterator<Map.Entry<Thread, LogKafkaProducer<?, ?>>> keys = map.entrySet().iterator();
		while(keys.hasNext()) {
			Map.Entry<Thread, LogKafkaProducer<?, ?>> kafkaProducerObject = keys.next();
			if (kafkaProducerObject.getValue().getProducerConfHash() != hash) {
				LOGGER.log(Level.INFO, "KafkaProducerObject is going to be closed due to configuration change {0} Producer Details: {1}", new Object[] {Thread.currentThread().getId(), kafkaProducerObject.getValue().toString()});
				kafkaProducerObject.getValue().close();
			}
		}
	}
}
