/*
 * Converts HHmm integer times to and from minutes since midnight through toMinutes, and lists the
 * yyyyMM months a date range covers. All time arithmetic is done in minutes and converted back.
 */
package kd.ssc.task.common.workcalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工作日历计算用的时间换算：时间以 HHmm 整数表示（如 930 为 09:30），月份以 yyyyMM 表示
 */
public class WorkCalendarTaskUtil {

    /**
     * Minutes from start to end, both HHmm, e.g. "900" and "1200" give 180.
     */
    public static int getMinutes(String start, String end) {
        // Negative when end is earlier than start, e.g. "1200" to "900" gives -180.
        return toMinutes(Integer.parseInt(end)) - toMinutes(Integer.parseInt(start));
    }

    /**
     * The HHmm time that lies the given minutes before ("down") or after the HHmm time, e.g.
     * "1200", 150, "down" gives 930.
     */
    public static int getTimes(String time, int minutes, String direction) {
        int base = toMinutes(Integer.parseInt(time));
        // Any direction other than "down" adds. Results do not wrap at midnight, e.g. "2300" plus
        // 120 gives 1500 minutes, returned as 2500.
        int result = "down".equals(direction) ? base - minutes : base + minutes;
        // Converts minutes back to HHmm, e.g. 570 becomes 9*100 + 30 = 930.
        return result / 60 * 100 + result % 60;
    }

    /**
     * Every month from the start date's to the end date's, as yyyyMM numbers.
     */
    public static List<Long> getMonthOfYear(Date startDate, Date endDate) {
        List<Long> months = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        // Stepping from day 1 keeps month-end clamping from moving the day as months are added.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = Calendar.getInstance();
        last.setTime(endDate);
        long lastMonth = last.get(Calendar.YEAR) * 100L + last.get(Calendar.MONTH) + 1;
        // Months are compared as numbers with the year times 100, so yyyy12 is below the next
        // year's yyyy01 and the loop crosses years. An end month before the start month returns an
        // empty list.
        for (long month = cal.get(Calendar.YEAR) * 100L + cal.get(Calendar.MONTH) + 1; month <= lastMonth;
                month = cal.get(Calendar.YEAR) * 100L + cal.get(Calendar.MONTH) + 1) {
            months.add(month);
            cal.add(Calendar.MONTH, 1);
        }
        return months;
    }

    private static int toMinutes(int hhmm) {
        // Splits HHmm into hours and minutes, e.g. 930 becomes 9*60 + 30 = 570.
        return hhmm / 100 * 60 + hhmm % 100;
    }
}
