/*
 * Measures the gap between two epoch-millisecond timestamps in whole days, hours or months by
 * turning both into local date-times in the JVM default zone and letting the ChronoUnit count the
 * complete units between them.
 */
package com.zoho.logs.common.date;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

public class DateTimeDiff {
	public static long getDateTimeDiff(ChronoUnit chronoUnit, long startDateTimeMillis, long endDateTimeMillis)
	{
		LocalDateTime fromTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(startDateTimeMillis), ZoneId.systemDefault());
		LocalDateTime toTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(endDateTimeMillis),  ZoneId.systemDefault());
		// Only complete units are counted, and the result is negative when end precedes start;
		// e.g. an end 47 hours after start gives 1 in DAYS.
		return chronoUnit.between(fromTime, toTime);
	}
	public static long getDateTimeDiffInDays(long startDateTimeMillis, long endDateTimeMillis)
	{
		return getDateTimeDiff(ChronoUnit.DAYS,startDateTimeMillis,endDateTimeMillis);
	}
	public static long getDateTimeDiffInHours(long startDateTimeMillis, long endDateTimeMillis)
	{
		return getDateTimeDiff(ChronoUnit.HOURS,startDateTimeMillis,endDateTimeMillis);
	}
	
	public static long getDateTimeDiffInMonth(long startDateTimeMillis, long endDateTimeMillis)
	{
		return getDateTimeDiff(ChronoUnit.MONTHS,startDateTimeMillis,endDateTimeMillis);
	}
}
