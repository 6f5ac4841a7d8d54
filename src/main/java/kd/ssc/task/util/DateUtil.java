/*
 * Date helpers in the server's default time zone: formatting and parsing with a fresh
 * SimpleDateFormat per call, day boundaries, day arithmetic and differences, and moving wall-clock
 * time into another zone.
 */
package kd.ssc.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具
 */
public class DateUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parse(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(date);
    }

    /**
     * The day of the given date at 00:00:00 when start is true, else at 23:59:59.
     */
    public static Date getCurDateForm(Date date, boolean start) throws ParseException {
        // The day is cut to text and parsed back, so the end form is 23:59:59.000; a null date
        // becomes the text "null 00:00:00" and ends in a ParseException.
        String day = format(date, "yyyy-MM-dd");
        return parse(day + (start ? " 00:00:00" : " 23:59:59"), "yyyy-MM-dd HH:mm:ss");
    }

    public static Date addDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar rolls over month and year ends, and negative days go back.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    public static Date getFirstDayOfMonth(Date date) throws ParseException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Only the day of month changes; the time of day is kept.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * Calendar days from start to end (negative when end is the earlier day).
     */
    public static long diffDay(Date start, Date end) {
        long from = dayStart(start).getTimeInMillis();
        long to = dayStart(end).getTimeInMillis();
        // Rounding absorbs days that are 23 or 25 hours long around a daylight-saving change;
        // 23:00 on one day to 01:00 the next gives 1.
        return Math.round((double) (to - from) / DAY_MILLIS);
    }

    /**
     * The given date's day at 00:00:00.000.
     */
    public static Calendar dayStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * The wall-clock time in the time zone with the given number (e.g. "Asia/Shanghai" or
     * "GMT+08:00") of a date given in the server's zone; a blank number keeps the date.
     */
    public static Date changeTimeZone(Date date, String timeZoneNumber) {
        if (date == null || timeZoneNumber == null || timeZoneNumber.trim().isEmpty()) {
            return date;
        }
        // An unknown zone ID makes TimeZone.getTimeZone return GMT.
        TimeZone target = TimeZone.getTimeZone(timeZoneNumber.trim());
        TimeZone source = TimeZone.getDefault();
        long time = date.getTime();
        // Both offsets are taken at the same instant; with a server at UTC+8 and target
        // "GMT+00:00" the result is eight hours earlier.
        return new Date(time - source.getOffset(time) + target.getOffset(time));
    }
}
