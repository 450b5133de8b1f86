/*
 * Runs a listening port as a set of worker threads and boss threads that all share this object.
 * The constructor sizes the worker array from the options, and start checks the options, then
 * launches every worker, then every boss. So each worker slot is filled before any boss thread
 * starts. The stop and start UDP methods toggle the inherited running status: stopping asks each
 * boss to stop, and starting runs start again.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.manager.LogConnectionProcessor;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListenOnAPort extends PortOperation {
    private static final Logger LOGGER = Logger.getLogger(ListenOnAPort.class.getName());

    /**
     * Sized once in the constructor from the worker count and filled slot by slot in
     * initWorkerThreads.
     */
    private ConnectionWorker[] connWorkerArr;
    private ConnectionBoss[] connBoss;

    /**
     * This offset and workerIndex change only the numbers in thread names, while array slots still
     * begin at 0. For example, bossIndex 2 with 3 bosses on port 514 gives names ending 514-2,
     * 514-3 and 514-4, stored in slots 0, 1 and 2.
     */
    private int bossIndex = 0;
    private int workerIndex = 0;

    public ListenOnAPort(PortOptions options) {
        this(options, 0, 0);
    }

    public ListenOnAPort(PortOptions options, int bossIndex) {
        this(options, bossIndex, 0);
    }

    public ListenOnAPort(PortOptions options, int bossIndex, int workerIndex) {
        this.options = options;
        this.connWorkerArr = new ConnectionWorker[options.getNumOfWorkerThreads()];
        this.operationType = PortOperation.LISTEN_OPERATION;
        this.bossIndex = bossIndex;
        this.workerIndex = workerIndex;
    }

    /**
     * Returns true only when the handler's processor exists and reports the UDP data type; a null
     * processor gives false.
     */
    public boolean isUDPConnectionProcessor() {
        LogConnectionProcessor processor = this.options.getHandler().getProcessor();
        if(processor == null) {
            return false;
        }
        if(processor.getDataType() == LogConnectionHandler.DATA_TYPE_UDP) {
            return true;
        }
        return false;
    }

    @Override
    public ConnectionWorker getConnectionWorker(int index) {
        return connWorkerArr[index];
    }

    @Override
    public int getOperationType() {
        return PortOperation.LISTEN_OPERATION;
    }

    @Override
    public void start(ConnectionInfo connInfo) throws Exception {
        options.checkValues();
        initWorkerThreads();
        initBossThreads();
    }

    private void initBossThreads() {
        LOGGER.log(Level.INFO, "Initiatilizing boss threads:{0}", options.getNumOfBossThreads());
        connBoss = new ConnectionBoss[options.getNumOfBossThreads()];
        int j = 0;
        for(int i=bossIndex; i<options.getNumOfBossThreads()+bossIndex; i++, j++) {
            String displayStr = "ConnectionBoss:"+options.getPort()+"-"+i;
            ConnectionBoss listener = new ConnectionBoss(this);
            Thread socketAcceptThread = LogsThreadFactory.createThread(displayStr, listener);
            socketAcceptThread.start();
            connBoss[j] = listener;
        }
    }

    public void initWorkerThreads() throws Exception {
        LOGGER.log(Level.INFO, "Initiatilizing worker threads:{0}", options.getNumOfWorkerThreads());
        int j = 0;
        for(int i=workerIndex; i<options.getNumOfWorkerThreads()+workerIndex; i++, j++) {
            String displayStr = "ConnectionWorker:"+options.getPort()+"-"+i;
            connWorkerArr[j] = new ConnectionWorker(this, displayStr);
            Thread thread = LogsThreadFactory.createThread(displayStr, connWorkerArr[j]);
            thread.start();
        }
    }

    /**
     * Tries every boss even after one throws. The status becomes STOP only when none failed,
     * otherwise it is left unchanged and false is returned. This must follow start, since connBoss
     * is only created there.
     */
    public boolean stopListeningUdp() {
        boolean isFailed = false;
        for(int i=0; i<connBoss.length; i++) {
            try{
                connBoss[i].stopListining();
            } catch(IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while closing", e);
                isFailed = true;
            }
        }
        if(isFailed) {
            return false;
        } else {
            this.setRunningStatus(PortOperation.STOP);
            return true;
        }
    }

    /**
     * Sets RUNNING before start, which refills the existing worker array with new threads and
     * builds a new boss array.
     */
    public boolean startListeningUdp() throws Exception {
        this.setRunningStatus(PortOperation.RUNNING);
        start(null);
        return true;
    }
}
