/*
 * Runs agent tasks on one shared scheduled thread pool, sized from agent config at class load.
 * Every submitted task is wrapped so that an exception is logged instead of escaping. A shutdown
 * hook queues a last metrics send and stats update on the same pool and prints the queue metrics.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.thread.AppScheduledThreadPoolExecutor;
import com.zoho.logs.common.util.thread.ThreadUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentScheduleManager {

    private static final Logger LOGGER = Logger.getLogger(AgentScheduleManager.class.getName());

    /**
     * Read once when the class loads; later config changes do not resize the pool.
     */
    private static final int POOL_SIZE = AgentConfigManager.getAgentExecutorSize();
    private static final String POOL_NAME = "ZLogsAgent";
    private static final ScheduledThreadPoolExecutor EXECUTOR = new AppScheduledThreadPoolExecutor(POOL_NAME, POOL_SIZE,
         ThreadUtil.getThreadPoolFactory(POOL_NAME, true));
  
    static {
        // The hook only queues sendMetrics and updateStats and returns without waiting for them.
        // printNonEmptyQueueMetrics runs directly on the hook thread.
        Runtime.getRuntime().addShutdownHook(new Thread() {
          @Override
          public void run() {
            AgentScheduleManager.execute(LogAPI::sendMetrics);
            AgentScheduleManager.execute(AgentMetrics::updateStats);
            LogAPI.printNonEmptyQueueMetrics();
            LOGGER.log(Level.INFO,"Shutdown hook called");
          }
        });
    }
   
    public static ScheduledFuture<?> schedule(Runnable runnable,long delay, TimeUnit timeUnit){
      return EXECUTOR.schedule(() -> safeRun(runnable), delay, timeUnit);
    }
    
    public static void execute(Runnable runnable){
      EXECUTOR.execute(() -> safeRun(runnable));
    }

    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
                                                            TimeUnit unit) {
      // With fixed-delay scheduling, a task that throws would get no further runs. safeRun catches
      // the exception, so the task keeps being rescheduled.
      return schedule0(() -> safeRun(command), initialDelay, delay, unit);
    }

    private static ScheduledFuture<?> schedule0(Runnable command, long initialDelay, long delay, TimeUnit unit) {
      return EXECUTOR.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
    
    /**
     * Only Exception is caught; an Error still ends the task.
     */
    private static void safeRun(Runnable runnable){
      try{
        runnable.run();
      }catch(Exception exp){
        LOGGER.log(Level.SEVERE,"Exception caught while excecuting scheduler. Runnable Info - "+runnable, exp);
      }
    }
}
