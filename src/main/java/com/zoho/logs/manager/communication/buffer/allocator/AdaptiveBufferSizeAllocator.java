package com.zoho.logs.manager.communication.buffer.allocator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class keeps track of the sizes of data returned from the reads of a {@code BufferedStream}
 * object and aims to increase or decrease a buffer size only when required.
 * </p>
 * <p>
 * For example, while reading on the network, a buffer size of {@code bufferSize} is supplied
 * which is probably more than the length of data. This class adapts to the data and
 * in the next iteration, returns an allocated buffer size which can be closer to the size of data.
 * This avoids continuous wastage of unallocated memory and gradual reduction of the buffer size is
 * aimed to be when it is required.
 * </p>
 *
 */
public class AdaptiveBufferSizeAllocator implements BufferSizeAllocator {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(AdaptiveBufferSizeAllocator.class.getName());

    /**
     * <p>
     * The table that maps every index of array {@code SIZE_TABLE} to a corresponding size.
     * The size starts from 16 with a {@code difference of 16 between contiguous sizes until 512}
     * and then {@code doubles while the value stays a positive integer}.
     * </p>
     */
    private static final int[] SIZE_TABLE;

    static {
        // Entries 16..496 in steps of 16 give 31 entries at indexes 0-30. Then 512 doubles up to
        // 2^30, stopping when the shift overflows to a non-positive value. 512 sits at index 31
        // and 1024 at index 32.
        final List<Integer> sizeTable = new ArrayList<>();
        for (int i = 16; i < 512; i += 16) {
            sizeTable.add(i);
        }
        for (int i = 512; i > 0; i <<= 1) {
            sizeTable.add(i);
        }

        SIZE_TABLE = new int[sizeTable.size()];
        for (int i = 0; i < SIZE_TABLE.length; i++) {
            SIZE_TABLE[i] = sizeTable.get(i);
        }
    }

    /** The default minimum buffer size. */
    private static final int DEFAULT_MINIMUM_SIZE = 64;

    /** The default initial buffer size. */
    private static final int DEFAULT_INITIAL_SIZE = 1024;

    /** The default maximum buffer size. */
    private static final int DEFAULT_MAXIMUM_SIZE = 65536;

    /** The number of table positions by which the size of a buffer will be incremented. */
    private static final int DEFAULT_INCREMENT_COUNT = 4;
    /**
     * Number of table positions the size drops by after two small reads in a row.
     */
    private static final int DEFAULT_DECREMENT_COUNT = 1;

    /** The increment count. */
    private int incrementCount;

    /** The decrement count. */
    private int decrementCount;

    /** The minimum buffer data. */
    private int minSize;

    /** The maximum buffer data. */
    private int maxSize;

    /** The initial buffer data. */
    private int initialSize;

    /**
     * Set by the first small read. The size shrinks only on a second consecutive small read, so
     * one short read does not shrink the buffer.
     */
    private boolean decreaseNow;

    /** The minimum index. */
    private int minIndex;

    /** The maximum index. */
    private int maxIndex;

    /** The index of the last returned size. */
    private int lastReturnedIndex;

    /** The last returned size. */
    private int lastReturnedSize;

    /**
     * <p>
     * Instantiates a new allocator with {@code DEFAULT_MINIMUM_SIZE, DEFAULT_MAXIMUM_SIZE and DEFAULT_INITIAL_SIZE}
     * </p>
     */
    public AdaptiveBufferSizeAllocator() {
        this(DEFAULT_MINIMUM_SIZE, DEFAULT_MAXIMUM_SIZE, DEFAULT_INITIAL_SIZE);
    }

    /**
     * <p>
     * Instantiates a new {@code AdaptiveBufferSizeAllocator} object with the input parameters provided.
     * </p>
     *
     * @param minSize
     *            the minimum buffer size
     * @param maxSize
     *            the maximum buffer size
     * @param initialSize
     *            the initial {@code Buffer} size
     */
    public AdaptiveBufferSizeAllocator(int minSize, int maxSize, int initialSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.initialSize = initialSize;
        this.incrementCount = DEFAULT_INCREMENT_COUNT;
        this.decrementCount = DEFAULT_DECREMENT_COUNT;

        // Each bound is rounded up to a table entry. For example, initialSize 20 becomes 32 at
        // index 1.
        minIndex = getSizeTableIndex(minSize);
        maxIndex = getSizeTableIndex(maxSize);
        lastReturnedIndex = getSizeTableIndex(initialSize);
        lastReturnedSize = SIZE_TABLE[lastReturnedIndex];
    }

    /**
     * <p>
     * Gets the app buffer data.
     * </p>
     *
     * @param bufferSize
     *            the buffer data
     * @param actualReadSize
     *            the actual read bytes
     * @return the app buffer data
     */
    @Override
    public int getAppBufferSize(int bufferSize, int actualReadSize) {
        /**
         * If actualReadSize <= SIZE_TABLE[max(0, lastReturnedIndex - decrementCount - 1)]
         *     If decreaseNow == true
         *         Decrease the index by 'decrementCount', not going below minIndex.
         *         set decreaseNow=false
         *     Else
         *         set decreaseNow=true, so the decrease happens on the next small read
         * Else if actualReadSize >= lastReturnedSize
         *     Increase the index by 'incrementCount', not going beyond maxIndex.
         *     set decreaseNow=false.
         */
        if (actualReadSize <= SIZE_TABLE[Math.max(0, lastReturnedIndex - decrementCount - 1)]) {
            // Example with the default start of 1024 (index 32) and decrementCount 1: a read
            // counts as small if it is at most SIZE_TABLE[30] = 496. Two such reads drop the size
            // to 512.
            if (decreaseNow) {
                lastReturnedIndex = Math.max(lastReturnedIndex - decrementCount, minIndex);
                lastReturnedSize = SIZE_TABLE[lastReturnedIndex];
                decreaseNow = false;
            } else {
                decreaseNow = true;
            }
        } else if (actualReadSize >= lastReturnedSize) {
            // Jumps four positions; from 1024, a full read gives 16384 (index 36), capped at
            // maxIndex.
            lastReturnedIndex = Math.min(lastReturnedIndex + incrementCount, maxIndex);
            lastReturnedSize = SIZE_TABLE[lastReturnedIndex];
            // Clears any pending shrink, so a large read between two small ones restarts the
            // count.
            decreaseNow = false;
        }
        return lastReturnedSize;
    }
    
    @Override
    public int getInitialNetBufferSize() {
        // Always 0 here.
        return 0; // Unimplemented
    }

    /**
     * <p>
     * Gets the initial app buffer data.
     * </p>
     *
     * @return the initial app buffer data
     */
    @Override
    public int getInitialAppBufferSize() {
        return lastReturnedSize;
    }

    /**
     * <p>
     * Gets the size table index.
     * </p>
     * <p>
     * This method return the {@code index} at which a given bufferSize lies at, in the
     * {@code SIZE_TABLE} array.
     * </P>
     * <p>
     * The index is calculated using a binary search technique.
     * </p>
     *
     * @param bufferSize
     *            the buffer data
     * @return the size table index
     */
    private static int getSizeTableIndex(final int bufferSize) {
        // Binary search that returns the index of the smallest entry not below bufferSize. For
        // example, 17 gives index 1 (32) and 16 gives 0. Values above the last entry return the
        // last index.
        for (int low = 0, high = SIZE_TABLE.length - 1;;) {
            if (high < low) {
                return low;
            }
            if (high == low) {
                return high;
            }

            // The + binds before >>>, so this is (low + high) >>> 1, the unsigned midpoint.
            int mid = low + high >>> 1;
            int lowerSize = SIZE_TABLE[mid];
            // mid + 1 stays in range because the loop only gets here while low < high.
            int upperSize = SIZE_TABLE[mid + 1];
            if (bufferSize > upperSize) {
                low = mid + 1;
            } else if (bufferSize < lowerSize) {
                high = mid;
            } else if (bufferSize == lowerSize) {
                return mid;
            } else {
                return mid + 1;
            }
        }
    }

    /**
     * <p>
     * Prints the size table.
     * </p>
     */
    private static void printSizeTable() {
        final StringBuilder sb = new StringBuilder(2000);
        for (int i = 0; i < SIZE_TABLE.length; i++) {
            sb.append(SIZE_TABLE[i]).append(",");
        }
        LOGGER.log(Level.INFO, "{0}", sb);
    }

    /**
     * <p>
     * This method tests the functionality of {@link AdaptiveBufferSizeAllocator}.
     * </p>
     *
     * @param args
     *            the the command line arguments
     */
    public static void main(String[] args) {
        printSizeTable();
        // With min 16, max 160 and initial 20, the start size is 32. The read of 10 only sets the
        // pending shrink, and the read of 100 then grows the size four positions to 96.
        final AdaptiveBufferSizeAllocator alloc = new AdaptiveBufferSizeAllocator(16, 160, 20);
        int size = alloc.getInitialAppBufferSize();
        LOGGER.log(Level.INFO, "Initial Size is {0}", size);
        size = alloc.getAppBufferSize(-1, 10);
        LOGGER.log(Level.INFO, " Size is {0}", size);
        size = alloc.getAppBufferSize(-1, 100);
        LOGGER.log(Level.INFO, " Size is {0}", size);
    }
}
