/*
 * Yields successive int values through getNext; ZERO_COUNTER always returns 0.
 */
package com.zoho.logs.common.util.counter;

public interface Counter
{
    public int getNext();

    Counter ZERO_COUNTER = () -> 0;
}
