/*
 * Turns LogManager statistics into single INFO lines on this class's logger, each tagged with the
 * manager's unique key and an HH:mm start and end time. One updateStats takes the counts as
 * arguments. The interface's updateStats reads them from the writer registries of the manager's
 * LogWriterHandler and writes them as a JSON array. No state is kept between calls.
 */
package com.zoho.logs.manager.util;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogWriterHandler;
import com.zoho.logs.manager.LogWriterRegistry;
import com.zoho.logs.manager.stats.LogWriterStats;
import com.zoho.logs.manager.writer.LogWriter;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple implementation of LogFrequencyHandler which logs the frequency to
 * the LM log file.
 */
public class FileLogFrequencyHandler implements LogFrequencyHandler {

    private static final Logger LOGGER = Logger.getLogger(FileLogFrequencyHandler.class.getName());

    /**
     * Needs no setup, so the constructor and init do nothing.
     */
    public FileLogFrequencyHandler() {
    }

    @Override
    public void init() {
    }

    /**
     * Not declared in LogFrequencyHandler; callers must hold this class to use it. Each writer
     * adds "name=count;;", so writers A with 5 and B with no count give "A=5;;B=0;;".
     */
    public void updateStats(LogManager logManager, long startTime, long endTime, int messageCount, Map<LogWriter, Integer> logWriterMessageCountMap, int queueFullCount, int swapCount) {
        StringBuilder writerDetails = new StringBuilder();
        for (LogWriter logWriter : logWriterMessageCountMap.keySet()) {
            // A writer mapped to null is reported as 0 rather than failing on unboxing.
            int writtenCount = logWriterMessageCountMap.get(logWriter) == null ? 0 : logWriterMessageCountMap.get(logWriter);
            writerDetails.append(logWriter.getName()).append("=").append(writtenCount).append(";;");
        }
        // R is the message count, W the per-writer string, QFC the queue-full count and SC the
        // swap count.
        LOGGER.log(
                Level.INFO,
                "STATS {0} R: {1}. W: {2}  QFC: {3}  SC:{4} -- {5} to {6}",
                new Object[]{
                    logManager.getLogHeaderConf().getUniqueKey(),
                    messageCount,
                    writerDetails.toString(),
                    queueFullCount,
                    swapCount,
                    DateFormat.HH_colon_mm.format(startTime),
                    DateFormat.HH_colon_mm.format(endTime)
                });

    }

    /* (non-Javadoc)
     * @see com.zoho.logs.manager.util.LogFrequencyHandler#updateStats(com.zoho.logs.manager.LogManager, long, long)
     */
    @Override
    public void updateStats(LogManager logManager, long startTime, long endTime) {
        LogWriterHandler handler = logManager.getLogWriterHandler();

        JSONArray jsonArr = new JSONArray();
        // Each registry yields one JSON object, so an empty list logs "[]".
        List<LogWriterRegistry> writerRegistryLst = handler.getLogWriterRegistryList();
        for (LogWriterRegistry writerReg : writerRegistryLst) {
            LogWriterStats logWriterStats = writerReg.getLogWriterStats();
            JSONObject jsonObject = new JSONObject();
            // WNAME, RC, WC, QFC and SC carry the writer name and its read, written, queue-full
            // and swap counts.
            jsonObject.put("WNAME", writerReg.getLogWriter().getName()); //NO I18N
            jsonObject.put("RC", logWriterStats.getReadLogCount()); //NO I18N
            jsonObject.put("WC", logWriterStats.getWriterLogCount()); //NO I18N
            jsonObject.put("QFC", logWriterStats.getQueueFullCount()); //NO I18N
            jsonObject.put("SC", logWriterStats.getSwapCount()); //NO I18N
            jsonArr.put(jsonObject);
        }

        // Times are formatted as HH:mm only, so the line carries no date.
        LOGGER.log(
                Level.INFO,
                "STATS {0} {1} {2} to {3}",
                new Object[]{logManager.getLogHeaderConf().getUniqueKey(),
                    jsonArr,
                    DateFormat.HH_colon_mm.format(startTime),
                    DateFormat.HH_colon_mm.format(endTime)
                });
    }

}
