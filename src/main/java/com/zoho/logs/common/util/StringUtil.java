package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.base.Joiner;
import com.zoho.logs.shaded.com.google.common.base.Splitter;
import com.zoho.logs.shaded.org.apache.commons.lang3.StringUtils;
import com.zoho.logs.shaded.org.apache.commons.text.StringSubstitutor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static string helpers. The empty checks treat null as empty.
 */
public class StringUtil {

	/**
	 * Empty tokens are kept, so "a  b" gives "a", "" and "b".
	 */
	public static final Splitter SPACE_SPLITTER = Splitter.on(' ');
	public static final Splitter UNDERSCORE_SPLITTER = Splitter.on('_');

	private static final String[] NUMBER_SUFFIXES = {"", "k", "m", "b", "t"};
	private static final String BYTE_UNITS = "KMGTPE";

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Object[] values) {
		return values == null || values.length == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isNullOrEmpty(String value) {
		return isEmpty(value);
	}

	/**
	 * An absent or null value gives the default; a Boolean is used as is and anything else is read
	 * as "true" (any case) or not.
	 */
	public static boolean isTrue(Map<?, ?> map, String key, boolean defaultValue) {
		Object value = map.get(key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return Boolean.parseBoolean(value.toString().trim());
	}

	public static <K, V> V getDefaultIfNullInMap(Map<K, V> map, K key, V defaultValue) {
		V value = map.get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Replaces each ${KEY} in the template with the map's value for KEY; unknown keys are left as
	 * written.
	 */
	public static String replace(String template, Map<String, String> replacements) {
		return new StringSubstitutor(replacements).replace(template);
	}

	/**
	 * Joins the parts with the delimiter; a null part is written as "null".
	 */
	public static String combineStrings(String delimiter, Object... parts) {
		return Joiner.on(delimiter).useForNull("null").join(parts);
	}

	public static String combineStrings(String delimiter, Iterable<?> parts) {
		return Joiner.on(delimiter).useForNull("null").join(parts);
	}

	/**
	 * Builds a "host:port,host:port" list, adding the default port to hosts that have none.
	 */
	public static String combineIPAddressAndPort(List<String> hosts, int defaultPort) {
		List<String> hostsWithPort = new ArrayList<>(hosts.size());
		for (String host : hosts) {
			String trimmed = host.trim();
			hostsWithPort.add(trimmed.contains(":") ? trimmed : trimmed + ":" + defaultPort);
		}
		return Joiner.on(',').join(hostsWithPort);
	}

	/**
	 * The encoded length in bytes (platform charset), which is what ByteUtil.putStringWithLength
	 * writes; 0 for null.
	 */
	public static int length(String value) {
		return value == null ? 0 : value.getBytes().length;
	}

	/**
	 * The text after the last separator, or the whole value when the separator is absent.
	 */
	public static String getLastPart(String value, String separator) {
		int index = value.lastIndexOf(separator);
		return index < 0 ? value : value.substring(index + separator.length());
	}

	/**
	 * The text after the first occurrence of the marker, or "" when the marker is absent.
	 */
	public static String getSuffix(String value, String marker) {
		return StringUtils.substringAfter(value, marker);
	}

	/**
	 * The first n characters, or the whole value when it is shorter; null stays null.
	 */
	public static String getFirstNCharacters(String value, int n) {
		return StringUtils.left(value, n);
	}

	/**
	 * Keeps the first character and masks the rest with a fixed run of asterisks, so the length is
	 * not revealed.
	 */
	public static String morphPassword(String password) {
		if (isEmpty(password)) {
			return password;
		}
		return password.charAt(0) + "*******";
	}

	/**
	 * A compact count such as "999", "1.5k", "2.35m", "4b" or "1.2t"; NumberUtil
	 * .parseHumanReadableNumberToLong reads it back.
	 */
	public static String humanReadableNumber(long number) {
		double value = number;
		int index = 0;
		// 999.995 and above would print as "1000" at two places, so they move up a unit too.
		while (Math.abs(value) >= 999.995 && index < NUMBER_SUFFIXES.length - 1) {
			value /= 1000;
			index++;
		}
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value) + NUMBER_SUFFIXES[index];
	}

	/**
	 * A byte count in binary units, e.g. "512 B", "1.5 KB", "2.0 MB".
	 */
	public static String humanReadableByteCount(long bytes) {
		if (Math.abs(bytes) < 1024) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(Math.abs((double) bytes)) / Math.log(1024));
		return String.format(Locale.ENGLISH, "%.1f %cB", bytes / Math.pow(1024, exp), BYTE_UNITS.charAt(exp - 1));
	}

	/**
	 * The value with thousands grouping, e.g. "1,234,567".
	 */
	public static String getFormattedValue(long value) {
		return String.format(Locale.ENGLISH, "%,d", value);
	}
}
