/*
 * Holds the work periods of one calendar day.
 */
package kd.ssc.task.formplugin.pojo.workcalendar;

import java.util.List;
import java.util.Map;

/**
 * 一天的工作时段：day 为月中的日（装载后为 yyyyMMdd），workPeriods 为 {"start": HHmm, "end": HHmm}
 */
public class DailyWorkPeriod {

    /**
     * day is a plain int, 0 until set; it holds either the day of the month or a full yyyyMMdd
     * value.
     */
    private int day;

    /**
     * Each map should carry start and end keys with HHmm integers, such as 900 and 1730; nothing
     * here enforces that.
     */
    private List<Map<String, Integer>> workPeriods;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public List<Map<String, Integer>> getWorkPeriods() {
        return workPeriods;
    }

    public void setWorkPeriods(List<Map<String, Integer>> workPeriods) {
        this.workPeriods = workPeriods;
    }
}
