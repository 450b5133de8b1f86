/*
 * Chooses and obtains log queues, either an in-memory LogLinkedBlockingQueue or a mapped queue
 * from QueueManager. Mapped-queue names come from the calling thread's name, so those methods must
 * run on the thread that will use the queue. getMMapQueue(String) reports failure as null, and the
 * header-config and UDP variants turn that null into an exception.
 */
package com.zoho.logs.manager.queue;

import com.zoho.logs.manager.LogHeaderConf;
import com.zoho.logs.manager.LogManagerUtil;
import com.zoho.logs.manager.queue.mmap.AbstractMMapQueue;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueFactory {

	private static final Logger LOGGER = Logger.getLogger(QueueFactory.class.getName());

	public static LogQueue getLogQueue(int type, String uniqueKey, int queueSize) throws Exception {
		// Only type 2 gets a mapped queue, and only when mapped queues are enabled globally;
		// queueSize bounds the in-memory queue but is only logged for the mapped one.
		if (LogManagerUtil.isMMapQueueNeeded() && type == 2) {
			LOGGER.log(Level.INFO, "Creating MMapQueue for {0} with queue size {1} in dir {2}.",
					new Object[] { uniqueKey, queueSize, QueueManager.getQueueDir() });
			return getMMapQueue(uniqueKey);
		} else {
			LOGGER.log(Level.INFO, "Creating LogLinkedBlockingQueue for {0} with queue size {1}.",
					new Object[] { uniqueKey, queueSize });
			return new LogLinkedBlockingQueue(queueSize);
		}
	}


	public static AbstractMMapQueue getMMapQueue(String queueName) {
		AbstractMMapQueue queue = null;
		try {
			LOGGER.log(Level.INFO, " Creating MMapQueue, QueueDir : {0} : QueueName : {1} : ThreadName: {2}",
					new Object[] { QueueManager.getQueueDir(), queueName, Thread.currentThread().getName() });
			// Any exception is logged and swallowed, which leaves null for the caller to check.
			queue = QueueManager.getMMapQueue(queueName);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Exceptio while getting MMApqueue for queueName " + queueName + " and the exception is", e);
		}
		return queue;
	}

    public static AbstractMMapQueue getMMapQueue(LogHeaderConf logHeaderConf) throws Exception{
    	AbstractMMapQueue queue = null;
        // When the header config needs no queue, or mapped queues are off, this returns null
        // without reading the thread name.
        if(isMMAPQueueNeeded(logHeaderConf)) {
            	String thread = Thread.currentThread().getName();
            	String[] threadParts = thread.split("-");
            	// Uses the last hyphen-separated part of the thread name, so "pool-3-thread-7"
            	// gives "7"; a name with no hyphen is used whole.
            	String queueName = String.valueOf(threadParts[threadParts.length-1]);
            	if(logHeaderConf.getSource().equals("WEBSOCKET")) {
            		// The "+" prefix keeps WEBSOCKET queues apart from other queues with the same
            		// suffix, for example "+7" versus "7".
            		queueName = "+"+ queueName;
            	}
            	queue = getMMapQueue(queueName);
              	// Throws if getMMapQueue failed and returned null; the cause is logged there.
              	if (queue == null) {
              		throw new Exception("Unable to create MMapQueue " + queueName);
              	}
              	LOGGER.log(Level.INFO,"Queue {0} is provided for {1}",new Object[]{queue.getName(),thread});
        }

        return queue;
    }

    public static AbstractMMapQueue getMMapQueueForUDP() throws Exception  {
            String threadName = Thread.currentThread().getName();
    		String[] parts = threadName.split("-");
    		// Expects a thread name such as "host:514-3", where the part after the first hyphen
    		// gives the queue name "-3" and the number after the colon in the first part gives
    		// source port 514. A name without a hyphen or a colon, or with a non-numeric port,
    		// throws.
    		String queueName = "-"+parts[1];
    		AbstractMMapQueue queue = getMMapQueue(queueName);
    		if (queue == null) {
    			throw new Exception("Unable to create MMapQueue " + queueName);
    		}
    		queue.setSourcePort(Integer.parseInt(parts[0].split(":")[1]));
        	LOGGER.log(Level.INFO,"Queue {0} is provided for {1}",new Object[]{queue,Thread.currentThread().getName()});
            return queue;
    }

    public static boolean isMMAPQueueNeeded(LogHeaderConf logHeaderConf) {
    	return logHeaderConf.isQueueNeeded() && LogManagerUtil.isMMapQueueNeeded();
    }
}
