package com.zoho.logs.logclient.v2;

import com.zoho.logs.shaded.com.codahale.metrics.MetricFilter;

public class LogAgentMetricsUtil {

    /**
     * Matches every metric whose registered name starts with the given prefix. Names are JSON
     * strings of the metric's key map, so a full name matches only itself.
     */
    public static MetricFilter startsWithFilter(String prefix) {
        return MetricFilter.startsWith(prefix);
    }
}
