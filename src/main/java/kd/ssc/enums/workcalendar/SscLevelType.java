/*
 * Maps the calendar levels shared service center, user group and employee to the codes "1" to "3".
 */
package kd.ssc.enums.workcalendar;

/**
 * 工作日历层级（ssc_workcalendarsetting.dateentry.level）
 */
public enum SscLevelType {

    /** 共享中心 */
    SSCCENTER("1"),
    /** 用户组 */
    GROUP("2"),
    /** 员工 */
    EMPLOYEE("3");

    private final String value;

    SscLevelType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
