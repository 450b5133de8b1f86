/*
 * Tracks, for each log type, the rate of messages still sent while throttling is engaged, and
 * chooses which call sites to drop. The constructor registers the instance in sentRateMap and
 * starts a tick task. schedulerToFindTopRateLine starts a 5-second task that runs only while the
 * matching EWMALogThrottler is engaged. That task reports newly recorded dropped lines, and every
 * five minutes it alternates between evaluating the per-line counters in
 * classMethodNameLineNoVsCounter and clearing them. EWMALogThrottler stops this task and clears
 * the drop map, the counters and the registration when throttling disengages.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.cache.CacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.cache.CacheLoader;
import com.zoho.logs.shaded.com.google.common.cache.LoadingCache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EWMASentThrottler extends EWMAThrottler {
	
	private static final Logger LOGGER = Logger.getLogger(EWMASentThrottler.class.getName());
	/**
	 * One sent throttler per log type. Each constructor call replaces any existing entry for that
	 * log type.
	 */
	public static Map<String, EWMASentThrottler> sentRateMap = new ConcurrentHashMap<>();
	/**
	 * The call sites selected for dropping, each stored with the rates seen when it was selected.
	 */
	public Map<ClassMethodNamesLineNo, DropMapInfo> dropMap = new ConcurrentHashMap<>();
	/**
	 * The loader creates an empty Counter on the first lookup of a key. Counts are converted to
	 * per-minute rates by dividing by the intervalTime window.
	 */
	public LoadingCache<ClassMethodNamesLineNo, Counter> classMethodNameLineNoVsCounter = CacheManager.createCache(CacheManager.formName(EWMASentThrottler.class, "classNameMethodNameLinenoVsCounter"), 20000, 100, new CacheLoader<ClassMethodNamesLineNo, Counter>() {

		@Override
		public Counter load(ClassMethodNamesLineNo classMethodNameLineNo) {
			Counter lineCounter = new Counter();
			return lineCounter;
		}

	});
	/**
	 * Five minutes in milliseconds. It is both the gap between selection rounds and the window
	 * used to turn counts into per-minute rates.
	 */
	private long intervalTime = 300000L;
	/**
	 * Stays -1 until schedulerToFindTopRateLine sets it.
	 */
	private long lastRunTime = -1;
	/**
	 * Flips on each selection round while the sent rate is above the threshold. True means the
	 * next such round evaluates the counters and clears them.
	 */
	public AtomicBoolean isSampleMapNeedToBePopulated = new AtomicBoolean(true);
	public AtomicBoolean stopExecutorForDropMap = new AtomicBoolean(false);
	/**
	 * Keys waiting to be reported by updateThrottledLinesInfo. Each key is removed once it is
	 * reported, and each one needs a matching dropMap entry.
	 */
	public Set<ClassMethodNamesLineNo> valuesToBeUpdatedInDB;
	public boolean isThrottlerInitialized;
	/**
	 * Kept so that stopExecutorsAndClearMap can cancel the tick task.
	 */
	ScheduledFuture<?> futureForSentLog =null;
	public ScheduledFuture<?> futureForDropMap =null;
	
	
	
	/**
	 * Per dropped line, holds the sample message, the time the line was selected, a flag for
	 * whether values are present, and the line, sent and generated rates at selection.
	 */
	public class DropMapInfo {
		private String sampleMessage;
		private long lastengagedtime;
		public boolean isValuesPresent;
		public boolean isLoggerMarkedForThrottling=false;
		private double lineRate;
		private double sentRate;
		private double generatedRate;

		public DropMapInfo(String sampleMessage, long lastThrottlingEngagedTime, boolean isValuesPresent,
				double recordRate, double sentRate, double generatedRate) {
			super();
			this.sampleMessage = sampleMessage;
			setLastengagedtime(lastThrottlingEngagedTime);
			this.isValuesPresent = isValuesPresent;
			this.lineRate = recordRate;
			this.sentRate = sentRate;
			this.generatedRate=generatedRate;
		}
		
		public double getGeneratedMessageRate() {
			return generatedRate;
		}

		public void setGeneratedMessageRate(double generatedRate) {
			this.generatedRate = generatedRate;
		}


		public String getSampleMessage() {
			return sampleMessage;
		}
		

		public void setSampleMessage(String sampleMessage) {
			this.sampleMessage = sampleMessage;
		}

		public long getLastengagedtime() {
			return lastengagedtime;
		}

		public void setLastengagedtime(long lastengagedtime) {
			this.lastengagedtime = lastengagedtime;
		}

		public double getLineRate() {
			return lineRate;
		}

		public double getSentMessageRate() {
			return sentRate;
		}

		public void setSentMessageRate(double sentRate) {
			this.sentRate = sentRate;
		}
	}
	/**
	 * Builds a new instance on every call. The constructor replaces any registered instance for
	 * the same log type.
	 */
	public static EWMASentThrottler fiveMinuteEWMAThrottler(String logType) {
		return new EWMASentThrottler(M5_ALPHA, 5, TimeUnit.SECONDS, logType);
	}
	

	public EWMASentThrottler(double alpha, long interval, TimeUnit intervalUnit, String logType) {
		super(alpha, interval, intervalUnit, logType);
		// The instance is registered before its tick is scheduled, so getSentThrottler finds it
		// from the first tick on.
		sentRateMap.put(logType, this);
		valuesToBeUpdatedInDB = ConcurrentHashMap.newKeySet();
		scheduler(interval);
		LOGGER.log(Level.INFO, "EWMAThrottler for throttled message is created for logtype {0} ", new Object[]{logType});
		isThrottlerInitialized=true;
	}
	
	
	public void scheduler(long interval) {
		// The future is stored so the tick can be cancelled when throttling disengages.
		futureForSentLog = AgentScheduleManager.scheduleWithFixedDelay(()-> tick(),interval, interval, TimeUnit.SECONDS);
	}

	/**
	 * diffRate is how far the sent rate is over the threshold. The loop drops the busiest lines
	 * until that excess is covered. For example, with a threshold of 1000 and a sent rate of 1300,
	 * diffRate is 300. With lines at 200 and 150 per minute, the 200 line is dropped first,
	 * leaving 100, then the 150 line, leaving -50, and the loop stops.
	 */
	public void populateDropMap() {
		try {
			EWMALogThrottler logThrottler = EWMALogThrottler.getThrottler(logtype);
			EWMASentThrottler sentThrottler = getSentThrottler(logtype);
			double generatedMessageRate = logThrottler.rate(TimeUnit.MINUTES);
			double sentMessageRate = sentThrottler.rate(TimeUnit.MINUTES);
			double  totalRate = calulateTotalRate();
			double diffRate = sentMessageRate - AgentConfigManager.getThresholdForThrottling(logtype);
			// If the sent throttler ticked after the log throttler, the sent rate recorded in
			// DropMapInfo is its previous rate per minute. The current rate is used instead when
			// that previous rate is below the threshold. diffRate has already been computed by
			// this point.
			if(logThrottler.lastUpdatedTime<sentThrottler.lastUpdatedTime) {
				sentMessageRate=convertRate(TimeUnit.MINUTES,sentThrottler.previousRate);
				if(AgentConfigManager.getThresholdForThrottling(logtype) > sentMessageRate) {
					sentMessageRate=sentThrottler.rate(TimeUnit.MINUTES);
				}
			}
			// If all cached lines together do not exceed the excess, nothing is dropped this
			// round.
			if (totalRate > diffRate) {
				long lastEngagedTime = DateUtil.getCurrentTimeMillis();
				// drop the busiest lines one by one until the excess over the threshold is covered
				while (diffRate > 0) {
					double topRate = 0;
					ClassMethodNamesLineNo maxRateLine = null;
					for (ClassMethodNamesLineNo serviceClassNameLineNokey : sentThrottler.classMethodNameLineNoVsCounter.asMap().keySet()) {
						double lineRate;
						// Example: 1500 counts over the 5-minute window gives 1500 / 5 = 300 per
						// minute.
						lineRate = (classMethodNameLineNoVsCounter.get(serviceClassNameLineNokey).getCount() / (intervalTime / 1000.0 / 60.0));
						if (lineRate > topRate) {
							topRate = lineRate;
							maxRateLine = serviceClassNameLineNokey;
						}
					}
					if (maxRateLine != null) {
						diffRate = diffRate - topRate;
						// Each dropped line gets a distinct time, one millisecond apart, in
						// selection order. It starts with no sample message and isValuesPresent
						// set to false.
						sentThrottler.dropMap.put(maxRateLine, sentThrottler.new DropMapInfo(null, lastEngagedTime++,
								false, topRate, sentMessageRate, generatedMessageRate));
						LOGGER.log(Level.INFO, "Throttling engaged for line {0} in class {1} for logtype {2}", new Object[]{maxRateLine.getLineNo(), maxRateLine.getClassName(),logtype});
						// Invalidating the chosen line removes it from the cache, so the next pass
						// of the loop picks the next busiest line.
						sentThrottler.classMethodNameLineNoVsCounter.invalidate(maxRateLine);
					}
				}
				LOGGER.log(Level.INFO, "Messages to be dropped for logtype  {0} are {1}", new Object[]{logtype,sentThrottler.dropMap});
			} else {
				LOGGER.log(Level.INFO, "Messages are not dropped since total rate {0} is less than diff rate {1} for logtype {2}", new Object[]{totalRate, diffRate, logtype});
			}
		} catch (Exception e) {
			// Any exception, including one from a cache load, ends this round. Lines already put
			// in dropMap stay there.
			LOGGER.log(Level.WARNING, "Unable to get line from Cache {0} for logtype {1}", new Object[]{getSentThrottler(logtype).classMethodNameLineNoVsCounter, logtype});
		}
	}
	
	protected void schedulerToFindTopRateLine() {
		// Setting lastRunTime now means the first selection round runs no sooner than five minutes
		// after this call.
		lastRunTime=DateUtil.getCurrentTimeMillis();
		futureForDropMap = AgentScheduleManager.scheduleWithFixedDelay(()->{
			LOGGER.log(Level.FINE,"Thread with id {0} is running for logtype {1}",new Object[]{Thread.currentThread().getId(),logtype});
			// The task keeps running only while it has not been stopped and the log throttler is
			// engaged; otherwise it cancels itself.
			if(!stopExecutorForDropMap.get() && EWMALogThrottler.getThrottler(logtype).isThrottlingEngaged()) {
				updateThrottledLinesInfo();
				// Reports of new drops run every 5 seconds, but selection runs only after
				// intervalTime has passed since the last round.
				if((lastRunTime+intervalTime) < DateUtil.getCurrentTimeMillis()) {
					throttleTopRateLines();
					lastRunTime = DateUtil.getCurrentTimeMillis();
				}
			}else {
				futureForDropMap.cancel(true);
			}
		}, 5, 5, TimeUnit.SECONDS);

	}
	private void throttleTopRateLines() {
		// Compares this throttler's own sent rate per minute with the threshold. The flag check
		// makes rounds alternate: one round evaluates the counters and then clears them, and the
		// next round only sets the flag again.
		if(AgentConfigManager.getThresholdForThrottling(logtype) < rate(TimeUnit.MINUTES)) {
			if(isSampleMapNeedToBePopulated.get()) {
				isSampleMapNeedToBePopulated.set(false);
				populateDropMap();
				destroySampleMap();
			}else {
				isSampleMapNeedToBePopulated.set(true);
				LOGGER.log(Level.INFO, "Creating cache for sample for logtype {0}", new Object[]{logtype});
			}
		}else if(isSampleMapNeedToBePopulated.get()) {
			// Once the sent rate falls back below the threshold, a pending set of counters is
			// cleared without being evaluated.
			destroySampleMap();
			isSampleMapNeedToBePopulated.set(false);
		}
	}

	private void destroySampleMap() {
		classMethodNameLineNoVsCounter.invalidateAll();
		LOGGER.log(Level.INFO, "Cache Cleared for logType {0}",new Object[]{logtype});
	}
	
	
	/**
	 * Drains valuesToBeUpdatedInDB into a JSON array, keeping the highest sent rate and generated
	 * rate across the entries. It then makes one history call. Removing through the iterator
	 * ensures each key is reported only once.
	 */
	public void updateThrottledLinesInfo() {
		if(!valuesToBeUpdatedInDB.isEmpty()) {
			// Starting at -1 means any non-negative rate from the first entry replaces the
			// starting value.
			double generatedMaxRate=-1D, sentMaxRate=-1D;
			JSONArray jsonArray = new JSONArray();
			for (Iterator<ClassMethodNamesLineNo> iterator = valuesToBeUpdatedInDB.iterator(); iterator.hasNext();) {
				ClassMethodNamesLineNo key = iterator.next();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("className", key.getClassName());
				jsonObject.put("lineNo", key.getLineNo());
                jsonObject.put("methodName", key.getMethodName());
				DropMapInfo dropMapInfo = dropMap.get(key);
				jsonObject.put("message", dropMapInfo.getSampleMessage());
				jsonObject.put("time", dropMapInfo.getLastengagedtime());
				if(sentMaxRate<dropMapInfo.getSentMessageRate()) {
					sentMaxRate = dropMapInfo.getSentMessageRate();
				}
				if(generatedMaxRate<dropMapInfo.getGeneratedMessageRate()) {
					generatedMaxRate = dropMapInfo.getGeneratedMessageRate();
				}
				jsonObject.put("lineRate", dropMapInfo.getLineRate());
				jsonArray.put(jsonObject);
				iterator.remove();
			}
			ThrottlingManager.updateThrottlingHistory(jsonArray, CommonUtil.getHostIpAddress(),CommonUtil.getHostAccount(), getLogType(), true, sentMaxRate, generatedMaxRate);
		}
	}

	public static EWMASentThrottler getSentThrottler(String logType) {
		return sentRateMap.get(logType);
	}


	/**
	 * Uses the same formula as rate(TimeUnit) but works on any stored per-nanosecond value. For
	 * example, with MINUTES it multiplies by 60,000,000,000.
	 */
	public static double convertRate(TimeUnit rateUnit,double convertrate) {
		double rate = convertrate*rateUnit.toNanos(1);
		return rate;
	}
	
	/**
	 * Adds up the per-minute rates of every line currently in the cache, computed the same way as
	 * in populateDropMap.
	 */
	private double calulateTotalRate() throws Exception{
		double totalRate = 0d;
		for (ClassMethodNamesLineNo serviceClassNameLineNokey : classMethodNameLineNoVsCounter.asMap().keySet()) {
			double lineRate = (classMethodNameLineNoVsCounter.get(serviceClassNameLineNokey).getCount() / (intervalTime / 1000.0 / 60.0));
			totalRate = totalRate + lineRate;
		}
		return totalRate;
	}
	
}
