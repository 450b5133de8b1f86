/*
 * Counts swaps, queue-full events, writes and reads for one writer. Every increment also calls the
 * owning LogManager's LogManagerStats, which forwards to LogServerStats, so one call updates
 * writer, manager and server totals. Write and read increments also fill this writer's own latency
 * histograms.
 */
package com.zoho.logs.manager.stats;

import com.zoho.logs.manager.LogManager;

import java.util.concurrent.atomic.AtomicLong;

public class LogWriterStats {
    private AtomicLong swapCount = new AtomicLong();
    private AtomicLong queueFullCount = new AtomicLong();
    private AtomicLong writerLogCount = new AtomicLong();
    private AtomicLong readLogCount = new AtomicLong();

    /**
     * Owning manager, used by every increment method; it is set only by the constructor, and each
     * increment needs getLogManagerStats to return an object.
     */
    private LogManager logManager;

    /**
     * Package-private histograms for this writer only; the same timing also reaches the manager
     * and server histograms through the forwarded calls.
     */
    LogManagerTimeBucketStats writerTimeBucketStats = new LogManagerTimeBucketStats();
    LogManagerTimeBucketStats readerTimeBucketStats = new LogManagerTimeBucketStats();

    //-------------------- Getter Methods    ---------------------//

    public LogManagerTimeBucketStats getWriterTimeBucketStats() {
        return writerTimeBucketStats;
    }

    public LogManagerTimeBucketStats getReaderTimeBucketStats() {
        return readerTimeBucketStats;
    }

    public long getSwapCount() {
        return swapCount.get();
    }

    public long getQueueFullCount() {
        return queueFullCount.get();
    }

    public long getWriterLogCount() {
        return writerLogCount.get();
    }

    public long getReadLogCount() {
        return readLogCount.get();
    }
    //-------------------- Increment Counter Methods    ---------------------//

    public void incrementSwapCount() {
        swapCount.incrementAndGet();
        logManager.getLogManagerStats().incrementSwapCount();
    }

    public void incrementQueueFullCount() {
        queueFullCount.incrementAndGet();
        logManager.getLogManagerStats().incrementQueueFullCount();
    }

    public void incrementWriterLogCount(long startTime,long endTime) {
        writerLogCount.incrementAndGet();
        writerTimeBucketStats.updateTimeBuckets(startTime, endTime);
        logManager.getLogManagerStats().incrementWriteCount(startTime, endTime);
    }

    public void incrementWriterLogCount(int num,long startTime,long endTime) {
        writerLogCount.addAndGet(num);
        writerTimeBucketStats.updateTimeBuckets(num, startTime, endTime);
        logManager.getLogManagerStats().incrementWriteCount(num, startTime, endTime);
    }

    public void incrementReadLogCount(long startTime,long endTime) {
        readLogCount.incrementAndGet();
        readerTimeBucketStats.updateTimeBuckets(startTime, endTime);
        logManager.getLogManagerStats().incrementReadCount(startTime, endTime);
    }

    /**
     * The forwarded call comes before the local histogram update here, unlike the other
     * increments; the end result is the same.
     */
    public void incrementReadLogCount(int num,long startTime,long endTime) {
        readLogCount.addAndGet(num);
        logManager.getLogManagerStats().incrementReadCount(num, startTime, endTime);
        readerTimeBucketStats.updateTimeBuckets(num, startTime, endTime);
    }

    public LogWriterStats(LogManager logManager)
    {
        this.logManager = logManager;
    }

    /**
     * Only this writer's four counters go back to zero; its histograms and the totals already
     * passed to the manager and server stay as they are.
     */
    public void clear()
    {
        swapCount.set(0);
        queueFullCount.set(0);
        writerLogCount.set(0);
        readLogCount.set(0);
    }

    @Override
    public String toString() {
        // AtomicLong prints its current value, so each counter appears as a plain number.
        return "LogWriterStats [swapCount=" + swapCount + ", queueFullCount=" + queueFullCount + ", writerLogCount="
                + writerLogCount + ", readLogCount=" + readLogCount + "]";
    }
}
