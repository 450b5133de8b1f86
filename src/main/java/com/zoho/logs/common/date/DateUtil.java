/*
 * Converts between epoch milliseconds, calendar fields, date strings and readable duration text,
 * all through static methods that use the JVM default time zone unless a zone is passed in. The
 * calendar-building overloads funnel into getCalendarInstance, which takes a 1-based month, while
 * the millis-based getters build a Calendar in a zone and read a single field. The duration
 * formatters split a millisecond count into millis, seconds, minutes, hours, days and weeks by
 * repeated division, and the relative-time methods walk the ordered TIMES and TIME_MAP tables from
 * the largest unit down. To find a timestamp in a log record, the code tries each regex in
 * TIMESTAMP_MAP and accepts an entry only when the matched text also parses with that entry's
 * SimpleDateFormat pattern. The default zone and its transition rules are read once, when the
 * class loads.
 */
package com.zoho.logs.common.date;

import com.zoho.logs.common.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {
    /**
     * Unit labels. The short forms, from nsec up to hrs plus day and week, label the output of
     * humanReadable, humanReadableCorrected and humanReadableFromNanos. The singular long forms
     * key TIME_MAP and TIME_STRING. The singular label is chosen only when a count is exactly 1.
     */
    private static final String NSECS = "nsecs";
    private static final String NSEC = "nsec";
    private static final String MSECS = "msecs";
    private static final String MSEC = "msec";
    private static final String SECS = "secs";
    private static final String SEC = "sec";
    private static final String MINS = "mins";
    private static final String MIN = "min";
    private static final String HRS = "hrs";
    private static final String HR = "hr";
    private static final String DAYS = "days";
    private static final String DAY = "day";
    private static final String WEEKS = "weeks";
    private static final String WEEK = "week";
    private static final String HOUR = "hour";
    private static final String HOURS = "hours";
    private static final String MINUTE = "minute";
    private static final String MINUTES = "minutes";
    private static final String SECOND = "second";
    private static final String SECONDS = "seconds";
    private static final String YEAR = "year";
    private static final String YEARS = "years";
    private static final String MONTH = "month";
    private static final String MONTHS = "months";

    /**
     * Each unit name comes at three levels of detail, and humanReadablePartsTruncated picks one
     * through a TimeModes value.
     */
    public enum TimeParts {
        MICROSECOND("us", "micros","microsecond"), MILLISECOND("ms", "msec","millisecond"), SECOND("s", "sec","second"),
        MINUTE("m", "min","minute"), HOUR("h", "hr","hour"), DAY("d", "day","day"), WEEK("w", "wk","week");

        private final String shortFormat;
        private final String mediumFormat;
        private final String longFormat;

        private TimeParts(String shortFormat, String mediumFormat, String longFormat) {
            this.shortFormat = shortFormat;
            this.mediumFormat = mediumFormat;
            this.longFormat = longFormat;
        }

        /**
         * Maps each TimeModes constant to the label stored for it; a mode without a case would
         * fall through to the empty string.
         */
        public String getValue(TimeModes mode) {
            switch (mode){
                case SHORT :
                    return shortFormat;
                case MEDIUM:
                    return mediumFormat;
                case LONG:
                    return longFormat;
                default:
                    return "";
            }
        }

        /**
         * The plural is formed by appending a single s to the label, so HOUR in MEDIUM mode gives
         * hr and then hrs.
         */
        public String getPluralValue(TimeModes mode) {
            return getValue(mode) + "s";
        }
    }

    /**
     * Selects which of the three labels of a TimeParts constant is used.
     */
    public enum TimeModes {
        SHORT, MEDIUM, LONG
    }

    /**
     * Unit lengths in milliseconds, from largest to smallest, matched by index to TIME_STRING. A
     * year is fixed at 365 days and a month at 30, so the relative text built from these is
     * approximate.
     */
    private static final List<Long> TIMES = Arrays.asList(TimeUnit.DAYS.toMillis(365), TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(7), TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES
                    .toMillis(1),
            TimeUnit.SECONDS.toMillis(1));
    /**
     * Holds the label for the TIMES entry at the same index; the two lists must keep the same
     * length and order.
     */
    private static final List<String> TIME_STRING = Arrays.asList(YEAR, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND);

    /**
     * Calendar DAY_OF_WEEK values, from Sunday as 1 through Saturday as 7; getAllDays returns this
     * same array instance rather than a copy.
     */
    private static final int[] ALL_DAYS = new int[]{1,2,3,4,5,6,7};
    /**
     * Captured once at class load, so a later TimeZone.setDefault does not reach the methods that
     * use this field. Methods that call Calendar.getInstance or TimeZone.getDefault directly do
     * see such a change.
     */
    private static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
    /**
     * Transition rules for the same captured zone; isDSTFallbackHour uses them to find the next
     * offset change.
     */
    private static final ZoneRules DEFAULT_ZONE_RULES = ZoneId.of(DEFAULT_TIME_ZONE.getID()).getRules();
    /**
     * A linked map, so that iteration in toRelative runs from year down to second; a plain HashMap
     * would lose that unit order.
     */
    private static final Map<String, Long> TIME_MAP = new LinkedHashMap<String, Long>();
    /**
     * Maps upper-case three-letter English month abbreviations to two-digit month numbers, for
     * getMonthNumberAsStr.
     */
    private static final Map<String, String> MONTHNAME_MONTHNO = new LinkedHashMap<String, String>();

    static {
        // The keys are upper case because the lookup upper-cases its input before reading the map.
        MONTHNAME_MONTHNO.put("JAN", "01");
        MONTHNAME_MONTHNO.put("FEB", "02");
        MONTHNAME_MONTHNO.put("MAR", "03");
        MONTHNAME_MONTHNO.put("APR", "04");
        MONTHNAME_MONTHNO.put("MAY", "05");
        MONTHNAME_MONTHNO.put("JUN", "06");
        MONTHNAME_MONTHNO.put("JUL", "07");
        MONTHNAME_MONTHNO.put("AUG", "08");
        MONTHNAME_MONTHNO.put("SEP", "09");
        MONTHNAME_MONTHNO.put("OCT", "10");
        MONTHNAME_MONTHNO.put("NOV", "11");
        MONTHNAME_MONTHNO.put("DEC", "12");

        // The same unit lengths as TIMES, inserted largest first so that toRelative takes units
        // off the remainder in descending order.
        TIME_MAP.put(YEAR, TimeUnit.DAYS.toMillis(365));
        TIME_MAP.put(MONTH, TimeUnit.DAYS.toMillis(30));
        TIME_MAP.put(WEEK, TimeUnit.DAYS.toMillis(7));
        TIME_MAP.put(DAY, TimeUnit.DAYS.toMillis(1));
        TIME_MAP.put(HOUR, TimeUnit.HOURS.toMillis(1));
        TIME_MAP.put(MINUTE, TimeUnit.MINUTES.toMillis(1));
        TIME_MAP.put(SECOND, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * Holds the value last passed to setCurrentTimeInMills and starts at 0.
     */
    private static long currentTimeInMillis = 0;

    public static void setCurrentTimeInMills(long time) {
        DateUtil.currentTimeInMillis = time;
    }

    /**
     * Most methods here that need the current time read it through this method.
     * getPreviousDateInMillis, getServerTimeZone and the month and year cases of
     * getTimeInMillisFromHumanReadableString call Calendar.getInstance instead.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The lookup ignores case, so "sep" is upper-cased to SEP and returns "09". An unknown name
     * returns null, and a null argument throws NullPointerException from toUpperCase.
     */
    public static String getMonthNumberAsStr(String month) {
        return MONTHNAME_MONTHNO.get(month.toUpperCase());
    }

    public static String getCurrentTimeInReadableFormatWithTimeZone() {
        return getTimeInReadableFormatWithTimeZone(getCurrentTimeMillis());
    }

    public static String getTimeInReadableFormatWithTimeZone(long millis) {
        return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z.format(millis);
    }
    
    /**
     * readableDateRange relies on this output starting with a ten-character day-month-year block,
     * so that it can compare and cut the strings by position.
     */
    public static String getTimeInReadableFormatWithTimeZone(long millis, TimeZone timeZone) {
        return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z.format(millis, timeZone);
    }

    public static String getTimeInReadableFormatWithoutTimeZone(long millis) {
        return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.format(millis);
    }

    /**
     * Gives midnight at the start of the given day in the default zone; the month is 1-based, as
     * in every getTimeInMillis overload here.
     */
    public static long getTimeInMillis(int year, int month, int day) {
        return getTimeInMillis(year, month, day, 0, 0);
    }

    public static long getTimeInMillis(int year, int month, int day, int hour) {
        return getTimeInMillis(year, month, day, hour, 0);
    }

    public static long getTimeInMillis(int year, int month, int day, int hour, int minute) {
        return getTimeInMillis(year, month, day, hour, minute, 0, 0);
    }

    /**
     * The zone-aware variant, with milliseconds set to zero; the string-based
     * getTimeInMillis(date, time, zone) calls it.
     */
    public static long getTimeInMillis(int year, int month, int day, int hour, int minute, int seconds, TimeZone timezone) {
        return getCalendarInstance(year, month, day, hour, minute, seconds, 0, timezone).getTimeInMillis();
    }

    public static long getTimeInMillis(int year, int month, int day, int hour, int minute, int seconds, int millisecond) {
        return getCalendarInstance(year, month, day, hour, minute, seconds, millisecond).getTimeInMillis();
    }

    /**
     * The month is 1-based here and converted to Calendar's 0-based MONTH. Every field down to
     * MILLISECOND is overwritten, so nothing survives from the current time that getInstance
     * starts with. Calendar is lenient by default, so out-of-range values roll over; for example,
     * month 13 of year 2000 gives January 2001.
     */
    public static Calendar getCalendarInstance(int year, int month, int day, int hour, int minute, int seconds, int millisecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar;
    }

    public static Calendar getCalendarInstance(int year, int month, int day, int hour, int minute, int seconds, int millisecond, TimeZone timezone) {
        Calendar calendar = Calendar.getInstance();
        // The zone is set before the fields, so that the wall-clock values are read in that zone
        // rather than in the default one.
        calendar.setTimeZone(timezone);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar;
    }

    /**
     * Expects the date as day/month/year and the time as hour:minute. For example, "25/12/2000"
     * with "14:30" gives 14:30 on that day in the default zone, with seconds at zero. A missing
     * part throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException.
     */
    public static long getTimeInMillisFromQueryDateTime(String date, String time) {
        String[] timeParts = time.split(":");
        String[] dateParts = date.split("/");

        return getTimeInMillis(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[0]), Integer.parseInt(timeParts[0]), Integer.parseInt(timeParts[1]));
    }

    /**
     * Expects year-month-day and hour:minute:second:millis, as in "2000-12-25" with
     * "14:30:05:250". The four time parts go to the seven-argument millisecond overload.
     */
    public static long getTimeTillMsInMillis(String date, String time, TimeZone timeZone) {
        String[] dateElements = date.split("-");
        String[] timeElements = time.split(":");
        return getTimeInMillis(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]), Integer.parseInt(timeElements[0]), Integer.parseInt(timeElements[1]), Integer.parseInt(timeElements[2]), Integer.parseInt(timeElements[3]));
    }

    /**
     * Parses in the default zone; a new SimpleDateFormat is built on each call because instances
     * of that class keep mutable parse state.
     */
    @Deprecated
    public static long parseTimeFromTimeStamp(String timeStampStr, String timeStampPattern) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(timeStampPattern);
        return sdf.parse(timeStampStr).getTime();
    }

    /**
     * Handles timestamps whose pattern has no year: it parses the text, then stamps the current
     * year onto the result. If today is 1 January and the parsed date is 31 December, the previous
     * year is used instead. Without that, a record from late on New Year's Eve would land almost a
     * year in the future.
     */
    public static long getTimeInMillisWithoutYear(String timeStampStr, String timeStampPattern) throws Exception {
        Calendar calendar = DateUtil.getCalendarInstance(getCurrentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeStampPattern);
        // A pattern without a year parses into 1970, which the year set below replaces. The
        // current year, month and day were copied into locals first, because setTime overwrites
        // them.
        calendar.setTime(simpleDateFormat.parse(timeStampStr));
        if (month == Calendar.JANUARY && day == 1 && calendar.get(Calendar.MONTH) == Calendar.DECEMBER && calendar.get(Calendar.DAY_OF_MONTH) == 31) {
            year = --year;
        }
        calendar.set(Calendar.YEAR, year);
        return calendar.getTimeInMillis();
    }

    /**
     * Truncates to the whole second by zeroing MILLISECOND; for non-negative times this equals
     * getTimeInMillisRoundedToSecs.
     */
    public static long getSecondInMillis(long timestamp) {
        Calendar calender = DateUtil.getCalendarInstance(timestamp);
        calender.set(Calendar.MILLISECOND, 0);
        return calender.getTimeInMillis();
    }

    public static int getMinuteOnly(long timestamp) {
        return DateUtil.getCalendarInstance(timestamp).get(Calendar.MINUTE);
    }

    public static int getCurrentMinuteOnly() {
        return DateUtil.getMinuteOnly(DateUtil.getCurrentTimeMillis());
    }

    public static int getCurrentHourOnly() {
        return DateUtil.getCalendarInstance(DateUtil.getCurrentTimeMillis()).get(Calendar.HOUR_OF_DAY);
    }

    public static int getHourOnly(long time) {
        return DateUtil.getCalendarInstance(time).get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Gives the same wall-clock time one calendar day earlier in the default zone, so across a DST
     * change the step back is 23 or 25 hours rather than a fixed 86400000 ms.
     */
    public static long getPreviousDateInMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * Calendar.add clamps the day to the shorter month, so 31 March minus one month gives 28 or 29
     * February.
     */
    public static long getPreviousMonthInMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * Going back one year from 29 February clamps to 28 February.
     */
    public static long getPreviousYearInMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.YEAR, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * The result is positive for past times. TimeUnit.convert truncates toward zero, so 119
     * seconds converted to MINUTES gives 1.
     */
    public static long getTimeDiff(long time, TimeUnit unit) {
        long diff = getCurrentTimeMillis() - time;
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the milliseconds until the given time, which turns negative once that time has
     * passed.
     */
    public static long getTimeDiffForFutureDateTime(long time) {
        return (time - getCurrentTimeMillis());
    }

    /**
     * Requires both that the time is at most an hour old and that its hour of day matches now. The
     * same hour yesterday fails the first test, and 10:59 checked at 11:05 fails the second. A
     * future time within the same hour passes, because the difference is then negative.
     */
    public static boolean isCurrentHour(long time) {
        return (getCurrentTimeMillis() - time) <= (60*60*1000L) && DateUtil.getCurrentHourOnly() == DateUtil.getHourOnly(time) ;
    }

    /**
     * Splits on the first separator found, in the priority order hyphen, underscore, comma, slash,
     * so "2000-12-25" gives three parts. A string with none of these, such as "20001225", returns
     * null, as does a null input.
     */
    public static String[] parseUserDateString(String date) {
        if(date != null) {
            String[] dateparams = null;
            if (date.contains("-")) {
                dateparams = date.split("-");
            } else if (date.contains("_")) {
                dateparams = date.split("_");
            } else if (date.contains(",")) {
                dateparams = date.split(",");
            } else if (date.contains("/")) {
                dateparams = date.split("/");
            }
            return dateparams;
        }
        return null;
    }

    /**
     * The TimeUnit conversions here and below truncate; for example, 1999 ms gives 1 second.
     */
    public static long convertMillisToSeconds(long millis) {
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    public static long convertMillisToHours(long millis) { return TimeUnit.MILLISECONDS.toHours(millis); }

    public static long convertMillisToDays(long millis) {
        return TimeUnit.MILLISECONDS.toDays(millis);
    }

    public static long convertNanosToMillis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    public static String getServerDateAndTime(){
        return DateFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss.format();
    }

    /**
     * Gives the total offset from UTC in milliseconds at this moment, including any DST saving; a
     * zone one hour ahead in winter gives 3600000.
     */
    public static int getServerTimeZoneOffset(){
        return DEFAULT_TIME_ZONE.getOffset(DateUtil.getCurrentTimeMillis());
    }

    /**
     * observesDaylightTime reports whether the zone uses DST now or at a future transition, not
     * whether DST is in effect at this moment.
     */
    public static boolean isServerInDSTTimeZone(){
        return DEFAULT_TIME_ZONE.observesDaylightTime();
    }

    public static String getServerTimeZone(){
        return getServerTimeZone(TimeZone.SHORT);
    }

    /**
     * Type 1 is TimeZone.LONG, which returns the zone ID such as Europe/Paris instead of a display
     * name. Any other value, such as TimeZone.SHORT (0), gives the display name, in its daylight
     * form when a DST offset applies now.
     */
    public static String getServerTimeZone(int type){
        Calendar calendar = Calendar.getInstance();
        boolean daylight = calendar.get(Calendar.DST_OFFSET) != 0;
        return (1 == type) ? calendar.getTimeZone().toZoneId().toString() : calendar.getTimeZone().getDisplayName(daylight, type);
    }

    /**
     * The comparison is strict, so exactly minsToCheck minutes after lastAddedMillis does not yet
     * count as reached. The long literal keeps minsToCheck * 60000 from overflowing int.
     */
    public static boolean isTimeReached(long lastAddedMillis, int minsToCheck) {
        long timeDiff = DateUtil.getCurrentTimeMillis() - lastAddedMillis;
        return timeDiff > (minsToCheck * 60000L);
    }

    public static boolean isTimeReached(long lastAddedMillis, long duration, TimeUnit timeUnit) {
        long timeDiff = DateUtil.getCurrentTimeMillis() - lastAddedMillis;
        return timeDiff > timeUnit.toMillis(duration);
    }

    /**
     * This is the exact negation of isTimeReached, so it is still true at exactly the boundary.
     */
    public static boolean isTimeNotReached(long lastAddedMillis, long duration, TimeUnit timeUnit) {
        return !isTimeReached(lastAddedMillis, duration, timeUnit);
    }

    /**
     * Minute 0–14 gives 1, 15–29 gives 2, 30–44 gives 3, and 45–59 gives 4.
     */
    public static int getQuarter(long time){
        // Reads the minute in the default zone; that only changes the result for zones with
        // offsets that are not whole hours, since a +05:30 zone shifts the minute by 30.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int min = calendar.get(Calendar.MINUTE);
        if(min >= 0 && min < 15){
            return 1;
        }
        else if(min>=15 && min <30){
            return 2;
        }
        else if(min>=30 && min <45){
            return 3;
        }
        else {
            return 4;
        }
    }

    /**
     * Expects year-month-day and hour:minute:second, as in "2000-12-25" with "08:15:00", and reads
     * them as wall-clock time in timeZone.
     */
    public static long getTimeInMillis(String date, String time, TimeZone timeZone) {
        String[] dateElements = date.split("-");
        String[] timeElements = time.split(":");
        return getTimeInMillis(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]),
                Integer.parseInt(timeElements[0]), Integer.parseInt(timeElements[1]), Integer.parseInt(timeElements[2]), timeZone);
    }

    /**
     * Takes only the date part and gives midnight of that day in the default zone.
     */
    public static long getTimeInMillis(String date) {
        String[] dateElements = date.split("-");
        return getTimeInMillis(Integer.parseInt(dateElements[0]), Integer.parseInt(dateElements[1]), Integer.parseInt(dateElements[2]));
    }

    /**
     * Weekdays - 1 Weekends - 2
     */
    public static int getDayType(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7, so MONDAY (2) through FRIDAY (6) are
        // weekdays and 1 and 7 fall through to the weekend value.
        if (currentDay >= Calendar.MONDAY && currentDay <= Calendar.FRIDAY) {
            return 1; //week days
        }
        return 2; //week ends
    }

    /**
     * Returns the days until Saturday: 0 on a weekend, otherwise 7 minus DAY_OF_WEEK, so Monday
     * (2) gives 5 and Friday (6) gives 1.
     */
    public static int getDaysForNextWeekEndDay(long time) {
        if (getDayType(time) == 2) {
            return 0;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            return (7 - calendar.get(Calendar.DAY_OF_WEEK));
        }
    }

    /**
     * Returns the days until Monday: 0 on a weekday, 1 on Sunday (DAY_OF_WEEK 1) and 2 on
     * Saturday.
     */
    public static int getDaysForNextWeekDay(long time) {
        if (getDayType(time) == 1) {
            return 0;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            return (calendar.get(Calendar.DAY_OF_WEEK) == 1) ? 1 : 2;
        }
    }

    /**
     * Accepts a numeric String or a Long. A non-numeric String throws NumberFormatException, any
     * other type throws ClassCastException, and null falls through to the cast and returns null.
     */
    public static Long getTimeStampAsLong(Object time) {
        return (time instanceof String) ? Long.parseLong((String)time) : (Long)time;
    }

    public static String humanReadableRelativeTime(long timeInMillis) {
        return humanReadableRelativeTime(timeInMillis, DateUtil.getCurrentTimeMillis());
    }

    /**
     * Zero is a sentinel for "no time" and yields "never". Otherwise the absolute gap is compared
     * against TIMES from largest to smallest, and only the first unit that fits is used. A
     * 90-minute gap gives "1 hour ago", and a time 3 days ahead gives "3 days left".
     */
    public static String humanReadableRelativeTime(long timeInMillis, long endtime) {
        if (timeInMillis == 0) {
            return "never";
        }
        long duration = endtime - timeInMillis;
        // The sign is kept only to choose between "ago" and "left".
        boolean isFuture = (duration < 0);
        duration = (isFuture) ? -duration : duration;
        StringBuilder res = new StringBuilder();
        for(int i = 0;i < TIMES.size(); i++) {
            Long current = TIMES.get(i);
            if (duration >= current) {
                long temp = duration / current;
                res.append(temp).append(" ").append(TIME_STRING.get(i)).append(temp > 1 ? "s" : "").append(isFuture ?  " left" : " ago");
                break;
            }
        }
        // The result is empty only when the gap, past or future, is under one second.
        if (StringUtil.isEmpty(res.toString())) {
            return "just now";
        } else {
            return res.toString();
        }
    }

    /**
     * Expects a count, one space and a unit, so "3 days" gives 259200000; the unit is lower-cased
     * first, so its case does not matter. Fixed-length units are multiplied directly. Months and
     * years are measured by adding to the current calendar, so "1 month" is 28 to 31 days
     * depending on today's date. An unknown unit throws IllegalArgumentException.
     */
    public static long getTimeInMillisFromHumanReadableString(String humanReadable) {

        String[] timeAndUnit = humanReadable.split(" ");
        int time = Integer.parseInt(timeAndUnit[0]);
        String unit = timeAndUnit[1].toLowerCase();

        Calendar yearCalendarInstance;
        Calendar monthCalendarInstance;
        long oldTimeInMillisMonth;
        long oldTimeInMillisYear;

        switch (unit) {
            case "seconds":
            case "second":
                // The long literals promote the int count before the multiplication, so large
                // counts do not overflow int.
                return time * 1000L;

            case "minutes":
            case "minute":
                return time * 60000L;

            case "hours":
            case "hour":
                return time * 3600000L;

            case "days":
            case "day":
                return time * 86400000L;

            case "weeks":
            case "week":
                return time * 7 * 86400000L;

            case "months":
            case "month":
                // Takes the difference between now and now plus the months, so the real month
                // lengths and any DST change in between are included.
                monthCalendarInstance = Calendar.getInstance();
                oldTimeInMillisMonth = monthCalendarInstance.getTimeInMillis();
                monthCalendarInstance.add(Calendar.MONTH, time);
                return monthCalendarInstance.getTimeInMillis() - oldTimeInMillisMonth;

            case "years":
            case "year":
                yearCalendarInstance = Calendar.getInstance();
                oldTimeInMillisYear = yearCalendarInstance.getTimeInMillis();
                yearCalendarInstance.add(Calendar.YEAR, time);
                return yearCalendarInstance.getTimeInMillis() - oldTimeInMillisYear;

            default:
                throw new IllegalArgumentException("Invalid time unit provided.");
        }
    }

    /**
     * Breaks the duration down greedily over TIME_MAP, from year to second. It emits at most
     * maxLevel non-zero units and subtracts each one from the remainder. For example, 90061000 ms
     * with maxLevel 2 gives "1 day 1 hour", and the leftover minute and second are dropped. Zero
     * or sub-second input, or a maxLevel of 0, gives "0 seconds".
     */
    public static String toRelative(long duration, int maxLevel) {
        StringBuilder res = new StringBuilder();
        int level = 0;

        for (Map.Entry<String, Long> time : TIME_MAP.entrySet()) {
            long timeDelta = duration / time.getValue();
            // Once the cap is hit, level stops any new unit from being added, but the loop still
            // visits the remaining entries.
            if (timeDelta > 0 && level < maxLevel) {
                res.append(timeDelta).append(" ").append(time.getKey()).append(timeDelta > 1 ? "s " : " ");
                duration -= time.getValue() * timeDelta;
                level++;
            }
        }
        if (res.length() == 0) {
            return "0 seconds";
        } else {
            return res.toString().trim();
        }
    }

    /**
     * Returns a two-element array holding the count and the label of only the largest non-zero
     * unit. For example, 5400000 ms in MEDIUM mode gives {"1", "hr"} when isSingularNeeded is true
     * and {"1", "hrs"} when it is false. Zero or negative input gives {"-", ""}.
     */
    public static String[] humanReadablePartsTruncated(long timeDiff, TimeModes mode, boolean isSingularNeeded){
        String timePart = "";
        String formatPart = "";
        // Successive modulo and division steps split the total into millis, seconds, minutes,
        // hours and days, while weeks keeps whatever remains, with no upper limit.
        long millis = timeDiff % 1000;

        timeDiff = timeDiff / 1000;
        long seconds = timeDiff % 60;

        timeDiff = timeDiff / 60;
        long minutes = timeDiff % 60;

        timeDiff = timeDiff / 60;
        long hours = timeDiff % 24;

        timeDiff = timeDiff / 24;
        long days = timeDiff % 7;

        timeDiff = timeDiff / 7;
        long weeks = timeDiff;

        if (weeks > 0) {
            timePart = timePart + weeks;
            if (isSingularNeeded) {
                formatPart = formatPart+((weeks==1) ? TimeParts.WEEK.getValue(mode) : TimeParts.WEEK.getPluralValue(mode));
            } else {
                formatPart = formatPart+TimeParts.WEEK.getPluralValue(mode);
            }
        } else if (days > 0) {
            timePart = timePart + days;
            if (isSingularNeeded) {
                formatPart = formatPart+((days==1) ? TimeParts.DAY.getValue(mode) : TimeParts.DAY.getPluralValue(mode));
            } else {
                formatPart = formatPart+TimeParts.DAY.getPluralValue(mode);
            }
        } else if (hours > 0) {
            timePart = timePart + hours;
            if (isSingularNeeded) {
                formatPart = formatPart+((hours==1) ? TimeParts.HOUR.getValue(mode) : TimeParts.HOUR.getPluralValue(mode));
            } else {
                formatPart = formatPart+TimeParts.HOUR.getPluralValue(mode);
            }
        } else if (minutes > 0) {
            // Minutes are rounded to the nearest by adding one when 30 or more seconds remain, so
            // 90 seconds reads as 2 minutes and 3599 seconds as 60 minutes.
            minutes = (seconds >= 30) ? (minutes + 1) : minutes ;
            timePart = timePart + minutes ;
            if (isSingularNeeded) {
                formatPart = formatPart+((minutes==1) ? TimeParts.MINUTE.getValue(mode) : TimeParts.MINUTE.getPluralValue(mode));
            } else {
                formatPart = formatPart+TimeParts.MINUTE.getPluralValue(mode);
            }
        } else if ("".equals(timePart) && seconds > 0) {
            timePart = timePart + seconds;
            if (isSingularNeeded) {
                formatPart = formatPart+((seconds==1) ? TimeParts.SECOND.getValue(mode) : TimeParts.SECOND.getPluralValue(mode));
            } else {
                formatPart = formatPart+TimeParts.SECOND.getPluralValue(mode);
            }
        } else if ("".equals(timePart) && millis > 0) {
            timePart = timePart + millis;
            if (isSingularNeeded) {
                formatPart = formatPart+((millis==1) ? TimeParts.MILLISECOND.getValue(mode) : TimeParts.MILLISECOND.getPluralValue(mode));
            } else {
                formatPart = formatPart+TimeParts.MILLISECOND.getPluralValue(mode);
            }
        } else if ("".equals(timePart)) {
            timePart = "-";
        }
        return new String[] { timePart , formatPart };
    }

    /**
     * Uses the same breakdown as humanReadablePartsTruncated, but with fixed short labels and a
     * trailing space: 3700000 ms gives "1 hr " and 45000 ms gives "45 secs ".
     */
    public static String humanReadable(long timeDiff) {
        String humanReadable = "";
        String timePart = "";
        String formatPart = "";
        long millis = timeDiff % 1000;

        timeDiff = timeDiff / 1000;
        long seconds = timeDiff % 60;

        timeDiff = timeDiff / 60;
        long minutes = timeDiff % 60;

        timeDiff = timeDiff / 60;
        long hours = timeDiff % 24;

        timeDiff = timeDiff / 24;
        long days = timeDiff % 7;

        timeDiff = timeDiff / 7;
        long weeks = timeDiff;

        if (weeks > 0) {
            timePart = String.valueOf(weeks);
            formatPart = (weeks==1) ? WEEK : WEEKS;
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        } else if (days > 0) {
            timePart = String.valueOf(days);
            formatPart = (days==1) ? DAY : DAYS;
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        } else if (hours > 0) {
            timePart = String.valueOf(hours);
            formatPart = (hours==1) ? HR : HRS;
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        } else if (minutes > 0) {
            minutes = (seconds >= 30) ? (minutes + 1) : minutes ;
            timePart = String.valueOf( minutes );
            formatPart = (minutes==1) ? MIN : MINS;
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        }

        if ("".equals(humanReadable) && seconds > 0) {
            timePart = String.valueOf(seconds);
            formatPart = (seconds==1) ? SEC : SECS;
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        }
        if ("".equals(humanReadable) && millis > 0) {
            timePart = String.valueOf(millis);
            formatPart = (millis==1) ? MSEC : MSECS;
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        }

        // Zero or negative input leaves timePart empty, so the result is "-" followed by two
        // spaces, because the empty label sits between them.
        if ("".equals(timePart)) {
            timePart = "-";
            humanReadable = humanReadable + timePart + " " + formatPart + " ";
        }
        return humanReadable;
    }

    /**
     * Lists every non-zero part from weeks down to minutes; the minutes are rounded up when the remaining seconds
     * are 30 or more. Seconds or millis are shown only when no larger part is present.
     * @param timeDiff
     * @return
     */
    public static String humanReadableCorrected(long timeDiff) {
        String humanReadable = "";
        long millis = timeDiff % 1000;

        timeDiff = timeDiff / 1000;
        long seconds = timeDiff % 60;

        timeDiff = timeDiff / 60;
        long minutes = timeDiff % 60;

        timeDiff = timeDiff / 60;
        long hours = timeDiff % 24;

        timeDiff = timeDiff / 24;
        long days = timeDiff % 7;

        timeDiff = timeDiff / 7;
        long weeks = timeDiff;

        // Unlike humanReadable, every non-zero unit from weeks to minutes is appended. For
        // example, 90061000 ms gives "1 day 1 hr 1 min ", and the 1 second is dropped because a
        // larger unit is present.
        if (weeks > 0) {
            humanReadable = humanReadable + weeks + " " + ((weeks == 1) ? WEEK : WEEKS) + " ";
        }
        if (days > 0) {
            humanReadable = humanReadable + days + " " + ((days == 1) ? DAY : DAYS) + " ";
        }
        if (hours > 0) {
            humanReadable = humanReadable + hours + " " + ((hours == 1) ? HR : HRS) + " ";
        }
        if (minutes > 0) {
            minutes = (seconds >= 30) ? (minutes + 1) : minutes;
            humanReadable = humanReadable + minutes + " " + ((minutes == 1) ? MIN : MINS) + " ";
        }

        if ("".equals(humanReadable) && seconds > 0) {
            humanReadable = humanReadable + seconds + " " + ((seconds == 1) ? SEC : SECS) + " ";
        }
        if ("".equals(humanReadable) && millis > 0) {
            humanReadable = humanReadable + millis + " " + ((millis == 1) ? MSEC : MSECS) + " ";
        }

        // Zero or negative input returns "-" with no trailing space, unlike humanReadable.
        if ("".equals(humanReadable)) {
            return "-";
        } else {
            return humanReadable;
        }
    }

    /**
     * Input -> nanos, Output -> hr/min/sec/msec
     * @param timeDiffInNanos
     * @return
     */
    public static String humanReadableFromNanos(long timeDiffInNanos) {
        // Integer division drops the sub-millisecond part, so 1500000 ns reads as "1 msec ". Raw
        // nanoseconds are shown only below one millisecond, so 999 gives "999 nsecs".
        long timeDiffInMillis = timeDiffInNanos / 1000000;
        if (timeDiffInMillis > 0) {
            return humanReadable(timeDiffInMillis);
        }
        if (timeDiffInNanos > 0) {
            return String.valueOf(timeDiffInNanos) + " " + ((timeDiffInNanos==1) ? NSEC : NSECS);
        }
        return "-";
    }

    /**
     * This function is used to convert time in millis to the given Time zone date and time.
     * @param time
     * @param timeZone
     * @return
     * @throws Exception
     */
    public static String convertToRequiredTimeZone(long time, String timeZone) throws Exception {
        // A new formatter is built per call, so no SimpleDateFormat state is shared;
        // TimeZoneInfo.getTimeZone resolves the zone string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        sdf.setTimeZone(TimeZoneInfo.getTimeZone(timeZone));
        return sdf.format(new Date(time));
    }

    /**
     * This function is used to convert time in millis to the given Time zone date and time adhering to the given format.
     * @param time
     * @param timeZone
     * @return
     * @throws Exception
     */
    public static String convertToRequiredTimeZone(long time, String timeZone, String format) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZoneInfo.getTimeZone(timeZone));
        return sdf.format(new Date(time));
    }

    /**
     * Gets the current time in milliseconds with rounding to seconds.
     * This does not consider millisecond change.
     * eg: timeInMillis -> 1442979582639 will be rounded to 1442979582000
     * @return
     */
    public static long getCurrentTimeMillisRoundedToSecs() {
        return getTimeInMillisRoundedToSecs(getCurrentTimeMillis());
    }
    /**
     * Gets the given time in milliseconds with rounding to seconds.
     * This does not consider millisecond change.
     * eg: timeInMillis -> 1442979582639 will be rounded to 1442979582000
     * @return
     */
    public static long getTimeInMillisRoundedToSecs(long timeStamp) {
        // Integer division truncates toward zero, so for negative timestamps the result moves up
        // toward zero: -1500 becomes -1000.
        return (timeStamp / 1000) * 1000;
    }

    /**
     * Picks the largest unit whose threshold the value reaches and truncates to it, so 90000 gives
     * "1 min" and 7200000 gives "2 hours". Counts of 0 and counts above 1 get a plural s, so 0
     * gives "0 millis".
     */
    public static String getMillisInReadableFormat (long millis){
        int amount = -1;
        String unit = null;
        if (millis < 1000){
            amount = (int)millis;
            unit = "milli";
        }
        else if (millis < 1000*60){
            amount = (int)(millis/1000);
            unit = "sec";
        }
        else if (millis < 1000*60*60){
            amount = (int)(millis/(1000*60));
            unit = "min";
        }
        else if (millis < 1000*60*60*24){
            amount = (int)(millis/(1000*60*60));
            unit = "hour";
        }
        else if (millis < 1000*60*60*24*7){
            amount = (int)(millis/(1000*60*60*24));
            unit = "day";
        }
        else{
            amount = (int)(millis/(1000*60*60*24*7));
            unit = "week";
        }

        unit = (amount > 1 || amount == 0) ? unit+"s" :  unit;
        return amount+" "+unit;
    }

    /**
     * Uses the zone captured at class load rather than the current default.
     */
    public static Calendar getCalendarInstance(long millis) {
        return getCalendarInstance(millis, DEFAULT_TIME_ZONE);
    }

    /**
     * Setting the zone first does not change the instant, but it fixes which zone the field
     * getters report in.
     */
    public static Calendar getCalendarInstance(long millis, TimeZone timezone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone);
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static int getOrdinalDayOfYear(long timeInMillis) {
        return DateUtil.getCalendarInstance(timeInMillis).get(Calendar.DAY_OF_YEAR);
    }

    /**
     * WEEK_OF_YEAR follows the default locale's first day of the week and its minimal days in the
     * first week, so the same instant can get different week numbers under different locales.
     */
    public static int getOrdinalWeekOfYear(long timeInMillis) {
        return DateUtil.getCalendarInstance(timeInMillis).get(Calendar.WEEK_OF_YEAR);
    }

    public static int getMonthOnly(long timeInMillis) {
        return getMonthOnly(timeInMillis, DEFAULT_TIME_ZONE);
    }

    public static int getYearOnly(long timeInMillis) {
        return getYearOnly(timeInMillis, DEFAULT_TIME_ZONE);
    }

    /**
     * Calendar months are 0-based, so one is added to give 1 for January through 12 for December.
     */
    public static int getMonthOnly(long timeInMillis, TimeZone timezone) {
        return 1 + DateUtil.getCalendarInstance(timeInMillis, timezone).get(Calendar.MONTH);
    }

    public static int getYearOnly(long timeInMillis, TimeZone timezone) {
        return DateUtil.getCalendarInstance(timeInMillis, timezone).get(Calendar.YEAR);
    }

    /**
     * nanoTime only measures elapsed intervals, for example as input to humanReadableFromNanos; it
     * is not a wall-clock time.
     */
    public static long getCurrentTimeNanos() {
        return System.nanoTime();
    }

    /**
     * Maps a regex that locates a timestamp in a log line to the SimpleDateFormat pattern that
     * parses the matched text. Because this is a HashMap, getTimeStampPattern tries the entries in
     * no fixed order, so when a line matches several regexes the listing order below does not
     * decide which one wins.
     */
    private static final Map<Pattern, String> TIMESTAMP_MAP;
    static {
        // Built as an anonymous HashMap subclass, whose instance initializer calls put once for
        // each regex and format pair.
        TIMESTAMP_MAP = new HashMap<Pattern, String>() {
            {
                // ZZZZ in SimpleDateFormat parses an RFC 822 offset such as -0700, which is the
                // text the trailing part of the regex matches.
                put(Pattern.compile("\\d{1,2}/\\w{3}/\\d{4}:\\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"), "dd/MMM/yyyy:HH:mm:ss ZZZZ");
                put(Pattern.compile("\\d{1,2}/\\w{3}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "dd/MMM/yyyy HH:mm:ss");
                put(Pattern.compile("\\w{3} \\d{1,2}, \\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M"), "MMM dd, yyyy hh:mm:ss a");
                put(Pattern.compile("\\w{3}(\\s+)\\d{1,2} \\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "MMM dd yyyy HH:mm:ss");
                put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} \\d{4}"), "MMM dd HH:mm:ss yyyy");
                put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"), "MMM dd HH:mm:ss ZZZZ");
                put(Pattern.compile("\\w{3} \\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "MMM dd HH:mm:ss");
                put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3} [+|-]?\\d{4}"), "yyyy-MM-dd HH:mm:ss,SSS ZZZZ");
                put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} [+|-]?\\d{4}"), "yyyy-MM-dd HH:mm:ss ZZZZ");
                put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}[+|-]?\\d{4}"), "yyyy-MM-dd HH:mm:ssZZZZ");
                put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"), "yyyy-MM-dd HH:mm:ss,SSS");
                put(Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "yyyy-MM-dd HH:mm:ss");
                put(Pattern.compile("\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "yyyy/MM/dd HH:mm:ss");
                put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3} [+|-]?\\d{4}"), "yy-MM-dd HH:mm:ss,SSS ZZZZ");
                put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"), "yy-MM-dd HH:mm:ss,SSS");
                put(Pattern.compile("\\d{2}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "yy-MM-dd HH:mm:ss");
                put(Pattern.compile("\\d{2}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}"), "yy/MM/dd HH:mm:ss");
                // A time-only entry: the pattern has no date fields, so parsing yields a time on 1
                // January 1970 in the parsing zone.
                put(Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2},\\d{3}"), "HH:mm:ss,SSS");
                put(Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M:\\d{3}"), "MM/dd/yyyy hh:mm:ss a:SSS");
                put(Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2} [A|P]M"), "MM/dd/yyyy hh:mm:ss a");
                // The escaped brackets and pipe match literally in the regex. In the format,
                // brackets and the pipe are not pattern letters, so SimpleDateFormat also treats
                // them as literal text.
                put(Pattern.compile("\\[\\d{1,2}:\\d{1,2}:\\d{1,2}:\\d{1,3}\\]\\|\\[\\d{2}-\\d{1,2}-\\d{1,4}\\]"), "[hh:mm:ss:SSS]|[MM-dd-yyyy]");
                put(Pattern.compile("\\d{1,2}-\\d{1,2}-\\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}:\\d{3}"), "dd-MM-yyyy HH:mm:ss:SSS");
            }
        };
    }

    /**
     * Returns the first entry whose regex finds text that its format also parses. A match that
     * fails to parse, such as a three-letter word that is not a month name, moves the search to
     * the next entry. Returns null when nothing fits. The parse here only checks the text, and its
     * result is discarded.
     */
    public static Map.Entry<Pattern, String> getTimeStampPattern(String logRecord) {
        Iterator<Map.Entry<Pattern, String>> it = TIMESTAMP_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Pattern, String> entry = it.next();
            Matcher matcher = entry.getKey().matcher(logRecord);

            // find searches anywhere in the record, not just at its start, so other text may come
            // before the timestamp.
            if (matcher.find()) {
                try {
                    SimpleDateFormat sm = new SimpleDateFormat(entry.getValue());
                    sm.parse(matcher.group(0));

                    return entry;
                } catch (Exception e) {

                }
            }

        }
        return null;
    }

    /**
     * Falls back to the current time when no pattern fits, so a caller cannot tell a parsed
     * timestamp from a missing one by the value alone. The regex is matched again inside
     * getTimeStamp.
     */
    public static long identifyTimeStamp(String logRecord) {

        Map.Entry<Pattern, String> entry = getTimeStampPattern(logRecord);

        if(entry == null) {
            return getCurrentTimeMillis();
        }
        return getTimeStamp(entry.getKey(), entry.getValue(), logRecord);
    }

    /**
     * Parses in the JVM default zone read at call time, unless the matched text carries its own
     * offset, which then takes precedence.
     */
    public static long getTimeStamp(Pattern pattern, String format, String rawRecord) {
        return getTimeStamp(pattern, format, rawRecord, TimeZone.getDefault());
    }

    /**
     * Repeats the match and the parse. A missing match or any parse failure returns the current
     * time instead of throwing, and a null zone keeps the formatter's own default.
     */
    private static long getTimeStamp(Pattern pattern, String format, String rawRecord, TimeZone timezone) {
        Matcher matcher = pattern.matcher(rawRecord);
        if (matcher.find()) {
            try {
                SimpleDateFormat sm = new SimpleDateFormat(format);
                if(timezone != null) {
                    sm.setTimeZone(timezone);
                }
                Date date = sm.parse(matcher.group(0));
                return date.getTime();
            } catch (Exception e) {
                return getCurrentTimeMillis();
            }
        }
        return getCurrentTimeMillis();
    }

    /**
     * True when both ends are at or after the start time that StartEndTime gives for persistDays
     * days back. There is no upper bound, so future times also pass.
     */
    public static boolean isTimeRangeFallsWithInPersistDays(long startTime, long endTime, int persistDays) {
        long startTimeGivenDaysBefore = StartEndTime.getDayStartTimeGivenDaysBefore(persistDays);
        return (startTimeGivenDaysBefore <= startTime && startTimeGivenDaysBefore <= endTime);
    }

    /**
     * Days of the week are counted from Sunday as 1, so dayRange 2 accepts Sunday and Monday, 7
     * accepts every day, and 0 or less accepts none.
     */
    public static boolean isWithInGivenDaysOfWeek(int dayRange, long time){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int dayOfWeek =  cal.get(Calendar.DAY_OF_WEEK) ;
        return dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= dayRange;
    }

    public static boolean isWithInGivenDaysOfWeek(int dayRange){
        return isWithInGivenDaysOfWeek(dayRange, DateUtil.getCurrentTimeMillis());
    }

    public static int[] getAllDays() {
        return ALL_DAYS;
    }

    /**
     * dayRange of the month. It returns true if the day of month of the given time falls within the given day of month.
     * @param dayRange
     * @return
     */
    
    public static boolean isWithInGivenDaysOfMonth(int dayRange, long time){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);;
        int dayOfMonth =  cal.get(Calendar.DAY_OF_MONTH) ;
        // dayRange 10 accepts the 1st through the 10th, and any value of 31 or more accepts every
        // day.
        return dayOfMonth >= 1 && dayOfMonth <= dayRange;
    }
    
	/**
	 * Moves both ends to the month start that StartEndTime gives, then steps the start forward one
	 * month at a time while it is not past the end month. Each step records {year, month} with a
	 * 1-based month. For example, mid-November to early February gives November, December, January
	 * and February. If the start is after the end, the list is empty.
	 */
	public static List<int[]> getYearsAndMonthsBetweenMillis(long startTimeInMillis, long endTimeinMillis) {
		Calendar start = Calendar.getInstance();
		long fromMonthStartTime = StartEndTime.getMonthStartTime(startTimeInMillis);
		long toMonthStartTime = StartEndTime.getMonthStartTime(endTimeinMillis);
		start.setTimeInMillis(fromMonthStartTime);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(toMonthStartTime);
		List<int[]> yearsVsMonths = new ArrayList<int[]>();
		while (start.getTimeInMillis() <= toMonthStartTime) {
			int year = DateUtil.getYearOnly(start.getTimeInMillis());
			int month = DateUtil.getMonthOnly(start.getTimeInMillis());
			int[] yearMonth = new int[] { year, month };
			start.add(Calendar.MONTH, 1);
			yearsVsMonths.add(yearMonth);
		}
		return yearsVsMonths;
	}

    /**
     * Runs the same month walk but collects only distinct years, so a span touching three calendar
     * years gives three entries; HashSet iteration order is not fixed.
     */
    public static Set<Integer> getYearsBetweenMillis(long startTimeInMillis, long endTimeinMillis) {
        Calendar start = Calendar.getInstance();
        long fromMonthStartTime = StartEndTime.getMonthStartTime(startTimeInMillis);
        long toMonthStartTime = StartEndTime.getMonthStartTime(endTimeinMillis);
        start.setTimeInMillis(fromMonthStartTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(toMonthStartTime);
        Set<Integer> years = new HashSet<>();
        while (start.getTimeInMillis() <= toMonthStartTime) {
            int year = DateUtil.getYearOnly(start.getTimeInMillis());
            start.add(Calendar.MONTH, 1);
            years.add(year);
        }
        return years;
    }

    /**
     * returns number of hours between two timestamps inclusive of all hours between starttime and endtime.
     * <p>
     * Example - If the startTime is 6 am and endtime is 8 pm this method will return 15.
     * @param startTime
     * @param endTime
     * @return
     */
	public static int getNumberOfHoursBetweenMillis(long startTime, long endTime) {
		// Subtracts the hour start for startTime from the next-hour start for endTime and divides
		// by 3600000; Math.abs keeps the count non-negative if the result would be negative.
		int differenceInHours = (int) Math
				.abs((StartEndTime.getNextHourStartTime(endTime) - StartEndTime.getHourStartTime(startTime))
						/ 3600000L);
		return differenceInHours;
	}
	    
    public static boolean isWithInGivenDaysOfMonth(int dayRange){
        return isWithInGivenDaysOfMonth(dayRange, DateUtil.getCurrentTimeMillis());
    }

    /**
     * Validate the time corresponds DST fall back hour or not.
     *
     * @param timeInMillis
     * @return
     */
    public static boolean isDSTFallbackHour(long timeInMillis) {
        // Looks up the next offset change after the instant in the zone captured at load. The
        // instant counts as being in the fall-back hour when that change is an overlap, meaning
        // clocks go back, and it lies at most 3600000 ms ahead. A zone with no further transitions
        // gives null, and so false.
        ZoneOffsetTransition nextTransition = DEFAULT_ZONE_RULES.nextTransition(Instant.ofEpochMilli(timeInMillis));
        return (nextTransition != null && nextTransition.isOverlap() && nextTransition.getInstant().toEpochMilli() - timeInMillis <= 3600000);
    }

    /**
     * Checks whether both given times format to the same date time in the given time zone.
     *
     * @param timeWithDifferentTZNames
     * @param timeZone
     * @return
     */
    public static boolean isTimeDuringDst(Long[] timeWithDifferentTZNames, TimeZone timeZone) {
        // Expects an array of at least two times, as built by getTimeInMillisWithDifferentTZNames,
        // and compares only the first two entries.
        return DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(timeWithDifferentTZNames[0], timeZone).matches(DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS.format(timeWithDifferentTZNames[1], timeZone));
    }

    /**
     * Get the given time in different timezones like standard timezone and daylight. Each array value corresponds the timezone
     * in an array index.
     *
     * @param date
     * @param timeZone
     * @return
     * @throws ParseException
     */
    public static Long[] getTimeInMillisWithDifferentTZNames(String date, String pattern, TimeZone timeZone) throws ParseException {
        // Parses the same wall-clock text twice: index 0 uses the zone's short daylight name and
        // index 1 its short standard name. The two results differ by the zone's DST saving
        // whenever those names resolve to different offsets.
        SimpleDateFormat simpleDateFormatWithTZ = new SimpleDateFormat(pattern + " z");
        simpleDateFormatWithTZ.setTimeZone(timeZone);
        Long[] timeInMillisWithDifferentTZNames = new Long[2];
        //index 0 contains daylight time
        timeInMillisWithDifferentTZNames[0] = simpleDateFormatWithTZ.parse(date + " " + timeZone.getDisplayName(true, TimeZone.SHORT)).getTime();
        //index 1 contains standard time
        timeInMillisWithDifferentTZNames[1] = simpleDateFormatWithTZ.parse(date + " " + timeZone.getDisplayName(false, TimeZone.SHORT)).getTime();
        return timeInMillisWithDifferentTZNames;
    }

    /**
     * Months 1 to 3 give 1, 4 to 6 give 2, and so on; month 5 gives 5/3 + 1 = 2, and month 6 gives
     * 6/3 = 2.
     */
    public static int getQuarterOfYear(long timeInMillis) {
        int month = DateUtil.getMonthOnly(timeInMillis);
        return (month % 3) == 0 ? month / 3 : (month / 3) + 1;
    }

    /**
     * Truncates toward zero, so 47 hours counts as 1 day and a negative span gives a negative
     * count. DST days of 23 or 25 hours are not adjusted for.
     */
    public static long getDaysBetween(long fromTimeInMills, long toTimeInMillis) {
        long dateDiff = toTimeInMillis - fromTimeInMills;
        return TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS);

    }

    /**
     * Reads the default zone at call time, unlike DEFAULT_TIME_ZONE, so it reflects a later
     * TimeZone.setDefault.
     */
    public static String getServerTimeZoneID(){
        return TimeZone.getDefault().getID();
    }

    /**
     * The int is boxed to a Long before multiplying, so the product is computed in long; 30 days
     * gives 2592000000, which is beyond int range.
     */
    public static Long getTimeInMillisForDays(int noOfDays){
        return ((new Long(noOfDays)) * 24 * 3600 * 1000);
    }

    /**
     * Spreads generated records over time. Files of up to 60 records space them one second apart,
     * files of up to 60000 space them one millisecond apart, and in larger files the millisecond
     * offset wraps every 60000 records. For example, record 5 of 30 gets +5000 ms, record 5 of
     * 1000 gets +5 ms, and record 60005 of 100000 gets +5 ms. A negative count returns the time
     * unchanged.
     */
    public static Long getLogRecordTimeDuringFileGeneration(long timeInMillis, long numLogsPerFile, int recordNo){
        int numSecsInMinute = 60;
        if(numLogsPerFile<0){
            return timeInMillis;
        }
        if (numLogsPerFile <= numSecsInMinute) {
            timeInMillis = timeInMillis + (recordNo * 1000);
        }
        else if (numLogsPerFile <= (numSecsInMinute * 1000)) {
            timeInMillis = timeInMillis + (recordNo * 1);
        }
        else if (numLogsPerFile > (numSecsInMinute * 1000)){
            if(recordNo <= (numSecsInMinute * 1000)){
                timeInMillis = timeInMillis +(recordNo * 1);
            }else{
                long delta = recordNo % (numSecsInMinute * 1000);
                timeInMillis = timeInMillis + delta;
            }
        }
        return timeInMillis;
    }

    public static String readableDateRange(long fromDateTimeInMillis, long toDateTimeInMillis) {
        return readableDateRange(fromDateTimeInMillis, toDateTimeInMillis, null);
    }

    /**
     * A null zone means the JVM default. When both ends fall on the same day in that zone, the day
     * is written once: the last three characters of the start text are cut, and the end text after
     * its first ten characters is appended. Otherwise the two full texts are joined with " to ".
     */
    public static String readableDateRange(long fromDateTimeInMillis, long toDateTimeInMillis, TimeZone timeZone) {
        
        timeZone = timeZone == null ? TimeZone.getDefault() :  timeZone;
        String readableFromDateTimeInMillis = getTimeInReadableFormatWithTimeZone(fromDateTimeInMillis,timeZone);
        String readableToDateTimeInMillis = getTimeInReadableFormatWithTimeZone(toDateTimeInMillis,timeZone);

        if (!readableFromDateTimeInMillis.substring(0, 10) // dd-MM-yyyy
            .equals(readableToDateTimeInMillis.substring(0, 10))) {

            return readableFromDateTimeInMillis + " to " + readableToDateTimeInMillis;
        } else {

            return readableFromDateTimeInMillis.substring(0, readableFromDateTimeInMillis.length() - 3) + "to"
                + readableToDateTimeInMillis.substring(10);
        }
    }
    
    
    /**
     * Works the same way as readableDateRange, with "and" as the joining word.
     */
    public static String readableDateRangeWithAnd(long fromDateTimeInMillis, long toDateTimeInMillis, TimeZone timeZone) {
        
        timeZone = timeZone == null ? TimeZone.getDefault() :  timeZone;
        String readableFromDateTimeInMillis = getTimeInReadableFormatWithTimeZone(fromDateTimeInMillis,timeZone);
        String readableToDateTimeInMillis = getTimeInReadableFormatWithTimeZone(toDateTimeInMillis,timeZone);

        if (!readableFromDateTimeInMillis.substring(0, 10) // dd-MM-yyyy
            .equals(readableToDateTimeInMillis.substring(0, 10))) {

            return readableFromDateTimeInMillis + " and " + readableToDateTimeInMillis;
        } else {

            return readableFromDateTimeInMillis.substring(0, readableFromDateTimeInMillis.length() - 3) + "and"
                + readableToDateTimeInMillis.substring(10);
        }
    }

    /**
     * The comparison is strict, so a time equal to now is neither future here nor past in
     * isPastDateTime.
     */
    public static boolean isFutureDateTime(long timeToFind) {

        if( getCurrentTimeMillis() < timeToFind) {
            return true;
        }
        return false;
    }

    public static boolean isPastDateTime(long timeToFind) {

        if( getCurrentTimeMillis() > timeToFind) {
            return true;
        }
        return false;
    }
}
