package com.zoho.logs.logclient.v2.loglevel;

import java.util.concurrent.ScheduledFuture;

/**
 * This class maintains the modification info which contains revert level and expire details for a logger, so that
 * the scheduled revert can be cancelled if a new modification is requested.
 */
public class LogLevelModificationInfo {

	private final String revertLevel;

	private final long requestedTime;

	/**
	 * Delay in ms from when the modification was applied until the revert, not an absolute time.
	 */
	public long expiresIn;

	ScheduledFuture<?> future;

	public LogLevelModificationInfo(String revertLevel, long requestedTime, long expireByInMs) {
		this.revertLevel = revertLevel;
		this.requestedTime = requestedTime;
		this.expiresIn = expireByInMs;
	}

	void setFuture(ScheduledFuture<?> future) {
		this.future = future;
	}

	public void cancel() {
		if (future != null) {
			// Passing false means a revert that is already running is not interrupted.
			future.cancel(false);
			// Cleared so that a second cancel does nothing.
			future = null;
		}
	}

	public String getRevertLevel() {
		return revertLevel;
	}

	public long getRequestedTime() {
		return requestedTime;
	}

}
