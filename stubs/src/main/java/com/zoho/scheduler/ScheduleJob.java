// Stand-in for the task scheduler framework (not on any registry): one scheduled run of a job.
package com.zoho.scheduler;

public class ScheduleJob {

    private final Long jobID;
    private final String className;
    private final String queueName;
    private final long timeOfExecution;
    private final int transactionTimeout;
    private final Long userID;
    private long startTime;

    /**
     * timeOfExecution is the scheduled time in millis; the scheduler sets the start time when the
     * job begins.
     */
    public ScheduleJob(Long jobID, String className, String queueName, long timeOfExecution, int transactionTimeout, Long userID) {
        this.jobID = jobID;
        this.className = className;
        this.queueName = queueName;
        this.timeOfExecution = timeOfExecution;
        this.transactionTimeout = transactionTimeout;
        this.userID = userID;
    }

    public Long getJobID() {
        return jobID;
    }

    public String getClassName() {
        return className;
    }

    public String getQueueName() {
        return queueName;
    }

    public long getTimeOfExecution() {
        return timeOfExecution;
    }

    public int getTransactionTimeout() {
        return transactionTimeout;
    }

    public Long getUserID() {
        return userID;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
