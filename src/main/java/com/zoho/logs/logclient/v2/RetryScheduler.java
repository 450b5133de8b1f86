/*
 * Sends a prepared HTTP POST as a scheduled task and retries it when the response is not a success
 * or an exception is thrown. Each retry is a new instance that carries the incremented retryCount
 * and runs after a delay that grows with the count. It gives up after three retries.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("javadoc")
public class RetryScheduler implements Runnable {
	/**
	 * Seconds per retry step; retry n waits n times this value, so 5, 10 and 15 seconds.
	 */
	private static final int DELAY_INTERVAL = 5;
	/**
	 * Allows the first attempt plus at most three retries, four attempts in all.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	private static final Logger LOGGER = Logger.getLogger(RetryScheduler.class.getName());
	private HttpPost httpPost;
	private int retryCount;

	public RetryScheduler(HttpPost httpPost, int retryCount) {
		this.httpPost = httpPost;
		this.retryCount = retryCount;
	}

	/**
	 * Used for the first attempt.
	 */
	public RetryScheduler(HttpPost post) {
		this.httpPost = post;
		this.retryCount = 0;
	}

	@Override
	public void run() {
		try {
			HttpResponse response = AgentConnectionUtil.execute(httpPost);
			if (ConnectionUtil.isSuccess(response)) {
				LOGGER.log(Level.FINE,"Success in calling url {0}",this.httpPost.getURI().getPath());
			} else {
				LOGGER.log(Level.INFO,"Failure in calling url {0}",this.httpPost.getURI().getPath());
			}
			// The entity is consumed in both outcomes so the connection is released before any
			// retry.
			EntityUtils.consumeQuietly(response.getEntity());
			if(!ConnectionUtil.isSuccess(response)) {
				retryRunIfNeeded();
			}
		} catch (Exception e) {

			
			if (AgentConnectionUtil.isKnownException(e)) {
				LOGGER.log(Level.INFO,"Unable to contact logserver due to {0}. Stats will be updated in the retry and this won't cause any data loss.", e.toString());
			} else {
				LOGGER.log(Level.INFO,"Exception while trying to contact logserver", e);
			}
			
			retryRunIfNeeded();
		}

	}

	private void retryRunIfNeeded() {
		// Trace: the first failure raises the count from 0 to 1 and schedules a retry after 5 s.
		// The third retry runs after 15 s, and a failure there makes the count 4, which exceeds 3
		// and stops.
		this.retryCount++;
		if (this.retryCount > MAX_RETRY_COUNT) {
			LOGGER.log(Level.INFO,"Failure in calling url {0} after retrying for 3 times",this.httpPost.getURI().getPath());
			return;
		}
		LOGGER.log(Level.INFO,"Retry count of calling url {0} is {1}",new Object[] {httpPost.getURI().getPath(), retryCount});
		
		// Every attempt reuses the same HttpPost object.
		AgentScheduleManager.schedule(new RetryScheduler(this.httpPost, this.retryCount), this.retryCount * DELAY_INTERVAL, TimeUnit.SECONDS);
	}
}
