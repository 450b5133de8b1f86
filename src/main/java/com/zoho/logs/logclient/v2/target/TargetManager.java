/*
 * Sends logs to a current target and fails over when it throws. On failure, the failed target is
 * rotated, a RetryRunner is started for it, any bytes queued in a failed KafkaTarget are moved to
 * the fail-over target, and the log is sent again through the fail-over target. Fail-over goes
 * from any other target to a new FILE_DISK target, from a DiskFileTarget to a DiscardingTarget,
 * and a DiscardingTarget's failures are ignored. A recovered target takes over again through
 * takeOver; when that is the primary, every remaining retry is cancelled. All state changes go
 * through synchronized methods.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.error.LogAgentErrorCodes;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* manages logging to target with failover.
*/
public class TargetManager {
    private static final Logger LOGGER = Logger.getLogger(TargetManager.class.getName());

    private Target primaryTarget;
    private Target currentTarget;
    /**
     * Targets currently being retried; emptied when the primary takes back over or the target is
     * closed.
     */
    private List<Target> failedTargets = Lists.newArrayListWithCapacity(2);
    private List<RetryRunner> retries = Lists.newArrayListWithCapacity(2);
    private final Counter messageDropMetrics;
    

    public TargetManager(Target target) {
        primaryTarget = target;
        currentTarget = primaryTarget;
        // Drop counter tagged with the primary target's key.
        messageDropMetrics = AgentMetricsRegistry.getOrAddCounter("MessageDrop", "FailedTarget", "count", Collections.singletonMap("id", target.idKey), false);
    }

    public synchronized void log(ZLMap log, boolean isQueueThresholdReached, boolean doCloseTarget) {
        try {
            // Reaching the threshold is turned into an exception so it follows the same fail-over
            // path. A DiskFileTarget is exempt so that a full queue never pushes logs on to
            // discarding.
            if (isQueueThresholdReached == true && !(currentTarget instanceof DiskFileTarget)) {
                throw new LogException(LogAgentErrorCodes.QUEUE_THRESHOLD_REACHED,
                        "Logs will be forwarded to failover target since primary target's queue threshold is reached.");
            }
            closeTargetIfNeeded(doCloseTarget);
            currentTarget.send(log);
        } catch (Exception ex) {
            // Failures of a DiscardingTarget are swallowed, which also ends the fail-over
            // recursion.
            if (!(currentTarget instanceof DiscardingTarget)) { // log is expected to be discarded
                Target failOverTarget = getFailOverSink(currentTarget);
                if (ex instanceof LogException && ((LogException) ex).getErrorCode() == LogAgentErrorCodes.QUEUE_THRESHOLD_REACHED) {
                    LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Primary queue reached its threashold,", currentTarget.idKey.toString());
                } else if (isKafkaTargetSendFailedException(ex)) {
                    LOGGER.log(Level.SEVERE, "Unable to send message to kafka (primary target) for {0}. Messages will be forwarded through FailOverTarget {1}", new Object[]{currentTarget, failOverTarget});
                } else {
                    LOGGER.log(Level.SEVERE, "Fail-over from " + currentTarget + " to " + failOverTarget + " due to", ex);
                }
                // The failed target is closed and its trigger cancelled before the switch;
                // IOException from rotate is ignored.
                try {
                    if (currentTarget != null) {
                        currentTarget.rotate(); // rotate the files and cancel the timer
                        currentTarget.cancelRotationTrigger();
                    }
                } catch (IOException ioEx) {
                }
                retryFailedSinks(currentTarget);
                failedTargets.add(currentTarget);
                // Runs before currentTarget is replaced, so queued bytes move straight to the new
                // fail-over target.
                recoverDataFromFailedTarget(currentTarget,failOverTarget);
                currentTarget = failOverTarget;
                failOverTarget.markTargetSwitchMetrics();
				if(!isKafkaTargetSendFailedException(ex)) { // already logs in Kafka queue are reprocessed from failed sink. This check so that the log is not retried in the same send method.
					// If the fail-over target fails as well, this call re-enters the catch and
					// fails over again.
					log(log, false, false);  // don't check for queue threshold in failover mode
				}
            }
        }
    }

    private boolean isKafkaTargetSendFailedException(Exception ex) {
        return ex instanceof LogException && ((LogException) ex).getErrorCode() == LogAgentErrorCodes.UNABLE_TO_SEND_TO_KAFKA;
    }
    
    private void recoverDataFromFailedTarget(Target failedTarget, Target failOverTarget) {
        if (failedTarget instanceof KafkaTarget) {
            KafkaTarget kafkaTarget = (KafkaTarget) failedTarget;
			// Drains the failed queue completely. Only a FileTarget receives the bytes; with any
			// other fail-over target each entry is counted as dropped.
			while (kafkaTarget.failedQueue.size() != 0)
            {
                byte[] logBytes = kafkaTarget.failedQueue.poll();
                if (failOverTarget instanceof FileTarget) {
                    FileTarget fileTarget = ((FileTarget) failOverTarget);
                    try {
                        fileTarget.send0(logBytes);
                    } catch (IOException e) {
						messageDropMetrics.inc();
						try {
							// The bytes are parsed as JSON only to read the received time for the
							// failure meter; a parse error is just logged.
							JSONObject log = new JSONObject(logBytes);
							AgentMetrics.markMeterFailure(failedTarget.idKey.logTypeName,log.getLong("_zl_received_time"));
						} catch (Exception ex) {
							LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Unable to parse message", e,
									"PARSE_JSON_EXCPETION");
						}
                        LoggerUtil.logPerTenMinutes(LOGGER, Level.SEVERE, "Unable to add to failed log", e, currentTarget.idKey.toString());
                    }
                } else {
                    messageDropMetrics.inc();
                }
            }
        }
    }

    /**
     * Switches back to the runner's failed target and stops that runner. The replaced target is
     * closed 5 seconds later instead of at once.
     */
    synchronized void takeOver(RetryRunner s) {
        failedTargets.remove(s.failedTarget);
        retries.remove(s);
        s.cancel();
        LOGGER.log(Level.INFO, "Recovery take-over {0} replaced with {1}.", new Object[]{currentTarget, s.failedTarget});
        currentTarget.scheduleForDelayedClosing();
        currentTarget = s.failedTarget;
        // If the target coming back is not the primary, the other retries keep running, so a
        // target further up the chain can still take over later.
        if (primaryTarget == s.failedTarget) {
            failedTargets.clear();
            retries.forEach((s1) -> {
                s1.cancel();
            });
            retries.clear();
        }
    }

    private void retryFailedSinks(Target failedTarget) {
        RetryRunner retryRunner = new RetryRunner(this, failedTarget);
        retries.add(retryRunner);
        retryRunner.start();
    }

    private Target getFailOverSink(Target failedTarget) {
        if (failedTarget instanceof DiskFileTarget) {
            // A fresh target is built on each fail-over.
            return new DiscardingTarget(failedTarget.idKey, failedTarget.agentConfig);
        } else {
            return AgentConfig.TransportMechanism.FILE_DISK.getTarget(failedTarget.idKey, failedTarget.agentConfig);
        }
    }

    /**
     * Cleaner path: closes the current target and cancels all retries but does not change
     * currentTarget. Any exception is logged at INFO, and the send still goes ahead.
     */
    private void closeTargetIfNeeded(boolean doCloseTarget) {
        try {
            if (doCloseTarget) {
                LOGGER.log(Level.INFO, "Closing current target {0} , failed Targets list {1}, retries List {2} ", new Object[]{currentTarget, failedTargets.toString(), retries.toString()});
                currentTarget.rotate();
                currentTarget.cancelRotationTrigger();
                failedTargets.clear();
                retries.forEach((s1) -> {
                    s1.cancel();
                });
                retries.clear();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while closing target", ex);
        }

    }
}
