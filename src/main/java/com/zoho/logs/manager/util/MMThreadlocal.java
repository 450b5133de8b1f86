/*
 * Gives each thread its own UDP mmap queue and matching metrics timer, both created on the
 * thread's first getUDPQueue call. The static helpers work on the calling thread's
 * ThreadQueueInfo, so timing only starts counting after getUDPQueue has run on that thread. Before
 * then getUDPQueueProcessTimer returns null and the start and stop calls do nothing.
 */
package com.zoho.logs.manager.util;

import com.zoho.logs.common.metrics.LogTimer;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.manager.queue.QueueFactory;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;

import java.util.HashMap;
import java.util.logging.Logger;

public class MMThreadlocal {

    private static final Logger LOGGER = Logger.getLogger(MMThreadlocal.class.getName());

    /**
     * Each thread starts with an empty ThreadQueueInfo, with no queue and no timer.
     */
    protected static final ThreadLocal<ThreadQueueInfo> MM_THREADLOCAL = new ThreadLocal<ThreadQueueInfo>() {
        @Override
        protected ThreadQueueInfo initialValue() {
            ThreadQueueInfo th = new ThreadQueueInfo();
            return th;
        }
    };

    public static AbstractMMapQueue getUDPQueue() throws Exception {
        return MM_THREADLOCAL.get().getUDPQueue();
    }

    /**
     * Returns null on a thread that has not yet called getUDPQueue.
     */
    public static Timer getUDPQueueProcessTimer() {
        return MM_THREADLOCAL.get().getUDPProcessTimer();
    }

    public static void udpProcessTimerStart() {
        MM_THREADLOCAL.get().timerStart();
    }

    public static void udpProcessTimerStop() {
        MM_THREADLOCAL.get().timerStop();
    }

    protected static class ThreadQueueInfo {

        protected LogTimer udpProcessToQueue;
        protected Timer.Context udpProcessToQueueContext; 
        protected AbstractMMapQueue udpQueue;

        public ThreadQueueInfo() {
        }

        /**
         * Reading the source's queue through getUDPQueue creates it on the source first if it has
         * none yet.
         */
        public ThreadQueueInfo(ThreadQueueInfo clone) throws Exception {
            setUDPQueue(clone.getUDPQueue());
            setUDPProcessTimer(clone.getUDPProcessTimer());
        }

        public AbstractMMapQueue getUDPQueue() throws Exception {
            if (udpQueue == null) {
                // The UDP queue is created lazily, only when it is first requested.
                setUDPQueue(QueueFactory.getMMapQueueForUDP());
                // The timer is registered under UDP, Incoming and the queue's name, so it needs
                // the queue set on the line above.
                setUDPProcessTimer((LogTimer) AgentMetricsRegistry.getOrAddTimer("UDP", "Incoming", udpQueue.getName(), new HashMap<>(), false));
            }
            return udpQueue;
        }

        private void setUDPQueue(AbstractMMapQueue udpQueue) {
            this.udpQueue = udpQueue;
        }

        public LogTimer getUDPProcessTimer() {
            return udpProcessToQueue;
        }

        private void setUDPProcessTimer(LogTimer udpProcessToQueue) {
            this.udpProcessToQueue = udpProcessToQueue;
            // Automatic removal when the timer has no counts is switched off for the UDP timer.
            udpProcessToQueue.setAutoRemoveOnNoCounts(false);
        }
        
        public void timerStart() {
            if(udpProcessToQueue != null) {
                // The context is kept for timerStop; starting again before stopping overwrites the
                // earlier context.
                udpProcessToQueueContext = udpProcessToQueue.time();
            }
        }
        
        public void timerStop() {
            // Nothing happens if timerStart never found a timer on this thread.
            if(udpProcessToQueueContext != null) {
                udpProcessToQueueContext.stop();
            }
        }

    }

}
