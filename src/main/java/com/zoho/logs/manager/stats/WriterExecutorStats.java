/*
 * Tracks one writer loop: how often it slept, a histogram of write times, and the minimum,
 * maximum, count and total of loop run times, plus timestamps from DateUtil for the last loop run
 * and last successful write. Only sleepCount and the histogram use atomic counters.
 */
package com.zoho.logs.manager.stats;

import com.zoho.logs.common.date.DateUtil;

import java.util.concurrent.atomic.AtomicLong;

public class WriterExecutorStats {

    private AtomicLong sleepCount = new AtomicLong();
    private LogManagerTimeBucketStats writeTimeBucketStats = new LogManagerTimeBucketStats();
    /**
     * Sentinel values: until the first non-negative time arrives, minTime is above maxTime.
     */
    private long minTime = Long.MAX_VALUE;
    private long maxTime = Long.MIN_VALUE;
    private long count = 0;
    private long totalTime = 0;
    private long lastRunTime;
    private long lastWriteSuccessTime;

    public void incrementSleepCount() {
        sleepCount.incrementAndGet();
    }

    public void updateWriteTimeStats(long startTime,long endTime) {
        writeTimeBucketStats.updateTimeBuckets(startTime, endTime);
        this.lastWriteSuccessTime = DateUtil.getCurrentTimeMillis();
    }

    /**
     * count rises even for a negative time, which is then left out of the total, min and max.
     * Example: times 10, -1 and 30 give count 3, totalTime 40, min 10 and max 30.
     */
    public void updateLoopExecutionTimeStats(long timeTaken) {
        this.lastRunTime = DateUtil.getCurrentTimeMillis();
        count++;
        if(timeTaken < 0)
        {
            return;
        }
        totalTime += timeTaken;
        if(minTime > timeTaken)
        {
            minTime = timeTaken;
        }
        if(maxTime < timeTaken)
        {
            maxTime = timeTaken;
        }
    }

    public long getSleepCount() {
        return sleepCount.get();
    }

    public LogManagerTimeBucketStats getWriteTimeBucketStats() {
        return writeTimeBucketStats;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public long getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public long getLastWriteSuccessTime() {
        return lastWriteSuccessTime;
    }
}
