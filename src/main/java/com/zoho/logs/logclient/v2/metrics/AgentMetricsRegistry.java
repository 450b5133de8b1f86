/*
 * Builds metric identities and gets meters, counters, timers and gauges from LogAPI under them.
 * Each public lookup first flattens group, type, name and a tag map into one string map, then
 * passes it to the matching LogAPI call. That call creates the metric or returns the existing one.
 * Any exception along the way is caught, so the lookup returns null, and the gauge call just
 * returns.
 */
package com.zoho.logs.logclient.v2.metrics;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;
import com.zoho.logs.shaded.com.codahale.metrics.Meter;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class AgentMetricsRegistry {

    private static final Logger LOGGER = Logger.getLogger(AgentMetricsRegistry.class.getName());

    /**
     * Defaults isAutoRemoveOnNoCounts to true; LogSource passes false explicitly for its counters.
     */
    public static Meter getOrAddMeter(String group, String type, String name, Map<String, ?> tags) {
        return getOrAddMeter(group, type, name, tags, true);
    }

    public static Meter getOrAddMeter(String group, String type, String name, Map<String, ?> tags, boolean isAutoRemoveOnNoCounts) {
        try {
            Map<String, String> metricName = getMetricsName(group, type, name, tags);
            Meter meter = LogAPI.metricMeter(metricName, 0L, isAutoRemoveOnNoCounts);
            return meter;
        } catch (Exception ex) {
        }
        return null;
    }

    public static Counter getOrAddCounter(String group, String type, String name, Map<String, ?> tags) {
        return getOrAddCounter(group, type, name, tags, true);
    }

    public static Counter getOrAddCounter(String group, String type, String name, Map<String, ?> tags, boolean isAutoRemoveOnNoCounts) {
        try {
            Map<String, String> metricName = getMetricsName(group, type, name, tags);
            Counter counter = LogAPI.metricCount(metricName, 0L, isAutoRemoveOnNoCounts);
            return counter;
        } catch (Exception ex) {
        }
        return null;
    }

    public static Timer getOrAddTimer(String group, String type, String name, Map<String, ?> tags) {
        return getOrAddTimer(group, type, name, tags, true);
    }

    /**
     * Unlike meters and counters, timers get no starting value from this class, only the
     * auto-remove flag.
     */
    public static Timer getOrAddTimer(String group, String type, String name, Map<String, ?> tags, boolean isAutoRemoveOnNoCounts) {
        try {
            Map<String, String> metricName = getMetricsName(group, type, name, tags);
            Timer timer = LogAPI.metricTimer(metricName, isAutoRemoveOnNoCounts);
            return timer;
        } catch (Exception ex) {
        }
        return null;
    }

    public static void registerOrReRegister(String group, String type, String name, Map<String, ?> tags, Gauge<Long> gauge) {
        try {
            Map<String, String> metricName = getMetricsName(group, type, name, tags);
            LogAPI.metricGauge(metricName, gauge);
        } catch (Exception ex) {
        }
    }

    private static Map<String, String> getMetricsName(String group, String type, String name, Map<String, ?> tags) {
        Map metricMap = new HashMap();
        metricMap.put("group", group);
        metricMap.put("type", type);
        metricMap.put("name", name);
        // Tags go in after the fixed keys, so a tag named group, type or name replaces that entry;
        // e.g. tags {name=x} with name "Size" leave name=x. Values are stored via toString, so a
        // null tag value or null tags map throws, which the public callers catch.
        tags.forEach((k, v) -> {
            metricMap.put(k, v.toString());
        });
        return metricMap;
    }

    /**
     * Serialises the map with the shared Jackson mapper, e.g. {group=Queue} becomes
     * {"group":"Queue"}; key order follows the map's iteration order.
     */
    public static String getMetricsName(Map<String, String> keyVsValue) throws JsonProcessingException {
        return JacksonLibrary.MAPPER.writeValueAsString(keyVsValue);
    }
}
