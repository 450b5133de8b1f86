package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.metrics.LogCounter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Like AgentMetrics, but per stage (group, e.g. "Queue") and log type. The counts are sent by
 * AgentMetrics.updateStats.
 */
public class AgentGranularMetrics {

    /**
     * Key: group, log type, type, hour start.
     */
    static final Map<List<Object>, LogCounter> METERS = new ConcurrentHashMap<>();

    private static volatile boolean inited = false;

    public static void init() {
        inited = true;
    }

    public static void markMeterSuccess(String group, String logTypeName, Long receivedTime) {
        if (inited) {
            AgentMetrics.mark(METERS, receivedTime, group, logTypeName, AgentMetrics.SUCCESS);
        }
    }

    public static void markMeterFailure(String group, String logTypeName, Long receivedTime) {
        if (inited) {
            AgentMetrics.mark(METERS, receivedTime, group, logTypeName, AgentMetrics.FAILURE);
        }
    }
}
