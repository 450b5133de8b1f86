package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Timer;

public class LogTimer extends Timer {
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
        // Timer.getCount is the number of update() calls, not the total time recorded. Example: 7
        // updates with previousCount 2 gives 5.
        long count = getCount();
        long difference = count-previousCount;
        commitCount = count;
        return difference;
    }

    public void commit() {
        // Uses the count captured by the last getDelta, so updates made since then remain in the
        // next delta.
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
