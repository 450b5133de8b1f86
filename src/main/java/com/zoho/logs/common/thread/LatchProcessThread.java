/*
 * Wraps a task as a Runnable that runs the subclass's execute and then counts down a shared
 * CountDownLatch. A thread awaiting the latch can thus tell when all such tasks have finished,
 * whether they succeeded or failed.
 */
package com.zoho.logs.common.thread;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LatchProcessThread implements Runnable{
    
    CountDownLatch latch;
    String threadName;
    private static final Logger LOGGER = Logger.getLogger(LatchProcessThread.class.getName());
    public LatchProcessThread(String name, CountDownLatch latch){
        this.threadName = name;
        this.latch = latch;
    }
    
    /**
     * Exceptions from execute are logged, not rethrown. The finally block counts down even when an
     * Error escapes, so a failed task still counts toward the latch.
     */
    @Override
    public void run() {
        try{            
            LOGGER.log(Level.FINER,"{0} task initiated",threadName);
            execute();
            LOGGER.log(Level.FINE,"{0} task completed successfully"
                    ,threadName);
        }
        catch(InterruptedException ex){
            LOGGER.log(Level.INFO,"{0} interrupted",threadName);
            }
        catch(Exception e){
            LOGGER.log(Level.INFO,threadName+" task failed with exception "
                    ,e);
            }
        finally{
            latch.countDown();
        }            
    }
    
    /**
     * called form run method
     * @throws Exception
     */
    public abstract void execute() throws Exception;

}
