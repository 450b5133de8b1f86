/*
 * LogSource that offers logs to a RoutingUnit and, on a config notification, retires itself when
 * the transport mechanism for its id key has changed.
 */
package com.zoho.logs.logclient.v2.source;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.target.RoutingUnit;

import java.io.IOException;
import java.util.Objects;

public class LogSourceInternal extends LogSource {

	private final RoutingUnit routingUnit;

	public LogSourceInternal(ProjectServiceLogTypeNames idKey, RoutingUnit routingUnit) {
		super(idKey);
		subscribeForNotification();
		this.routingUnit = Objects.requireNonNull(routingUnit);
	}

	@Override
	protected boolean log0(ZLMap log) throws IOException {
		return routingUnit.offer(log);
	}

	@Override
	protected boolean processNotification() {
		AgentConfig.TransportMechanism newTransPortMechanism = AgentConfigManager.getTransportMechanism(idKey);
		// On a change the routing unit is flagged for cleaning and the source is removed from
		// LogAPI; the notification is reported as handled either way.
		if (!routingUnit.getTransportMechanism().equals(newTransPortMechanism)) {
			routingUnit.setCleaner(true);
			LogAPI.removeSource(idKey);
		}
		return true;
	}
	
	@Override
	public void closeSource() {
		// Closing only flags the routing unit for cleaning.
		routingUnit.setCleaner(true);
	}
}
