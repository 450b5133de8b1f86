/*
 * Size estimation and truncation helpers for ZLMap and ZLList log payloads. getSize estimates the
 * JSON text length of a value, serializing maps and lists to measure them, while getSerializedSize
 * trusts the size counters that JSONSerializable values keep. shorten uses getSize and
 * getLargestValueKey to drop the largest fields one at a time until the map fits, recording each
 * dropped key under _zl_meta and tagging the log under _zl_tag. main runs both helpers on a sample
 * log and logs the results.
 */
package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Util {

    private static final Logger LOGGER = Logger.getLogger(Util.class.getName());
    /**
     * Upper bounds for 1- to 10-digit non-negative ints; the index of the first bound that is not
     * below the value, plus one, gives the digit count.
     */
    private static final int[] SIZE_TABLE_INT = new int[]{9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, Integer.MAX_VALUE};
    public static final String META_KEY = "_zl_meta", SF_TAG = "_zl_tag" ,TRUNCATED_LOG = "truncated_log";

    /**
     * Stored by ordinal in the meta map, so reordering these constants changes the recorded
     * values.
     */
    public enum MODIFICATION_META{MASKED_AT_ORIGIN, MASKED_AT_SERVER, TRUNCATED}

    /**
     * To Truncate the Big JSON Fields but keeps the Field-Key.
     * So that it can be indexed.
     * The argument is not modified; a shortened copy
     * is returned.
     *
     * @param log
     * @param expectedSize
     * @return
     */
    public static ZLMap shorten(ZLMap log, int expectedSize) {
        // Null or empty input is returned unchanged.
        if (log == null || log.size() == 0) {
            return log;
        }
        // Works on a new ZLMap built from log rather than on log itself.
        ZLMap shortentedData = new ZLMap(log);
        String largestValueKey = getLargestValueKey(shortentedData);
        if (largestValueKey.equals(META_KEY)) {
            /*
             * After shortening, if the size is exceeding capacity, then there may be a
             * chance, that META is the largest value<br>
             * We should return the data as it is without any modification<br>
             * Error handling will be done by caller
             */
            return shortentedData;
        }
        shortentedData.remove(largestValueKey);
        ZLMap meta = shortentedData.getMap(META_KEY);
        // Only the first pass creates the meta map and adds the truncated_log tag; later recursive
        // passes find meta already present and skip both.
        if (meta == null) {
            meta = new ZLMap();
            shortentedData.put(META_KEY, meta);
            appendTagToMessage(shortentedData, TRUNCATED_LOG);
        }
        // Records the dropped key with the TRUNCATED ordinal, 2, while its value is gone.
        meta.put(largestValueKey, MODIFICATION_META.TRUNCATED.ordinal());
        long newLength = getSize(shortentedData);
        // Each pass removes one key, so the recursion ends once the map fits or once _zl_meta
        // becomes the largest value.
        if (newLength > expectedSize) {
            shortentedData = shorten(shortentedData, expectedSize);
        }
        return shortentedData;
    }

    public static String getLargestValueKey(ZLMap json) {
        String largestValueKey = null;
        long size = 0;

        for (Iterator<String> iter = json.keys().iterator(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = json.get(key);
            long valLength = getSize(value);
            // Strict comparison keeps the first key among equal sizes, and the result stays null
            // when every value measures 0.
            if (size < valLength) {
                size = valLength;
                largestValueKey = key;
            }
        }

        return largestValueKey;
    }

    public static <E> long getSize(E e) {
        if (e == null)
            return 0;
        // For example "ab" measures 4.
        if (e instanceof String)
            return ((String) e).length() + 2;/*
																 * extra two characters reserved to store
																 * quotes ("")
																 */
        if (e instanceof Boolean)
            return (Boolean) e ? "true".length() : "false".length();
        if (e instanceof Integer)
            return getLengthOfTheInt((Integer) e);
        if (e instanceof Long)
            return getLengthOfTheLong((Long) e);
        if (e instanceof ZLMap) {
            try {
				// Maps and lists are measured by actually serializing them; a serialization error
				// makes the value count as 0.
				return ((ZLMap) e).toByteArray().length;
			} catch (JsonProcessingException e1) {
				return 0;
			}
        }
        if (e instanceof ZLList) {
            try {
				return ((ZLList) e).toByteArray().length;
			} catch (JsonProcessingException e1) {
				return 0;
			}
        }
        // Other types fall back to their text length, so the Double 20000.001 counts as 9.
        return e.toString().length();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <E> long getSerializedSize(E e) {
        if (e instanceof JSONSerializable)
            return ((JSONSerializable) e).serializedSize();
        if (e instanceof String)
            return ((String) e).length() + 2;/* accounting (") */
        if (e instanceof Boolean)
            return (Boolean) e ? "true".length() : "false".length();
        if (e instanceof Integer)
            return getLengthOfTheInt((Integer) e);
        if (e instanceof Long)
            return getLengthOfTheLong((Long) e);
        if (e instanceof ZLMap)
            return ((ZLMap) e).serializedSize();
        if (e instanceof ZLList)
            return ((ZLList) e).serializedSize();

        return e.toString().length();
    }

    /**
     * Example: -345 becomes 345, whose first bound not below it is 999 at index 2, giving 3 digits
     * plus 1 for the sign, so 4.
     */
    private static int getLengthOfTheInt(Integer x) {
        boolean isNegative = false;
        if (x < 0) {
            isNegative = true;
            x = -x;
        }
        for (int i = 0;; i++)
            if (x <= SIZE_TABLE_INT[i]) {
                if (isNegative)
                    return i + 2;
                return i + 1;
            }
    }

    /**
     * Finds the first power 10^i above the value; 214748364898 is below 10^12 but not 10^11, so
     * its length is 12, and values of 10^18 or more stay at 19.
     */
    public static int getLengthOfTheLong(Long x) {

        boolean isNegative = false;
        if (x < 0) {
            isNegative = true;
            x = -x;
        }
        long p = 10;

        // values of 10^18 and above have 19 digits
        int length = 19;

        for (int i = 1; i < 19; i++) {
            if (x < p) {
                length = i;
                break;
            }
            p = 10 * p;
        }
        if (isNegative)
            return length + 1;
        return length;
    }

    @SuppressWarnings("unchecked")
    public static void appendTagToMessage(ZLMap message, String tag) {
        ZLList<String> messageTags = message.getList(SF_TAG);
        if (messageTags == null) {
            messageTags = new ZLList<>(String.class);
        }
        messageTags.add(tag);
        message.put(SF_TAG, messageTags);
    }

    /**
     * Demo entry point that logs the measured size of a sample log and the result of shortening it
     * to 100.
     */
    public static void main(String[] args) {
        testSize();
        testShortening();
    }

    @SuppressWarnings("unchecked")
    private static ZLMap getDummyLog() {
        ZLMap log = new ZLMap();
        log.put("key1", "value1");
        log.put("key2", 1000);
        log.put("key3", 214748364898L);
        log.put("key4", 20000.001);
        log.put("key5", new ZLMap().put("InnerKey1", "affffffsgsfdgdfgegregregrg"));
        log.put("key6", new ZLList<String>(String.class).add("adfregfrefgre").add("wetwregtergrrbhbhrg5r"));
        return log;
    }

    private static void testSize() {
        ZLMap log = getDummyLog();
        LOGGER.log(Level.INFO, "Size of {0} is {1}", new Object[]{log, getSize(log)});
    }

    private static void testShortening() {
        ZLMap log = getDummyLog();
        ZLMap shortened = shorten(log, 100);
        LOGGER.log(Level.INFO, "Shortened to {0}, size {1}", new Object[]{shortened, getSize(shortened)});
    }

    /**
     * Returns a new ZLMap built from customFields, the same as calling the ZLMap copy constructor
     * directly.
     */
    public static ZLMap getZLNewZLMap(ZLMap customFields){
    	return new ZLMap(customFields);
    }

}
