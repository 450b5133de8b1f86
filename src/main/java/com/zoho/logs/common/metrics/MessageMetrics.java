/*
 * Keeps a static cache of Dropwizard metrics keyed by MetricName: meters for log size and line
 * counts, and timers for delays. Each public call builds a key and looks it up with getIfPresent.
 * On a miss it goes through the synchronized populateAndGetMetricObj, which checks again and
 * inserts the metric. Incoming traffic is keyed by source only, producer delay by one fixed key,
 * and the rest by ExtendedMetricsName with org and Kafka details.
 */
package com.zoho.logs.common.metrics;

import com.zoho.logs.common.cache.CacheManager;
import com.zoho.logs.common.util.LogSource;
import com.zoho.logs.shaded.com.codahale.metrics.Metric;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;
import com.zoho.logs.shaded.com.google.common.cache.Cache;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * 监控指标
 *
 */
public class MessageMetrics
{

    /**
     * 指标类型
     *
     */
    public enum Type
    {
        /**
         * INCOMING uses plain MetricName keys, PRODUCER, CONSUMER and CONSUMERDELAY use
         * ExtendedMetricsName, and PRODUCERDELAY uses one fixed MetricName. Constant names feed
         * key hashes and text, so renaming a constant changes every key.
         */
        INCOMING,
        PRODUCER,
        CONSUMER,
        CONSUMERDELAY,
        PRODUCERDELAY;
    };

    /**
     * <p>Description:metrics cache to hold metrics</p>
     */
    private static Cache<MetricName, Metric> metricsCache = CacheManager.createCache(new CacheManager.CacheName(MessageMetrics.class, "MetricsCache"), 10, 15L, TimeUnit.MINUTES);

    /**
     * 记录生产者或消费者的大小和行数指标
     * @param isProducer            是否为生产者
     * @param count                 日志行数
     * @param size                  日志大小
     * @param dcId                  数据中心id
     * @param orgId                 租户id
     * @param serviceId             应用id
     * @param logTypeId             日志类型id
     * @param sourceType            日志来源
     * @param topic                 kafka的topic
     * @param partitionId           kafka的分区id
     */
    public static void markMeter(boolean isProducer, int count, long size, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId) {
        // Size and count go to two meters with the same key fields, one with unit SIZE and one
        // with COUNT. The private overload drops either value when it is zero.
        if (isProducer) {
            markMeter(MessageMetrics.Type.PRODUCER, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.SIZE, size);
            markMeter(MessageMetrics.Type.PRODUCER, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.COUNT, count);
        } else {
            markMeter(MessageMetrics.Type.CONSUMER, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.SIZE, size);
            markMeter(MessageMetrics.Type.CONSUMER, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.COUNT, count);
        }
    }

    /**
     * 记录INCOMING类型的大小和行数指标
     * @param count             日志行数
     * @param size              日志大小
     * @param sourceType        日志来源
     */
    public static void markMeter(int count, long size, int sourceType)
    {
        // These calls skip the zero check, so a zero count or size still creates and marks a
        // meter.
        markMeter(new MetricName(Type.INCOMING, sourceType, MetricUnitsAndTypes.Unit.SIZE), size);
        markMeter(new MetricName(Type.INCOMING, sourceType, MetricUnitsAndTypes.Unit.COUNT), count);
    }


    public static void markProducerDelay(long delay)
    {
        // Every producer delay lands on this single timer, keyed by the ALL_SOURCE number whatever
        // the source. The delay is read as nanoseconds.
        MetricName metricName = new MetricName(Type.PRODUCERDELAY, LogSource.ALL_SOURCE.getNumber(), MetricUnitsAndTypes.Unit.DELAY);
        Metric metricObj = metricsCache.getIfPresent(metricName);
        if(metricObj == null)
        {
            metricObj = populateAndGetMetricObj(metricName);
        }
        ((Timer)metricObj).update(delay, TimeUnit.NANOSECONDS);
    }


    public static void markConsumerDelay(long delay, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId)
    {
        ExtendedMetricsName metricName = new ExtendedMetricsName(Type.CONSUMERDELAY, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, MetricUnitsAndTypes.Unit.DELAY);
        Metric metricObj = metricsCache.getIfPresent(metricName);
        if(metricObj == null)
        {
            metricObj = populateAndGetMetricObj(metricName);
        }
        ((Timer)metricObj).update(delay, TimeUnit.NANOSECONDS);
    }


    private static void markMeter(Type type, long dcId, long orgId, long serviceId, long logTypeId, int sourceType, String topic, int partitionId, MetricUnitsAndTypes.Unit unit, long value)
    {
        // A zero value returns before any key is built, so no cache entry is created for it.
        if(value == 0)
        {
            return;
        }
        markMeter(new ExtendedMetricsName(type, dcId, orgId, serviceId, logTypeId, sourceType, topic, partitionId, unit), value);
    }


    private static void markMeter(MetricName metricName, long size) {
        // The lock-free getIfPresent handles a hit; only a miss takes the class-wide lock.
        Metric metricObj = metricsCache.getIfPresent(metricName);
        if(metricObj == null)
        {
            metricObj = populateAndGetMetricObj(metricName);
        }
        ((LogMeter)metricObj).mark(size);
    }


    /**
     * Synchronized on the class and checked again. Two threads missing the same key at once
     * therefore share one metric instead of one replacing the other's and losing its marks.
     */
    private static synchronized Metric populateAndGetMetricObj(MetricName intraShardMetricName) {

        Metric metricObj = metricsCache.getIfPresent(intraShardMetricName);//Make sure no other thread already inserted
        if(metricObj == null)
        {
            // The unit decides the metric class and must match the cast at the caller: DELAY keys
            // get a Timer, all others a LogMeter.
            switch(intraShardMetricName.getUnit())
            {
                case DELAY:
                    metricObj = new Timer();
                    break;
                default:
                    metricObj = new LogMeter();
                    break;
            }
            metricsCache.put(intraShardMetricName, metricObj);
        }
        return metricObj;
    }

    public static ConcurrentMap<MetricName, Metric> getMetrics()
    {
        // Guava's asMap is a view of the cache, so the map shows later inserts and removals rather
        // than a snapshot.
        return metricsCache.asMap();
    }
}
