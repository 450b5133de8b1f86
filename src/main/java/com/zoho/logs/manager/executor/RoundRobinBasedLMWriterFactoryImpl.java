/*
 * Picks writer executor names by rotating per-transport counters, and builds writer executors that
 * all share one delegator. TCP names are the bare index that NumberUtil.getRoundRobinIndex derives
 * from the TCP counter and TCP thread count. UDP names use their own counter and count, with a
 * leading "-" so that UDP index 3 ("-3") stays distinct from TCP index 3 ("3"). No websocket
 * threads are reported in this mode.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.util.NumberUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoundRobinBasedLMWriterFactoryImpl implements LogManagerWriterFactory {

    private static final Logger LOGGER = Logger.getLogger(RoundRobinBasedLMWriterFactoryImpl.class.getName());
    private LogManagerWriterDelegator writerDelegator;
    /**
     * Each transport has its own atomic counter, so concurrent callers advance the TCP and UDP
     * rotations independently without locking.
     */
    private AtomicInteger roundRobinCountTcp = new AtomicInteger();
    private AtomicInteger roundRobinCountUDP = new AtomicInteger();
    private int numOfTCPThreads;
    private int numOfThreadsForUDP;

    public RoundRobinBasedLMWriterFactoryImpl(int numOFThreadsUDP, int numOfTCPThreads, LogManagerWriterDelegator writerDelegator) {
        this.numOfTCPThreads = numOfTCPThreads;
        this.numOfThreadsForUDP = numOFThreadsUDP;
        this.writerDelegator = writerDelegator;
    }

    @Override
    public int getNumOfExecutorThreadsTCP() {
        return this.numOfTCPThreads;
    }

    @Override
    public String getNextWriterExecutorName(int type) {
        // type 2 is UDP; UDP executor names carry a leading "-"
        if(type == 2){
            return "-"+NumberUtil.getRoundRobinIndex(roundRobinCountUDP, this.numOfThreadsForUDP);
        }else {
            // Any type other than 2 takes the TCP rotation, including types this factory has no
            // threads for.
            return String.valueOf(NumberUtil.getRoundRobinIndex(roundRobinCountTcp, this.numOfTCPThreads));
        }
    }

    @Override
    public LogManagerWriterExecutor createLogManagerWriterExecutor(String executorName, boolean isAgentWriter) {
        LOGGER.log(Level.INFO, "Creating worker with id {0} from {1}.", new Object[]{executorName, LogManagerWriterImpl.class});
        return new LogManagerWriterExecutor(executorName, new LogManagerWriterImpl(executorName, isAgentWriter), false, writerDelegator);
    }

    @Override
    public int getNumOfExecutorThreadForUDP() {
        return this.numOfThreadsForUDP;
    }

    @Override
    public int getNumOfExecutorThreadForWebsocket() {
        // This mode has no websocket executor threads.
        return 0;
    }
}
