/*
 * Wraps a single daemon Timer named "LogAgentTimer" behind static scheduling methods. Every task
 * shares its one background thread, so a slow task delays the others, and the thread never keeps
 * the JVM alive.
 */
package com.zoho.logs.logclient.timer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AgentTimer extends Timer {

    private static final AgentTimer INSTANCE = new AgentTimer();

    private AgentTimer() {
        super("LogAgentTimer", true);
    }

    /**
     * The argument is an absolute epoch time in milliseconds and the task runs once.
     */
    public static void scheduleTask(TimerTask timerTask, long executionTimeInMillis) {
        Date date = new Date(executionTimeInMillis);
        INSTANCE.schedule(timerTask, date);
    }

    /**
     * Timer.schedule repeats with fixed delay, so each run starts interval ms after the previous
     * run started late or on time.
     */
    public static void scheduleTask(TimerTask timerTask, long delay, long interval) {
        INSTANCE.schedule(timerTask, delay, interval);
    }
}
