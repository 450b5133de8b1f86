package com.zoho.logs.manager.util;

import com.zoho.logs.manager.LogManager;

/**
 * A plugin/listener that can be used by LogManager to get the logging stats.
 */
public interface LogFrequencyHandler {

    /**
     * Initializes the LogFrequency Handler.
     */
    public void init();

    /**
     * Called with startTime and endTime for which stats to retrieved from the
     * LogWriterRegistry of every LogWriter.
     *
     * @param logManager
     * @param fromTime from milli seconds
     * @param toTime
     *
     */
    public void updateStats(LogManager logManager, long fromTime, long toTime);

}
