package com.zoho.logs.common.util.containers;

/**
 * Pair whose second part can be replaced. Not synchronized.
 */
public class MutableTuple<T1, T2>
{
    private final T1 t1;
    private T2 t2;

    public MutableTuple(T1 t1, T2 t2)
    {
        this.t1 = t1;
        this.t2 = t2;
    }

    public T1 getT1()
    {
        return t1;
    }

    public T2 getT2()
    {
        return t2;
    }

    public void setT2(T2 t2)
    {
        this.t2 = t2;
    }
}
