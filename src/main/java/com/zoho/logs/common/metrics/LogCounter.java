package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Counter;

/**
 * Counter that can report the change since the last committed count.
 */
public class LogCounter extends Counter {
    private long previousCount = 0;
    private long commitCount = 0;
    private boolean isDeltaZero = false;
    //boolean variable to denote whether we can stop the reporting when there are no new communications received
    private boolean isAutoRemoveOnNoCounts = true;
    /**
     * The count may change concurrently, so the delta is captured first and the
     * baseline is only moved forward by a separate call to commit().
     */
    public long getDelta() {
        // Example: count 10 with previousCount 4 gives 6. Until commit() is called, repeated calls
        // keep measuring from 4.
        long count = getCount();
        long delta = count - previousCount;
        commitCount = count;
        return delta;
    }

    public void commit() {
        // Commits the count seen by the last getDelta, not the current count, so increments made
        // after getDelta are reported next time.
        previousCount = commitCount;
    }

    public long getDeltaAndCommit() {
        long deltaCount = getDelta();
        commit();
        return deltaCount;
    }
    public void setDeltaZero(boolean isDeltaZero) {
        this.isDeltaZero = isDeltaZero;
    }
    public boolean isDeltaZero() {
        return this.isDeltaZero;
    }
    public boolean isAutoRemoveOnNoCounts() {
        return isAutoRemoveOnNoCounts;
    }
    public void setAutoRemoveOnNoCounts(boolean isAutoRemoveOnNoCounts) {
        this.isAutoRemoveOnNoCounts = isAutoRemoveOnNoCounts;
    }

}
