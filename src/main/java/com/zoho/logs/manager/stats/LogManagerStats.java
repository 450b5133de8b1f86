/*
 * Counts writes, reads, writer swaps and queue-full events for one log manager, and forwards each
 * increment to the static LogServerStats so server-wide totals move in step. Write and read
 * increments also go into a latency histogram built from the caller's start and end times. The
 * counters are AtomicLong, so concurrent increments are not lost.
 */
package com.zoho.logs.manager.stats;

import java.util.concurrent.atomic.AtomicLong;

public class LogManagerStats {
    private AtomicLong writerLogCount = new AtomicLong();
    private AtomicLong readLogCount = new AtomicLong();
    private AtomicLong swapCount = new AtomicLong();
    private AtomicLong queueFullCount = new AtomicLong();
    private long lastReadLogTime;
    private long lastWriteLogTime;

    /**
     * Package-private histograms for this manager alone; the server-wide ones live in
     * LogServerStats.
     */
    LogManagerTimeBucketStats writerTimeBucketStats = new LogManagerTimeBucketStats();
    LogManagerTimeBucketStats readerTimeBucketStats = new LogManagerTimeBucketStats();

    /**
     * Counts a single event: the counter rises by one and the elapsed time lands in one histogram
     * bucket.
     */
    public void incrementWriteCount(long startTime,long endTime)
    {
        writerLogCount.incrementAndGet();
        writerTimeBucketStats.updateTimeBuckets(startTime, endTime);
        LogServerStats.incrementWriteCount(startTime, endTime);
    }

    /**
     * Counts a batch: all num events go into the single bucket chosen by the batch's elapsed time,
     * both here and in the server totals.
     */
    public void incrementWriteCount(int num,long startTime,long endTime)
    {
        writerLogCount.addAndGet(num);
        writerTimeBucketStats.updateTimeBuckets(num, startTime, endTime);
        LogServerStats.incrementWriteCount(num, startTime, endTime);
    }

    public void incrementReadCount(long startTime,long endTime)
    {
        readLogCount.incrementAndGet();
        readerTimeBucketStats.updateTimeBuckets(startTime, endTime);
        LogServerStats.incrementReadCount(startTime, endTime);
    }

    public void incrementReadCount(int num,long startTime,long endTime)
    {
        readLogCount.addAndGet(num);
        readerTimeBucketStats.updateTimeBuckets(num, startTime, endTime);
        LogServerStats.incrementReadCount(num, startTime, endTime);
    }

    public void incrementSwapCount()
    {
        swapCount.incrementAndGet();
        LogServerStats.incrementSwapCount();
    }

    public void incrementQueueFullCount()
    {
        queueFullCount.incrementAndGet();
        LogServerStats.incrementQueueFullCount();
    }

    public long getLastReadLogTime()
    {
        return lastReadLogTime;
    }

    public long getLastWriterLogTime()
    {
        return lastWriteLogTime;
    }

    public long getQueueFullCount() {
        return queueFullCount.get();
    }

    public long getSwapCount() {
        return swapCount.get();
    }

    public long getReadLogCount() {
        return readLogCount.get();
    }

    public long getWriterLogCount() {
        return writerLogCount.get();
    }

    /**
     * Returns the live histogram, whose counters keep changing after the call.
     */
    public LogManagerTimeBucketStats getWriterTimeBucketStats() {
        return writerTimeBucketStats;
    }

    public LogManagerTimeBucketStats getReaderTimeBucketStats() {
        return readerTimeBucketStats;
    }
}
