/*
 * Extends the two-value Tuple with a public third value t3, which takes part in equality, hashing
 * and the "a : b : c" string form.
 */
package com.zoho.logs.common.util.containers;

import com.zoho.logs.shaded.com.google.common.base.Objects;

public class Triplet<T1, T2, T3> extends Tuple<T1, T2>
{
    public final T3 t3;

    public Triplet(T1 t1, T2 t2, T3 t3)
    {
        super(t1, t2);
        this.t3 = t3;
    }

    public T3 t3()
    {
        return t3;
    }

    @Override public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Requires an exact class match, so this method never reports a Triplet equal to a plain
        // Tuple with the same first two values.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        Triplet<?, ?, ?> triplet = (Triplet<?, ?, ?>)o;

        // Objects.equal is null-safe, so two null third values count as equal.
        return Objects.equal(t3, triplet.t3);
    }

    @Override public int hashCode()
    {
        return Objects.hashCode(super.hashCode(), t3);
    }

    @Override public String toString()
    {
        return t1 + " : " + t2 + " : " + t3;
    }

    public static <T1, T2, T3> Triplet<T1, T2, T3> newTriplet(T1 t1, T2 t2, T3 t3)
    {
        return new Triplet<T1, T2, T3>(t1, t2, t3);
    }
}
