/*
 * Maps process-instance states to the string codes "0" to "2" kept in ptstatus; getValue returns
 * the code to use in queries and writes.
 */
package kd.ssc.task.partask.enums;

/**
 * 专项流程实例状态（task_partaskinst.ptstatus）
 */
public enum FlowInstEnum {

    /** 进行中 */
    PROCESSING("0"),
    /** 已完成 */
    FINISHED("1"),
    /** 已退回 */
    REPULSE("2");

    private final String value;

    FlowInstEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
