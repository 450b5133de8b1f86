/*
 * Scheduler listener that logs one entry per job run. start clears the request thread-local and
 * generates a fresh request ID. complete builds a ZLMap with the job's identity, timing, queue,
 * request ID, build info and custom fields, sends it as type "teschedule", and clears the
 * thread-local again. Because the state is thread-local, the ID and custom fields reach the entry
 * only when both callbacks run on the job's thread.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.scheduler.ScheduleJob;
import com.zoho.scheduler.ScheduleListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogsTaskEngineListener implements ScheduleListener {

    private static final Logger LOGGER = Logger.getLogger(LogsTaskEngineListener.class.getName());
    
    @Override
    public void start(ScheduleJob scheduleJob) {
        // Clearing first drops an ID or fields left by an earlier task on a reused thread before
        // the new ID is made.
        LogClientThreadLocal.clear();
        LogClientThreadLocal.generateRequestIDForNonInstrumentedRequest();
    }
    
    
    private static class Fields {
        public static final String JOB_ID = "jobid";
        public static final String CLASS_NAME = "class_name";
        public static final String SCHEDULE_TIME = "scheduletime";
        public static final String TIME_TAKEN = "timetaken";
        public static final String START_TIME = "starttime";
        public static final String QUEUE_NAME = "queuename";
        public static final String TE_REQ_ID = "te_req_id";
        public static final String TRANSACTION_TIMEOUT = "transactiontimeout";
        public static final String THREAD_ID = "thread_id";
        public static final String EXECUTION_DELAY = "execution_delay";
        public static final String SAS_LOGIN_NAME = "sas_login_name";
    }
    

    @Override
    public void complete(ScheduleJob scheduleJob) {
        if (scheduleJob == null) {
            LOGGER.log(Level.SEVERE, "Schedule job is null so skipping task engine log");
            return;
        }
        ZLMap log = new ZLMap();
        log.put(Fields.JOB_ID, scheduleJob.getJobID());
        log.put(Fields.CLASS_NAME, scheduleJob.getClassName());
        log.put(Fields.SCHEDULE_TIME, scheduleJob.getTimeOfExecution());
        // Elapsed time from the job's start to now; a start of 1000 and a current time of 1600
        // give 600.
        log.put(Fields.TIME_TAKEN, DateUtil.getCurrentTimeMillis() - scheduleJob.getStartTime());
        log.put(Fields.START_TIME, scheduleJob.getStartTime());
        log.put(Fields.QUEUE_NAME, scheduleJob.getQueueName());
        log.put(Fields.TE_REQ_ID, LogClientThreadLocal.getRequestID());
        log.put(Fields.TRANSACTION_TIMEOUT, scheduleJob.getTransactionTimeout());
        log.put(Fields.THREAD_ID, Thread.currentThread().getId());
        // How late the job began; a scheduled time of 1000 and a start of 1250 give 250.
        log.put(Fields.EXECUTION_DELAY, scheduleJob.getStartTime() - scheduleJob.getTimeOfExecution());
        log.put("build_label", AgentConfigManager.getBuildVersion().getBuildLabel());
        log.put("build_name", AgentConfigManager.getBuildVersion().getBuildName());
        log.put("milestone", AgentConfigManager.getBuildVersion().getMilestoneName());
        LogClientUtil.setCustomFields(log, LogClientThreadLocal.getCustomFieldsZLMap("teschedule"), LogClientThreadLocal.getCustomFields());
        // The user lookup sits inside the try, so a failure there is logged and skips the send
        // instead of leaving the listener.
        try {
            log.put(Fields.SAS_LOGIN_NAME, scheduleJob.getUserID());
            LogAPI.log("teschedule", log);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to log taskengine data - agent V2", e);
        }
        // Runs whether or not the send succeeded, since the catch above swallows the exception.
        LogClientThreadLocal.clear();
    }

}
