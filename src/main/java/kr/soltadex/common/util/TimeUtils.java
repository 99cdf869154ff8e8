package kr.soltadex.common.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

/**
 * Date/time helpers working on formatted strings; the shared formats are safe to use from several threads.
 */
public class TimeUtils {
    public static final SimpleDateFormat DATETIME_FORMAT_DATE = new SafeFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT_DATE = new SafeFormat("yyyy-MM-dd");
    public static final SimpleDateFormat DATE_FORMAT_DATE_NO = new SafeFormat("yyyyMMdd");
    public static final SimpleDateFormat DATETIME_FORMAT_DATE_NO = new SafeFormat("yyyyMMddHHmmss");
    public static final SimpleDateFormat MONTH_FORMAT = new SafeFormat("yyyy-MM");

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTimeInString() {
        return getCurrentTimeInString(DATETIME_FORMAT_DATE);
    }

    public static String getCurrentTimeInString(SimpleDateFormat fmt) {
        return fmt.format(new Date());
    }

    /** Epoch millis as "yyyy-MM-dd HH:mm:ss". */
    public static String getTime(long millis) {
        return getTime(millis, DATETIME_FORMAT_DATE);
    }

    public static String getTime(long millis, SimpleDateFormat fmt) {
        return fmt.format(new Date(millis));
    }

    /** Now plus hours (negative for the past) as "yyyy-MM-dd HH:mm:ss". */
    public static String getBeforeTime(int hours) {
        return getTime(System.currentTimeMillis() + hours * HOUR);
    }

    /** time (in fmt) plus a possibly fractional number of hours, in fmt. */
    public static String getHourAfter(double hours, String time, SimpleDateFormat fmt) {
        return getTime(parse(time, fmt).getTime() + (long) (hours * HOUR), fmt);
    }

    /** One-shot Quartz cron expression firing at d. */
    public static String getCron(Date d) {
        return new SimpleDateFormat("ss mm HH dd MM ? yyyy").format(d);
    }

    /** True when a is before b (both in fmt); false when either cannot be parsed. */
    public static boolean compareDateTime(String a, String b, SimpleDateFormat fmt) {
        try {
            return fmt.parse(a).before(fmt.parse(b));
        } catch (Exception e) {
            return false;
        }
    }

    /** "yyyyMMdd" to "yyyy,MM,w,dd" (year, month, week of year, day). */
    public static String convertTime(String yyyyMMdd) {
        Calendar c = Calendar.getInstance();
        c.setTime(parse(yyyyMMdd, DATE_FORMAT_DATE_NO));
        return String.format("%04d,%02d,%d,%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.WEEK_OF_YEAR), c.get(Calendar.DAY_OF_MONTH));
    }

    /** The seven dates Monday..Sunday of the week of a "yyyy-MM-dd" date, comma separated. */
    public static String getWeek(String date) {
        LocalDate monday = LocalDate.parse(date).with(DayOfWeek.MONDAY);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            sb.append(i == 0 ? "" : ",").append(monday.plusDays(i));
        }
        return sb.toString();
    }

    /** date (in fmt) minus days, in fmt. */
    public static String getTimeBefore(int days, String date, SimpleDateFormat fmt) {
        return getTime(parse(date, fmt).getTime() - days * DAY, fmt);
    }

    /** Now minus days, in fmt. */
    public static String getTimeBeforDay(int days, SimpleDateFormat fmt) {
        return getTime(System.currentTimeMillis() - days * DAY, fmt);
    }

    /** Whole hours from start to end, both "yyyy-MM-dd HH:mm:ss". */
    public static long getDistanceTimes(String start, String end) {
        return (parse(end, DATETIME_FORMAT_DATE).getTime() - parse(start, DATETIME_FORMAT_DATE).getTime()) / HOUR;
    }

    /** d plus hours, formatted with pattern. */
    public static String getNextHour(Date d, int hours, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(d.getTime() + hours * HOUR));
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private static Date parse(String s, SimpleDateFormat fmt) {
        try {
            return fmt.parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** SimpleDateFormat whose format and parse are synchronized. */
    private static class SafeFormat extends SimpleDateFormat {
        SafeFormat(String pattern) {
            super(pattern);
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer sb, FieldPosition pos) {
            return super.format(date, sb, pos);
        }

        @Override
        public synchronized Date parse(String source, ParsePosition pos) {
            return super.parse(source, pos);
        }
    }
}
