/*
 * Collects fixed durations in milliseconds, nanoseconds, microseconds and seconds, names for
 * calendar granularities, and the TimeDimensions enum that ties each granularity to functions from
 * StartEndTime and DateUtil. A caller picks a TimeDimensions constant, either directly or from an
 * integer time-unit code through getTimeDimensionEnumForTimeUnit. It then asks that constant for
 * the start or end of the period containing a timestamp, or for the period's index within its
 * year. The enum's fields are assigned only in its constructor.
 */
package com.zoho.logs.common.date;

import java.util.function.Function;

public class DateConstants {
    public static final int ZERO_SEC=0;
    public static final int ONE_HUNDRED_MILLIS=100;
    public static final int HALF_SEC_IN_MILLIS=500;
    public static final int ONE_SEC_IN_MILLIS=1000;
    public static final int TWO_SEC_IN_MILLIS = 2000;
    public static final int FIVE_SEC_IN_MILLIS=5000;
    public static final int SIX_SEC_IN_MILLIS=6000;
    public static final int EIGHT_SEC_IN_MILLIS=8000;
    public static final int TEN_SEC_IN_MILLIS=10000;
    public static final int TWENTY_SEC_IN_MILLIS=20000;
    public static final int THIRTY_SEC_IN_MILLIS=30000;

    public static final long ONE_MINUTE_IN_MILLIS=60000;
    public static final long TWO_MINUTE_IN_MILLIS=120000;
    public static final long FIVE_MINUTE_IN_MILLIS=300000;
    public static final long TEN_MINUTE_IN_MILLIS=600000;
    public static final long FIFTEEN_MINUTE_IN_MILLIS=900000;
    public static final long TWENTY_FIVE_MINUTE_IN_MILLIS=1500000;
    public static final long THIRTY_MINUTE_IN_MILLIS=1800000;
    public static final long FORTY_MINUTE_IN_MILLIS=2400000;

    public static final long ONE_HOUR_IN_MILLIS=3600000;
    public static final long TWO_HOUR_IN_MILLIS=7200000;
    public static final long THREE_HOUR_IN_MILLIS=10800000;
    public static final long SIX_HOUR_IN_MILLIS=21600000;
    public static final long TWELVE_HOUR_IN_MILLIS=43200000;
    public static final long ONE_DAY_IN_MILLIS=86400000;
    public static final long TWO_DAYS_IN_MILLIS=172800000;
    public static final long THREE_DAYS_IN_MILLIS=259200000;
    public static final long FIVE_DAYS_IN_MILLIS=432000000;
    public static final long SIX_DAYS_IN_MILLIS=518400000;
    public static final long TEN_DAYS_IN_MILLIS=864000000;
    public static final long FIFTEEN_DAYS_IN_MILLIS=1296000000;
    public static final long ONE_WEEK_IN_MILLIS=604800000;
    /**
     * Month is a fixed 30 days (30 × 86,400,000) and year a fixed 365 days (365 × 86,400,000), not
     * calendar lengths; the L suffix is required because these values exceed the int range.
     */
    public static final long ONE_MONTH_IN_MILLIS=2592000000L;
    public static final long ONE_YEAR_IN_MILLIS=31536000000L;
    public static final long TWO_YEARS_IN_MILLIS = 63072000000L;
    public static final long FIVE_YEARS_IN_MILLIS = 157680000000L;

    public static final long ONE_MICRO_IN_NANOS=1000;
    public static final long ONE_MILLIS_IN_NANOS=1000000;
    public static final long ONE_SEC_IN_NANOS=1000000000;
    /**
     * Each product here is long because ONE_SEC_IN_NANOS is long, so a week reaches 7 ×
     * 86,400,000,000,000 = 604,800,000,000,000 ns without overflow.
     */
    public static final long ONE_MIN_IN_NANOS=60*ONE_SEC_IN_NANOS;
    public static final long ONE_HOUR_IN_NANOS=60*ONE_MIN_IN_NANOS;
    public static final long ONE_DAY_IN_NANOS=24*ONE_HOUR_IN_NANOS;
    public static final long ONE_WEEK_IN_NANOS=7*ONE_DAY_IN_NANOS;

    public static final int ONE_MILLIS_IN_MICROS=1000;
    public static final int ONE_SEC_IN_MICROS=1000000;
    public static final int ONE_MIN_IN_MICROS=60*ONE_SEC_IN_MICROS;
    /**
     * The 60L forces long arithmetic: an hour is 3,600,000,000 µs, above Integer.MAX_VALUE
     * (2,147,483,647), whereas a minute (60,000,000) still fits the int fields above.
     */
    public static final long ONE_HOUR_IN_MICROS=60L*ONE_MIN_IN_MICROS;
    public static final long ONE_DAY_IN_MICROS=24*ONE_HOUR_IN_MICROS;
    public static final long ONE_WEEK_IN_MICROS=7*ONE_DAY_IN_MICROS;

    public static final long ONE_MINUTE_IN_SECONDS=60;
    public static final long ONE_HOUR_IN_MINUTES=60;

    public static final long FIVE_MINUTE_IN_SECONDS = 300;
    public static final long ONE_HOUR_IN_SECONDS=3600;
    public static final long ONE_DAY_IN_SECONDS=86400;
    public static final int  ONE_DAY_IN_HOURS=24;
    public static final int  ONE_MONTH_IN_DAYS=30;
    public static final int  SIX_MONTH_IN_DAYS=180;

    public static final int ANY_DAY = 0;
    public static final int WEEK_DAY = 1;
    public static final int WEEK_END = 2;

    /**
     * DAY through YEAR equal the upper-case names of the matching TimeDimensions constants, as
     * returned by getUpperCaseName.
     */
    public static final String MILLIS="MILLIS";
    public static final String DAY="DAY";
    public static final String WEEK="WEEK";
    public static final String MONTH="MONTH";
    public static final String QUARTER="QUARTER";
    public static final String YEAR="YEAR";

    /**
     * Each constant carries three functions applied to an epoch-millisecond timestamp, a
     * persistTime span and an integer time-unit code; the codes are 1, 10, 20, 35 and 40, separate
     * from the ordinals 0 to 4.
     */
    public enum TimeDimensions {
        day(StartEndTime::getDayStartTime, StartEndTime::getDayEndTime, DateUtil::getOrdinalDayOfYear,ONE_YEAR_IN_MILLIS,1),
        week(StartEndTime::getWeekStartTime, StartEndTime::getWeekEndTime, DateUtil::getOrdinalWeekOfYear, TWO_YEARS_IN_MILLIS,10),
        month(StartEndTime::getMonthStartTime, StartEndTime::getMonthEndTime, DateUtil::getMonthOnly, FIVE_YEARS_IN_MILLIS,20),
        quarter(StartEndTime::getQuarterStartTime, StartEndTime::getQuarterEndTime, DateUtil::getQuarterOfYear, FIVE_YEARS_IN_MILLIS,35),
        year(StartEndTime::getYearStartTime, StartEndTime::getYearEndTime, DateUtil::getYearOnly, FIVE_YEARS_IN_MILLIS,40);

        private final Function<Long, Long> startTimeFn;
        private final Function<Long, Long> endTimeFn;
        private final Function<Long, Integer> timeUnitOfYearFn;
        /**
         * Holds ONE_YEAR for day, TWO_YEARS for week and FIVE_YEARS for month, quarter and year.
         */
        private Long persistTime;
        private int timeUnit;

        TimeDimensions(Function<Long, Long> startTimeFn, Function<Long, Long> endTimeFn, Function<Long, Integer> timeUnitOfYearFn,Long persistTime,int timeUnit) {
            this.startTimeFn = startTimeFn;
            this.endTimeFn = endTimeFn;
            this.timeUnitOfYearFn = timeUnitOfYearFn;
            this.persistTime = persistTime;
            this.timeUnit=timeUnit;
        }

        /**
         * Looks up by ordinal, not by time-unit code: getName(2) is "month", while getName(20)
         * throws ArrayIndexOutOfBoundsException; getNameForTimeUnit is the lookup by code.
         */
        public static String getName(int type) {
            return values()[type].name();
        }

        /**
         * Ordinal position (day 0 through year 4), not the timeUnit code.
         */
        public int getNumber() {
            return ordinal();
        }

        /**
         * Delegates to the StartEndTime function bound to this constant, boxing the long for the
         * Function.
         */
        public Long getStartTime(long time) {
            return this.startTimeFn.apply(time);
        }

        public Long getEndTime(long time) {
            return this.endTimeFn.apply(time);
        }

        public Integer getTimeUnitOfYear(long time) {
            return this.timeUnitOfYearFn.apply(time);
        }

        public Long getPersistTime() {
            return this.persistTime;
        }
        public int getTimeUnit() {
            return this.timeUnit;
        }

        public String getLowerCaseName() {
            return this.name().toLowerCase();
        }

        public String getUpperCaseName() {
            return this.name().toUpperCase();
        }

        /**
         * Upper-cases only the first letter of the constant name, e.g. quarter becomes Quarter.
         */
        public String getCamelCaseName() {
            return this.name().substring(0,1).toUpperCase() + this.name().substring(1);
        }

        /**
         * Accepts the whole range 1 to 7, not only day's own code 1, so any of those seven codes
         * resolves to day.
         */
        public static boolean isDayTimeUnit(int timeUnit) {
            return timeUnit <= 7 && timeUnit >= 1;
        }

        public static boolean isWeekTimeUnit(int timeUnit) {
            return timeUnit == week.getTimeUnit();
        }

        public static boolean isMonthTimeUnit(int timeUnit) {
            return timeUnit == month.getTimeUnit();
        }

        public static boolean isQuarterTimeUnit(int timeUnit) {
            return timeUnit == quarter.getTimeUnit();
        }

        public static boolean isYearTimeUnit(int timeUnit) {
            return timeUnit == year.getTimeUnit();
        }
        /**
         * Checks the day range first, then compares timeUnit codes exactly; a code matching
         * nothing, such as 0 or 15, gives null.
         */
        public static TimeDimensions getTimeDimensionEnumForTimeUnit(int timeUnit) {
            if(isDayTimeUnit(timeUnit)) {
                return TimeDimensions.day;
            }
            for(TimeDimensions timeDimension: TimeDimensions.values()) {
                if(timeUnit == timeDimension.getTimeUnit()) {
                    return timeDimension;
                }
            }
            return null;
        }

        /**
         * Returns the lower-case constant name, e.g. 35 gives "quarter", or null when the code is
         * unknown.
         */
        public static String getNameForTimeUnit(int timeUnit) {
            TimeDimensions timeDimensionEnum = getTimeDimensionEnumForTimeUnit(timeUnit);
            if(timeDimensionEnum != null) {
                return timeDimensionEnum.name();
            }
            return null;
        }
    }
}
