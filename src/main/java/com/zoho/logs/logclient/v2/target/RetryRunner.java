/*
 * Periodically pings a failed target on the agent scheduler and hands it back to the TargetManager
 * once a ping succeeds. Each run either hands the target over or reschedules itself after the
 * target's retryTimeInSec. cancel stops the chain by setting a flag that reschedule checks under
 * the same lock.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.logclient.v2.AgentScheduleManager;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RetryRunner implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(RetryRunner.class.getName());

    private final TargetManager targetManager;
    final Target failedTarget;
    private ScheduledFuture<?> scheduledFuture;
    private boolean cancelled;

    public RetryRunner(TargetManager targetManager, Target failedTarget) {
        this.targetManager = targetManager;
        this.failedTarget = failedTarget;
    }
	
    void start() {
        reschedule();
    }

    @Override
    public void run() {
        try {
            if (failedTarget.ping()) {
                // No reschedule follows the handover, which ends the retry chain.
                targetManager.takeOver(this);
                return;
            }
            reschedule();

        }
        catch (IOException e) {
            LOGGER.log(Level.INFO, "Exception {0} during retry for {1}."
                    , new Object[]{e, failedTarget});
            reschedule();
        }
    }

    private synchronized void reschedule() {
        // After cancel, no new run is scheduled, even by a run already in progress.
        if (cancelled) {
            return;
        }
        scheduledFuture = AgentScheduleManager.schedule(this, failedTarget.retryTimeInSec(), TimeUnit.SECONDS);
        LOGGER.log(Level.INFO, "retry in {0} seconds for {1}."
                , new Object[]{failedTarget.retryTimeInSec(), this});
    }

    public synchronized void cancel() {
        cancelled = true;
        // Passing true interrupts a run that is already executing.
        scheduledFuture.cancel(true);
    }

    @Override
    public String toString() {
        return "RetryRunner{" +
                "failedTarget=" + failedTarget +
                '}';
    }
}
