/*
 * Process-wide totals held in static fields, fed by every LogManagerStats instance, so all log
 * managers add to the same counters. It keeps the same four counters and two latency histograms as
 * the per-manager class, and its getters return the live values.
 */
package com.zoho.logs.manager.stats;

import java.util.concurrent.atomic.AtomicLong;

public class LogServerStats {
    private static AtomicLong writerLogCount = new AtomicLong();
    private static AtomicLong readLogCount = new AtomicLong();
    private static AtomicLong swapCount = new AtomicLong();
    private static AtomicLong queueFullCount = new AtomicLong();

    /**
     * Static histograms shared by every caller; each update bumps one bucket through
     * LogManagerTimeBucketStats.
     */
    private static LogManagerTimeBucketStats   writerTimeBucketStats = new LogManagerTimeBucketStats();
    private static LogManagerTimeBucketStats   readerTimeBucketStats = new LogManagerTimeBucketStats();

    public static void incrementQueueFullCount()
    {
        queueFullCount.incrementAndGet();
    }

    /**
     * Called from LogManagerStats.incrementWriteCount rather than directly by writers in the shown
     * code.
     */
    public static void incrementWriteCount(long startTime,long endTime) {
        writerLogCount.incrementAndGet();
        writerTimeBucketStats.updateTimeBuckets(startTime, endTime);
    }

    /**
     * The whole batch of num events lands in one bucket chosen by the batch's elapsed time.
     */
    public static void incrementWriteCount(int num,long startTime,long endTime) {
        writerLogCount.addAndGet(num);
        writerTimeBucketStats.updateTimeBuckets(num, startTime, endTime);
    }

    public static void incrementReadCount(long startTime,long endTime) {
        readLogCount.incrementAndGet();
        readerTimeBucketStats.updateTimeBuckets(startTime, endTime);
    }

    public static void incrementReadCount(int num,long startTime,long endTime) {
        readLogCount.addAndGet(num);
        readerTimeBucketStats.updateTimeBuckets(num, startTime, endTime);
    }

    public static void incrementSwapCount()
    {
        swapCount.incrementAndGet();
    }

    public static long getSwapCount()
    {
        return swapCount.get();
    }

    public static long getQueueFullCount() {
        return queueFullCount.get();
    }

    public static long getWriterLogCount() {
        return writerLogCount.get();
    }

    public static long getReadLogCount() {
        return readLogCount.get();
    }

    public static LogManagerTimeBucketStats getReaderTimeBucketStats() {
        return readerTimeBucketStats;
    }

    public static LogManagerTimeBucketStats getWriterTimeBucketStats() {
        return writerTimeBucketStats;
    }
}
