/*
 * Keeps an exponentially weighted moving average of an event rate for one log type. mark and
 * update add to an atomic counter. tick drains that counter and folds the result into the average.
 * rate converts the stored per-nanosecond value into the requested unit. Subclasses are
 * responsible for scheduling tick.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.date.DateUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class EWMAThrottler {


	protected static final int INTERVAL = 5; 
	private static final double MINUTES_PER_SECOND = 60.0;
	private static final int ONE_MINUTE = 1;
	private static final int FIVE_MINUTES = 5;
	private static final int FIFTEEN_MINUTES = 15;

	/**
	 * alpha = 1 - e^(-5/60/N) for an N-minute window. For N = 5 this is 1 - e^(-1/60), about
	 * 0.0165.
	 */
	protected static final double M1_ALPHA = 1 - Math.exp(-INTERVAL / MINUTES_PER_SECOND / ONE_MINUTE);
	public static final double M5_ALPHA = 1 - Math.exp(-INTERVAL / MINUTES_PER_SECOND / FIVE_MINUTES);
	protected static final double M15_ALPHA = 1 - Math.exp(-INTERVAL / MINUTES_PER_SECOND / FIFTEEN_MINUTES);

	protected final AtomicLong uncounted = new AtomicLong();
	protected final double alpha, interval;
	/**
	 * Stored as events per nanosecond.
	 */
	protected volatile double rate = 0.0;
	protected volatile boolean initialized = false;
	protected volatile double previousRate = 0;
	protected long lastUpdatedTime=-1;
	protected final String logtype;

	public EWMAThrottler(double alpha, long interval, TimeUnit intervalUnit, String logType) {
		this.interval = intervalUnit.toNanos(interval);
		this.alpha = alpha;
		this.logtype=logType;
	}


	public void update(long n) {
		uncounted.addAndGet(n);
	}


	public void mark() {
		update(1);
	}


	public void tick() {
		final long count = uncounted.getAndSet(0);
		double dynamicalpha = this.alpha;
		double instantRate = count;
		double dynamicInterval;
		// a delayed tick uses the real elapsed time for both the rate and the alpha
		if(lastUpdatedTime!=-1 && (DateUtil.getCurrentTimeMillis()-lastUpdatedTime) >= (INTERVAL + 1)*1000){
			// Example: if the last update was 12 s ago, then diffInSeconds is 12, instantRate is
			// count / 12e9, and the alpha is 1 - e^(-12/300), about 0.039. This branch always uses
			// the five-minute window, whatever this.alpha is.
			long diffInSeconds  = ((DateUtil.getCurrentTimeMillis()-lastUpdatedTime)/1000);
			dynamicInterval = TimeUnit.SECONDS.toNanos(diffInSeconds);
			instantRate /= dynamicInterval;
			dynamicalpha = 1 - Math.exp(-((diffInSeconds/60.0)/FIVE_MINUTES));
		}else {
			instantRate /= this.interval;
		}
		if (initialized) {
			previousRate = rate;
			lastUpdatedTime= DateUtil.getCurrentTimeMillis();
			rate += (dynamicalpha * (instantRate - rate));
		}
		else {
			// The first tick sets the rate directly to the instant rate, with no smoothing.
			rate = instantRate;
			previousRate = rate;
			lastUpdatedTime= DateUtil.getCurrentTimeMillis();
			initialized = true;
		}
	}

	public double rate(TimeUnit rateUnit) {
		// Example: a rate of 1e-8 per nanosecond times 6e10 nanoseconds gives 600 per minute.
		return rate*rateUnit.toNanos(1);
	}
	public String getLogType() { return logtype; }
}
