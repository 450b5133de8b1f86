/*
 * Base for port setups, holding the options, the operation type and a running status that starts
 * at RUNNING. Subclasses supply start, the UDP check and worker lookup.
 */
package com.zoho.logs.manager.communication;

public abstract class PortOperation {
    /**
     * RUNNING and LISTEN_OPERATION share the value 1 but go into separate fields, so they are
     * never compared with each other.
     */
    public static final int RUNNING = 1;
    public static final int STOP = 0;
    public static final int LISTEN_OPERATION = 1;
    public static final int CONNECT_OPERATION = 2;


    protected PortOptions options;
    protected int operationType;
    private int runningStatus = RUNNING;

    public abstract void start(ConnectionInfo connInfo) throws Exception;
    public abstract boolean isUDPConnectionProcessor();
    public abstract ConnectionWorker getConnectionWorker(int index);

    public PortOptions getPortOptions() {
        return options;
    }

    public int getRunningStatus() {
        return runningStatus;
    }

    public void setRunningStatus(int runningStatus) {
        this.runningStatus = runningStatus;
    }

    /**
     * Returns the field that subclass constructors set; ListenOnAPort overrides this and returns
     * its constant directly.
     */
    public int getOperationType() {
        return operationType;
    }
}
