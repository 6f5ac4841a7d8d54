/*
 * Maps the four task kinds (approve, quality check, handle, inquiry) to the string codes stored in
 * task_tasktype.qualityjudge, which are read back through getValue.
 */
package kd.ssc.task.common;

/**
 * 任务属性（task_tasktype.qualityjudge）
 */
public enum TaskPropertyEnum {

    /** 审批类任务 */
    APPROVETASK("0"),
    /** 质检类任务 */
    QUACHECKTASK("1"),
    /** 办理类任务 */
    HANDLE_TASK("2"),
    /** 问询类任务 */
    INQUIRY_TASK("3");

    private final String value;

    TaskPropertyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
