/*
 * Base for map keys that works out the hash once, on first use, and sends equals to subclass code;
 * hash() must give the same value every time, since the cached value is never refreshed.
 */
package com.zoho.logs.common.wrapper;

public abstract class KeyBase {

    private int hashCode;
    private boolean hashed = false;

    @Override
    public final int hashCode() {
        if (!hashed) {
            hashCode = hash();
            hashed = true;
        }
        return hashCode;
    }

    @Override
    public final boolean equals(Object obj) {
        return equal(obj);
    }

    public abstract int hash();

    public abstract boolean equal(Object obj);

}
