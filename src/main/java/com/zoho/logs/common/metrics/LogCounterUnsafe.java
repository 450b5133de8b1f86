/*
 * Plain long counter with two-step delta reporting. getDelta returns the count minus the committed
 * baseline and remembers the count; commit makes that remembered count the new baseline.
 */
package com.zoho.logs.common.metrics;

public class LogCounterUnsafe {
    private long previousCount = 0;
    private long commitCount = 0;
    private boolean isDeltaZero = false;
    private long count = 0;

    public void commit() {
        previousCount = commitCount;
    }
    public void de() {
        count--;
    }
    public void dec(long val) {
        count-= val;
    }
    /**
     * Returns the change since the last commit; commit() moves the baseline to the count captured here.
     * Not thread-safe.
     */
    public long getDelta() {
        // With count 10 and baseline 4 this returns 6. Without a commit, the next call measures
        // from 4 again.
        long delta = count - previousCount;
        commitCount = count;
        return delta;
    }
    public long getDeltaAndCommit() {
        long deltaCount = getDelta();
        commit();
        return deltaCount;
    }
    public void inc() {
        count++;
    }
    public void inc(long val) {
        count+= val;
    }

    public boolean isDeltaZero() {
        return isDeltaZero;
    }

    public void setDeltaZero(boolean isDeltaZero) {
        this.isDeltaZero = isDeltaZero;
    }

}
