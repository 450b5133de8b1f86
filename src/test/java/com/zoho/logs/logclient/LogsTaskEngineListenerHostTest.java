/*
 * Runs the scheduler listener against the agent from StandInAgent.hosts() and checks the single
 * teschedule log written when a job completes. The host is created once before the tests and
 * stopped after them.
 */
package com.zoho.logs.logclient;

import static org.junit.Assert.assertEquals;

import com.zoho.logs.logclient.v2.config.StandInAgent;
import com.zoho.scheduler.ScheduleJob;
import com.zoho.scheduler.ScheduleListener;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduler as the host: it tells its listener when a job starts and ends. Needs a JVM of its own. */
public class LogsTaskEngineListenerHostTest {

	private static StandInAgent host;

	@BeforeClass
	public static void start() throws Exception {
		host = StandInAgent.hosts();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void aCompletedJobGivesOneTescheduleLog() throws Exception {
		ScheduleListener listener = new LogsTaskEngineListener();
		// The job's time of execution is 50 ms in the past. Setting its start 20 ms after that
		// gives the execution_delay of 20 asserted below.
		ScheduleJob job = new ScheduleJob(7L, "example.ReportJob", "reports", System.currentTimeMillis() - 50, 300, 5L);
		job.setStartTime(job.getTimeOfExecution() + 20);
		listener.start(job);
		// The request ID is read after start, and the custom field is added before complete. Both
		// are expected on the log that complete produces.
		String requestID = LogClientThreadLocal.getRequestID();
		LogClientThreadLocal.addCustomField("teschedule", "report", "daily");
		listener.complete(job);

		JSONObject log = host.await("teschedule", l -> l.getLong("jobid") == 7);
		assertEquals("example.ReportJob", log.getString("class_name"));
		assertEquals("reports", log.getString("queuename"));
		assertEquals(20, log.getLong("execution_delay"));
		assertEquals(requestID, log.getString("te_req_id"));
		// sas_login_name is expected to carry the job's last constructor argument, 5.
		assertEquals(5, log.getLong("sas_login_name"));
		assertEquals("daily", log.getString("report"));
	}
}
