/*
 * Converts between the fixed windows of DateRangeEnum and concrete date pairs. Day boundaries come
 * from DateUtil.dayStart, shifted by whole days. getDateRangeEnum works in reverse by comparing a
 * given start day with the start that getDateRange computes for each window.
 */
package kd.ssc.task.common;

import java.util.Calendar;
import java.util.Date;

import kd.ssc.task.formplugin.pojo.DateRange;

/**
 * 统计日期范围工具
 */
public class DateRangeUtil {

    private DateRangeUtil() {
    }

    /**
     * [start, end) of a range: from the start of the day N-1 days ago up to the start of tomorrow.
     */
    public static DateRange getDateRange(DateRangeEnum dateRangeEnum) {
        Date tomorrow = dayStart(new Date(), 1);
        DateRange dateRange = new DateRange();
        // On a given day, LAST_7_DAYS starts 7 days before tomorrow, which is 6 days ago, giving
        // today plus 6 earlier days.
        dateRange.setStartDate(dayStart(tomorrow, -dateRangeEnum.getDays()));
        dateRange.setEndDate(tomorrow);
        return dateRange;
    }

    /**
     * The range whose days are exactly those from startDate to endDate (both days included, times
     * of day ignored), or null when no range matches.
     */
    public static DateRangeEnum getDateRangeEnum(Date startDate, Date endDate) {
        // The end date must fall on today; an end of yesterday returns null even when the span
        // length matches.
        if (startDate == null || endDate == null || !dayStart(endDate, 0).equals(dayStart(new Date(), 0))) {
            return null;
        }
        for (DateRangeEnum dateRangeEnum : DateRangeEnum.values()) {
            // Values are checked in declared order, and the first window whose start matches the
            // start day is returned.
            if (dayStart(startDate, 0).equals(getDateRange(dateRangeEnum).getStartDate())) {
                return dateRangeEnum;
            }
        }
        return null;
    }

    private static Date dayStart(Date date, int addDays) {
        Calendar cal = kd.ssc.task.util.DateUtil.dayStart(date);
        cal.add(Calendar.DAY_OF_MONTH, addDays);
        return cal.getTime();
    }
}
