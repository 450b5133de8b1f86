/*
 * Computes epoch-millisecond boundaries (start and end of a second, minute, hour, day, week,
 * month, quarter or year) and times shifted by intervals or calendar fields, using
 * java.util.Calendar. A typical method builds a fresh Calendar, optionally sets a time zone, sets
 * the instant, then adds offsets or overwrites smaller fields. It then delegates to a
 * Calendar-taking overload that changes the passed instance in place. "Now" comes from
 * DateUtil.getCurrentTimeMillis() in some methods and from Calendar.getInstance()'s own clock in
 * others. End boundaries are the last millisecond (hh:59:59.999), so ranges are inclusive. The
 * UTC-suffixed helpers and getStartTime use plain modulo arithmetic instead of a Calendar.
 */
package com.zoho.logs.common.date;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static methods and no fields, so calls never share state. Overloads that accept a
 * Calendar change the caller's instance in place; the others work on a Calendar they create
 * themselves.
 */
public class StartEndTime {
    /**
     * Gives an inclusive end: when the interval is a whole number of seconds, the added time is
     * pulled back by 1 ms. Example: 10:00:00.000 plus 3600000 gives 11:00:00.000, minus 1 gives
     * 10:59:59.999. An interval of 1500 ms is not whole seconds, so the result stays at
     * 10:00:01.500. A zero interval also passes the check, so it returns the input minus 1 ms.
     */
    public static long getIntervalAddedEndTime(long timeInMillis, long intervalInMillis, TimeZone timezone) {
        boolean isSecondsAdded = false;
        if ((intervalInMillis % 1000) == 0) {
            isSecondsAdded = true;
        }
        long endTime = getIntervalAddedTime(timeInMillis, intervalInMillis, timezone);
        if (isSecondsAdded) {
            endTime = endTime - 1;
        }
        return endTime;
    }

    /**
     * Applies the interval through calendar fields rather than raw addition, so the day component
     * follows local calendar days in the zone. A null zone falls back to the JVM default zone.
     */
    public static long getIntervalAddedTime(long timeInMillis,long intervalInMillis,TimeZone timezone)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone != null ? timezone : TimeZone.getDefault());
        calendar.setTimeInMillis(timeInMillis);
        // Splits the interval into components. Example: 90061001 ms becomes 1 day, 1 hour, 1
        // minute, 1 second and 1 ms, because 86400000 + 3600000 + 60000 + 1000 + 1 = 90061001. For
        // a negative interval each component comes out negative, since the TimeUnit conversions
        // and % keep the sign, so the time moves backwards.
        int days = (int) TimeUnit.MILLISECONDS.toDays(intervalInMillis);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(intervalInMillis) % 24);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(intervalInMillis) % 60);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(intervalInMillis) % 60);
        int milliSeconds = (int)(intervalInMillis % 1000);

        // Adding DAY_OF_MONTH keeps the local time of day. Across a daylight-saving switch, one
        // added day can therefore be 23 or 25 real hours. The hour and smaller additions that
        // follow are fixed durations.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.SECOND, seconds);
        calendar.add(Calendar.MILLISECOND, milliSeconds);

        return calendar.getTimeInMillis();
    }

    /**
     * Mirror of getIntervalAddedTime: the same decomposition, with each component subtracted in
     * the same order (days first, then hours down to milliseconds). A null zone again means the
     * JVM default zone.
     */
    public static long getIntervalReducedTime(long timeInMillis, long intervalInMillis, TimeZone timezone)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone != null ? timezone : TimeZone.getDefault());
        calendar.setTimeInMillis(timeInMillis);
        int days = (int) TimeUnit.MILLISECONDS.toDays(intervalInMillis);
        int hours = (int) (TimeUnit.MILLISECONDS.toHours(intervalInMillis) % 24);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(intervalInMillis) % 60);
        int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(intervalInMillis) % 60);
        int milliSeconds = (int)(intervalInMillis % 1000);

        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        calendar.add(Calendar.MINUTE, -minutes);
        calendar.add(Calendar.SECOND, -seconds);
        calendar.add(Calendar.MILLISECOND, -milliSeconds);

        return calendar.getTimeInMillis();
    }

    /**
     * Midnight of the current day in the JVM default zone, with "now" taken from DateUtil rather
     * than the system clock.
     */
    public static long getDayStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        return getDayStartTime(calendar);
    }

    /**
     * Truncates to midnight first, then moves back whole calendar days; a DATE addition keeps the
     * time of day, so the result stays at midnight. Example: daysBefore = 2 on a Wednesday at
     * 15:30 gives Monday 00:00:00.000. A negative argument moves forward instead.
     */
    public static long getDayStartTimeGivenDaysBefore(int daysBefore) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.DATE,-daysBefore);
        return calendar.getTimeInMillis();
    }

	/**
	 * Sets 23:59:59.999 on today's date, then steps back daysBefore days, giving the last
	 * millisecond of that earlier day in the default zone.
	 */
	public static long getDayEndTimeGivenDaysBefore(int daysBefore) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
		calendar.set(Calendar.MILLISECOND, 999);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.add(Calendar.DATE, -daysBefore);
		return calendar.getTimeInMillis();
	}

	/**
	 * Midnight daysAfter days from today, following the same truncate-then-add order as the
	 * daysBefore variant.
	 */
	public static long getDayStartTimeGivenDaysAfter(int daysAfter) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.DATE, daysAfter);
        return calendar.getTimeInMillis();
    }

    /**
     * Last millisecond (23:59:59.999) of the day that lies daysAfter days from today.
     */
    public static long getDayEndTimeGivenDaysAfter(int daysAfter) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.add(Calendar.DATE, daysAfter);
        return calendar.getTimeInMillis();
    }

    /**
     * Same as the no-argument-time variant, but counted from the given instant instead of
     * DateUtil's current time.
     */
    public static long getDayStartTimeGivenDaysBefore(int daysBefore, long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.DATE, -daysBefore);
        return calendar.getTimeInMillis();
    }

    /**
     * Last millisecond of the day lying daysBefore days before the given instant, in the default
     * zone.
     */
    public static long getDayEndTimeGivenDaysBefore(int daysBefore, long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.add(Calendar.DATE, -daysBefore);
        return calendar.getTimeInMillis();
    }

    /**
     * Midnight of the day lying daysAfter days after the given instant.
     */
    public static long getDayStartTimeGivenDaysAfter(int daysAfter, long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.DATE, daysAfter);
        return calendar.getTimeInMillis();
    }

    /**
     * 23:59:59.999 of the day lying daysAfter days after the given instant.
     */
    public static long getDayEndTimeGivenDaysAfter(int daysAfter, long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.add(Calendar.DATE, daysAfter);
        return calendar.getTimeInMillis();
    }

    /**
     * The zone is set before the instant, so midnight is computed on the date as seen in that
     * zone.
     */
    public static long getDayStartTime(TimeZone timezone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone);
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        return getDayStartTime(calendar);
    }

    /**
     * Last millisecond of today in the default zone, with the current time taken from DateUtil.
     */
    public static long getDayEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        return getDayEndTime(calendar);
    }

    /**
     * Last millisecond of today as seen in the given zone.
     */
    public static long getDayEndTime(TimeZone timezone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone);
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        return getDayEndTime(calendar);
    }

    /**
     * Midnight of the day containing the given instant, in the JVM default zone.
     */
    public static long getDayStartTime(long dayTimeInMillis) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(dayTimeInMillis);
        return getDayStartTime(calendar1);
    }

    /**
     * Midnight of the day containing the instant, as seen in the given zone. The same instant can
     * fall on different dates in different zones.
     */
    public static long getDayStartTime(long dayTimeInMillis,TimeZone zone) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeZone(zone);
        calendar1.setTimeInMillis(dayTimeInMillis);
        return getDayStartTime(calendar1);
    }

    /**
     * Overwrites the time fields on the caller's calendar and leaves the date untouched, so the
     * caller's instance ends at midnight of its current date.
     */
    public static long getDayStartTime(Calendar calendar) {
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        return calendar.getTimeInMillis();
    }

    /**
     * Overwrites the caller's calendar fields to 23:59:59.999 of its current date and returns that
     * instant.
     */
    public static long getDayEndTime(Calendar calendar) {
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        return calendar.getTimeInMillis();
    }

    /**
     * Current time here comes from Calendar.getInstance(), not from DateUtil. It steps back the
     * given number of days, then truncates to midnight; because the day step keeps the time of
     * day, this order gives the same result as truncating first.
     */
    public static long getStartTimeForGivenDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(true);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return getDayStartTime(calendar);
    }

    /**
     * The zone is applied after getInstance() without changing the instant, so the later day step
     * and truncation use the date in that zone.
     */
    public static long getStartTimeForGivenDaysAgo(int days,TimeZone zone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(true);
        calendar.setTimeZone(zone);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return getDayStartTime(calendar);
    }

    /**
     * Delegates with the JVM default zone.
     */
    public static long getStartTimeForGivenDaysAgo(int days,long GivenTime) {
        return getStartTimeForGivenDaysAgo(days,GivenTime,TimeZone.getDefault());
    }

    /**
     * Sets the zone before the instant so that the fields are read in that zone. The method then
     * steps back the given number of days and truncates to midnight.
     */
    public static long getStartTimeForGivenDaysAgo(int days,long GivenTime,TimeZone timezone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone);
        calendar.setTimeInMillis(GivenTime);
        calendar.setLenient(true);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return getDayStartTime(calendar);
    }

    /**
     * End-of-day counterpart of getStartTimeForGivenDaysAgo(int), also using
     * Calendar.getInstance()'s clock rather than DateUtil.
     */
    public static long getEndTimeForGivenDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(true);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return getDayEndTime(calendar);
    }

    /**
     * Moves forward the given number of days from Calendar.getInstance()'s current time, then
     * truncates to midnight.
     */
    public static long getStartTimeForGivenDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(true);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return getDayStartTime(calendar);
    }

    /**
     * Moves forward the given number of days, then sets 23:59:59.999 on that date.
     */
    public static long getEndTimeForGivenDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(true);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return getDayEndTime(calendar);
    }

    /**
     * Inline form of getDayEndTime(Calendar) for an instant in the default zone.
     */
    public static long getDayEndTime(long dayTimeInMillis) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(dayTimeInMillis);
        calendar1.set(Calendar.MILLISECOND, 999);
        calendar1.set(Calendar.SECOND, 59);
        calendar1.set(Calendar.MINUTE, 59);
        calendar1.set(Calendar.HOUR_OF_DAY,23);
        return calendar1.getTimeInMillis();
    }

    /**
     * Zone-aware variant: the last millisecond of the date the instant falls on in the given zone.
     */
    public static long getDayEndTime(long dayTimeInMillis,TimeZone zone) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeZone(zone);
        calendar1.setTimeInMillis(dayTimeInMillis);
        calendar1.set(Calendar.MILLISECOND, 999);
        calendar1.set(Calendar.SECOND, 59);
        calendar1.set(Calendar.MINUTE, 59);
        calendar1.set(Calendar.HOUR_OF_DAY,23);
        return calendar1.getTimeInMillis();
    }

    /**
     * Start of tomorrow, measured from DateUtil's current time in the default zone.
     */
    public static long getNextDayStartTime() {
        return getNextDayStartTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * Adds one calendar day before truncating. Example: 23:30 on a Monday gives Tuesday
     * 00:00:00.000, and 00:00 on a Monday also gives Tuesday 00:00.
     */
    public static long getNextDayStartTime(long dayTimeInMillis) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(dayTimeInMillis);
        calendar1.add(Calendar.DAY_OF_MONTH, 1);
        return getDayStartTime(calendar1);
    }

    /**
     * Same as the default-zone variant, but the day boundary is taken in the given zone.
     */
    public static long getNextDayStartTime(long dayTimeInMillis,TimeZone zone) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeZone(zone);
        calendar1.setTimeInMillis(dayTimeInMillis);
        calendar1.add(Calendar.DAY_OF_MONTH, 1);
        return getDayStartTime(calendar1);
    }

    /**
     * calendarField is a Calendar constant such as Calendar.MONTH, applied with Calendar.add.
     * Month and year steps clamp the day of month: the 31st plus one MONTH lands on the last day
     * of a shorter month.
     */
    public static long getNextIntervalTime(long timeInMillis, int calendarField, int interval) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.add(calendarField, interval);
        return calendar.getTimeInMillis();
    }

    /**
     * Negates the interval and reuses getNextIntervalTime, so the same field and clamping rules
     * apply in reverse.
     */
    public static long getPastIntervalTime(long timeInMillis, int calendarField, int interval) {
        return getNextIntervalTime(timeInMillis, calendarField, -interval);
    }

    /**
     * Start of the hour containing the instant, in the default zone.
     */
    public static long getHourStartTime(long dayTimeInMillis) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(dayTimeInMillis);
        return getHourStartTime(calendar1);
    }

    /**
     * Zeroes the minute, second and millisecond of the caller's calendar, leaving hour and date as
     * they are.
     */
    public static long getHourStartTime(Calendar calendar) {
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The zone matters only where its offset is not a whole number of hours; otherwise the hour
     * start matches the default-zone result.
     */
    public static long getHourStartTime(long dayTimeInMillis,TimeZone zone) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeZone(zone);
        calendar1.setTimeInMillis(dayTimeInMillis);
        calendar1.set(Calendar.MILLISECOND, 0);
        calendar1.set(Calendar.SECOND, 0);
        calendar1.set(Calendar.MINUTE, 0);
        return calendar1.getTimeInMillis();
    }

    /**
     * Last millisecond (hh:59:59.999) of the hour containing the instant.
     */
    public static long getHourEndTime(long dayTimeInMillis) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(dayTimeInMillis);
        calendar1.set(Calendar.MILLISECOND, 999);
        calendar1.set(Calendar.SECOND, 59);
        calendar1.set(Calendar.MINUTE, 59);
        return calendar1.getTimeInMillis();
    }

    /**
     * Start of the current hour, with "now" taken from DateUtil.
     */
    public static long getCurrentHourStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns Calendar.DAY_OF_WEEK, numbered 1 for Sunday through 7 for Saturday, in the default
     * zone.
     */
    public static int getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Day of week (1 for Sunday through 7 for Saturday) of the given instant, in the default zone.
     */
    public static int getDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Last millisecond of the current hour, with "now" taken from DateUtil.
     */
    public static long getCurrentHourEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.getCurrentTimeMillis());
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * Subtracts a fixed 3600000 ms from the current hour's end. Example: at 14:20 this gives
     * 13:59:59.999.
     */
    public static long getLastHourEndTime() {
        return getCurrentHourEndTime() - 60 * 60 * 1000;
    }

    /**
     * Start of the previous hour, computed as the current hour start minus a fixed 3600000 ms.
     */
    public static long getLastHourStartTime() {
        return getCurrentHourStartTime() - 60 * 60 * 1000;
    }

    /**
     * Start of the next hour, computed as the current hour start plus a fixed 3600000 ms.
     */
    public static long getNextHourStartTime() {
        return getCurrentHourStartTime() + 60 * 60 * 1000;
    }

    /**
     * The hour start of the given instant plus a fixed 3600000 ms.
     */
    public static long getNextHourStartTime(long timeInMillis) {
        return getHourStartTime(timeInMillis) + 60 * 60 * 1000;
    }

    /**
     * Returns 23:00:00.000 of the date the instant falls on in the given zone, i.e. the start of
     * that day's final hour.
     */
    public static long getLastHourStartTimeForDay(final long timeInMillis,TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The end of the instant's own hour minus 3600000 ms. Example: 14:45 gives 13:59:59.999.
     */
    public static long getLastHourEndTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        return calendar.getTimeInMillis() - 60 * 60 * 1000;
    }

    /**
     * Steps back the given number of hours first, then truncates to the hour start. Example: 14:45
     * with 3 gives 11:00:00.000.
     */
    public static long getCalculatedHourStartTime(final long timeInMillis, int daysMonthsYears) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.add(Calendar.HOUR_OF_DAY, -daysMonthsYears);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The epoch starts on a UTC hour boundary, so removing the remainder mod 3600000 truncates to
     * the UTC hour. For instants before the epoch the remainder is negative, so the result moves
     * to the later boundary instead.
     */
    public static long getHourStartTimeInMillisUTC(long dayTimeInMillis) {
        dayTimeInMillis -= (dayTimeInMillis % (60 * 60 * 1000));
        return dayTimeInMillis;
    }

    /**
     * Truncates to the UTC hour, then adds 3599999. Example: 3700000 truncates to 3600000 and ends
     * at 7199999.
     */
    public static long getHourEndTimeInMillisUTC(long dayTimeInMillis) {
        dayTimeInMillis -= (dayTimeInMillis % (60 * 60 * 1000));
        dayTimeInMillis = dayTimeInMillis + 59 * 60 * 1000 + 59 * 1000 + 999;
        return dayTimeInMillis;
    }

    /**
     * Truncates to the UTC minute by removing the remainder mod 60000.
     */
    public static long getMinuteStartTimeInMillisUTC(long timeInMillis) {
        timeInMillis -= (timeInMillis % (60 * 1000));
        return timeInMillis;
    }

    /**
     * Truncates to the whole second by removing the remainder mod 1000.
     */
    public static long getSecondsStartTimeInMillisUTC(final long timeInMillis) {
        return timeInMillis - (timeInMillis % 1000);
    }

    /**
     * Milliseconds elapsed within the current minute. Example: 125500 gives 5500, which is 5.5
     * seconds.
     */
    public static long getSecondsInMillis(long timeInMillis) {
        return timeInMillis % 60000;
    }

    /**
     * Milliseconds elapsed within the current second; for instants before the epoch the result is
     * negative.
     */
    public static long getMilliSecondsFromTime(final long timeInMillis) {
        return timeInMillis % 1000;
    }

    /**
     * Zeroes only the second and millisecond fields of the caller's calendar.
     */
    public static long getMinuteStartTime(Calendar calendar) {
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Minute start of the instant as seen in the given zone, via getMinuteStartTime(Calendar).
     */
    public static long getMinuteStartTime(long timeInMillis,TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        return getMinuteStartTime(calendar);
    }

    /**
     * Minute start of the instant in the default zone.
     */
    public static long getMinuteStartTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return getMinuteStartTime(calendar);
    }

    /**
     * Sets second 59 and millisecond 999 on the caller's calendar.
     */
    public static long getMinuteEndTime(Calendar calendar) {
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * Last millisecond of the minute containing the instant, in the default zone.
     */
    public static long getMinuteEndTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return getMinuteEndTime(calendar);
    }

    /**
     * Last millisecond of the minute containing the instant, as seen in the given zone.
     */
    public static long getMinuteEndTime(long timeInMillis,TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        return getMinuteEndTime(calendar);
    }

    /**
     * Zeroes only the millisecond field of the caller's calendar.
     */
    public static long getSecondStartTime(Calendar calendar) {
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Second start of the instant as seen in the given zone.
     */
    public static long getSecondStartTime(long timeInMillis,TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        return getSecondStartTime(calendar);
    }

    /**
     * Second start of the instant in the default zone.
     */
    public static long getSecondStartTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return getSecondStartTime(calendar);
    }

    /**
     * Start of the current minute, with "now" taken from DateUtil.
     */
    public static long getCurrentMinuteStartTime() {
        return getMinuteStartTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * Last millisecond of the current minute, with "now" taken from DateUtil.
     */
    public static long getCurrentMinuteEndTime() {
        return getMinuteEndTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * Start of the previous minute, as the current minute start minus a fixed 60000 ms.
     */
    public static long getLastMinuteStartTime() {
        return getCurrentMinuteStartTime() - 60 * 1000;
    }

    /**
     * Last millisecond of the previous minute, as the current minute end minus 60000 ms.
     */
    public static long getLastMinuteEndTime() {
        return getCurrentMinuteEndTime() - 60 * 1000;
    }

    /**
     * The minute start of the given instant minus 60000 ms.
     */
    public static long getLastMinuteStartTime(long timeInMillis) {
        return getMinuteStartTime(timeInMillis) - 60 * 1000;
    }

    /**
     * The minute end of the given instant minus 60000 ms.
     */
    public static long getLastMinuteEndTime(long timeInMillis) {
        return getMinuteEndTime(timeInMillis) - 60 * 1000;
    }

    /**
     * The minute start of the given instant plus 60000 ms.
     */
    public static long getNextMinuteStartTime(long timeInMillis) {
        return getMinuteStartTime(timeInMillis) + 60 * 1000;
    }

    /**
     * The minute end of the given instant plus 60000 ms.
     */
    public static long getNextMinuteEndTime(long timeInMillis) {
        return getMinuteEndTime(timeInMillis) + 60 * 1000;
    }

    /**
     * Applies getTimeTillMinuteInMillis to DateUtil's current time.
     */
    public static long getCurrentTimeTillMinuteInMillis() {
        long timeInMillis = DateUtil.getCurrentTimeMillis();
        return getTimeTillMinuteInMillis(timeInMillis);
    }

    /**
     * The result counts 10-second units, so multiply by 10000 to get milliseconds. Dividing by
     * 10000 gives 10-second units, and dropping the remainder mod 6 aligns down to a whole minute.
     * Example: 175000 becomes 17, then 17 - 5 = 12, which stands for 120000 ms.
     */
    public static long getTimeTillMinuteInMillis(long timeInMillis) {
        timeInMillis /= 10000;
        timeInMillis -= (timeInMillis % 6);
        return timeInMillis;
    }

    /**
     * Milliseconds left until the current minute's last millisecond. Example: at 10:15:42.300 the
     * end is 10:15:59.999, so the result is 17699.
     */
    public static long getMillisTillCurrentMinuteEnd() {
        final long timeInMillis = DateUtil.getCurrentTimeMillis();
        return getMinuteEndTime(timeInMillis) - timeInMillis;
    }

    /**
     * Buckets are aligned to the epoch, so they fall on UTC boundaries rather than local ones.
     * Example: value 5 with MINUTES gives a 300000 ms bucket, and 10:07:30 UTC becomes 10:05:00. A
     * value of 0 makes the modulo throw ArithmeticException.
     */
    public static long getStartTime(long timeInMillis, int value, TimeUnit unit) {
        timeInMillis -= (timeInMillis % unit.toMillis(value));
        return timeInMillis;
    }

    /**
     * Bucket start for DateUtil's current time.
     */
    public static long getStartTime(int value, TimeUnit unit) {
        return getStartTime(DateUtil.getCurrentTimeMillis(), value, unit);
    }

    /**
     * dayOfTheWeek uses Calendar numbering (1 for Sunday through 7 for Saturday). The result is
     * always strictly after prevTime's date. Example: a Wednesday (4) asked for Monday (2) gives
     * -2 + 7 = 5 days ahead; asked for Wednesday gives 7 days ahead, not the same day. The result
     * is midnight. A null prevTime fails on unboxing.
     */
    public static Long getNextDay(Long prevTime, int dayOfTheWeek) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(prevTime);
        int day = today.get(Calendar.DAY_OF_WEEK);

        int add = dayOfTheWeek - day;
        if (add <=0) {
            add +=7;
        }
        today.add(Calendar.DATE, add);
        today.set(Calendar.MILLISECOND,0);
        today.set(Calendar.SECOND,0);
        today.set(Calendar.MINUTE,0);
        today.set(Calendar.HOUR_OF_DAY,0);
        return today.getTimeInMillis();
    }

    /**
     * Start of the current week, with "now" taken from DateUtil.
     */
    public static long getWeekStartTime() {
        return getWeekStartTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * Week start of the given instant in the default zone, using the default locale's first day of
     * week.
     */
    public static long getWeekStartTime(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        return getWeekStartTime(cal);
    }

    /**
     * Week start of the given instant as seen in the given zone.
     */
    public static long getWeekStartTime(long timeInMillis,TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        cal.setTimeInMillis(timeInMillis);
        return getWeekStartTime(cal);
    }

    /**
     * Cleared time fields count as zero when the time is recomputed. Setting DAY_OF_WEEK to
     * getFirstDayOfWeek() moves within the current week, and that first day depends on the
     * calendar's locale, for example Sunday or Monday.
     */
    public static long getWeekStartTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK,calendar.getFirstDayOfWeek());
        return calendar.getTimeInMillis();
    }

    /**
     * End of the current week, with "now" taken from DateUtil.
     */
    public static long getWeekEndTime() {
        return getWeekEndTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * End of the week containing the instant, in the default zone.
     */
    public static long getWeekEndTime(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(timeInMillis);
        return getWeekEndTime(cal);
    }

    /**
     * Moves to Saturday (7) of the calendar's current week and sets 23:59:59.999, whatever the
     * locale's first day of week is.
     */
    public static long getWeekEndTime(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_WEEK,7);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        return calendar.getTimeInMillis();
    }

    /**
     * Adds one fixed 86400000 ms day to the week start; with a Sunday-first locale this lands on
     * Monday 00:00. Because the step is fixed, a daylight-saving switch in between shifts the
     * result by an hour.
     */
    public static long getWeekDayStartTime(long timeInMillis) {
        return getWeekStartTime(timeInMillis) + 24 * 60 * 60 * 1000;
    }

    /**
     * Week start plus six fixed days minus 1 ms; with a Sunday-first week this is Friday
     * 23:59:59.999.
     */
    public static long getWeekDayEndTime(long timeInMillis) {
        return getWeekStartTime(timeInMillis) + 6 * 24 * 60 * 60 * 1000 - 1;
    }

	/**
	 * The weekday start of the week before the one containing the instant.
	 */
	public static long getWeekDayStartTimeForPreviousWeek(long timeInMillis) {
		return getWeekDayStartTime(getPreviousWeekStartTime(timeInMillis));
	}

    /**
     * Week start plus six fixed days; with a Sunday-first locale this is Saturday 00:00.
     */
    public static long getWeekEndStartTime(long timeInMillis) {
        return getWeekStartTime(timeInMillis) + 6 * 24 * 60 * 60 * 1000;
    }

    /**
     * The Saturday end of the week plus one fixed day, i.e. Sunday 23:59:59.999.
     */
    public static long getWeekEndEndTime(long timeInMillis) {
        return getWeekEndTime(timeInMillis) + 24 * 60 * 60 * 1000;
    }

    /**
     * Start of the previous week, with "now" taken from DateUtil.
     */
    public static long getPreviousWeekStartTime() {
        return getPreviousWeekStartTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * Delegates with the JVM default zone.
     */
    public static long getPreviousWeekStartTime(long timeInMillis) {
        return getPreviousWeekStartTime(timeInMillis,TimeZone.getDefault());
    }

    /**
     * Steps 24 hours back from this week's start, which is computed in the default zone, to land
     * inside the previous week. It then takes that week's start in the given zone.
     */
    public static long getPreviousWeekStartTime(long timeInMillis,TimeZone timeZone) {
        long prevWeekEndingTime = getWeekStartTime(timeInMillis) - 24 * 60 * 60 * 1000;
        return getWeekStartTime(prevWeekEndingTime,timeZone);
    }

    /**
     * End of the previous week, with "now" taken from DateUtil.
     */
    public static long getPreviousWeekEndTime() {
        return getPreviousWeekEndTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * Delegates with the JVM default zone.
     */
    public static long getPreviousWeekEndTime(long timeInMillis) {
        return getPreviousWeekEndTime(timeInMillis,TimeZone.getDefault());
    }
    /**
     * One millisecond before this week's start in the given zone.
     */
    public static long getPreviousWeekEndTime(long timeInMillis,TimeZone timeZone) {
        return getWeekStartTime(timeInMillis,timeZone)-1;
    }

    /**
     * Steps back one day at a time while the day is Saturday (7) or Sunday (1), so Monday gives
     * Friday and Wednesday gives Tuesday. The loop runs at least once, so today never counts.
     */
    public static long getLastWeekdayStartTime(final long currentTimeInMillis,TimeZone timeZone) {
    	Calendar lastWeekdayStartTime = Calendar.getInstance();
    	lastWeekdayStartTime.setTimeInMillis(currentTimeInMillis);
    	
		do {
			lastWeekdayStartTime.add(Calendar.DATE,-1);
		} while((lastWeekdayStartTime.get(Calendar.DAY_OF_WEEK) == 7) || (lastWeekdayStartTime.get(Calendar.DAY_OF_WEEK) == 1));
		

	    // The zone is applied only after the loop, so the weekday test uses the default zone while
	    // midnight is taken on the date the instant falls on in the given zone.
	    lastWeekdayStartTime.setTimeZone(timeZone);
		lastWeekdayStartTime.set(Calendar.HOUR_OF_DAY,0);
		lastWeekdayStartTime.set(Calendar.MINUTE, 0);
		lastWeekdayStartTime.set(Calendar.SECOND, 0);
		lastWeekdayStartTime.set(Calendar.MILLISECOND, 0);
		
		return lastWeekdayStartTime.getTimeInMillis();
	}
    
	/**
	 * Steps back until it reaches a Saturday or Sunday, so it finds the nearest earlier weekend
	 * day. Example: Wednesday gives Sunday 00:00, Monday gives Sunday, and Sunday gives Saturday.
	 */
	public static long getLastWeekendStartTime(final long currentTimeInMillis,TimeZone timeZone) {
		Calendar lastWeekendStartTime = Calendar.getInstance();
		lastWeekendStartTime.setTimeInMillis(currentTimeInMillis);
		
		do {
			lastWeekendStartTime.add(Calendar.DATE,-1);
	    } while((lastWeekendStartTime.get(Calendar.DAY_OF_WEEK) != 7) && (lastWeekendStartTime.get(Calendar.DAY_OF_WEEK) != 1));
		
	    // As with the weekday variant, the day-of-week search uses the default zone and only the
	    // final truncation uses the given zone.
	    lastWeekendStartTime.setTimeZone(timeZone);
	    lastWeekendStartTime.set(Calendar.HOUR_OF_DAY,0);
	    lastWeekendStartTime.set(Calendar.MINUTE, 0);
	    lastWeekendStartTime.set(Calendar.SECOND, 0);
	    lastWeekendStartTime.set(Calendar.MILLISECOND, 0);
		
		return lastWeekendStartTime.getTimeInMillis();
	}
    
    /**
     * Sets the day to the month's minimum (1), then truncates the time to midnight.
     */
    public static long getMonthStartTime(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        cal.set( Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return getDayStartTime(cal);
    }

    /**
     * Month start of the instant as seen in the given zone.
     */
    public static long getMonthStartTime(long timeInMillis, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        cal.setTimeInMillis(timeInMillis);
        cal.set( Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return getDayStartTime(cal);
    }

    /**
     * month is 1-based, so 1 means January; it is converted to the 0-based Calendar.MONTH. The
     * time of day starts from "now" and is then zeroed.
     */
    public static long getMonthStartTime(int month, int year) {
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.MONTH, month-1);
    	cal.set(Calendar.YEAR, year);
    	cal.set(Calendar.DATE,cal.getActualMinimum(Calendar.DAY_OF_MONTH));
    	return getDayStartTime(cal);
    }

	/**
	 * Same as the default-zone variant, but the month start is taken in the given zone.
	 */
	public static long getMonthStartTime(int month, int year, TimeZone timezone) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(timezone);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		return getDayStartTime(cal);
	}

    /**
     * Sets the day to the month's actual last day (28 to 31), then sets 23:59:59.999.
     */
    public static long getMonthEndTime(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        cal.set( Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDayEndTime(cal);
    }

    /**
     * DATE is set to 1 before MONTH and YEAR. getActualMaximum computes the fields, and a current
     * day of 31 with a 30-day target month would otherwise roll into the following month.
     */
    public static long getMonthEndTime(int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DATE,cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDayEndTime(cal);
    }

	/**
	 * Same as the default-zone variant, including the day-1-first ordering, but in the given zone.
	 */
	public static long getMonthEndTime(int month, int year, TimeZone timezone) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(timezone);
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return getDayEndTime(cal);
	}

    /**
     * The year and month come from DateUtil, and the month start is then built in the default
     * zone. December of year Y becomes January of Y+1.
     */
    public static long getNextMonthStartTime(long timeInMillis) {
    	int currentYear = DateUtil.getYearOnly(timeInMillis);
    	int currentMonth = DateUtil.getMonthOnly(timeInMillis);
	    
	    // months here are 1-based (1 = January, 12 = December)
	    int nextYear = currentMonth == 12 ? (currentYear + 1) : currentYear;
	    int nextMonth = currentMonth == 12 ? 1 : currentMonth + 1;
	    
	    return getMonthStartTime(nextMonth, nextYear);
	}
        
    /**
     * Start of the current month, with "now" taken from DateUtil.
     */
    public static long getMonthStartTime() {
        return getMonthStartTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * End of the current month, with "now" taken from DateUtil.
     */
    public static long getMonthEndTime() {
        return getMonthEndTime(DateUtil.getCurrentTimeMillis());
    }

    /**
     * Day 1 at midnight minus one MONTH stays on day 1 at midnight, giving the previous month's
     * start.
     */
    public static long getLastMonthStartTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getMonthStartTime());
        cal.add(Calendar.MONTH,-1);
        return cal.getTimeInMillis();
    }

    /**
     * End of the previous month, found from that month's start.
     */
    public static long getLastMonthEndTime() {
        return getMonthEndTime(getLastMonthStartTime());
    }

    /**
     * The day after the quarter's last millisecond. Example: end of March 23:59:59.999 gives April
     * 1 00:00.
     */
    public static long getNextQuarterStartTime(long timeInMillis) {
    	return getNextDayStartTime(getQuarterEndTime(timeInMillis));
    }
    
	/**
	 * Only the year is copied from the instant. Month, day and time come from
	 * Calendar.getInstance() until getQuarterEndTime(Calendar, int) overwrites them.
	 */
	public static long getQuarterEndTime(long timeInMillis) {
		int currentQuarter = DateUtil.getQuarterOfYear(timeInMillis);
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, DateUtil.getYearOnly(timeInMillis));
		
		return getQuarterEndTime(calendar, currentQuarter);
	}

    /**
     * Quarter end for an explicit year and quarter, starting from a calendar at the current time.
     */
    public static long getQuarterEndTime(int year, int quarter) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);

        return getQuarterEndTime(calendar, quarter);
    }

	/**
	 * Both DATE and MONTH are set before any recomputation, so setting the day first causes no
	 * rollover. A quarter outside 1 to 4 matches no case and yields the end of the calendar's
	 * current day.
	 */
	public static long getQuarterEndTime(Calendar calendar, int quarter) {
		switch(quarter) {
			case 1:
				calendar.set(Calendar.DATE, 31);
				calendar.set(Calendar.MONTH, Calendar.MARCH);
				break;
			case 2:
				calendar.set(Calendar.DATE, 30);
				calendar.set(Calendar.MONTH, Calendar.JUNE);
				break;
			case 3:
				calendar.set(Calendar.DATE, 30);
				calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
				break;
			case 4:
				calendar.set(Calendar.DATE, 31);
				calendar.set(Calendar.MONTH, Calendar.DECEMBER);
				break;
		}
		calendar.set(Calendar.MILLISECOND, 999);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		return calendar.getTimeInMillis();
	}
    
    /**
     * Only the year is copied from the instant; the quarter comes from DateUtil.getQuarterOfYear.
     */
    public static long getQuarterStartTime(long timeInMillis) {
    	int currentQuarter = DateUtil.getQuarterOfYear(timeInMillis);
    	
    	Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, DateUtil.getYearOnly(timeInMillis));
		
		return getQuarterStartTime(calendar, currentQuarter);
    }

    /**
     * Quarter start for an explicit year and quarter, starting from a calendar at the current
     * time.
     */
    public static long getQuarterStartTime(int year, int quarter) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        return getQuarterStartTime(calendar, quarter);
    }

	public static long getQuarterStartTime(final Calendar calendar, final int quarter) {
		// Gives the quarter's first month, 1-based: quarter 1 gives 1, 2 gives 4, 3 gives 7 and 4
		// gives 10. It is then converted to the 0-based Calendar.MONTH.
		int startQuarterMonth = 3 * quarter - 2;
		calendar.set(Calendar.MONTH, (startQuarterMonth - 1));
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar.getTimeInMillis();
	}

    /**
     * Start of the year containing the instant, in the default zone.
     */
    public static long getYearStartTime(long timeInMilis) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(timeInMilis);
    	return getYearStartTime(calendar);
    }

	/**
	 * getActualMinimum gives January and day 1, so the result is midnight on the first day of the
	 * calendar's year.
	 */
	public static long getYearStartTime(Calendar calendar) {
		calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar.getTimeInMillis();
	}

    /**
     * End of the year containing the instant, in the default zone.
     */
    public static long getYearEndTime(long timeInMilis) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(timeInMilis);
    	return getYearEndTime(calendar);
    }

	/**
	 * December always has 31 days, so fixed values give the year's last millisecond.
	 */
	public static long getYearEndTime(Calendar calendar) {
		calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTimeInMillis();
	}

    /**
     * Adds one year, then truncates to that year's start.
     */
    public static long getNextYearStartTime(long timeInMilis) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(timeInMilis);
    	calendar.add(Calendar.YEAR, 1);
    	
    	return getYearStartTime(calendar);
    }

    /**
     * Adds one year, then moves to that year's last millisecond.
     */
    public static long getNextYearEndTime(long timeInMilis) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(timeInMilis);
    	calendar.add(Calendar.YEAR, 1);
    	return getYearEndTime(calendar);
    }

	/**
	 * The unit character is case-sensitive: 'm' means minute and 'M' means month. Any unrecognised
	 * character returns the input unchanged.
	 */
	public static long getStartTimeForUnit(final long timeInMillis, final TimeZone timeZone, final char unit) {
		long startTimeForUnit = timeInMillis;
		switch (unit) {
			case 's':
				startTimeForUnit = StartEndTime.getSecondStartTime(timeInMillis,timeZone);
				break;
			case 'm':
				startTimeForUnit = StartEndTime.getMinuteStartTime(timeInMillis,timeZone);
				break;
			case 'h':
				startTimeForUnit = StartEndTime.getHourStartTime(timeInMillis,timeZone);
				break;
			case 'd':
				startTimeForUnit = StartEndTime.getDayStartTime(timeInMillis,timeZone);
				break;
			case 'w':
				startTimeForUnit = StartEndTime.getWeekStartTime(timeInMillis,timeZone);
				break;
			case 'M':
				startTimeForUnit = StartEndTime.getMonthStartTime(timeInMillis,timeZone);
				break;
		}
		return startTimeForUnit;
	}

}
