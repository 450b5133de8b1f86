// Stand-in for the task scheduler framework (not on any registry): told when a job starts and ends.
package com.zoho.scheduler;

public interface ScheduleListener {

    void start(ScheduleJob scheduleJob);

    void complete(ScheduleJob scheduleJob);
}
