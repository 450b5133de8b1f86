/*
 * Port operation of type 2 that is never treated as UDP and has no connection workers. Starting it
 * only launches a ConnectionBoss thread for the given connection, named after the connection's
 * display string.
 */
package com.zoho.logs.manager.communication;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectToAPort extends PortOperation {

    private static final Logger LOGGER = Logger.getLogger(ConnectToAPort.class.getName());

    public ConnectToAPort(PortOptions options) {
        this.options = options;
        this.operationType = 2;
    }

    @Override
    public boolean isUDPConnectionProcessor() {
        return false;
    }

    @Override
    public ConnectionWorker getConnectionWorker(int index) {
        // Every index gives null, because this operation creates no connection workers.
        return null;
    }

    @Override
    public void start(ConnectionInfo connInfo) {
        initBossThreadForTail(connInfo);
    }

    public void initBossThreadForTail(ConnectionInfo connInfo) {

        String displayStr = "ConnectionBoss for Tail:" +  connInfo.getDisplayStr();
        ConnectionBoss listener = new ConnectionBoss(connInfo);
        Thread socketAcceptThread = LogsThreadFactory.createThread(displayStr, listener);
        socketAcceptThread.start();

        LOGGER.log(Level.INFO, "BossThread-Tail Started for {0}", connInfo.getDisplayStr());
    }
}
