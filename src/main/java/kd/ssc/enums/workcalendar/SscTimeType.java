/*
 * Maps time kinds within a calendar date to the codes "1" to "3"; SscTimeOp refers to OFFTIME and
 * OVERTIME.
 */
package kd.ssc.enums.workcalendar;

/**
 * 工作日历时间类型（ssc_workcalendarsetting.dateentry.timeentry.timetype）
 */
public enum SscTimeType {

    /** 工作时间 */
    WORKTIME("1"),
    /** 请假时间 */
    OFFTIME("2"),
    /** 加班时间 */
    OVERTIME("3");

    private final String value;

    SscTimeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
