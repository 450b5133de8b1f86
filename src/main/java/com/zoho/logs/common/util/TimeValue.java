/*
 * Holds an amount of time as a count plus a TimeUnit and converts it on demand. The whole-unit
 * getters truncate through TimeUnit, and the fractional getters divide the nanosecond count by the
 * per-unit constants. Equality and hashing use the nanosecond count, so 1 second equals 1000
 * milliseconds. getString renders a duration in the largest unit it reaches, with unit names from
 * DateUtil for a chosen mode. getLongForReadableTime parses suffixed text such as "1.5ms" into
 * nanoseconds.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.containers.Tuple;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper class for time representation.
 */
public class TimeValue {

    /**
     * Only getString reads the version: under VER0 the microsecond suffix always uses MEDIUM mode,
     * and any other value uses the requested mode.
     */
    public static final int VER0 = 0;
    public static final int VER1 = 1;

    /**
     * Nanoseconds per nano, micro, milli, second, minute, hour and day.
     */
    final static long C0 = 1L;
    final static long C1 = C0 * 1000L;
    final static long C2 = C1 * 1000L;
    final static long C3 = C2 * 1000L;
    final static long C4 = C3 * 60L;
    final static long C5 = C4 * 60L;
    /**
     * C6 is 86,400,000,000,000; getLongForReadableTime multiplies it by 7 for weeks.
     */
    final static long C6 = C5 * 24L;
    /**
     * Same value as C2; nsecToMSec divides by it.
     */
    public static final long NSEC_PER_MSEC = 1_000_000L;

    /**
     * The unit is kept as given, not normalized, and every getter converts from it on each call.
     */
    private long duration;
    private TimeUnit timeUnit;

    public static TimeValue timeValueNanos(long nanos) {
        return new TimeValue(nanos, TimeUnit.NANOSECONDS);
    }

    public static TimeValue timeValueMillis(long millis) {
        return new TimeValue(millis, TimeUnit.MILLISECONDS);
    }

    public static TimeValue timeValueMicros(long micros) {
        return new TimeValue(micros, TimeUnit.MICROSECONDS);
    }

    public static TimeValue timeValueSeconds(long seconds) {
        return new TimeValue(seconds, TimeUnit.SECONDS);
    }

    public static TimeValue timeValueMinutes(long minutes) {
        return new TimeValue(minutes, TimeUnit.MINUTES);
    }

    public static TimeValue timeValueHours(long hours) {
        return new TimeValue(hours, TimeUnit.HOURS);
    }

    /**
     * A bare long is read as milliseconds.
     */
    public TimeValue(long millis) {
        this(millis, TimeUnit.MILLISECONDS);
    }

    public TimeValue(long duration, TimeUnit timeUnit) {
        this.duration = duration;
        this.timeUnit = timeUnit;
    }

    public long nanos() {
        return nanos(duration, timeUnit);
    }

    public long getNanos() {
        return nanos();
    }

    public long micros() {
        return micros(duration, timeUnit);
    }

    public long getMicros() {
        return micros();
    }

    public long millis() {
        return millis(duration, timeUnit);
    }

    public long getMillis() {
        return millis();
    }

    public long seconds() {
        return seconds(duration, timeUnit);
    }

    public long getSeconds() {
        return seconds();
    }

    public long minutes() {
        return minutes(duration, timeUnit);
    }

    public long getMinutes() {
        return minutes();
    }

    public long hours() {
        return hours(duration, timeUnit);
    }

    public long getHours() {
        return hours();
    }

    public long days() {
        return days(duration, timeUnit);
    }

    public long getDays() {
        return days();
    }

    public double microsFrac() {
        return microsFrac(duration, timeUnit);
    }

    public double getMicrosFrac() {
        return microsFrac();
    }

    public double millisFrac() {
        return millisFrac(duration, timeUnit);
    }
    
    public double getMillisFrac() {
        return millisFrac();
    }

    public double secondsFrac() {
        return secondsFrac(duration, timeUnit);
    }

    public double getSecondsFrac() {
        return secondsFrac();
    }

    public double minutesFrac() {
        return minutesFrac(duration, timeUnit);
    }

    public double getMinutesFrac() {
        return minutesFrac();
    }

    public double hoursFrac() {
        return hoursFrac(duration, timeUnit);
    }

    public double getHoursFrac() {
        return hoursFrac();
    }

    public double daysFrac() {
        return daysFrac(duration, timeUnit);
    }

    public double getDaysFrac() {
        return daysFrac();
    }

    @Override
    public String toString() {
        // Uses precision 1, VER0 and SHORT unit names; for example 90 seconds gives 1.5 followed
        // by the SHORT minute name.
        return toString(1, VER0);
    }

    public String toStringForVer(int version) {
        return toString(1, version);
    }

    public String toStringWithPrecision(int precision) {
        return toString(precision, VER0);
    }

    public String toString(int precision, int version) {
        return getString(duration, timeUnit, precision, version);
    }

    /**
     * Returns nanoseconds. The suffixes ns, us and ms must be tested before s, since each also
     * ends in s. Matching ignores case and surrounding spaces. The number may have a fraction; it
     * is scaled as a double and then cast, which truncates and clamps to the long range: "1.5ms"
     * gives 1.5 × 1,000,000 = 1,500,000 and "2m" gives 2 × 60,000,000,000 = 120,000,000,000.
     */
    public static long getLongForReadableTime(String sValue) {
        String lowerSValue = sValue.toLowerCase(Locale.ROOT).trim();
        if(lowerSValue.endsWith("ns")) {
            return (long) Double.parseDouble(lowerSValue.substring(0,lowerSValue.length()-2));
        } else if(lowerSValue.endsWith("us")) {
            return (long) (Double.parseDouble(lowerSValue.substring(0,lowerSValue.length()-2)) * C1);
        } else if(lowerSValue.endsWith("ms")) {
            return (long) (Double.parseDouble(lowerSValue.substring(0,lowerSValue.length()-2)) * C2);
        } else if(lowerSValue.endsWith("s")) {
            return (long) (Double.parseDouble(lowerSValue.substring(0,lowerSValue.length()-1)) * C3);
        } else if(lowerSValue.endsWith("m")) {
            return (long) (Double.parseDouble(lowerSValue.substring(0,lowerSValue.length()-1)) * C4);
        } else if(lowerSValue.endsWith("h")) {
            return (long) (Double.parseDouble(lowerSValue.substring(0,lowerSValue.length()-1)) * C5);
        } else if(lowerSValue.endsWith("d")) {
            return (long) (Double.parseDouble(lowerSValue.substring(0,lowerSValue.length()-1)) * C6);
        } else if(lowerSValue.endsWith("w")) {
            return (long) (Double.parseDouble(lowerSValue.substring(0,lowerSValue.length()-1)) * (C6 * 7));
        } else {
            // A bare number is taken as nanoseconds. The trimmed text is what gets
            // parsed.
            if(lowerSValue.equals("-1")) {
                return -1;
            } else if(lowerSValue.equals("0")) {
                return 0;
            }
            // Without a suffix only whole numbers parse; "1.5" throws NumberFormatException.
            return Long.parseLong(lowerSValue);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeValue timeValue = (TimeValue) o;

        // Compared in nanoseconds, so the units may differ; toNanos saturates, so values past the
        // long nanosecond range all collapse to the same bound and compare equal.
        if (timeUnit.toNanos(duration) != timeValue.timeUnit.toNanos(timeValue.duration)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // be consistent with equals
        long normalized = timeUnit.toNanos(duration);
        // Folds the 64-bit nanosecond count into 32 bits the way Long.hashCode does, so equal
        // values hash alike.
        return (int) (normalized ^ (normalized >>> 32));
    }

    public static long nsecToMSec(long ns) {
        // Integer division truncates toward zero: 1,999,999 ns gives 1 ms.
        return ns / NSEC_PER_MSEC;
    }

    /**
     * These conversions use TimeUnit, which truncates toward zero and saturates at Long.MAX_VALUE
     * or Long.MIN_VALUE on overflow; for example 1999 milliseconds gives 1 second.
     */
    public static long nanos(long duration, TimeUnit timeUnit) {
        return timeUnit.toNanos(duration);
    }

    public static long micros(long duration, TimeUnit timeUnit) {
        return timeUnit.toMicros(duration);
    }

    public static long millis(long duration, TimeUnit timeUnit) {
        return timeUnit.toMillis(duration);
    }

    public static long seconds(long duration, TimeUnit timeUnit) {
        return timeUnit.toSeconds(duration);
    }

    public static long minutes(long duration, TimeUnit timeUnit) {
        return timeUnit.toMinutes(duration);
    }

    public static long hours(long duration, TimeUnit timeUnit) {
        return timeUnit.toHours(duration);
    }

    public static long days(long duration, TimeUnit timeUnit) {
        return timeUnit.toDays(duration);
    }

    /**
     * Fractional values go through nanoseconds: 1500 milliseconds is 1,500,000,000 ns, and divided
     * by C3 that gives 1.5 seconds. Durations beyond about 292 years saturate in the nanosecond
     * step first.
     */
    public static double microsFrac(long duration, TimeUnit timeUnit) {
        return ((double) nanos(duration, timeUnit)) / C1;
    }

    public static double millisFrac(long duration, TimeUnit timeUnit) {
        return ((double) nanos(duration, timeUnit)) / C2;
    }

    public static double secondsFrac(long duration, TimeUnit timeUnit) {
        return ((double) nanos(duration, timeUnit)) / C3;
    }

    public static double minutesFrac(long duration, TimeUnit timeUnit) {
        return ((double) nanos(duration, timeUnit)) / C4;
    }

    public static double hoursFrac(long duration, TimeUnit timeUnit) {
        return ((double) nanos(duration, timeUnit)) / C5;
    }

    public static double daysFrac(long duration, TimeUnit timeUnit) {
        return ((double) nanos(duration, timeUnit)) / C6;
    }
    
    public static String getString(long duration)
    {
    	return getString(duration, TimeUnit.MILLISECONDS, 1, VER0);
    }
    
    /**
     * endTime - startTime is read in timeUnit, converted to whole milliseconds, and paired with
     * its MEDIUM-mode text; for example, 2500 ms apart gives 2500 and 2.5 with the MEDIUM second
     * name.
     */
    public static Tuple<Long, String> getTimeDuration(long startTime, long endTime, TimeUnit timeUnit)
    {
    	long duration = timeUnit.toMillis(endTime - startTime);
    	return new Tuple<>(duration, getString(duration, TimeUnit.MILLISECONDS, 1, VER0, DateUtil.TimeModes.MEDIUM));
    }

    public static String getString(long duration, TimeUnit timeUnit, int precision, int version) {
        return getString(duration, timeUnit, precision, version, DateUtil.TimeModes.SHORT);
    }

    /**
     * Negative durations come back as the bare number with no unit, and zero as 0 with the second
     * name. Otherwise the largest unit the nanosecond count reaches is chosen and the value is
     * expressed as a fraction of it. Below one microsecond the count stays in nanoseconds with the
     * fixed suffix nanos. Example: 90,000 ms is 9×10^10 ns, at least C4 but below C5, so it is
     * shown as 1.5 minutes.
     */
    public static String getString(long duration, TimeUnit timeUnit, int precision, int version, DateUtil.TimeModes mode) {

        if (duration < 0) {
            return Long.toString(duration);
        }
        double value = 0D;
        long nanos = nanos(duration, timeUnit);
        if (nanos == 0) {
            return 0 + DateUtil.TimeParts.SECOND.getValue(mode);
        }
        value = nanos;
        String suffix = "nanos";
        if (nanos >= C6) {
            value = daysFrac(duration, timeUnit);
            suffix = DateUtil.TimeParts.DAY.getValue(mode);
        } else if (nanos >= C5) {
            value = hoursFrac(duration, timeUnit);
            suffix = DateUtil.TimeParts.HOUR.getValue(mode);
        } else if (nanos >= C4) {
            value = minutesFrac(duration, timeUnit);
            suffix = DateUtil.TimeParts.MINUTE.getValue(mode);
        } else if (nanos >= C3) {
            value = secondsFrac(duration, timeUnit);
            suffix = DateUtil.TimeParts.SECOND.getValue(mode);
        } else if (nanos >= C2) {
            value = millisFrac(duration, timeUnit);
            suffix = DateUtil.TimeParts.MILLISECOND.getValue(mode);
        } else if (nanos >= C1) {
            value = microsFrac(duration, timeUnit);
            suffix = (version == VER0) ? DateUtil.TimeParts.MICROSECOND.getValue(DateUtil.TimeModes.MEDIUM) : DateUtil.TimeParts.MICROSECOND.getValue(mode);
        }
        return formatDecimalsNew(value, suffix, precision);
    }

    /**
     * Cuts the decimal text to precision digits without rounding, and drops the fraction when
     * precision is 0 or the kept digits are all zero: at precision 1, 1.5 gives 1.5, 1.99 gives
     * 1.9 and 2.04 gives 2. Values that String.valueOf writes in E notation are spelled out in
     * full by BigDecimal, ignoring precision.
     */
    private static String formatDecimalsNew(double value, String suffix, int precision) {
        String stringValue = String.valueOf(value);
        int index = stringValue.indexOf('.') + 1;
        int expoIndex = stringValue.indexOf('E');
        if (expoIndex != -1) {
            return BigDecimal.valueOf(value).toPlainString() + suffix;
        }
        String afterDecimal = (index + precision) >= stringValue.length() ? stringValue.substring(index) : stringValue.substring(index, index + precision);
        if ((precision==0) || (index != -1  && Long.parseLong(afterDecimal) == 0)) {
            return stringValue.substring(0, index - 1) + suffix;
        } else {
            return ((index + precision) >= stringValue.length() ? stringValue : stringValue.substring(0, index + precision)) + suffix;
        }
    }

    private static String format1Decimals(double value, String suffix) {
        String stringValue = String.valueOf(value);
        int index = stringValue.indexOf('.') + 1;
        int expoIndex = stringValue.indexOf('E');
        char fraction = stringValue.charAt(index);
        if (fraction == '0') {
            if (expoIndex != -1) {
                return stringValue.substring(0, index - 1) + stringValue.substring(expoIndex) + suffix;
            }
            return stringValue.substring(0, index - 1) + suffix;
        }
        if (expoIndex != -1) {
            return stringValue.substring(0, index) + fraction + stringValue.substring(expoIndex) + suffix;
        }
        return stringValue.substring(0, index) + fraction + suffix;
    }
}
