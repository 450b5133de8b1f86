/*
 * Defines date-time patterns as enum constants, each compiled once into a DateTimeFormatter by
 * getFormatter, plus static helpers that turn user-entered date strings into epoch milliseconds.
 * getFormatter fills missing fields with defaults and pins the JVM default zone unless the pattern
 * contains a Z or z letter. Instance parse and format then go through getEpochMilli and
 * getFormatted, with the zone coming from the pinned zone, the parsed text or an explicit
 * TimeZone. The search helper picks a pattern by input length, widens end bounds to the last
 * millisecond of the given precision, and sends daylight-saving zones through
 * getTimeInMillisWithDstChange and DateUtil. The remaining helpers build a new SimpleDateFormat on
 * each call.
 */
package com.zoho.logs.common.date;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.NumberUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.TimeZone;

public enum DateFormat {
    ISO_DATE_TIME("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"),
    ISO_DATE_TIME_RFC_3339("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ"),
    RFC_3339_EXTENDED("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'['VV']'"),
    ss("ss"),
    mm("mm"),
    HH("HH"),
    dd("dd"),
    EEE("EEE"),
    MM("MM"),
    MMM("MMM"),
    yyyy("yyyy"),
    ss_SSS("ss_SSS"),
    yyyy_MM("yyyy_MM"),
    yyyy_bracket_MMM_hyphen("yyyy(MMM-"),
    yyyy_MM_W("yyyy_MM_W"),
    yyyy_Q("yyyy_Q"),
    yyyy_QQQ("yyyy QQQ"),
    yyyy_MM_dd("yyyy_MM_dd"),
    yyyy_MM_dd_HH("yyyy_MM_dd_HH"),
    yyyy_MM_dd_HH_mm("yyyy_MM_dd_HH_mm"),
    yyyy_MM_dd_HH_mm_ss("yyyy_MM_dd_HH_mm_ss"),
    MMM_space_dd_space_yyyy_space_HH_colon_mm_colon_ss("MMM dd yyyy HH:mm:ss"),
    MMM_space_dd_space_HH_colon_mm("MMM dd HH:mm"),

    yyyy_slash_MM("yyyy/MM"),
    yyyy_slash_MM_slash_dd("yyyy/MM/dd"),
    dd_slash_MM_slash_yyyy("dd/MM/yyyy"),
    yyyy_slash_MM_slash_dd_slash_HH("yyyy/MM/dd/HH"),
    yyyy_slash_MM_slash_dd_slash_HH_slash_mm("yyyy/MM/dd/HH/mm"),


    MM_hyphen_yyyy("MM-yyyy"),
    MMM_hyphen_yyyy("MMM-yyyy"),
    MMM_space_yyyy("MMM yyyy"),
    MMM_hyphen_dd_hyphen_yyyy("MMM-dd-yyy"),
    yyyy_hyphen_MM_hyphen_dd("yyyy-MM-dd"),
    dd_hyphen_MM_hyphen_yyyy("dd-MM-yyyy"),
    dd_hyphen_MM_hyphen_yyyy_space_z("dd-MM-yyyy z"),
    HH_colon_mm("HH:mm"),
    HH_colon_mm_colon_ss_colon_SSS("HH:mm:ss:SSS"),

    E_space_M_slash_dd_slash_yyyy("E M/dd/yyyy"),
    MMM_space_dd_space_Bracket_EEE_Bracket("MMM dd (EEE)"),

    yyyy_hyphen_MM_hyphen_dd_space_HH("yyyy-MM-dd HH"), dd_slash_MM_slash_yyyy_space_HH_colon_mm("dd/MM/yyyy HH:mm"), dd_slash_MM_slash_yyyy_space_HH_colon_mm_space_z("dd/MM/yyyy HH:mm z"),
    yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm("yyyy-MM-dd HH:mm"), yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss("yyyy-MM-dd HH:mm:ss"),dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm("dd-MM-yyyy HH:mm"),
    dd_space_MMM_space_yyyy("dd MMM yyyy"),
    EEE_comma_space_dd_space_MMM_space_yyyy("EEE, dd MMM yyyy"),
    EEE_comma_space_dd_space_MMM_space_yyyy_space_HH("EEE, dd MMM yyyy HH"), EEE_comma_space_dd_space_MMM_space_yyyy_space_HH_colon_mm("EEE, dd MMM yyyy HH:mm"), EEE_comma_space_dd_space_MMM_space_yyyy_space_HH_colon_mm_colon_ss("EEE, dd MMM yyyy HH:mm:ss"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss("dd-MM-yyyy HH:mm:ss"), dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_Z("dd-MM-yyyy HH:mm:ss Z"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_space_z("dd-MM-yyyy HH:mm:ss z"), dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS("dd-MM-yyyy HH:mm:ss:SSS"),dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_Z("dd-MM-yyyy HH:mm:ss:SSS Z"), dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_colon_ss_colon_SSS_space_z("dd-MM-yyyy HH:mm:ss:SSS z"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_colon_ss("dd/MM/yyyy HH:mm:ss"),
    yyyyMMdd("yyyyMMdd"), HHmmssSSS("HHmmssSSS"),
    dd_slash_MM_slash_yyyy_space_HH_colon_mm_colon_ss_dot_SSS("dd/MM/yyyy HH:mm:ss.SSS"),
    MM_dd("MM_dd") , MMMyyyy("MMMyyyy") , ddMMMyyyy_underscore_HH("ddMMMyyyy_HH"),ddMMMyyyy_underscore_HH_underscore_mm("ddMMMyyyy_HH_mm"),
    dd_hyphen_MM_hyphen_yyyy_space_HH_colon_mm_space_z("dd-MM-yyyy HH:mm z"), MMM_space_dd_space_HH_colon_mm_colon_ss_space_yyyy("MMM dd HH:mm:ss yyyy"), yyyy_slash_MM_slash_dd_space_HH_colon_mm_colon_ss("yyyy/MM/dd HH:mm:ss");


    private final DateTimeFormatter formatter;
    /**
     * Raw pattern text, kept alongside the formatter built from it.
     */
    public final String pattern;

    DateFormat(String dateTimePattern)
    {
        this.pattern=dateTimePattern;
        // getFormatter runs once per constant when the enum loads;
        // DateTimeFormatterBuilder.appendPattern throws IllegalArgumentException for an invalid
        // pattern, so a bad entry fails at load time rather than at first use.
        this.formatter=getFormatter(dateTimePattern);
    }

    /**
     * Patterns without Z or z read the text in the JVM default zone; patterns with them take the
     * offset or zone from the text. Unparseable text throws DateTimeParseException. Example:
     * yyyy.parse("2024") gives midnight on 1 January 2024 in the default zone, through the field
     * defaults set in getFormatter.
     */
    public long parse(String dateTimeString)
    {
        return getEpochMilli(this.formatter, dateTimeString);
    }

    /**
     * Replaces the pinned zone with timeZone, which must be non-null because toZoneId is called on
     * it.
     */
    public long parse(String dateTimeString,TimeZone timeZone)
    {
        return getEpochMilli(this.formatter.withZone(timeZone.toZoneId()),dateTimeString);
    }

    public String format()
    {
        return this.formatter.withZone(getZoneId()).format(Instant.now());
    }

    /**
     * Formats in the JVM default zone even for patterns that carry a zone letter.
     */
    public String format(long epochMilli)
    {
        return getFormatted(this.formatter.withZone(getZoneId()),epochMilli);
    }

    /**
     * A null timeZone falls back to the default zone instead of failing.
     */
    public String format(long epochMilli,TimeZone timeZone)
    {
        if(timeZone == null)
        {
            return format(epochMilli);
        }
        return getFormatted(this.formatter,epochMilli,timeZone);
    }

    /**
     * Zero is shown as "-"; any other value is formatted in the default zone, with a fresh
     * formatter built on each call.
     */
    public static String getReadableTimeWithTimeZone(long value) {
        if(value==0) return "-";
       return getFormatted("dd-MM-yyyy HH:mm:ss z", value);
    }

    public static DateTimeFormatter getFormatter(String format){
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        builder.appendPattern(format);

        builder.parseDefaulting(ChronoField.YEAR_OF_ERA, 1970) //Added 1970 as default for the cases where in the date string only month is given.
                .parseDefaulting(ChronoField.MONTH_OF_YEAR, 1) //Added 1 as default for the cases where in the date string only year or month is given.
                .parseDefaulting(ChronoField.DAY_OF_MONTH, 1); //Added 1 as default for the cases where in the date string only year, month or day is given.

        builder.parseDefaulting(ChronoField.HOUR_OF_DAY, 0) //Added 0 as default for the cases where in the date string only year, month, day or hr is given.
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0) //Added 0 as default for the cases where in the date string only year, month, day, hr or min is given.
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0); //Added 0 as default for the cases where in the date string only year, month, day, hr or min is given.
        // The test looks for the characters Z or z anywhere in the pattern; RFC_3339_EXTENDED,
        // which reads its zone with VV, has neither and so also gets the default zone pinned.
        if(format.contains("Z") || format.contains("z")) {
            return builder.toFormatter();
        }
        return builder.toFormatter().withZone(getZoneId());
    }

    private static ZoneId getZoneId() {
        return ZoneId.systemDefault();
    }

    public static long getEpochMilli(DateTimeFormatter dateTimeFormatter,String dateTimeString)
    {
        // After parsing fills the defaulted fields, Instant.from needs a zone or offset, either
        // from the pinned zone or from the text; without either it throws DateTimeException.
        TemporalAccessor dateTemporalAccessor = dateTimeFormatter.parse(dateTimeString);
        Instant instant = Instant.from(dateTemporalAccessor);
        return instant.toEpochMilli();
    }

    public static String getFormatted(DateTimeFormatter dateTimeFormatter,long epochMilli)
    {
        // Formatting an Instant needs a zone, so a formatter without one (the Z/z patterns) gets
        // the default zone here, while a zoned formatter keeps its own.
        return dateTimeFormatter.getZone()==null ? dateTimeFormatter.withZone(getZoneId()).format(Instant.ofEpochMilli(epochMilli)) : dateTimeFormatter.format(Instant.ofEpochMilli(epochMilli));
    }

    public static String getFormatted(DateTimeFormatter dateTimeFormatter,long epochMilli,TimeZone timeZone)
    {
        // timeZone overrides any pinned zone before delegating.
        return getFormatted(dateTimeFormatter.withZone(timeZone.toZoneId()), epochMilli);
    }
    public static String getFormatted(String pattern,long epochMilli)
    {
        // Builds a new formatter from the pattern on each call rather than reusing a cached enum
        // formatter.
        DateTimeFormatter dateTimeFormatter=getFormatter(pattern);
        return getFormatted(dateTimeFormatter,epochMilli);
    }
    public static String getFormatted(String pattern,long epochMilli,TimeZone timeZone)
    {
        DateTimeFormatter dateTimeFormatter = getFormatter(pattern);
        return getFormatted(dateTimeFormatter,epochMilli,timeZone);
    }

    public static long getTimeInMillisForUserDate(String time) {
        return getTimeInMillisForUserDate(time,TimeZone.getDefault());
    }

    public static long getTimeInMillisForUserDate(String time,TimeZone timezone) {

		String[] timeList = DateUtil.parseUserDateString(time);
		// The parts are read as year, month, day, then optional hour, minute and second, and any
		// time fields not given stay 0. Example: parts 2024, 3, 15, 10, 30 give 15 March 2024
		// 10:30:00 in timezone. A null result or fewer than three parts returns 0 rather than
		// throwing.
		if (timeList != null && timeList.length >= 3) {
			int year = NumberUtil.parseInt(timeList[0]);
			int day = NumberUtil.parseInt(timeList[2]);
			int month = NumberUtil.parseInt(timeList[1]);
			int hr = 0, min = 0, sec = 0;
			if (timeList.length >= 6) {
				sec = NumberUtil.parseInt(timeList[5]);
				min = NumberUtil.parseInt(timeList[4]);
				hr = NumberUtil.parseInt(timeList[3]);
			} else if (timeList.length >= 5) {
				min = NumberUtil.parseInt(timeList[4]);
				hr = NumberUtil.parseInt(timeList[3]);
			} else if (timeList.length >= 4) {
				hr = NumberUtil.parseInt(timeList[3]);
			}

			return  DateUtil.getTimeInMillis(year, month,
					day, hr, min, sec,timezone);
		}

		return 0L;

	}

    /**
     * Normalises a day-first date: a one-digit day gets a leading zero, a one-digit month gets one
     * at index 3, a three-letter month name is replaced by the result of
     * DateUtil.getMonthNumberAsStr, and '_' and '-' become '/'. Example: "5-3-2024" becomes
     * "05-3-2024", then "05-03-2024", then "05/03/2024".
     */
    public static String dateFormatCheck(String time) throws LogException {
        
        if (!Character.isDigit(time.charAt(1))) {
            

            time=0+time;
            
        }
        // The string must have at least five characters by this point; shorter input throws
        // StringIndexOutOfBoundsException here.
        if (!Character.isLetterOrDigit(time.charAt(4))) {

            time=time.substring(0,3)+0+time.substring(3);
            
            
        }
        // A month name is taken as exactly the three characters at indices 3 to 5; an unknown name
        // makes getMonthNumberAsStr return null and the method throws INVALID_DATE_FORMAT.
        if (Character.isLetter(time.charAt(3))) {

            String month=time.substring(3, 6);
            
            month=DateUtil.getMonthNumberAsStr(month);
            if (month==null) {
                throw new LogException(LogException.LogErrorCodes.INVALID_DATE_FORMAT,"Invalid month format");
                
            }

            time=time.substring(0,3)+month+time.substring(6);
            
            
        }
        // replaceAll takes a regex, but '_' and '-' are plain literals in it.
        time = time.replaceAll("_","/");
        time = time.replaceAll("-","/");

        return time;
    }

    /**
     * Returns {epoch millis as Long, yyyy-MM-dd text, HH:mm text}, with both strings rendered in
     * timeZone, which becomes the JVM default zone when null.
     */
    public static Object[] getTimeInMillisForSearchUserDate(String time, TimeZone timeZone, boolean isTo) throws LogException, ParseException {
    	timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
    	long curtime = 0;
		String format = "";
		// Length decides precision: 10 is a date, 16 adds minutes, 19 seconds and 23 milliseconds,
		// and any other length throws. curtime is the span added for an end bound: 59,999 ms
		// reaches the end of the minute and 999 ms the end of the second, e.g. "15/03/2024 10:30"
		// as an end becomes 10:30:59.999. Millisecond input gets nothing added.
		switch (time.length()) {
		// A date alone as the end bound covers the rest of that day.
		case 10: 
			curtime = isTo ? 86399999 : 0;
			format = "dd/MM/yyyy";
			break;
		case 16: 
			curtime = isTo ? 59999 : 0;
			format = "dd/MM/yyyy HH:mm";
			break;
		case 19: 
			curtime = isTo ? 999 : 0;
			format = "dd/MM/yyyy HH:mm:ss";
			break;
		case 23: 
			format = "dd/MM/yyyy HH:mm:ss.SSS";
			break;
		default:
			throw new LogException(LogException.LogErrorCodes.INVALID_DATE_FORMAT,"Invalid date format");
		}
		// Per-call SimpleDateFormat that reads the wall-clock text in timeZone; the DST helper
		// falls back to it when no DST case applies.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(timeZone);
		long timeInMillis = getTimeInMillisWithDstChange(time, format, isTo, timeZone, isTo, sdf);
		// For end times, extend to the last millisecond of the given precision
		if (curtime > 0 && time.length() == 10) {
			// Moves to the next local midnight and subtracts 1 ms instead of adding 86,399,999, so
			// a day lengthened or shortened by a DST shift still ends at its true last
			// millisecond.
			timeInMillis = Instant.ofEpochMilli(timeInMillis).atZone(timeZone.toZoneId()).toLocalDate().plusDays(1).atStartOfDay(timeZone.toZoneId()).toInstant().toEpochMilli() - 1;
		} else {
			timeInMillis = curtime > 0 ? timeInMillis + curtime : timeInMillis;
		}
		return new Object[] {timeInMillis, yyyy_hyphen_MM_hyphen_dd.format(timeInMillis,timeZone), HH_colon_mm.format(timeInMillis,timeZone)};
	}

	/**
	 * Parses dd/MM/yyyy HH:mm in the JVM default zone; text that does not match throws
	 * ParseException.
	 */
	public static long getTimeInMillisForAlertDate(String time) throws Exception {

		SimpleDateFormat currFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		currFormatter.setTimeZone(TimeZone.getDefault());
        long timeinMillis = currFormatter.parse(time).getTime();
		return timeinMillis;
	}
	
	public static long getTimeInMillisForUploadDate(String time) throws Exception {

		SimpleDateFormat currFormatter =null;
		// Two space-separated parts mean date and time with no zone, read in the default zone. Any
		// other count is parsed with a trailing zone name (z), e.g. "2024-03-15 10:30:00 UTC", and
		// the zone comes from the text.
		String[] dateTime = time.split(" ");
		if (dateTime.length==2) {
			  currFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			  currFormatter.setTimeZone(TimeZone.getDefault());
			  
		}else{
			  currFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

		}
		long timeinMillis = currFormatter.parse(time).getTime();
		return timeinMillis;
	}

	public static long getTimeInMillisForDate(String time) throws Exception {
		return getTimeInMillisForDate(time,TimeZone.getDefault());
    }

	/**
	 * Gives midnight at the start of the dd-MM-yyyy date in timeZone.
	 */
	public static long getTimeInMillisForDate(String time,TimeZone timeZone) throws Exception {

		SimpleDateFormat currFormatter = new SimpleDateFormat("dd-MM-yyyy");
		currFormatter.setTimeZone(timeZone);
		long timeinMillis = currFormatter.parse(time).getTime();
		return timeinMillis;
    }
    
    /**
     * Zones without daylight saving parse directly. Otherwise DateUtil supplies two candidate
     * instants for the text. When DateUtil.isTimeDuringDst reports them as a DST case, an end
     * bound (addEndTime) takes the later candidate and a start bound takes the earlier, so a range
     * spans both candidates.
     */
    private static long getTimeInMillisWithDstChange(String time, String format, boolean isTo, TimeZone timeZone, boolean addEndTime, SimpleDateFormat sdf) throws ParseException {

    	if (!timeZone.useDaylightTime()) {
    		return sdf.parse(time).getTime();
    	}
    	Long[] timeWithDifferentTZNames = DateUtil.getTimeInMillisWithDifferentTZNames(time, format, timeZone);
    	if (DateUtil.isTimeDuringDst(timeWithDifferentTZNames, timeZone)) {
    		if (addEndTime) {
    			return Math.max(timeWithDifferentTZNames[0], timeWithDifferentTZNames[1]);
    		} else {
    			return Math.min(timeWithDifferentTZNames[0], timeWithDifferentTZNames[1]);
    		}
    	}
    	return sdf.parse(time).getTime();
    }

}
