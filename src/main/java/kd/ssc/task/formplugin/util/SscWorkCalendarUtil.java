/*
 * Converts work-calendar times between seconds from midnight and "HH:mm" text, and compares or
 * lists calendar days. All day comparisons go through dayNumber, which turns a Calendar into a
 * whole-day index so that the time of day does not change the result.
 */
package kd.ssc.task.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工作日历的日期与时间换算。时间点以当天零点起的秒数保存，显示为 HH:mm
 */
public class SscWorkCalendarUtil {

    /**
     * "HH:mm" of a time given in seconds from midnight, e.g. 30600 gives "08:30".
     */
    public static String getTimeShow(int seconds) {
        // Hours are not wrapped, so 90000 gives "25:00"; leftover seconds are dropped, so 30659
        // still gives "08:30".
        return String.format("%02d:%02d", seconds / 3600, seconds % 3600 / 60);
    }

    /**
     * Seconds from midnight of an "HH:mm" time, e.g. "08:30" gives 30600.
     */
    public static int getTimeShow(String time) {
        // The text needs a colon with numbers on both sides; "8:30" also works, and a third part
        // such as seconds is ignored.
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
    }

    /**
     * "HH:mm" of an hour and a minute, e.g. 8 and 30 give "08:30".
     */
    public static String changeTime(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * Whether the end (hour, minute) is later than the begin.
     */
    public static boolean compareHourAndMinute(int beginHour, int beginMinute, int endHour, int endMinute) {
        // Equal times give false.
        return endHour * 60 + endMinute > beginHour * 60 + beginMinute;
    }

    /**
     * Whether the day of the first calendar is the same as or later than the day of the second.
     */
    public static boolean compareDate(Calendar date, Calendar other) {
        return dayNumber(date) >= dayNumber(other);
    }

    /**
     * The number of days from the first calendar's day to the second's, both days counted, e.g. the
     * 1st to the 3rd give 3.
     */
    public static int daysBetween(Calendar from, Calendar to) {
        // The same day gives 1, and an end day before the start gives 0 or less.
        return (int) (dayNumber(to) - dayNumber(from)) + 1;
    }

    /**
     * Every day from the start date's to the end date's, at midnight; empty when the end is before
     * the start.
     */
    public static List<Date> findDates(Date startDate, Date endDate) {
        List<Date> dates = new ArrayList<>();
        Calendar cal = kd.ssc.task.util.DateUtil.dayStart(startDate);
        Calendar end = kd.ssc.task.util.DateUtil.dayStart(endDate);
        while (!cal.after(end)) {
            dates.add(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        return dates;
    }

    /**
     * "yyyy-MM-dd" of the last day of the month (1 to 12) of the year.
     */
    public static String getLastDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Calendar months count from 0, hence month - 1; clear() runs first so the current time of
        // day is not carried into the result.
        cal.set(year, month - 1, 1);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }


    private static long dayNumber(Calendar date) {
        Calendar day = kd.ssc.task.util.DateUtil.dayStart(date.getTime());
        // Adding the zone and DST offsets turns the instant into local wall-clock milliseconds
        // before dividing by one day. For example, in UTC+8 local midnight of the second epoch day
        // is 57600000 ms; adding 28800000 gives 86400000, which is day 1.
        return Math.round((day.getTimeInMillis() + day.get(Calendar.ZONE_OFFSET) + day.get(Calendar.DST_OFFSET))
                / 86400000.0);
    }
}
