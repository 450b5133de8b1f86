/*
 * Parses, checks and formats numbers. Strings are matched against a signed-digits pattern, with an
 * optional decimal part for floats, before parsing, and many parsers return -1, a default or
 * negative infinity instead of throwing when the text does not match. Other helpers round doubles,
 * turn exponent-form values into plain numbers, check values against JavaScript's largest safe
 * integer, parse suffixed counts such as 2k, and pick round-robin indexes. The static dcName, set
 * through setDcName, only decides whether getRoundedDecimal logs diagnostics.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NumberUtil {
	private static final Logger LOGGER = Logger.getLogger(NumberUtil.class.getName());
	private static final String RD = "rd";
	private static final String ND = "nd";
	private static final String ST = "st";
	private static final String TH = "th";
	public static final int NEGATIVE_ONE = -1;
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final int FIVE = 5;
	public static final int SEVEN = 7;
	public static final int EIGHT = 8;
	public static final int TEN = 10;
	public static final int TWENTY = 20;
	public static final int FIFTY = 50;
	public static final int HUNDRED = 100;
	public static final int THOUSAND = 1000;
	public static final int FIVE_THOUSAND = 5000;
	public static final int TEN_THOUSAND = 10000;
	public static final int MILLION = 1000000;
	public static final int BILLION = 1000000000;
	public static final long TRILLION = 1000000000000L;
	public static final int ONE_LAKH = 100000;
	public static final int FIVE_LAKHS = 500000;
	/**
	 * 2^53 - 1, the largest integer a JavaScript number holds exactly; the isSafe checks compare
	 * against it.
	 */
	public static final long JS_MAX_SAFE_NUMBER = 9007199254740991L;
	public static final int NINTY = 90;
	public static final int THIRTY = 30;
	public static final int THIRTY_THREE = 33;
	public static final int SIXTY = 60;

	public static final String NUMBER_REGEX = "^[-]?[0-9]+";
	public static final String NUMBER_DECIMAL_REGEX = "^[-]?[0-9]+\\.[0-9]*";

	/**
	 * Stored in the shared static dcName, which getRoundedDecimal reads on every call.
	 */
	public static void setDcName(String dCName) {
		NumberUtil.dcName = dCName;
	}

	public static String dcName = null;

	/**
	 * to check a given string is a number or not
	 * 
	 * @param input
	 * @return true, if given string is an int, long or float else false
	 */
	public static boolean isNumber(String input) {
		// isInt already implies isLong, so isLong only adds digit strings that overflow int but
		// fit long. "3." counts as a float because the decimal part may be empty, while ".5",
		// "1e5" and digit strings beyond the long range are rejected.
		return isInt(input) || isLong(input) || isFloat(input);
	}

	/**
	 * to check a string is a Float or not
	 * 
	 * @param num
	 * @return true,if given string is Float else false
	 */
	public static boolean isFloat(String num) {
		if (num == null) {
			return false;
		}
		return num.matches("^[-]?[0-9]+\\.[0-9]*");
	}

	public static boolean isLong(String num) {
		// Digits that match but overflow long, such as twenty nines, throw inside Long.parseLong
		// and give false.
		if (num != null && num.matches("^[-]?[0-9]+")) {
			try {
				Long.parseLong(num);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	public static boolean isLong(Object num) {
		if (num == null) {
			return false;
		}
		if (num instanceof Long) {
			return true;
		}
		if (num instanceof String) {
			// Strings are checked by pattern only, so unlike isLong(String) an overflowing digit
			// string still gives true; other Number types such as Integer give false.
			return ((String) num).matches("^[-]?[0-9]+");
		}

		return false;
	}

	public static boolean isInt(String num) {
		if (num == null) {
			return false;
		}
		if (num.matches("^[-]?[0-9]+")) {
			try {
				// Overflow past the int range is caught here, so "3000000000" gives false.
				parseInt(num);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public static int[] parseInt(String[] ids) {
		if (ids != null) {
			int[] i = new int[ids.length];
			for (int j = 0; j < ids.length; j++) {
				// Each element goes through parseInt(String), so a non-numeric id becomes -1 while
				// an out-of-range one throws.
				i[j] = parseInt(ids[j]);
			}
			return i;
		}
		return null;
	}

	public static Long[] parseLong(String[] ids) {
		if (ids != null) {
			Long[] i = new Long[ids.length];
			for (int j = 0; j < ids.length; j++) {
				// There is no pattern check here, so a non-numeric or null element throws
				// NumberFormatException.
				i[j] = Long.parseLong(ids[j]);
			}
			return i;
		}
		return null;
	}

	public static float parseFloat(String num) {
		if (num == null) {
			return (float) -1;
		}
		// Text without a decimal point, such as "3", is not accepted and gives -1, as null does.
		if (num.matches("^[-]?[0-9]+\\.[0-9]*")) {
			return Float.parseFloat(num);
		}
		return -1;
	}

	public static int parseInt(String num) {
		if (num == null) {
			return -1;
		} else if (num.matches("^[-]?[0-9]+")) {
			// Matching text above Integer.MAX_VALUE still throws NumberFormatException here.
			return Integer.parseInt(num);
		} else {
			return -1;
		}
	}

	public static double parseDouble(String num) {
		if (num == null) {
			return Double.NEGATIVE_INFINITY;
		} else if (isNumber(num)) {
			return Double.parseDouble(num);
		} else {
			return Double.NEGATIVE_INFINITY;
		}
	}

	public static int parseInt(String num, int defVal) {
		if (num == null) {
			return defVal;
		} else if (num.matches("^[-]?[0-9]+")) {
			return Integer.parseInt(num);
		} else {
			return defVal;
		}
	}

	public static long parseLong(String num) {
		if (num == null) {
			return -1;
		} else if (num.matches("^[-]?[0-9]+")) {
			return Long.parseLong(num);
		} else {
			return -1;
		}
	}

	public static long parseLong(Object num) {
		if (num instanceof Number) {
			return ((Number) num).longValue();
		}
		// Non-Number values are cast to String, so other types throw ClassCastException; null
		// reaches parseLong(String) and gives -1.
		return parseLong((String) num);
	}

	public static long parseLong(String num, long defVal) {
		if (num == null) {
			return defVal;
		} else if (num.matches("^[-]?[0-9]+")) {
			return Long.parseLong(num);
		} else {
			return defVal;
		}
	}

	public static int parseInt(Object num) {
		if (num == null) {
			return -1;
		} else {
			if (num instanceof Number) {
				return ((Number) num).intValue();
			}
			// Non-Number values are parsed from toString(), so "12" gives 12 and "abc" gives -1.
			return parseInt(num.toString());
		}
	}

	public static Integer parseInt(Object num, Integer defaultVal) {
		if (num == null) {
			return defaultVal;
		} else {
			if (num instanceof Number) {
				return ((Number) num).intValue();
			}

			// Non-Number text goes through parseInt(String), so "abc" yields -1 rather than
			// defaultVal; only null returns defaultVal.
			return parseInt(num.toString());
		}
	}

	@SuppressWarnings("rawtypes")
	public static int getIntFromMap(Map map, Object key, int defaultValue) {
		Object lQueueSize = null;
		// containsKey separates an absent key, which returns defaultValue, from a key mapped to
		// null, whose toString call below throws NullPointerException.
		if (map.containsKey(key)) {
			lQueueSize = map.get(key);
		} else {
			return defaultValue;
		}
		if (lQueueSize instanceof Number) {
			return ((Number) lQueueSize).intValue();
		}
		// Text that passes StringUtil.isNotEmpty must be a valid int: "25" gives 25, otherwise
		// Integer.parseInt throws.
		if (StringUtil.isNotEmpty(lQueueSize.toString())) {
			return Integer.parseInt(lQueueSize.toString());
		}
		return defaultValue;
	}

	public static List<Long> getLongValuesAsList(String str) {
		List<Long> longList = new ArrayList<>(10);
		// StringTokenizer skips empty tokens, so "1,,x,3" yields [1, -1, 3].
		StringTokenizer st = new StringTokenizer(str, ",");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			Long value = name.matches("^[-]?[0-9]+") ? Long.parseLong(name) : -1;
			longList.add(value);
		}
		return longList;
	}

	/**
	 * This method is used to perform Round Robin behaviour of a given AtomicInteger
	 * and a given round limit.
	 * 
	 * @param roundRobinCount
	 * @param limit
	 * @return The next round robin value for the given limit
	 */
	public static synchronized int getRoundRobinIndex(AtomicInteger roundRobinCount, int limit) {
		// With limit 3 the counter hands out 0, 1 and 2; the call that reads 3 resets it and
		// returns 0, leaving it at 1. Only a reading equal to limit resets, so a counter already
		// past limit keeps growing. synchronized only orders callers of this method, not other
		// users of the counter.
		int num = roundRobinCount.getAndIncrement();
		if (num == limit) {
			roundRobinCount.set(0);
			return roundRobinCount.getAndIncrement();
		}
		return num;
	}

	public static long[] parseLong(List<String> uniqueValuesOfSpecificCol) {
		if (uniqueValuesOfSpecificCol == null) {
			return null;
		}
		// There is no pattern check, so a non-numeric or null entry throws NumberFormatException.
		long[] result = new long[uniqueValuesOfSpecificCol.size()];
		int i = 0;
		for (String value : uniqueValuesOfSpecificCol) {
			result[i] = Long.parseLong(value);
			i++;
		}
		return result;
	}

	/**
	 * get % for long numbers
	 * 
	 * @param base
	 * @param value
	 * @return
	 */
	public static double getPercent(long base, long value) {
		// For example, base 200 and value 50 give 25.0; a zero base gives infinity or NaN rather
		// than throwing.
		return (((double) value / (double) base) * 100);

	}

	public static double getRoundedDecimal(int places, double value) {
		// Rounding works on the decimal text from String.valueOf, so 2.345 with 2 places becomes
		// 2.35 under HALF_UP.
		String stringValue = String.valueOf(value);
		if (dcName != null && dcName.startsWith("CT")) {
			// Index 2 of the stack trace is the caller of this method; calls coming from
			// doFormatIfNeeded or LogAggregationResponseBuilder are not logged.
			StackTraceElement trace = Thread.currentThread().getStackTrace()[2];
			if (!trace.getMethodName().contains("doFormatIfNeeded")
					&& !trace.getClassName().contains("LogAggregationResponseBuilder")) {
				if (stringValue.toLowerCase().contains("e")) {
					String statement = "Value contains exponent - " + stringValue;
					LOGGER.log(Level.INFO, " Trace for exponential value form getRoundDecimal - ",
							new LogException(LogException.LogErrorCodes.INVALID_VALUE, statement));
				}
			}
		}
		try {
			if (stringValue.toLowerCase().contains("e")) {
				// Requires at least one character after the 'e' before the sign and power are
				// read.
				if ((stringValue.toLowerCase().indexOf("e") + 2) <= stringValue.length()) {
					int exponentIndex = stringValue.toLowerCase().indexOf("e");
					boolean isPowerNegative = (stringValue.charAt(exponentIndex + 1) == '-');
					int power = Integer.parseInt(stringValue.substring(
							isPowerNegative ? (exponentIndex + 2) : (exponentIndex + 1)));
					// A value such as 1.5E11 (power 11) comes back unrounded; a negative power
					// whose value minus one exceeds places gives zero, for example 1.0E-5 with 2
					// places: 5 - 1 = 4 > 2, so 0.0.
					if (!isPowerNegative && power > 10) {
						return Double.valueOf(stringValue);
					}
					if (isPowerNegative && (power - 1 > places)) {
						return Double.valueOf("0.0");
					}
				}
			}
		} catch (Exception e) {
			// Parse errors are only logged, and only when dcName starts with "CT"; the value then
			// falls through to the BigDecimal rounding below.
			String msg = "Exception occured while scaling exponential value : " + stringValue;
			if (dcName != null && dcName.startsWith("CT")) {
				LOGGER.log(Level.INFO, "Exception while scaling exponential value - ",
						new LogException(LogException.LogErrorCodes.INVALID_VALUE, msg));
			}
		}
		// Exponent values that were not returned above, such as 1.5E8, are read by BigDecimal in
		// exponent form and rounded normally.
		return (new BigDecimal(stringValue)).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	public static long parseHumanReadableNumberToLong(String sValue) {
		long count = 0;
		if (sValue == null)
			return count;
		// Only the last character decides the suffix, case-insensitively: "1.5k" gives 1500, "2L"
		// gives 200000, and the scaled double is truncated by the cast. Text without a suffix must
		// be a plain long, so an empty string throws NumberFormatException.
		String lastTwoChars = sValue.substring(sValue.length() - Math.min(2, sValue.length())).toLowerCase();
		if (lastTwoChars.endsWith("k")) {
			count = (long) (Double.parseDouble(sValue.substring(0, sValue.length() - 1)) * THOUSAND);
		} else if (lastTwoChars.endsWith("m")) {
			count = (long) (Double.parseDouble(sValue.substring(0, sValue.length() - 1)) * MILLION);
		} else if (lastTwoChars.endsWith("b")) {
			count = (long) (Double.parseDouble(sValue.substring(0, sValue.length() - 1)) * BILLION);
		} else if (lastTwoChars.endsWith("t")) {
			count = (long) (Double.parseDouble(sValue.substring(0, sValue.length() - 1)) * TRILLION);
		} else if (lastTwoChars.endsWith("l")) {
			count = (long) (Double.parseDouble(sValue.substring(0, sValue.length() - 1)) * ONE_LAKH);
		} else {
			count = Long.parseLong(sValue);
		}
		return count;
	}

	public static Long[] getLongArrayFromJSONArr(JSONArray arr, int index, int offset) {
		Long[] ids = null;
		// offset is the number of elements copied, starting at index; a null or empty array gives
		// null rather than an empty array.
		if (arr != null && arr.length() != 0) {
			ids = new Long[offset];
			for (int i = 0; i < offset; i++) {
				ids[i] = arr.getLong(index++);
			}
		}
		return ids;
	}

	public static Object getNonExponentialNumber(Object number) {
		String stringValue = null;
		try {
			// Double.toString switches to exponent form at 10^7 and above or below 10^-3. A
			// non-Double lands in the catch, where an Integer is returned as is and anything else
			// must be a Long.
			stringValue = Double.toString(((Double) number).doubleValue());
		} catch (ClassCastException e) {
			if (number instanceof Integer) {
				return number;
			}
			return (Long) number;
		}
		if (stringValue.toLowerCase().contains("e") && !stringValue.contains("E-")) {
			// Values printed with a positive exponent, such as 1.0E7, are returned as a rounded
			// Long; a small fraction such as 1.0E-4 stays a Double.
			return Math.round(Double.parseDouble(stringValue));
		}
		return ((Double) number).doubleValue();
	}

	public static boolean isSafeNumberForJS(Object number) {
		if (number instanceof Integer) {
			return true;
		}
		if (number instanceof Long) {
			// The comparison is strict, so the maximum itself counts as unsafe; negative longs are
			// always safe, and non-integer types are not checked.
			return ((Long) number) < JS_MAX_SAFE_NUMBER;
		}
		return true;
	}

	public static boolean isSafeNumberArrayForJS(Object value) {
		if (!(value instanceof JSONArray)) {
			return true;
		}

		JSONArray jsarray = (JSONArray) value;
		for (int i = 0; i < jsarray.length(); i++) {
			// Every element is read with getLong and compared with >=, which matches the strict
			// check above.
			if (jsarray.getLong(i) >= JS_MAX_SAFE_NUMBER) {
				return false;
			}
		}
		return true;
	}

	public static long getLongValue(Object number) throws LogException {
		if (number instanceof Number) {
			return ((Number) number).longValue();
		} else {
			// Numeric strings are not parsed; only Number instances are accepted.
			throw new LogException(LogException.LogErrorCodes.NOT_A_NUMBER, "Value is not a number");
		}
	}

	public static long roundUp(long num, int multiple) {
		// The cast applies to the ceiling before multiplying: 17 with multiple 5 gives ceil(3.4) =
		// 4, then 20.
		return (long) Math.ceil((double) num / multiple) * multiple;
	}

	public static String getOrdinal(int value) {
		// 11, 12 and 13 (also 111, 212, ...) take "th"
		if (value % 100 >= 11 && value % 100 <= 13) {
			return TH;
		}
		// Java's remainder keeps the sign, so negative values such as -1 fall to "th".
		switch (value % 10) {
		case 1:
			return ST;
		case 2:
			return ND;
		case 3:
			return RD;
		default:
			return TH;
		}
	}

	/**
	 * floorDiv rounds toward negative infinity, so floor(17, 5) is 15 and floor(-7, 5) is -10.
	 */
	public static long floor(long num, long interval) { return Math.floorDiv(num, interval)*interval;
	}

}
