/*
 * Wraps one shared SecureRandom for bounded ints, fixed-digit longs and streams of longs.
 */
package com.zoho.logs.common.util;

import java.security.SecureRandom;
import java.util.stream.LongStream;

public class RandomUtil {
	static SecureRandom random = new SecureRandom();

	public static int getSecondsRandom() {
		// The bound 59 is exclusive, so results run from 0 to 58.
		return random.nextInt(59);
	}

	public static long getRandomOfLength(int length) {
		// Length 3 gives a minimum of 100 and a range of 900, so results run from 100 to 999.
		double min = Math.pow(10, length - 1);
		double rem = min * 9;
		double rand = random.nextDouble();
		double val = min + (rand * rem);
		return (long) val;
	}

	
	public static int nextInt(int bound) {
		return random.nextInt(bound);
	}

	public static LongStream nextLong(int streamSize, long upperBound, long lowerBound) {
		return random.longs(streamSize, upperBound, lowerBound);
	}
}
