/*
 * Lets one thread park in sleep until another thread calls awake or a timeout passes. It uses a
 * single ReentrantLock condition, plus a flag that records whether a sleeper is inside sleep.
 */
package com.zoho.logs.common.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MessageNotifier {

	private ReentrantLock lock;
	private Condition condition;
	private AtomicBoolean waitStatus;

	public MessageNotifier() {
		lock = new ReentrantLock();
		condition = lock.newCondition();
		waitStatus = new AtomicBoolean(false);
	}

	public void awake() {
		// The flag is read before the lock is taken, so a call made while no thread is sleeping
		// does nothing and is not remembered for a later sleep.
		if (!waitStatus.get()) {
			return;
		}
		lock.lock();
		try {
			condition.signal();
		} finally {
			lock.unlock();
		}
	}

	public void sleep() throws InterruptedException {
		lock.lock();
		try {
			waitStatus.set(true);
			condition.await();
			waitStatus.set(false);
		} finally {
			lock.unlock();
		}
	}

	public void sleep(long time, TimeUnit unit) throws InterruptedException {
		lock.lock();
		try {
			waitStatus.set(true);
			// The await result is discarded, so callers cannot tell a timeout from a signal.
			condition.await(time, unit);
			waitStatus.set(false);
		} finally {
			lock.unlock();
		}
	}

	public boolean isWaiting() {
		return waitStatus.get();
	}
}
