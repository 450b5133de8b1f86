/*
 * Target that sends each serialized log as one UDP datagram. Host and port are static, read from
 * AgentConfigManager when the class loads and replaced on config notification, so every instance
 * sends to the same place. rotate0 only closes the socket; because rotate marks the target closed,
 * the next send reopens through openIfNeeded with a freshly resolved address. A notification with
 * a changed host or port closes and reopens this instance's socket at once.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPTarget extends Target {
    /**
     * Logs whose serialized form is larger than this are shortened by Target.send before send0.
     */
    public static final int MAX_SIZE = 61440;

    private static String host = AgentConfigManager.getUDPHost();
    private static int port = AgentConfigManager.getUDPPort();

    // Static too, so the target that re-resolves it after a change moves the others with it.
    private static InetAddress address;
    private DatagramSocket ds;

    public UDPTarget(ProjectServiceLogTypeNames idKey, AgentConfig agentConfig) {
        super(idKey, agentConfig);
        subscribeForNotification();
    }

    @Override
    public void open0() throws IOException {
        // The host is resolved on every open, so a changed host takes effect at the next reopen.
        address = InetAddress.getByName(host);
        if (ds == null || ds.isClosed() == true) {
            ds = new DatagramSocket();
        }
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws Exception {
        if (ds != null) {
            ds.close();
        }
    }

    @Override
    public int getMaxSizeSupported() {
        return MAX_SIZE;
    }

    @Override
    public boolean send0(byte[] bytes, ZLMap log) throws IOException {
        // Reads the static address and port at send time, so updates from any instance apply here
        // too.
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
        ds.send(packet);
        return true;
    }

    @Override
    protected boolean rotate0() {
        try {
            // Close errors are ignored; the socket is recreated by open0 on the next send.
            close();
        } catch (Exception ex) {
        }
        return true;
    }

    @Override
    protected boolean processNotification() {
        // An unchanged host and port leaves the socket alone.
        if (AgentConfigManager.getAgentDynamicConfig().udpServerInfo.ip.equals(host)
                && AgentConfigManager.getAgentDynamicConfig().udpServerInfo.port == port) {
            return true;
        }
        host = AgentConfigManager.getAgentDynamicConfig().udpServerInfo.ip;
        port = AgentConfigManager.getAgentDynamicConfig().udpServerInfo.port;
        try {
            // Errors while reopening are ignored and the new host and port are kept.
            close();
            open0();
        } catch (Exception ex) {
        }
        return true;
    }
}
