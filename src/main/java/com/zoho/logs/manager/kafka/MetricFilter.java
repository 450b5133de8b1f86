/*
 * Static predicates that select metric names by metrics type and, optionally, by topic.
 */
package com.zoho.logs.manager.kafka;

import com.zoho.logs.common.metrics.ExtendedMetricsName;
import com.zoho.logs.common.metrics.MessageMetrics;
import com.zoho.logs.common.metrics.MetricName;

public class MetricFilter {
	public static boolean matches(MessageMetrics.Type type, MetricName metricName) {
		return metricName.getMetricsType().equals(type);
	}
	
	public static boolean matches(MessageMetrics.Type type, String topic, MetricName metricName) {
		if(metricName.getMetricsType().equals(type)){
			// A null topic matches every topic of that type. Otherwise the name is cast to
			// ExtendedMetricsName, so any other MetricName subtype throws ClassCastException.
			if(topic == null){return true;}
			return ((ExtendedMetricsName) metricName).getTopic().equals(topic);
		}
		return false;
	}
}
