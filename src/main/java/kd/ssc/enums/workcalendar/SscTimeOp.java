/*
 * Ties each employee time operation to the time type it writes. Leave and its cancellation both
 * write OFFTIME's "2", and overtime and its cancellation both write OVERTIME's "3". Only getValue
 * tells an entry apart from its cancellation.
 */
package kd.ssc.enums.workcalendar;

/**
 * 员工工作时间的操作，及其写入的时间类型
 */
public enum SscTimeOp {

    /** 请假 */
    ASKFORLEAVE("1", SscTimeType.OFFTIME),
    /** 销假 */
    CANCLELEAVE("2", SscTimeType.OFFTIME),
    /** 加班 */
    OVERTIME("3", SscTimeType.OVERTIME),
    /** 取消加班 */
    CANCLEOVERTIME("4", SscTimeType.OVERTIME);

    private final String value;

    private final SscTimeType timeType;

    SscTimeOp(String value, SscTimeType timeType) {
        this.value = value;
        this.timeType = timeType;
    }

    public String getValue() {
        return value;
    }

    /** The value of the time type this operation writes. */
    public String getTimeType() {
        return timeType.getValue();
    }
}
