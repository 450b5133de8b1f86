package com.zoho.logs.common.util;

import java.util.TimerTask;

/**
 * A TimerTask that remembers it was cancelled. TimerTask.cancel cannot stop a run that has
 * already started, so run bodies check isCancelled, under the same lock as the code that cancels,
 * before doing their work.
 */
public abstract class CancellableTimerTask extends TimerTask {

	private volatile boolean cancelled = false;

	@Override
	public boolean cancel() {
		cancelled = true;
		return super.cancel();
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
