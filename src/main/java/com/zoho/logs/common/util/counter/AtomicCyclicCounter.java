package com.zoho.logs.common.util.counter;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicCyclicCounter extends CyclicCounter
{
    /**
     * Starting at -1 makes the first getNext return 0.
     */
    public static final int INITIAL_VALUE = -1;//to handle roundrobin from 0..max values
    private final AtomicInteger ai = new AtomicInteger(INITIAL_VALUE);

    public AtomicCyclicCounter(int maxVal)
    {
        super(maxVal);
    }

    @Override public int getNext()
    {
        // With a single slot the answer is always 0 and the atomic update is skipped.
        if (maxVal == 1)
        {
            return 0;
        }
        int curVal, newVal;
        do
        {
            curVal = ai.get();
            // A compare-and-set loop keeps concurrent callers from getting the same index. With
            // maxVal 3 the values are 0, 1, 2, 0 and so on.
            newVal = (curVal + 1) % maxVal;
        }
        while (!ai.compareAndSet(curVal, newVal));
        return newVal;
    }

    //in case of any unexpected issue at getNext then reset to intial value and try again
    @Override public int resetAndGetNext()
    {
        ai.set(INITIAL_VALUE);
        return getNext();
    }
}
