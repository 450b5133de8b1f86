/*
 * Temporarily sets a java.util.logging logger's level and schedules a task on AgentTimer that
 * restores the earlier level after revertTime. A static map holds the latest revert task per
 * logger name. One LOCK guards the map and every level change, so processRequest and a firing
 * revert task never interleave.
 */
package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.util.CancellableTimerTask;
import com.zoho.logs.logclient.timer.AgentTimer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogLevelChangeManager {

    private static final Logger LOGGER = Logger.getLogger(LogLevelChangeManager.class.getName());
    /**
     * Keyed by logger name, and the value is the newest revert task scheduled for it.
     */
    private static final Map<String, LogLevelTimerTask> REVERT_LOGGER_VS_LEVEL;
    private static final Object LOCK;

    static {
        REVERT_LOGGER_VS_LEVEL = new HashMap<>();
        LOCK = new Object();
    }

    public static String processRequest(long revertTime, String loggerName, String level) {
        synchronized (LOCK) {
            LogLevelTimerTask existingRequest = REVERT_LOGGER_VS_LEVEL.get(loggerName);
            Level revertLevel = null;
            // Parsed before anything changes, so an unparseable level throws
            // IllegalArgumentException and leaves the logger and map untouched.
            Level targetLevel = Level.parse(level);
            if (existingRequest != null) {
                existingRequest.cancel();
                // A repeated request inherits the original revert level. For example, a logger at
                // INFO gets FINE and then FINEST: the second call cancels the first task and its
                // new task still reverts to INFO, not FINE.
                revertLevel = existingRequest.revertLevel;
            }
            Logger logger = Logger.getLogger(loggerName);
            Level currentLevel = logger.getLevel();
            if (existingRequest == null && revertLevel == null) {
                // The current level may be null, meaning inherited from the parent, and reverting
                // to null restores that inheritance.
                revertLevel = currentLevel;
            }
            if (currentLevel != targetLevel) {
                logger.setLevel(targetLevel);
            }
            // No task is scheduled when the target equals the revert level. For example, INFO,
            // then FINE, then INFO again cancels the pending revert and leaves the logger at INFO.
            if (targetLevel != revertLevel) {
                LogLevelTimerTask timerTask = new LogLevelTimerTask(loggerName, revertLevel);
                REVERT_LOGGER_VS_LEVEL.put(loggerName, timerTask);
                AgentTimer.scheduleTask(timerTask, revertTime);
            }
            LOGGER.log(Level.INFO, "Log level changed to {0} for {1}.", new Object[]{targetLevel, loggerName});
        }
        return "v1";
    }

    private static class LogLevelTimerTask extends CancellableTimerTask {

        private final String loggerName;
        private final Level revertLevel;

        private LogLevelTimerTask(String loggerName, Level revertLevel) {
            this.loggerName = loggerName;
            this.revertLevel = revertLevel;
        }

        @Override
        public void run() {
            synchronized (LOCK) {
                // Checked under LOCK, so a task cancelled by a newer request cannot overwrite its
                // level even if it was already due.
                if (isCancelled()) {
                    return;
                }
                Logger logger = Logger.getLogger(loggerName);
                logger.setLevel(revertLevel);
                LOGGER.log(Level.INFO, "Log level reverted to {0} for {1}.", new Object[]{revertLevel, loggerName});
            }
        }
    }
}
