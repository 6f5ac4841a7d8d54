/*
 * Maps instance-node states to the string codes "0" and "1" kept in state; getValue returns the
 * code.
 */
package kd.ssc.task.partask.enums;

/**
 * 专项流程实例节点状态（task_partaskinstnode.state）
 */
public enum InstNodeEnum {

    /** 处理中 */
    PROCESSING("0"),
    /** 已处理 */
    PROCESSED("1");

    private final String value;

    InstNodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
