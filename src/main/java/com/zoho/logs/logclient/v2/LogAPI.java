/*
 * Sends structured log records to per-log-type sources and keeps application metrics in one shared
 * registry. A log call finds or creates the LogSource for a log type name, fills any missing
 * mandatory fields on each record, and passes the record to that source. A metric call turns a
 * key/value map into a registry name, reuses or registers a counter, timer, meter, multi-attribute
 * counter or gauge under that name, and updates it. A task scheduled when the class loads runs
 * sendMetrics every five minutes. It turns each metric into a record and logs it under the
 * "metricbeat" log type through the same log path.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.common.metrics.LogMeter;
import com.zoho.logs.common.metrics.LogTimer;
import com.zoho.logs.common.metrics.MultiAttributeCounter;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.lock.CloseableLock;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.source.LocalLoggingSource;
import com.zoho.logs.logclient.v2.source.LogSource;
import com.zoho.logs.logclient.v2.source.LogSourceInternal;
import com.zoho.logs.logclient.v2.target.RoutingUnit;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.codahale.metrics.Gauge;
import com.zoho.logs.shaded.com.codahale.metrics.Meter;
import com.zoho.logs.shaded.com.codahale.metrics.Metric;
import com.zoho.logs.shaded.com.codahale.metrics.MetricRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Snapshot;
import com.zoho.logs.shaded.com.codahale.metrics.Timer;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.logs.shaded.com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ZLA LogAPI
 * 
 *
 */
@SuppressWarnings({ "javadoc", "rawtypes" })
public class LogAPI {
	

	private static final Logger LOGGER = Logger.getLogger(LogAPI.class.getName());
	// Cache of sources keyed only by log type name; project and service are fixed per process, so
	// one name maps to one source. Creation in getLogSource is serialized by LOCK, while clearing
	// and removal synchronize on the map itself.
	private static final Map<String, LogSource> ID_KEY_VS_LOG_SOURCE = Collections.synchronizedMap(Maps.newHashMap());
	private static final CloseableLock LOCK = new CloseableLock(new ReentrantLock());
	// Holds every metric created by this class. sendMetrics and printNonEmptyQueueMetrics parse
	// each registered name back as a JSON object, so names must come from
	// AgentMetricsRegistry.getMetricsName for their entries to be reported.
	private static final MetricRegistry REGISTRY = new MetricRegistry();
	// Read once at class load and used only as defaults in checkAndUpdateMandatoryFields.
	private static final String ACCOUNT = CommonUtil.getHostAccount();
	private static final String APP_IP = CommonUtil.getHostIpAddress();


	// If a property is missing its value stays null; getLogSource logs an error but still builds
	// its key with the null.
	public static final String SERVICE_NAME = AgentConfigManager.AGENT_CONFIG.getString("service.name");
	public static final String PROJECT_NAME = AgentConfigManager.AGENT_CONFIG.getString("project.name");

	// Used both as the initial delay and as the delay between runs.
	private static final long METRICS_SEND_SCHEDULE_IN_MINUTES = 5;

	static {
		// A scheduling failure is logged and swallowed so the class still loads; metrics then keep
		// accumulating but are not sent by this timer.
		try {
			AgentScheduleManager.scheduleWithFixedDelay(LogAPI::sendMetrics, METRICS_SEND_SCHEDULE_IN_MINUTES, METRICS_SEND_SCHEDULE_IN_MINUTES, TimeUnit.MINUTES);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while scheduling metrics sender", e);
		}

	}

	// Double-checked lookup: a lock-free get covers the common case, and the re-check under LOCK
	// ensures threads racing on a new name create one source. Returns null when a local source
	// cannot be opened.
	private static LogSource getLogSource(String logTypeName) {

		LogSource logSource = ID_KEY_VS_LOG_SOURCE.get(logTypeName);
		if (logSource == null) {
			try(CloseableLock.ResourceLock resourceLock = LOCK.lock()) {

				logSource = ID_KEY_VS_LOG_SOURCE.get(logTypeName);
				if(logSource == null) {
					if(SERVICE_NAME == null || PROJECT_NAME == null) {
						LOGGER.log(Level.SEVERE, "project name or servicename is null");
					}

					ProjectServiceLogTypeNames idKey = new ProjectServiceLogTypeNames(PROJECT_NAME, SERVICE_NAME, logTypeName);
					// Local mode and log types the config rejects both get a LocalLoggingSource;
					// every other name is routed through a RoutingUnit built from the agent
					// config.
					if(AgentConfigManager.isLocal() || AgentConfigManager.isInValidLogType(logTypeName)) {
						try {
							// If the local source cannot be opened, logSource stays null and is
							// not cached, so a later call for this name tries to open it again.
							logSource = new LocalLoggingSource(idKey);
						} catch (IOException e) { }

					} else {
						RoutingUnit routingUnit = new RoutingUnit(idKey, AgentConfigManager.AGENT_CONFIG);
						logSource = new LogSourceInternal(idKey, routingUnit);
					}

					if(logSource != null) {
						ID_KEY_VS_LOG_SOURCE.put(logTypeName, logSource);
					}
				}
			}
		}
		return logSource;
	}

	// With the agent disabled, returns true without touching the record or creating a source;
	// otherwise returns the source's result for the filled record.
	public static boolean log(String logTypeName, ZLMap log) throws IOException {
		if(AgentConfigManager.isLogAgentEnabled()) {
			return getLogSource(logTypeName).log(checkAndUpdateMandatoryFields(log, logTypeName));
		} else {
			return true;
		}		
	}

	// Mutates and returns the same map, filling only absent keys so values set by the caller win.
	// For example, a record holding only a message gains eight fields: both times, account, host,
	// orgname, service, logtype and process id.
	public static ZLMap checkAndUpdateMandatoryFields(ZLMap log, String logTypeName) {
		if (!log.contains("_zl_timestamp")) {
			log.put("_zl_timestamp",DateUtil.getCurrentTimeMillis());
		}
		if (!log.contains("_zl_received_time")) {
			log.put("_zl_received_time",DateUtil.getCurrentTimeMillis());
		}
		if (!log.contains("account")) {
			log.put("account", ACCOUNT);
		}
		if (!log.contains("_zl_host")) {
			log.put("_zl_host", APP_IP);
		}
		if(!log.contains("orgname")) {
			log.put("orgname", PROJECT_NAME);
		}
		if(!log.contains("service")) {
			log.put("service", SERVICE_NAME);
		}
		if(!log.contains("logtype")) {
			log.put("logtype", logTypeName);
		}

		if(!log.contains("_zl_process_id")) {
			log.put("_zl_process_id", Util.getProcessID());
		}
		return log;
	}

	// With the agent disabled, every record counts as sent. Otherwise the source is resolved once
	// and the result is the number of records the source accepted, for example 10 records with 2
	// rejected returns 8. An IOException stops the loop, and records already passed on stay
	// logged.
	public static int log(String logTypeName, Collection<ZLMap> logs) throws IOException {
		int successLogs = 0;
		if(!AgentConfigManager.isLogAgentEnabled()) {
			return logs.size();
		}

		LogSource logSource = getLogSource(logTypeName);
		for(ZLMap log : logs) {
			if(logSource.log(checkAndUpdateMandatoryFields(log, logTypeName))) {
				successLogs++;
			}
		}
		return successLogs;
	}

	@Deprecated
	public static void clearExisitingSource() {
		// Sources are not closed here; the next log call for a name builds a new one.
		synchronized (ID_KEY_VS_LOG_SOURCE) {
			ID_KEY_VS_LOG_SOURCE.clear();
		}
	}

	@Deprecated
	public static void removeSource(ProjectServiceLogTypeNames idKey) {
		synchronized (ID_KEY_VS_LOG_SOURCE) {
			// Only logTypeName is used because the cache is keyed by name alone.
			ID_KEY_VS_LOG_SOURCE.remove(idKey.logTypeName);
		}
	}

	// Copies and empties the cache in one synchronized step, so the returned sources are no longer
	// reachable through this class and later log calls create fresh ones.
	public static Map<String, LogSource> clearAndGetLogSource() {
		Map<String, LogSource> sourceCopy;
		synchronized (ID_KEY_VS_LOG_SOURCE) {
			sourceCopy = Maps.newHashMap();
			sourceCopy.putAll(ID_KEY_VS_LOG_SOURCE);
			ID_KEY_VS_LOG_SOURCE.clear();
		}

		return sourceCopy;
	}

	// Both limits are checked before any metric is built, and a LogException is thrown if either
	// is exceeded. attributes only matter when the counter is first created; a reused counter
	// keeps its original attribute list.
	public static void metricMultiLevelCount(Map<String, String> keyVsValue, List<String> attributes, long... counts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		if(attributes.size() > AgentConfigManager.getMaxNumberOfAllowedMultiAttributeCounter()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_MULTI_LEVEL_COUNTER_LIMIT_EXCEEDED, "Number of max allowed multi level counter limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		// The lookup takes the first counter whose name starts with metricsName and casts it, so
		// names used here must not be shared with LogCounter counters from metricCount.
		Iterator<Counter> iterator = REGISTRY.getCounters(LogAgentMetricsUtil.startsWithFilter(metricsName)).values().iterator();
		MultiAttributeCounter counter;
		if (iterator.hasNext()) {
			counter = (MultiAttributeCounter) iterator.next();
		} else {
			counter = metricCustomCount(metricsName, attributes);
		}
		counter.inc(counts);
	}
	
	// With throwException false, every failure, including limit violations, is logged at SEVERE
	// and swallowed.
	public static void metricCountWithOrWithOutException(Map<String, String> keyVsValue, long count, boolean throwException) throws Exception{
		try {
			metricCount(keyVsValue, count);
		} catch(Exception e) {
			if(throwException) {
				throw e;
			}
			LOGGER.log(Level.SEVERE, "Exception occurred while updating metric count", e);
		}
	}

	// Defaults to auto-remove, so the counter is dropped after two consecutive sendMetrics runs
	// with a zero delta.
	public static Counter metricCount(Map<String, String> keyVsValue, long count) throws JsonProcessingException, LogException {
		return metricCount(keyVsValue, count, true);
	}

	public static Counter metricCount(Map<String, String> keyVsValue, long count, boolean isAutoRemoveOnNoCounts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		// The unsynchronized lookup serves existing counters; only a miss enters the synchronized
		// creator, which looks again.
		Iterator<Counter> iterator = REGISTRY.getCounters(LogAgentMetricsUtil.startsWithFilter(metricsName)).values().iterator();
		LogCounter counter;
		if (iterator.hasNext()) {
			counter = (LogCounter) iterator.next();
		} else {
			counter = metricCount(metricsName, isAutoRemoveOnNoCounts);
		}
		counter.inc(count);
		return counter;
	}

	// Synchronized on LogAPI.class together with the other creators, so two threads missing at
	// once share one counter. The re-check is needed because MetricRegistry.register throws
	// IllegalArgumentException when the name is already taken.
	private synchronized static LogCounter metricCount(String metricName, boolean isAutoRemoveOnNoCounts) {
		Iterator<Counter> iterator = REGISTRY.getCounters(LogAgentMetricsUtil.startsWithFilter(metricName)).values().iterator();
		if (iterator.hasNext()) {
			return (LogCounter) iterator.next();
		} else {
			LogCounter counter = new LogCounter();
			counter.setAutoRemoveOnNoCounts(isAutoRemoveOnNoCounts);
			REGISTRY.register(metricName, counter);
			return counter;
		}
	}
	
	// Returns a started Timer.Context; the caller must stop or close it for the elapsed time to be
	// recorded.
	public static Timer.Context getTimeContext(Map<String, String> keyVsValue) throws JsonProcessingException, LogException {
		return getTimeContext(keyVsValue, true);
	}

	public static Timer.Context getTimeContext(Map<String, String> keyVsValue, boolean isAutoRemoveOnNoCounts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		Iterator<Timer> iterator = REGISTRY.getTimers(LogAgentMetricsUtil.startsWithFilter(metricsName)).values().iterator();
		LogTimer logTimer;
		if (iterator.hasNext()) {
			logTimer = (LogTimer) iterator.next();
		} else {
			logTimer = metricTimer(metricsName, isAutoRemoveOnNoCounts);
		}
		return logTimer.time();
	}
	
	// Returns the timer itself without starting a timing.
	public static LogTimer metricTimer(Map<String, String> keyVsValue) throws JsonProcessingException, LogException {
		return metricTimer(keyVsValue, true);
	}

	public static LogTimer metricTimer(Map<String, String> keyVsValue, boolean isAutoRemoveOnNoCounts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		Iterator<Timer> iterator = REGISTRY.getTimers(LogAgentMetricsUtil.startsWithFilter(metricsName)).values().iterator();
		LogTimer logTimer;
		if (iterator.hasNext()) {
			logTimer = (LogTimer) iterator.next();
		} else {
			logTimer = metricTimer(metricsName, isAutoRemoveOnNoCounts);
		}
		return logTimer;
	}

	private synchronized static LogTimer metricTimer(String metricName, boolean isAutoRemoveOnNoCounts) {
		Iterator<Timer> iterator = REGISTRY.getTimers(LogAgentMetricsUtil.startsWithFilter(metricName)).values().iterator();
		if (iterator.hasNext()) {
			return (LogTimer) iterator.next();
		} else {
			LogTimer timer = new LogTimer();
			timer.setAutoRemoveOnNoCounts(isAutoRemoveOnNoCounts);
			REGISTRY.register(metricName, timer);
			return timer;
		}
	}

	// The attribute list is fixed when the counter is created, and sendMetrics pairs counters[i]
	// with attributes.get(i).
	private synchronized static MultiAttributeCounter metricCustomCount(String metricName, List<String> attributes) {
		Iterator<Counter> iterator = REGISTRY.getCounters(LogAgentMetricsUtil.startsWithFilter(metricName)).values().iterator();
		if (iterator.hasNext()) {
			return (MultiAttributeCounter) iterator.next();
		} else {
			MultiAttributeCounter counter = new MultiAttributeCounter(attributes);
			REGISTRY.register(metricName, counter);
			return counter;
		}
	}

	// Defaults the auto-remove flag to true.
	public static Meter metricMeter(Map<String, String> keyVsValue, long count) throws JsonProcessingException, LogException {
		return metricMeter(keyVsValue, count , true);
	}
	
	public static Meter metricMeter(Map<String, String> keyVsValue, long count, boolean isAutoRemoveOnNoCounts) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		Iterator<Meter> iterator = REGISTRY.getMeters(LogAgentMetricsUtil.startsWithFilter(metricsName)).values().iterator();
		LogMeter meter;
		if (iterator.hasNext()) {
			meter = (LogMeter) iterator.next();
		} else {
			meter = metricMeter(metricsName, isAutoRemoveOnNoCounts);
		}
		meter.mark(count);
		return meter;
	}
	
	// sendMetrics has no removal path for meters, so a meter stays registered until removeMetrics
	// is called with its exact name.
	private synchronized static LogMeter metricMeter(String metricName, boolean isAutoRemoveOnNoCounts) {
		Iterator<Meter> iterator = REGISTRY.getMeters(LogAgentMetricsUtil.startsWithFilter(metricName)).values().iterator();
		if (iterator.hasNext()) {
			return (LogMeter) iterator.next();
		} else {
			LogMeter meter = new LogMeter();
			REGISTRY.register(metricName, meter);
			return meter;
		}
	}

	// Each call replaces any earlier gauge with the same name, so the latest supplier wins. Unlike
	// the other metric types, the name is matched exactly rather than by prefix.
	public static void metricGauge(Map<String, String> keyVsValue, Gauge<Long> gauge) throws JsonProcessingException, LogException {
		if(keyVsValue.size() > AgentConfigManager.getMaxNumberOfLevelAllowed()) {
			throw new LogException(LogAgentErrorCodes.NUMBER_OF_MAX_ALLOWED_KEY_LIMIT_EXCEEDED, "Number of max allowed key limit exceeded");
		}
		String metricsName = AgentMetricsRegistry.getMetricsName(keyVsValue);
		metricGauge(metricsName, gauge);
	}

	private synchronized static void metricGauge(String metricName, Gauge gauge) {
		// The old gauge has to be removed first because register rejects a name that is already in
		// use.
		if(REGISTRY.getGauges().containsKey(metricName)) {
			REGISTRY.remove(metricName);
		}
		REGISTRY.register(metricName, gauge);
	}

	// Removes only an exact name match; a missing name does nothing.
	public static void removeMetrics(String metricName) {
		REGISTRY.remove(metricName);
	}
	
	// Logs at INFO each gauge whose parsed name has group "Queue" and whose value is not "0",
	// adding the value to the logged map. The catch is outside the loop, so one unparsable name
	// ends the scan of the remaining gauges.
	public static void printNonEmptyQueueMetrics() {
		Map<String, Gauge> metrics = REGISTRY.getGauges();
		try {
			for (Map.Entry<String, Gauge> entry : metrics.entrySet()) {
				Map<String, String> keyVsValue = JacksonLibrary.MAPPER.readValue(entry.getKey(), Map.class);
				if (keyVsValue.getOrDefault("group", "").equals("Queue")){
					String value = String.valueOf(entry.getValue().getValue());
					if(!value.equals("0")) {
						keyVsValue.put("value", value);
						LOGGER.log(Level.INFO,"Queue Approx Loss {0}", keyVsValue);
					}
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending metrics", e);
		}
		

	}

	public static void sendMetrics() {
		try {
			Map<String, Metric> metrics = REGISTRY.getMetrics();
			for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
				// A try around each entry means one bad name or metric skips only that entry.
				try {
				Map<String, String> keyVsValue = JacksonLibrary.MAPPER.readValue(entry.getKey(), Map.class);
				ZLMap zlmap = new ZLMap();
				LOGGER.log(Level.FINEST,"Map {0}", keyVsValue);
				keyVsValue.forEach((k, v) -> {
					zlmap.put(k, v);
				});
				Metric metric = entry.getValue();

				if (metric instanceof Gauge) {
					zlmap.put("value", ((Gauge<Long>) metric).getValue());
				} else if (metric instanceof MultiAttributeCounter) {

					MultiAttributeCounter logCountMetric = (MultiAttributeCounter) metric;
					List<String> attributes = logCountMetric.getAttributes();
					LogCounter[] counters = logCountMetric.getCounters();
					// Each attribute yields a count key and a delta key built from its name; for
					// example, attributes success and failure give four fields. Deltas are
					// committed here, so each run reports only what changed since the previous
					// run.
					for (int i = 0; i < counters.length; i++) {
						zlmap.put(StringUtil.combineStrings("_", attributes.get(i), "count"), counters[i].getCount());
						zlmap.put(StringUtil.combineStrings("_", attributes.get(i), "delta"), counters[i].getDeltaAndCommit());
					}

				} else if(metric instanceof LogCounter) {
					LogCounter counter = (LogCounter) metric;
					// A first zero delta sets the flag and is still reported; a second consecutive
					// zero skips the report and unregisters the counter if auto-remove is set.
					// Deltas 5, 0, 0 give a report, a report with the flag set, then a skip. Any
					// non-zero delta clears the flag.
					long delta = counter.getDeltaAndCommit();
					if(delta == 0) {
						if(counter.isDeltaZero()) {
							//remove metrics if a consecutive count for delta is zero
							if(counter.isAutoRemoveOnNoCounts()) {
								removeMetrics(entry.getKey());
							}
							continue;
						} else {
							counter.setDeltaZero(true);
						}
					} else {
						counter.setDeltaZero(false);
					}
					
					zlmap.put("count", ((LogCounter) metric).getCount());
					zlmap.put("delta", delta);
				} else if(metric instanceof LogMeter) {
					LogMeter meter = (LogMeter) metric;
					zlmap.put("count", meter.getCount());
					zlmap.put("delta", meter.getDelta());
					zlmap.put("one_min_rate", meter.getOneMinuteRate());
					zlmap.put("five_min_rate", meter.getFiveMinuteRate());
					zlmap.put("fifteen_min_rate", meter.getFifteenMinuteRate());
					zlmap.put("mean_min_rate", meter.getMeanRate());
				} else if (metric instanceof LogTimer){
					LogTimer timer = (LogTimer) metric;
					// Same two-strikes zero-delta rule as for LogCounter.
					long delta = timer.getDeltaAndCommit();
					if(delta == 0) {
						if(timer.isDeltaZero()) {
							//remove metrics if a consecutive count for delta is zero
							if(timer.isAutoRemoveOnNoCounts()) {
								removeMetrics(entry.getKey());
							}
							continue;
						} else {
							timer.setDeltaZero(true);
						}
					} else {
						timer.setDeltaZero(false);
					}
					zlmap.put("count", timer.getCount());
					zlmap.put("delta", delta);
					zlmap.put("one_min_rate", timer.getOneMinuteRate());
					zlmap.put("five_min_rate", timer.getFiveMinuteRate());
					zlmap.put("fifteen_min_rate", timer.getFifteenMinuteRate());
					zlmap.put("mean_min_rate", timer.getMeanRate());

					// The snapshot values follow the Timer convention of nanoseconds.
					Snapshot snapshot = timer.getSnapshot();
					zlmap.put("max_time", snapshot.getMax());
					zlmap.put("min_time", snapshot.getMin());
					zlmap.put("mean_Time", snapshot.getMean());
					zlmap.put("stdev_time", snapshot.getStdDev());
					zlmap.put("med_time", snapshot.getMedian());
					zlmap.put("percentile_75", snapshot.get75thPercentile());
					zlmap.put("percentile_95", snapshot.get95thPercentile());
					zlmap.put("percentile_98", snapshot.get98thPercentile());
					zlmap.put("percentile_99", snapshot.get99thPercentile());
					zlmap.put("percentile_999", snapshot.get999thPercentile());
				} else {
					// Other metric types, such as plain histograms, are not reported.
					continue;
				}

				// Records go back through log, so they get the mandatory fields. When the agent is
				// disabled they are dropped.
				LogAPI.log("metricbeat", zlmap);
				} catch(Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while sending metrics", e);
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while sending metrics", e);
		}

	}

}
