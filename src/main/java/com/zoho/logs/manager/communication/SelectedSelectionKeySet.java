package com.zoho.logs.manager.communication;

import java.nio.channels.SelectionKey;
import java.util.AbstractSet;
import java.util.Iterator;

/**
 * <p>
 * Utility class to use an array as the set of selected keys
 * This implementation provides better performance in selected keys iteration 
 * than the one shipped with JDK Selector.
 * </p>
 * 
 */
final class SelectedSelectionKeySet extends AbstractSet<SelectionKey> {

    private SelectionKey[] keys;

    private int keysSize;

    /**
     * Starts with room for 1024 keys and grows by doubling.
     */
    SelectedSelectionKeySet() {
        keys = new SelectionKey[1024];
    }

    @Override
    public boolean add(SelectionKey o) {
        if (o == null) {
            return false;
        }
        // Growth happens right after the slot that fills the array, so keysSize always stays below
        // keys.length. This keeps a free slot for flip() to write its terminator.
        int size = keysSize;
        keys[size++] = o;
        keysSize = size;
        if (size == keys.length) {
            // Null keys are refused, so a null in the array can only come from flip().
            doubleCapacityA();
        }
        return true;
    }

    private void doubleCapacityA() {
        SelectionKey[] newKeysA = new SelectionKey[keys.length << 1];
        System.arraycopy(keys, 0, newKeysA, 0, keysSize);
        keys = newKeysA;
    }

    /**
     * Writes a null after the last key so callers can stop at the first null, then resets the
     * count for the next select. The array is shared and gets overwritten, so it must be consumed
     * before the next add.
     */
    SelectionKey[] flip() {
        keys[keysSize] = null;
        keysSize = 0;
        return keys;
    }

    @Override
    public int size() {
        return keysSize;
    }

    /**
     * Keys are never removed or looked up; only add and size work, and iteration throws.
     */
    @Override
    public boolean remove(Object o) {
        return false;
    }

    @Override
    public boolean contains(Object o) {
        return false;
    }

    @Override
    public Iterator<SelectionKey> iterator() {
        throw new UnsupportedOperationException();
    }
}
