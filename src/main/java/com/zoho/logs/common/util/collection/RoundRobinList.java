/*
 * Hands out list elements in rotation, using an AtomicCyclicCounter whose bound follows the list
 * size. With three elements, getNext returns indices 0, 1, 2, 0 and so on; add raises the bound so
 * the new element joins the cycle.
 */
package com.zoho.logs.common.util.collection;

import com.zoho.logs.common.util.CollectionUtil;
import com.zoho.logs.common.util.counter.AtomicCyclicCounter;
import com.zoho.logs.common.util.counter.CyclicCounter;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoundRobinList<E>
{
    private static final Logger LOGGER = Logger.getLogger(RoundRobinList.class.getName());
    private List<E> elements;
    private CyclicCounter counter;

    /**
     * An empty list throws IllegalArgumentException, because the counter rejects a bound of 0.
     */
    public RoundRobinList(List<E> elements)
    {
        this.elements = elements;
        this.counter = new AtomicCyclicCounter(elements.size());
    }

    public RoundRobinList(E element)
    {
        this(CollectionUtil.singleElementList(element));
    }

    public void add(E element)
    {
        elements.add(element);
        this.counter.setMaxValue(this.elements.size());
    }

    public E getNext()
    {
        try
        {
            return elements.get(counter.getNext());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Unexpected exception so resetting and trying", e);
            return elements.get(counter.resetAndGetNext());
        }
    }

    public boolean contains(E element)
    {
        return elements.contains(element);
    }

    public int size()
    {
        return elements.size();
    }

    public List<E> getList()
    {
        return elements;
    }
    @Override public String toString()
    {
        return elements.toString();
    }
}
