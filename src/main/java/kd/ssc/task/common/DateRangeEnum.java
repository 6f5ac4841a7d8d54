/*
 * Fixed statistics windows whose stored text is also their day count, so getDays gives the window
 * length in days.
 */
package kd.ssc.task.common;

/**
 * 统计日期范围：截至今天的最近 N 天（task_counttask.daterange 等保存其值）。
 * Each range contains every range declared before it, so the last one covers them all.
 */
public enum DateRangeEnum {
    /** 最近7天 */
    LAST_7_DAYS("7"),
    /** 最近30天 */
    LAST_30_DAYS("30"),
    /** 最近90天 */
    LAST_90_DAYS("90"),
    /** 最近365天 */
    LAST_365_DAYS("365");

    private final String value;

    DateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 天数 */
    public int getDays() {
        // Parses the stored text; for example, "30" gives 30.
        return Integer.parseInt(value);
    }
}
