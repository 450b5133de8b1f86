/*
 * Derives a writer executor name from the calling thread's own name rather than from a counter, so
 * each numbered pool thread always maps to the same executor. The thread counts per transport are
 * only stored and reported. Executors are built the same way as in the round-robin factory and
 * share the given delegator.
 */
package com.zoho.logs.manager.executor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadBasedLMWriterFactoryImpl implements LogManagerWriterFactory {

    private static final Logger LOGGER = Logger.getLogger(ThreadBasedLMWriterFactoryImpl.class.getName());
    /**
     * Protected so that subclasses can reach it. This one delegator is handed to every executor
     * this factory creates.
     */
    protected LogManagerWriterDelegator writerDelegator;
    private int numOfTCPThreads;
    private int numOfUDPThreads;
    private int numOfWebsocketThreads;

    public ThreadBasedLMWriterFactoryImpl(int numOfThreadsForUDP, int numOfTCPThreads, int numOfWebsocketThreads, LogManagerWriterDelegator writerDelegator) {
        this.numOfTCPThreads = numOfTCPThreads;
        this.numOfUDPThreads = numOfThreadsForUDP;
        this.numOfWebsocketThreads = numOfWebsocketThreads;
        this.writerDelegator = writerDelegator;
    }


    @Override
    public int getNumOfExecutorThreadsTCP() {
        return this.numOfTCPThreads;
    }

    @Override
    public String getNextWriterExecutorName(int type) {
        // Example: a thread named "pool-1-thread-3" splits into ["pool","1","thread","3"]. The
        // last part, "3", becomes the name "3" for type 1 and "-3" for type 2.
        String threadName = Thread.currentThread().getName();
        try {
            String threadNumber;
            if(threadName.contains("-")){// use the trailing number of the current thread's name
                String[] threadParts = threadName.split("-");
                threadNumber = String.valueOf(threadParts[threadParts.length-1]);
            }else{
                threadNumber = threadName;
            }
            Integer.parseInt(threadNumber);//check to avoid any other threads created other than defined threads
            String name = null;
            // Type 1 gives the bare number and type 2 adds the "-" prefix. Any other type leaves
            // name null, and that null is logged and returned rather than replaced by the default.
            switch (type) {
                case 1:
                    name = threadNumber;
                    break;
                case 2:
                    name = "-"+threadNumber;
                    break;
                default:
                    break;
            }
            LOGGER.log(Level.INFO, "Index for Executor is {0} from thread name {1}.", new Object[]{name, threadName});
            return name;
        }catch (NumberFormatException ex){
            LOGGER.log(Level.WARNING, "Number format exception while casting the thread:{0}", threadName);
        }catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while returning index for {0} i.e {1}", new Object[]{threadName, ex});
        }
        return "1";  //Default to 1, so that we dont set null for exceptions
    }

    @Override
    public LogManagerWriterExecutor createLogManagerWriterExecutor(String executorName, boolean isAgentWriter) {
        LOGGER.log(Level.INFO, "Creating worker with executorName {0} from {1}.", new Object[]{executorName, LogManagerWriterImpl.class});
        return new LogManagerWriterExecutor(executorName, new LogManagerWriterImpl(executorName, isAgentWriter), false, writerDelegator);
    }

    @Override
    public int getNumOfExecutorThreadForUDP() {
        return this.numOfUDPThreads;
    }

    @Override
    public int getNumOfExecutorThreadForWebsocket() {
        return this.numOfWebsocketThreads;
    }
}
