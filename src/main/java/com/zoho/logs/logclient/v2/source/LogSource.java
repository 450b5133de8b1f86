/*
 * Base for log entry points: log() updates metrics, then delegates to the subclass's log0 and
 * counts a false result as a drop. It extends ConfigNotifier but by default ignores configuration
 * notifications.
 */
package com.zoho.logs.logclient.v2.source;

import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.io.IOException;
import java.util.Collections;

public abstract class LogSource extends ConfigNotifier {

	protected final ProjectServiceLogTypeNames idKey;

	private Counter messageCounter;

	private final Counter messageDropMetrics;

	protected LogSource(ProjectServiceLogTypeNames idKey) {
		this.idKey = idKey;
		// Both counters use auto-remove false, so they stay registered while idle; the source
		// counter is keyed by the concrete subclass name.
		messageCounter = AgentMetricsRegistry.getOrAddCounter("LogSource", getClass().getSimpleName(), "count", Collections.singletonMap("id", idKey), false);
		messageDropMetrics = AgentMetricsRegistry.getOrAddCounter("MessageDrop", "QueueFull", "count", Collections.singletonMap("id", idKey), false);
	}

	public boolean log(ZLMap log) throws IOException {
		// The success meter is marked before log0 runs, and a false result then also marks
		// failure; the map must hold a Long under _zl_received_time.
		AgentMetrics.markMeterSuccess(idKey.logTypeName, (Long) log.get("_zl_received_time"));
		messageCounter.inc();
		if (log0(log)) {
			return true;
		}
		AgentMetrics.markMeterFailure(idKey.logTypeName, (Long) log.get("_zl_received_time"));
		messageDropMetrics.inc();
		return false;
	}

	protected abstract boolean log0(ZLMap log) throws IOException;

	@Override
	protected boolean processNotification() {
		return false;
	}

	public void closeSource() {
	};
	
	public String getIdkeyAsString() {
		return idKey.toString();
	}
}
