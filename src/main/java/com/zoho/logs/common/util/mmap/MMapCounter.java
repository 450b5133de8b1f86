/*
 * Keeps long counters in a memory-mapped file under the user's home logs/agentstats directory,
 * each counter addressed by the byte offset passed as pos. The increment, decrement and reset
 * methods call MMapFile's get-and-add or get-and-set on that offset.
 */
package com.zoho.logs.common.util.mmap;

import com.zoho.logs.common.util.CommonUtil;

public class MMapCounter {
    private MMapFile counter;
    private String name;

    private static final String DEFAULT_FILE_PATH = CommonUtil.getUserHomeDir() + "/logs/agentstats/";

    public MMapCounter(String name, String filename, int length) throws Exception {
        this.name = name;
        counter = new MMapFile(DEFAULT_FILE_PATH + filename, length);
    }

    public long increement(int pos) {
        return counter.getAndAddLong(pos, 1);
    }

    public long decreement(int pos) {
        return counter.getAndAddLong(pos, -1);
    }

    public long increement(int pos, long value) {
        return counter.getAndAddLong(pos, value);
    }

    public long decreement(int pos, long value) {
        return counter.getAndAddLong(pos, -1 * value);
    }

    public long getValue(int pos) {
        return counter.getLong(pos);
    }

    public long getCurrentValue(int pos) {
        return counter.getLongVolatile(pos);
    }

    public long reset(int pos) {
        return counter.getAndSetLong(pos, 0);
    }

    /**
     * Sums the longs at offsets 0, 8, 16 and so on below getSize(), using plain reads; for
     * example, a size of 24 sums offsets 0, 8 and 16.
     */
    public long getCount() {
        long count = 0;
        for (int i = 0; i < counter.getSize(); i = i + 8) {
            count = count + getValue(i);
        }
        return count;
    }
}
