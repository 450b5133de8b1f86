/*
 * Buffers and forwards logs for one log type. offer() runs the pre-queue listeners and then puts
 * each log on a queue. run() takes one entry at a time off that queue, passes it through the
 * post-queue listeners and hands it to a TargetManager; each run schedules the next one itself.
 * The constructor builds the queue and target from the configured transport mechanism, starts this
 * drive loop and subscribes for config notifications, which recompute the queue threshold. A
 * cleaner unit closes its target and stops rescheduling once a poll finds the queue empty.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.util.containers.Tuple;
import com.zoho.logs.common.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.ConfigNotifier;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.listener.LogListenerFactory;
import com.zoho.logs.logclient.v2.listener.LogListenerInternal;
import com.zoho.logs.logclient.v2.metrics.AgentGranularMetrics;
import com.zoho.logs.logclient.v2.metrics.AgentMetrics;
import com.zoho.logs.logclient.v2.queue.LogQueue;
import com.zoho.logs.logclient.v2.queue.PassThroughQueue;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoutingUnit extends ConfigNotifier implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(RoutingUnit.class.getName());
	private static final int NO_DATA_SCHEDULE_TIME_IN_SEC = 5;
	/**
	 * Shared empty map, so that an empty poll still calls the TargetManager, which lets pending
	 * rotation and cleaner closing happen.
	 */
	private static final ZLMap EMPTY_LOG = new ZLMap();

	private final ProjectServiceLogTypeNames idKey;
	private final Collection<LogListenerInternal> preQueueAllListeners;
	private final LogQueue<ZLMap> queue;
	private final Collection<LogListenerInternal> postQueueAllListeners;
	private final TargetManager targetManager;
	private final AgentConfig.TransportMechanism transportMechanism;
	/**
	 * Per unit, so each RoutingUnit uses the threshold of its own log type, set when it is
	 * constructed or notified.
	 */
	private int threasholdSize;
	private boolean isCleaner = false;

	public RoutingUnit(ProjectServiceLogTypeNames idKey, AgentConfig config) {
		this.idKey = idKey;
		preQueueAllListeners = LogListenerFactory.getPreQueueAllMessageListeners(idKey);
		transportMechanism = AgentConfigManager.getTransportMechanism(idKey);
		// t1 is the queue this unit fills and t2 is the target the TargetManager starts with as
		// its primary.
		Tuple<LogQueue<ZLMap>, Target> queueAndTarget = transportMechanism.getQueueAndTarget(idKey, config);
		queue = queueAndTarget.t1;
		// Multiplying before dividing keeps precision, for example 1000 * 75 / 100 = 750; the
		// integer division still truncates, so 10 * 33 / 100 = 3.
		threasholdSize = (AgentConfigManager.getQueueSize(idKey) * AgentConfigManager.getQueueThresholdPercentage())
				/ 100;
		postQueueAllListeners = LogListenerFactory.getAllMessageListeners(idKey,
				config.getClass(idKey.logTypeName, "log.listener.all"));
		targetManager = new TargetManager(queueAndTarget.t2);

		// Scheduled with no delay; for a PassThroughQueue nothing is scheduled.
		scheduleDriver(false);
		subscribeForNotification();
	}

	public AgentConfig.TransportMechanism getTransportMechanism() {
		return transportMechanism;
	}

	/**
	 * Returns how many logs were queued; a listener exclusion or a full queue counts as a miss,
	 * not an error.
	 */
	public int offer(Collection<ZLMap> logs) throws IOException {
		int numSuccess = 0;
		for (ZLMap log : logs) {
			if (offer(log)) {
				numSuccess++;
			}
		}
		return numSuccess;
	}

	public boolean offer(ZLMap log) throws IOException {
		for (LogListenerInternal preQueueAllListener : preQueueAllListeners) {
			// A listener returning true means the log is excluded; it is metered as excluded and
			// never queued.
			if (preQueueAllListener.onMessage(idKey, log) == true) {
				AgentMetrics.markMeterExclude(idKey.logTypeName, (Long)log.get("_zl_received_time"));
				return false;
			}
		}
		// Reaching the threshold only logs, at most once a minute; the log is still offered.
		if (isThreasholdSizeReached()) {
			LoggerUtil.logPerMinute(LOGGER, Level.SEVERE, "Our primary queue full", idKey.toString());
		}
		if (queue.offer(log)) {
				AgentGranularMetrics.markMeterSuccess("Queue",idKey.logTypeName, (Long)log.get("_zl_received_time"));
				return true;
		} else {
				AgentGranularMetrics.markMeterFailure("Queue",idKey.logTypeName, (Long)log.get("_zl_received_time"));
			return false;
		}
	}

	@Override
	public void run() {
		// noData decides both the next delay and whether a cleaner stops rescheduling.
		boolean noData = false;
		boolean doCloseTarget = false;
		try {
			ZLMap log = queue.poll();
			if (log == null || log.size() == 0) {
				noData = true;
				// Swapping in EMPTY_LOG keeps the route call below uniform; route skips the
				// listeners for it and Target.send returns false after running any pending
				// rotation.
				log = EMPTY_LOG;
				if (isCleaner) {
					LOGGER.log(Level.INFO, "Setting target switch boolean to true");
					doCloseTarget = true;
				}
			}
			route(log, doCloseTarget);
		} finally {
			// Runs in finally so an exception from route does not stop the loop; only a cleaner
			// that found no data ends it.
			if (!(noData && isCleaner)) {
				scheduleDriver(noData);
			}
		}
	}

	public void scheduleDriver(boolean noData) {
		if (queue instanceof PassThroughQueue) { // no need to schedule a thread just to wait
			return;
		}
		// 0 seconds after a real entry, so the queue drains back to back; 5 seconds after an empty
		// poll.
		AgentScheduleManager.schedule(this, noData ? NO_DATA_SCHEDULE_TIME_IN_SEC : 0, TimeUnit.SECONDS);
	}

	/**
	 * Takes effect on the next empty poll in run().
	 */
	public void setCleaner(boolean isCleaner) {
		this.isCleaner = isCleaner;
	}

	@Override
	protected boolean processNotification() {
		threasholdSize = (AgentConfigManager.getQueueSize(idKey) * AgentConfigManager.getQueueThresholdPercentage())
				/ 100;
		return true;
	}

	private boolean isThreasholdSizeReached() {
		// A threshold that truncates to 0 counts as reached even for an empty queue.
		if (queue.size() >= threasholdSize) {
			return true;
		}
		return false;
	}

	private void route(ZLMap log, boolean doCloseTarget) {
		// Empty logs bypass the post-queue listeners but still reach the target manager.
		if (log != null && log.size() > 0) {
			for (LogListenerInternal preSinkAllListener : postQueueAllListeners) {
				// An exclusion here is metered as both exclude and failure, unlike the pre-queue
				// exclusion.
				if (preSinkAllListener.onMessage(idKey, log) == true) {
					AgentMetrics.markMeterExclude(idKey.logTypeName, (Long)log.get("_zl_received_time"));
					AgentMetrics.markMeterFailure(idKey.logTypeName, (Long)log.get("_zl_received_time"));
					return;
				}
			}
		}
		// The threshold is checked again at send time so that TargetManager can fail over when the
		// queue is backing up.
		targetManager.log(log, isThreasholdSizeReached(), doCloseTarget);
	}
}
