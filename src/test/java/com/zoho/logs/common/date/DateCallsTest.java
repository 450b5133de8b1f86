/*
 * Exercises the date helpers: parsing and formatting in a given zone, the start and end bounds a
 * search date expands to, durations, relative times, quarters of an hour, kept-day ranges and a
 * stable sort of maps by a long field.
 */
package com.zoho.logs.common.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.CollectionUtil;
import com.zoho.logs.common.util.TimeValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DateCallsTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final long DAY = 86400000L;

	@Test
	public void formatsParseAndSearchBoundsCoverTheWholeDay() throws Exception {
		// Day comes first here: 2 Jan 1970 00:00:01 UTC is one day plus 1000 ms after the epoch.
		assertEquals(DAY + 1000, DateFormat.dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss.parse("02-01-1970 00:00:01", UTC));
		assertEquals("1970-01-02 00:00", DateFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm.format(DAY, UTC));
		assertEquals(DAY, DateFormat.getTimeInMillisForSearchUserDate("02/01/1970", UTC, false)[0]);
		// With the end flag a whole date ends at its last millisecond: 86400000 + 86400000 - 1.
		assertEquals(2 * DAY - 1, DateFormat.getTimeInMillisForSearchUserDate("02/01/1970", UTC, true)[0]);
		// When minutes are given, the end bound is the last millisecond of that minute, 60000 - 1
		// after its start.
		assertEquals(DAY + 60000 - 1, DateFormat.getTimeInMillisForSearchUserDate("02/01/1970 00:00", UTC, true)[0]);
		// A 23-hour day (daylight saving starts) ends at the next midnight there, not 24 hours on.
		assertEquals(1583726399999L, DateFormat.getTimeInMillisForSearchUserDate("08/03/2020", TimeZone.getTimeZone("America/New_York"), true)[0]);
		try {
			// A short form such as 2/1/70 is refused with INVALID_DATE_FORMAT rather than guessed
			// at.
			DateFormat.getTimeInMillisForSearchUserDate("2/1/70", UTC, true);
			fail();
		} catch (LogException e) {
			assertEquals(LogException.LogErrorCodes.INVALID_DATE_FORMAT, e.getErrorCode());
		}
	}

	@Test
	public void durationsAndRelativeTimes() {
		// 3 h 59 min counts as 3 hours; the part hour is dropped.
		assertEquals(3, DateTimeDiff.getDateTimeDiffInHours(0, 3 * 3600000L + 59 * 60000));
		assertEquals(30 * DAY, DateUtil.getTimeInMillisFromHumanReadableString("2592000 seconds"));
		// Exactly 90 minutes lie between 1 and 5400001, and they are shown as 1 hour ago.
		assertEquals("1 hour ago", DateUtil.humanReadableRelativeTime(1, 90 * 60000L + 1));
		// The 90 seconds from 10 to 100 are shown as 1.5min.
		assertEquals("1.5min", TimeValue.getTimeDuration(10, 100, TimeUnit.SECONDS).t2);
		Calendar quarterPast = Calendar.getInstance();
		quarterPast.set(Calendar.MINUTE, 15);
		// Minute 15 is in the second quarter of the hour, whatever the current hour is.
		assertEquals(2, DateUtil.getQuarter(quarterPast.getTimeInMillis()));
		// The last day lies within 7 kept days; a range 10 days back does not.
		long now = System.currentTimeMillis();
		assertTrue(DateUtil.isTimeRangeFallsWithInPersistDays(now - DAY, now, 7));
		assertFalse(DateUtil.isTimeRangeFallsWithInPersistDays(now - 10 * DAY, now - 9 * DAY, 7));
	}

	@Test
	public void sortByLongKeepsTiesInOrder() {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String[] row : new String[][] {{"a", "5"}, {"b", "9"}, {"c", "5"}}) {
			Map<String, Object> map = new HashMap<>();
			map.put("name", row[0]);
			map.put("time", Long.valueOf(row[1]));
			rows.add(map);
		}
		StringBuilder order = new StringBuilder();
		// With false the sort runs descending here: 9 comes before both 5s, and a stays ahead of c
		// as in the input.
		for (Map<String, Object> row : CollectionUtil.sortListOfMapWithLong(rows, "time", false)) {
			order.append(row.get("name"));
		}
		assertEquals("bac", order.toString());
	}
}
