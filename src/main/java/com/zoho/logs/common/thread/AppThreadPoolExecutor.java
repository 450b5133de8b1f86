/*
 * Runs tasks on a ThreadPoolExecutor with a bounded array queue and threads from ThreadUtil's
 * factory for the pool name, and registers itself with AppThreadPoolStats under that name. With
 * blockOnRejection, a full queue makes the submitting thread wait for room. With maintainTaskList,
 * beforeExecute and afterExecute keep a synchronized list of running tasks that getTasks exposes.
 * Every size change goes through setPoolSize, which sets core and maximum to the same value.
 */
package com.zoho.logs.common.thread;

import com.zoho.logs.common.util.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppThreadPoolExecutor extends ThreadPoolExecutor {
    
    private List<Runnable> currentTasks = Collections.synchronizedList(new ArrayList<Runnable>());
    private boolean maintainTaskList,blockOnRejection;
    private String poolName;
    
    private static class OfferBlockedArrayBlockingQueue<E> extends ArrayBlockingQueue<E> {

        public OfferBlockedArrayBlockingQueue(int capacity) {
            super(capacity);
        }

        /**
         * ThreadPoolExecutor.execute adds a thread beyond the core size, or rejects the task, only
         * when offer returns false. Making offer block with put means a full queue stalls the
         * caller instead. False comes back only if the caller is interrupted while waiting, and
         * its interrupt flag is then set again.
         */
        @Override
        public boolean offer(E e) {
            try {
                put(e);
                return true;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
    
    public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean maintainTaskList, boolean blockOnRejection, boolean preStartCoreThreads){
        // Threads above the core size are reclaimed after 10 seconds idle.
        super(corePoolSize,maximumPoolSize,10, TimeUnit.SECONDS, blockOnRejection? new OfferBlockedArrayBlockingQueue<java.lang.Runnable>(queueSize) : new ArrayBlockingQueue<java.lang.Runnable>(queueSize) , ThreadUtil.getThreadPoolFactory(poolName));
        if(preStartCoreThreads) {
            super.prestartAllCoreThreads();
        }
        this.poolName = poolName;
        this.maintainTaskList = maintainTaskList;
        this.blockOnRejection = blockOnRejection;
        // Registration is keyed by pool name, so a later pool with the same name replaces this one
        // in the stats map.
        collectMetrics(poolName,this);
    }
    
    public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean maintainTaskList, boolean blockOnRejection){
        this(corePoolSize, maximumPoolSize, queueSize, poolName, maintainTaskList, blockOnRejection, false);
    }

    public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName, boolean preStartCoreThreads) {
        this(corePoolSize, maximumPoolSize, queueSize, poolName, false, false, preStartCoreThreads);
    }
    public AppThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize, String poolName){
        this(corePoolSize, maximumPoolSize, queueSize, poolName,false,false,false);
    }
    
    private static void collectMetrics(String poolName,AppThreadPoolExecutor appThreadPoolExecutor){
        AppThreadPoolStats.addExecutor(poolName, appThreadPoolExecutor);
    }
    
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (maintainTaskList){
            // With submit, r is the FutureTask wrapper rather than the caller's object.
            // afterExecute removes it by equals, one entry per finished run.
            currentTasks.add(r);
        }
    }
    
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (maintainTaskList){
            currentTasks.remove(r);
        }
        
    }
    
    @Override
    @Deprecated
    public void setCorePoolSize(int poolsize) {
        setPoolSize(poolsize);
    }
    
    @Override    
    @Deprecated
    public void setMaximumPoolSize(int poolsize){
        setPoolSize(poolsize);
    }
    
    /**
     * The order never sets core above maximum, which ThreadPoolExecutor refuses. Growing from 4 to
     * 8 raises maximum first, and shrinking from 8 to 2 lowers core first; either way both end
     * equal.
     */
    public void setPoolSize(int poolsize) {
        if(poolsize > getMaximumPoolSize()) {
            super.setMaximumPoolSize(poolsize);
            super.setCorePoolSize(poolsize);
        } else {
            super.setCorePoolSize(poolsize);
            super.setMaximumPoolSize(poolsize);
        }
    }
    
    /**
     * This is a read-only live view over the synchronized list, not a copy. It stays empty unless
     * maintainTaskList was set.
     */
    public List<Runnable> getTasks(){
        return Collections.unmodifiableList(currentTasks);
    }
    
    public boolean isTaskListMaintained(){
        return maintainTaskList;
    }
    
    public boolean isBlockOnRejection(){
        return blockOnRejection;
    }

    public String getPoolName() {
        return poolName;
    }

    public boolean isQueueFull() {
        return getQueue().remainingCapacity() <= 0;
    }


}
