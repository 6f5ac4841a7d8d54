/*
 * Maps calendar date kinds to the codes "1" to "5"; "4" and "5" mark half work days worked in the
 * morning or the afternoon.
 */
package kd.ssc.enums.workcalendar;

/**
 * 工作日历日期类型（ssc_workcalendarsetting.dateentry.datetype）
 */
public enum SscDateType {

    /** 工作日 */
    WORKDATE("1"),
    /** 休息日 */
    RESTDATE("2"),
    /** 节假日 */
    HOLIDAY("3"),
    /** 半工作日：上午 */
    HALFWORKDATEAM("4"),
    /** 半工作日：下午 */
    HALFWORKDATEPM("5");

    private final String value;

    SscDateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The date type of the given value, or null when no type has it. */
    public static SscDateType getSscDateType(String value) {
        // An exact string match: "5" gives HALFWORKDATEPM, and null or an unknown code gives null.
        for (SscDateType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
