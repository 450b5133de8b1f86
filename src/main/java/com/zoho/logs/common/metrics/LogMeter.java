package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Meter;

public class LogMeter extends Meter {
    /**
     * Package-private, so classes in this package can read or reset the snapshot directly.
     */
    long previousSnapShot = 0;
    private boolean isDeltaZero = false;
    //boolean variable to denote whether we can stop the reporting when there are no new communications received
    private boolean isAutoRemoveOnNoCounts = true;
    /**
     * Returns the count since the previous call and moves the snapshot forward.
     * Meter.getCount gives the total occurrences of events at any point.
     */
    public long getDelta(){
        // Unlike LogCounter, the snapshot moves forward immediately. Example: count 10 with
        // snapshot 4 returns 6 and stores 10, so an immediate second call returns 0.
        long count = getCount();
        long difference = count - previousSnapShot;
        previousSnapShot = count;
        return difference;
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
