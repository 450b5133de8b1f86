/*
 * Target that writes nothing: open, rotate, flush and close are empty, and each send only marks
 * the failure meter for the log type.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;

public class DiscardingTarget extends Target {

	public DiscardingTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig) {
		super(idKey, agentConfig);
	}

	@Override
	protected void open0() {
	}

	@Override
	protected boolean send0( byte[] bytes,ZLMap log) {
		AgentMetrics.markMeterFailure(idKey.logTypeName, (Long) log.get("_zl_received_time"));
		// Returns true, so the caller sees the log as sent even though it is discarded.
		return true;
	}

	@Override
	protected boolean rotate0() {
		return true;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
