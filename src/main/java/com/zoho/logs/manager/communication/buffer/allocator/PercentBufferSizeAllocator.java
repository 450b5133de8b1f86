package com.zoho.logs.manager.communication.buffer.allocator;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.LogManagerException;

import java.util.logging.Logger;

/**
 * The Class PercentBufferSizeAllocator is a {@link BufferSizeAllocator} implementation which 
 * returns the {@code buffer size} data based on a percent of increase and a percent of decrease
 * provided by the user.
 */
public class PercentBufferSizeAllocator implements BufferSizeAllocator {

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(PercentBufferSizeAllocator.class
            .getName());

    /** The minimum size. */
    private int minSize;

    /** The maximum size. */
    private int maxSize;

    /** The percent of increase. */
    private float percentOfIncrease;

    /** The percent of decrease. */
    private float percentOfDecrease;

    /**
     * <p>
     * Instantiates a new percent buffer size allocator.
     * </p>
     *
     * @param minSize
     *            the minimum size
     * @param maxSize
     *            the maximum size
     * @param percentOfIncrease
     *            the percent of increase
     * @param percentOfDecrease
     *            the percent of decrease
     */
    public PercentBufferSizeAllocator(int minSize, int maxSize, float percentOfIncrease,
            float percentOfDecrease) throws LogException {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.percentOfIncrease = percentOfIncrease;
        // Stored as a negative rate so one formula both grows and shrinks. A value of zero or less
        // leaves the rate at 0, so reads below bufferSize return the read size clamped to
        // [minSize, maxSize].
        if (percentOfDecrease > 0.0f) {
            this.percentOfDecrease = -percentOfDecrease;
        }
        checkValues();
    }
    
    @Override 
    public int getInitialNetBufferSize() {
        return 0; // Unimplemented
    }

    @Override
    public int getInitialAppBufferSize() {
        // Buffers start at the minimum and grow from reads.
        return minSize;
    }
    /**
     * <p>
     * Gets a {@code buffer} data of size given bufferData and the actualRead size
     * </p>
     * <p>
     * If the actualReadSize is not less than the bufferSize, then increase the buffer size by the
     * percentOfIncrease
     * </p>
     * <p>
     * Else, decrease the buffer size by the percentOfDecease
     * </p>
     */
    @Override
    public int getAppBufferSize(int bufferSize, int actualReadSize) {

        // The new size is scaled from actualReadSize, not bufferSize. With increase 0.5 and
        // decrease 0.25, a full read of 200 gives 300, and a read of 100 into a buffer of 200
        // gives 75. Both are clamped to [minSize, maxSize].
        float rateOfChange = percentOfIncrease;

        // Read Decisions. 't' implies 'buffer size'.
        if (actualReadSize < bufferSize) {
            // Return the minSize itself if t is not more than minsize.
            if (bufferSize <= minSize) {
                return minSize;
            }
            // Otherwise the size is decreased by the percent of decrease
            rateOfChange = percentOfDecrease;
        } else if (bufferSize >= maxSize) {
            // If the read size is >= t and if t >= maxsize then the maximum is kept.
            return maxSize;
        }

        // This is reached in either of the following cases.
        // 1. To expand the buffer. (Or)
        // 2. To decrease the buffer by the rate of decrease.

        final int returnSize = (int) (actualReadSize + actualReadSize * rateOfChange);

        // Keep the result within the minimum and maximum sizes.
        return returnSize > maxSize ? maxSize : returnSize < minSize ? minSize : returnSize;
    }

    /**
     * Check values.
     */
    private void checkValues() throws LogException {
        // Only the increase is validated; minSize versus maxSize is not checked.
        if(percentOfIncrease <= 0) {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.INVALID_INCREASE_PERCENT, "Percent of Increase should be positive, Invalid Value given " + percentOfIncrease);
        }
    }
}
