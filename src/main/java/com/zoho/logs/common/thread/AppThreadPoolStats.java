/*
 * Keeps a process-wide registry of thread pools by name, which AppThreadPoolExecutor's
 * constructors fill through addExecutor. It turns the registry into a JSON array of per-pool size
 * and queue figures for reporting.
 */
package com.zoho.logs.common.thread;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class AppThreadPoolStats {
    
    /**
     * A concurrent map, so pools may be registered while stats are being read.
     */
    private static final Map<String, ThreadPoolExecutor> POOL_NAME_VS_EXECUTORS = new ConcurrentHashMap<>();
    
    /**
     * A repeated name replaces the earlier executor, so only the last pool registered under a name
     * is reported.
     */
    public static void addExecutor(String poolName, ThreadPoolExecutor exe){
        POOL_NAME_VS_EXECUTORS.put(poolName, exe);
    }
    
    /**
     * Read-only live view of the registry; later registrations show through it.
     */
    public static Map<String, ThreadPoolExecutor> getPoolNameVsExecutors(){
        return Collections.unmodifiableMap(POOL_NAME_VS_EXECUTORS);
    }
    
    /**
     * Each figure is read separately while pools keep running, so one object is not a consistent
     * snapshot. Pools added during the loop may or may not appear, and the order of pools is not
     * defined. Every numeric key also has an underscore-prefixed twin holding
     * StringUtil.getFormattedValue of the same number.
     */
    public static JSONArray getStats(){
        JSONArray containerJson = new JSONArray();
        for (Map.Entry<String, ThreadPoolExecutor> e : POOL_NAME_VS_EXECUTORS.entrySet()) {
            ThreadPoolExecutor executor = e.getValue();
            JSONObject json = new JSONObject();
            json.put("NAME", e.getKey());
            json.put("CORE_SIZE", executor.getCorePoolSize());
            json.put("_CORE_SIZE", StringUtil.getFormattedValue(executor.getCorePoolSize()));
            json.put("ACTIVE_POOL_SIZE", executor.getActiveCount());
            json.put("_ACTIVE_POOL_SIZE", StringUtil.getFormattedValue(executor.getActiveCount()));
            json.put("CURRENT_POOL_SIZE", executor.getPoolSize());
            json.put("_CURRENT_POOL_SIZE", StringUtil.getFormattedValue(executor.getPoolSize()));
            json.put("LARGEST_POOL_SIZE", executor.getLargestPoolSize());
            json.put("_LARGEST_POOL_SIZE", StringUtil.getFormattedValue(executor.getLargestPoolSize()));
            json.put("MAX_POOL_SIZE", executor.getMaximumPoolSize());
            json.put("_MAX_POOL_SIZE", StringUtil.getFormattedValue(executor.getMaximumPoolSize()));
            // For an AppThreadPoolExecutor's array queue, CURRENT plus REMAINING equals the
            // capacity given at construction. Because the two are read at different moments, they
            // may not add up exactly.
            json.put("CURRENT_QUEUE_SIZE", executor.getQueue().size());
            json.put("_CURRENT_QUEUE_SIZE", StringUtil.getFormattedValue(executor.getQueue().size()));
            json.put("REMAINING_QUEUE_SIZE", executor.getQueue().remainingCapacity());
            json.put("_REMAINING_QUEUE_SIZE", StringUtil.getFormattedValue(executor.getQueue().remainingCapacity()));
            json.put("IS_SCHEDULED_THREADPOOL_EXECUTOR", executor instanceof ScheduledThreadPoolExecutor ? true : false);
            containerJson.put(json);
        }
        return containerJson; 
    }

}
