package com.zoho.logs.common.util.counter;

public abstract class CyclicCounter implements Counter
{
    protected int maxVal;

    public CyclicCounter(int maxVal)
    {
        // A bound of 0 or less is rejected here. setMaxValue performs no such check.
        if (maxVal <= 0)
        {
            throw new IllegalArgumentException("Input value " + maxVal + " less than or equal to 0.");
        }
        this.maxVal = maxVal;
    }

    @Override public abstract int getNext();

    /**
     * The field is not volatile, so other threads may keep using the old bound for a while.
     */
    public void setMaxValue(int newMaxVal)
    {
        this.maxVal = newMaxVal;
    }

    //Resets the counter to its initial state and returns the next value
    public abstract int resetAndGetNext();

}
