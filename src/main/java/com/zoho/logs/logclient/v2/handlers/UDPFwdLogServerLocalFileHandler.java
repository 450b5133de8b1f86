/*
 * Extends the local log-file handler so each application log record is also forwarded over UDP.
 * publish converts the record into a ZLMap and stores it as the record's only parameter before
 * handing it to the parent. The overridden format fills default fields, sends the map through a
 * lazily created UDPTarget and then returns the parent's formatting. Forwarding is skipped in
 * local or external mode or when send.agent.logs is false, and send errors are ignored so the
 * parent's formatting still runs.
 */
package com.zoho.logs.logclient.v2.handlers;

import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.logger.ApplicationLogHandler;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LogServerLocalFileHandler;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.target.UDPTarget;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.LogRecord;

public class UDPFwdLogServerLocalFileHandler extends LogServerLocalFileHandler {

    /**
     * Read once when the class loads; used only as defaults when a log lacks its own service or
     * orgname.
     */
    public static final String SERVICE_NAME = AgentConfigManager.AGENT_CONFIG.getString("service.name");
    public static final String ORG_NAME = AgentConfigManager.AGENT_CONFIG.getString("project.name");
    /**
     * Guards only the one-time creation of udpTarget.
     */
    private final CloseableLock lock = new CloseableLock(new ReentrantLock());
    private UDPTarget udpTarget;


    public UDPFwdLogServerLocalFileHandler() throws IOException, SecurityException {
    }

    @Override
    public synchronized void publish(LogRecord record) {
        ZLMap formattedMap = ApplicationLogHandler.getAsZLMap(record, record.getThrown(), null);
        // Replaces any parameters the record already had.
        record.setParameters(new Object[]{formattedMap});
        super.publish(record);
    }

    @Override
    protected String format(ZLMap log) {
        // Must run before sending, because the metric call in sendViaUDP reads _zl_received_time,
        // which this step fills from _zl_timestamp when missing.
        updateDefaultFields(log);
        sendViaUDP(log);
        return super.format(log);
    }

    /**
     * The outer null check skips the lock once the target exists; the inner check stops two
     * threads that both saw null from each building a target.
     */
    private UDPTarget getUdpTarget() {
        if (udpTarget == null)
            try (CloseableLock.ResourceLock resourceLock = lock.lock()) {
                if (udpTarget == null) {
                    ProjectServiceLogTypeNames idKey = new ProjectServiceLogTypeNames(AgentConfigManager.AGENT_CONFIG.getString("project.name"), AgentConfigManager.AGENT_CONFIG.getString("service.name"), "application");
                    udpTarget = new UDPTarget(idKey, AgentConfigManager.AGENT_CONFIG);
                }
            }
        return udpTarget;
    }

    private void sendViaUDP(ZLMap log) {
        // Any one of these conditions is enough to skip sending, and the success metric is then
        // not marked either.
        if (AgentConfigManager.isLocal() || !AgentConfigManager.AGENT_CONFIG.getBoolean("send.agent.logs") || AgentConfigManager.isExternal()) {
            return;
        }
        try {
            getUdpTarget().send(log);
            // Marked only when send returns normally, so a failed send is not counted.
            AgentMetrics.markMeterSuccess("application", (Long) log.get("_zl_received_time"));
        } catch (Exception e) {
            ;//Not need to handle the exception
        }
    }

    /**
     * Only logtype is always overwritten; every other field is filled only when the log does not
     * already carry it.
     */
    private void updateDefaultFields(ZLMap log) {
        log.put("logtype", "application");
        if (!log.contains("account")) {
            log.put("account", CommonUtil.getHostAccount());
        }
        if (!log.contains("_zl_host")) {
            log.put("_zl_host", CommonUtil.getHostIpAddress());
        }
        if (!log.contains("_zl_received_time")) {
            log.put("_zl_received_time", (Long) log.get("_zl_timestamp"));
        }
        if (!log.contains("service")) {
            log.put("service", SERVICE_NAME);
        }
        if (!log.contains("orgname")) {
            log.put("orgname", ORG_NAME);
        }
    }
}
