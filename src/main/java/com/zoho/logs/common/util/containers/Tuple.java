/*
 * Holds two values in public final fields, also readable through t1() and t2(). equals and
 * hashCode both use the two parts through Guava's null-tolerant Objects helpers, so a tuple works
 * as a map key whenever its parts do.
 */
package com.zoho.logs.common.util.containers;

import com.zoho.logs.shaded.com.google.common.base.Objects;

/**
 * Immutable pair. Equal when both parts are equal and both tuples are the same class.
 */
public class Tuple<T1, T2>
{
    public final T1 t1;
    public final T2 t2;

    public Tuple(T1 t1, T2 t2)
    {
        this.t1 = t1;
        this.t2 = t2;
    }

    public T1 t1()
    {
        return t1;
    }

    public T2 t2()
    {
        return t2;
    }

    @Override public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        Tuple<?, ?> tuple = (Tuple<?, ?>)o;
        return Objects.equal(t1, tuple.t1) && Objects.equal(t2, tuple.t2);
    }

    @Override public int hashCode()
    {
        return Objects.hashCode(t1, t2);
    }

    @Override public String toString()
    {
        // For example, parts "a" and 1 print as "a : 1", and a null part prints as "null".
        return t1 + " : " + t2;
    }

    public static <T1, T2> Tuple<T1, T2> newTuple(T1 t1, T2 t2)
    {
        return new Tuple<T1, T2>(t1, t2);
    }
}
