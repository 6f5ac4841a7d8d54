/*
 * Maps the assessment target kinds (employee, work group, user group, shared service center) to
 * the codes "1" to "4".
 */
package kd.ssc.enums.achieve;

/**
 * 考核对象类型（ssc_achievescheme.assessobject，ssc_achievetarget.assessobject）
 */
public enum AssessTypeEnum {
    /** 员工 */
    USER("1"),
    /** 工作组 */
    WORK_GROUP("2"),
    /** 用户组 */
    USER_GROUP("3"),
    /** 共享中心 */
    SSC_ORG("4");

    private final String value;

    AssessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of the given value, or null when no type has it. */
    public static AssessTypeEnum getAssessTypeByValue(String value) {
        // An exact string match over the four constants: "2" gives WORK_GROUP, and any other text,
        // including null, gives null.
        for (AssessTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
