/*
 * Date helpers for task statistics: time-range codes, the query bounds they map to, and truncation
 * of a date to a pattern's precision. Bounds come from DateUtil.dayStart, so they start at the
 * server's local midnight.
 */
package kd.ssc.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 任务日期工具
 */
public class TaskDateUtil {

    /**
     * 时间范围：前一天
     */
    public static final String TIMEFRAME_LASTDAY = "1";
    /**
     * 时间范围：前一周（截至昨天的7天）
     */
    public static final String TIMEFRAME_LASTWEEK = "2";
    /**
     * 时间范围：上月
     */
    public static final String TIMEFRAME_LASTMONTH = "3";
    /**
     * 时间范围：指定日期（方案的开始、结束日期）
     */
    public static final String TIMEFRAME_CUSTOM = "4";

    /**
     * 按格式截取日期，例如 "yyyy-MM-dd HH:mm" 去掉秒
     */
    public static Date formatDate(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            // Formatting then parsing drops every field the pattern lacks; if parsing fails the
            // input date comes back unchanged.
            return sdf.parse(sdf.format(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * 按时间范围类型得到查询的起止时间（键 startdate、enddate，含两端）；类型不明或指定日期缺一端时为空 map
     */
    public static Map<String, Date> getQueryTimeParams(String timeRangeType, Date startDate, Date endDate) {
        Map<String, Date> times = new HashMap<>(2);
        Calendar begin = DateUtil.dayStart(new Date());
        Calendar end = DateUtil.dayStart(new Date());
        if (TIMEFRAME_LASTDAY.equals(timeRangeType)) {
            // Begin moves back one day and end stays at today's midnight, which becomes yesterday
            // 23:59:59 below.
            begin.add(Calendar.DAY_OF_MONTH, -1);
        } else if (TIMEFRAME_LASTWEEK.equals(timeRangeType)) {
            begin.add(Calendar.DAY_OF_MONTH, -7);
        } else if (TIMEFRAME_LASTMONTH.equals(timeRangeType)) {
            // Begin becomes the 1st of the previous month and end the 1st of this month, so after
            // losing a second end is the previous month's last day 23:59:59.
            begin.set(Calendar.DAY_OF_MONTH, 1);
            begin.add(Calendar.MONTH, -1);
            end.set(Calendar.DAY_OF_MONTH, 1);
        } else if (TIMEFRAME_CUSTOM.equals(timeRangeType) && startDate != null && endDate != null) {
            begin = DateUtil.dayStart(startDate);
            end = DateUtil.dayStart(endDate);
            // End moves to the day after the chosen end date, so that whole end day is included.
            end.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            // Callers get an empty map, not null, for an unknown code or a custom range missing a
            // date.
            return times;
        }
        // 结束时间取结束日的 23:59:59
        end.add(Calendar.SECOND, -1);
        times.put("startdate", begin.getTime());
        times.put("enddate", end.getTime());
        return times;
    }

}
