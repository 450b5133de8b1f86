/*
 * Builds JSON diagnostic snapshots of the log writing pipeline. getLogManagerStats takes the
 * executor maps of both delegator singletons, the log server one and the agent one, and passes
 * each through getWriterExecutorDetails. That method walks every executor's LogManagers, sums
 * their queue-full and swap counts, and nests a per-LogManager object built by the private
 * overload, which in turn lists each writer registry. Most numeric fields appear twice: raw, and
 * again under a key prefixed with "_" holding a human-readable form. getLogServerStats reports
 * process-wide counters, and getLiveLogsExecutorDetails appends lighter per-LogManager entries to
 * an array the caller supplies.
 */
package com.zoho.logs.manager.executor;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.stats.LogServerStats;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * @Description: Utility class for gathering information related to executor and listing out the details of the executor
 * 	Gets information about the LogServer and Agent executors and the queue full count.
 */
public class LogManagerExecutorUtil {
	public static final Logger LOGGER = Logger.getLogger(LogManagerExecutorUtil.class.getName());
	
	/**
	 * Both delegator getters create their singleton on first use, so calling this can instantiate
	 * a delegator. A delegator whose init has not run has an empty map and contributes an empty
	 * array.
	 */
	public static JSONObject getLogManagerStats(){
		JSONObject jsonObject = new JSONObject();
		
		Map<String, LogManagerWriterExecutor> executorMap = LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().getWriterExecutorList();
		Map<String, LogManagerWriterExecutor> agentExecutorMap = LogManagerWriterDelegator.getLogAgentWriterDelegatorInstance().getWriterExecutorList();
		jsonObject.put("logserver_stats",getWriterExecutorDetails(executorMap));
		jsonObject.put("agent_stats",getWriterExecutorDetails(agentExecutorMap));
		// This is the process-wide counter, not the sum of the per-executor queue_full_count
		// values computed below.
		jsonObject.put("queue_full",LogServerStats.getQueueFullCount());
		return jsonObject;
	}
	
	
	/**
	 * Returns one JSON object per executor, in the map's iteration order. With the delegator's
	 * live ConcurrentHashMap, iteration is weakly consistent, so an executor added or removed
	 * during the walk may or may not appear. An empty map gives an empty array.
	 */
	public static JSONArray getWriterExecutorDetails(Map<String, LogManagerWriterExecutor> executorMap) {
		JSONArray jsonArray = new JSONArray();
		for (Map.Entry<String, LogManagerWriterExecutor> entry : executorMap.entrySet()) {
			LogManagerWriterExecutor writerExecutor = entry.getValue();
			// These totals restart at zero for each executor and are summed from its LogManagers'
			// own stats. They are separate from the executor's writer stats that are read below.
			long executorQueueFullCount=0L;
			long executorSwapCount=0L;
			JSONObject executorJson = new JSONObject();
			
			JSONArray uniqKeyArray = new JSONArray();
			Iterator<Map.Entry<String, LogManager>> itr = writerExecutor.getLogManagers();
			// Counts the LogManagers the iterator yields during this walk, reported as lmcount.
			int count = 0;
			while(itr.hasNext())
			{
				LogManager lm = itr.next().getValue();				
				count++;				
				executorQueueFullCount+=lm.getLogManagerStats().getQueueFullCount();
				executorSwapCount+=lm.getLogManagerStats().getSwapCount();
				// Resolves to the private overload that takes a LogManager, not to the public
				// no-argument method of the same name.
				uniqKeyArray.put(getLogManagerStats(lm));
			}
			executorJson.put("lmcount", count);
			executorJson.put("totalTime", writerExecutor.getWriterExecutorStats().getTotalTime());
			// The "_" key holds the same value in human-readable form for display, while the plain
			// key keeps the raw number.
			executorJson.put("_totalTime", DateUtil.humanReadable(writerExecutor.getWriterExecutorStats().getTotalTime()));
			executorJson.put("count", writerExecutor.getWriterExecutorStats().getCount());
			executorJson.put("_count", StringUtil.humanReadableNumber(writerExecutor.getWriterExecutorStats().getCount()));
			executorJson.put("queue_full_count", executorQueueFullCount);
			executorJson.put("_queue_full_count", StringUtil.humanReadableNumber(executorQueueFullCount));
			executorJson.put("swap_count", executorSwapCount);
			executorJson.put("_swap_count", StringUtil.humanReadableNumber(executorSwapCount));
			executorJson.put("minTime", writerExecutor.getWriterExecutorStats().getMinTime());
			executorJson.put("_minTime", DateUtil.humanReadable(writerExecutor.getWriterExecutorStats().getMinTime()));
			// Divides total time by run count; an executor that has never run has a count of zero,
			// and its average is then reported as zero.
			long runCount = writerExecutor.getWriterExecutorStats().getCount();
			long avgTime = runCount == 0 ? 0L : writerExecutor.getWriterExecutorStats().getTotalTime()/runCount;
			// Integer division truncates, so a total time of 1000 over 3 runs is reported as 333.
			executorJson.put("avgTime", avgTime);
			executorJson.put("_avgTime", DateUtil.humanReadable(avgTime));
			executorJson.put("maxTime",writerExecutor.getWriterExecutorStats().getMaxTime());
			executorJson.put("_maxTime", DateUtil.humanReadable(writerExecutor.getWriterExecutorStats().getMaxTime()));
			// A last-run time of 0 is treated as never set and shown as "--". Any other value is
			// formatted with the shared date pattern.
			executorJson.put("lastRunTime", (writerExecutor.getWriterExecutorStats().getLastRunTime() == 0 ? "--" : DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z.format(writerExecutor.getWriterExecutorStats().getLastRunTime())));
			// The same zero-means-unset rule applies to the time of the last successful write.
			executorJson.put("lastWriteSuccessTime", (writerExecutor.getWriterExecutorStats().getLastWriteSuccessTime() == 0 ? "--" : DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z.format(writerExecutor.getWriterExecutorStats().getLastWriteSuccessTime())));
			executorJson.put("sleepCount", writerExecutor.getWriterExecutorStats().getSleepCount());
			executorJson.put("_sleepCount", StringUtil.humanReadableNumber(writerExecutor.getWriterExecutorStats().getSleepCount()));
			executorJson.put("writer_time_buckets", writerExecutor.getWriterExecutorStats().getWriteTimeBucketStats().getTimeBucketStats());
			// Despite its key, this holds the full per-LogManager objects built in the loop, one
			// for each LogManager counted in lmcount.
			executorJson.put("uniqKey", uniqKeyArray);
			jsonArray.put(executorJson);
			}
			return jsonArray;
	}

	/**
	 * Reports process-wide counters from LogServerStats, plus the number of executors in the log
	 * server delegator.
	 */
	public static JSONObject getLogServerStats() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("read_count", LogServerStats.getReadLogCount());
		jsonObject.put("_read_count", StringUtil.humanReadableNumber(LogServerStats.getReadLogCount()));
		jsonObject.put("write_count", LogServerStats.getWriterLogCount());
		jsonObject.put("_write_count", StringUtil.humanReadableNumber(LogServerStats.getWriterLogCount()));
		jsonObject.put("swap_count", LogServerStats.getSwapCount());
		jsonObject.put("_swap_count", StringUtil.humanReadableNumber(LogServerStats.getSwapCount()));
		jsonObject.put("queue_full", LogServerStats.getQueueFullCount());
		jsonObject.put("_queue_full", StringUtil.humanReadableNumber(LogServerStats.getQueueFullCount()));
		jsonObject.put("writer_time_buckets", LogServerStats.getWriterTimeBucketStats().getTimeBucketStats());
		jsonObject.put("reader_time_buckets", LogServerStats.getReaderTimeBucketStats().getTimeBucketStats());
		// Only the log server delegator is counted here; agent executors are not included. The
		// call also creates that delegator if it does not exist yet.
		jsonObject.put("executor_count", LogManagerWriterDelegator.getLSMMWriterDelegatorInstance().getWriterExecutorList().size());
		return jsonObject;
	}

	/**
	 * Appends one entry per LogManager to the caller's array without clearing it. The iterator is
	 * fully consumed, so the caller cannot reuse it.
	 */
	public static void getLiveLogsExecutorDetails(JSONArray jsonArray,
			Iterator<Map.Entry<String, LogManager>> itr) {
		while(itr.hasNext())
		{
			LogManager lm = itr.next().getValue();
			JSONObject logManagerJson = new JSONObject();
			logManagerJson.put("read_count", lm.getLogManagerStats().getReadLogCount());
			logManagerJson.put("_read_count", StringUtil.humanReadableNumber(lm.getLogManagerStats().getReadLogCount()));
			logManagerJson.put("write_count", lm.getLogManagerStats().getWriterLogCount());
			logManagerJson.put("_write_count", StringUtil.humanReadableNumber(lm.getLogManagerStats().getWriterLogCount()));
			logManagerJson.put("logmanager_key", lm.getLogHeaderConf().getUniqueKey());
			jsonArray.put(logManagerJson);
		}
	}
	
	/**
	 * Lists one object per writer registry of the LogManager, with its current queue size and its
	 * own counters, then adds the LogManager's totals and its unique key from the header conf.
	 */
	private static JSONObject getLogManagerStats(LogManager lm) {
		JSONObject logManagerJson = new JSONObject();
		LogWriterHandler writerHandler = lm.getLogWriterHandler();
		List<LogWriterRegistry> writerRegistryLst = writerHandler.getLogWriterRegistryList();
		JSONArray jsonWriterArray = new JSONArray();
		for (LogWriterRegistry registry:writerRegistryLst) {
			JSONObject writerJSON = new JSONObject();
			writerJSON.put("writer_name", registry.getLogWriter().getName());
			writerJSON.put("queue_size", registry.getQueue().sizeInt());
			writerJSON.put("_queue_size", StringUtil.humanReadableNumber(registry.getQueue().sizeInt()));
			writerJSON.put("queue_full_count", registry.getLogWriterStats().getQueueFullCount());
			writerJSON.put("_queue_full_count", StringUtil.humanReadableNumber(registry.getLogWriterStats().getQueueFullCount()));
			writerJSON.put("read_count", registry.getLogWriterStats().getReadLogCount());
			writerJSON.put("_read_count", StringUtil.humanReadableNumber(registry.getLogWriterStats().getReadLogCount()));
			writerJSON.put("write_count", registry.getLogWriterStats().getWriterLogCount());
			writerJSON.put("_write_count", StringUtil.humanReadableNumber(registry.getLogWriterStats().getWriterLogCount()));
			
			writerJSON.put("swap_count", registry.getLogWriterStats().getSwapCount());
			writerJSON.put("_swap_count", StringUtil.humanReadableNumber(registry.getLogWriterStats().getSwapCount()));
			writerJSON.put("writer_time_buckets", registry.getLogWriterStats().getWriterTimeBucketStats().getTimeBucketStats());
			writerJSON.put("reader_time_buckets", registry.getLogWriterStats().getReaderTimeBucketStats().getTimeBucketStats());
			jsonWriterArray.put(writerJSON);
			}
			// Flags whether the LogManager's connection has been closed, so entries for closed
			// connections can be told apart.
			logManagerJson.put("lm_connclosed", lm.isConnectionClosed());
			logManagerJson.put("writers", jsonWriterArray);
			logManagerJson.put("queue_full_count", lm.getLogManagerStats().getQueueFullCount());
			logManagerJson.put("_queue_full_count", StringUtil.humanReadableNumber(lm.getLogManagerStats().getQueueFullCount()));
			logManagerJson.put("read_count", lm.getLogManagerStats().getReadLogCount());
			logManagerJson.put("_read_count", StringUtil.humanReadableNumber(lm.getLogManagerStats().getReadLogCount()));
			logManagerJson.put("write_count", lm.getLogManagerStats().getWriterLogCount());
			logManagerJson.put("_write_count", StringUtil.humanReadableNumber(lm.getLogManagerStats().getWriterLogCount()));
			logManagerJson.put("swap_count", lm.getLogManagerStats().getSwapCount());
			logManagerJson.put("_swap_count", StringUtil.humanReadableNumber(lm.getLogManagerStats().getSwapCount()));
			logManagerJson.put("writer_time_buckets", lm.getLogManagerStats().getWriterTimeBucketStats().getTimeBucketStats());
			logManagerJson.put("reader_time_buckets", lm.getLogManagerStats().getReaderTimeBucketStats().getTimeBucketStats());
			logManagerJson.put("logmanager_key", lm.getLogHeaderConf().getUniqueKey());
		return logManagerJson;
	}
	
}
