/*
 * Maps the 23 task states to the string codes "0" to "22" used in the task state field and in
 * state-change records. getTaskState turns a stored code back into a constant. The quality-check
 * states and their paused forms take "16" to "22", after the approval and distribution states.
 */
package kd.ssc.enums;

/**
 * 任务状态（task_task.state，task_statechange.newjobstate/oldjobstate）
 */
public enum TaskStateEnum {

    /** 暂挂 */
    PAUSE("0"),
    /** 待审核 */
    TO_BE_AUDIT("1"),
    /** 重扫 */
    RESCAN("2"),
    /** 审核通过 */
    AUDIT_PASSED("3"),
    /** 审核不通过 */
    AUDIT_NOTPASSED("4"),
    /** 撤销 */
    CANCEL("5"),
    /** 流程回退 */
    FLOWBACK("6"),
    /** 重新上传影像 */
    REUPLOAD_IMAGE("7"),
    /** 待上传影像 */
    TO_UPLOAD_IMAGE("8"),
    /** 待分配 */
    TO_BE_DIS("9"),
    /** 待手工分配 */
    TO_BE_MANUAL_DIS("10"),
    /** 分配异常 */
    DIS_EXCEPTION("11"),
    /** 回收 */
    RECYCLE("12"),
    /** 已处理 */
    PROCESSED("13"),
    /** 终止 */
    TERMINATED("14"),
    /** 废弃 */
    DISCARD("15"),
    /** 待质检 */
    CHECKING("16"),
    /** 待整改 */
    RECTIFYING("17"),
    /** 待复核 */
    REVIEW("18"),
    /** 质检暂挂 */
    PAUSE_CHECKING("19"),
    /** 整改暂挂 */
    PAUSE_RECTIFYING("20"),
    /** 复核暂挂 */
    PAUSE_REVIEW("21"),
    /** 质检完成 */
    QUA_CHECK_COMPLETED("22");

    private final String value;

    TaskStateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The state of the given value, or null when no state has it. */
    public static TaskStateEnum getTaskState(String value) {
        // Codes are compared as strings with no trimming or parsing, so "22" gives
        // QUA_CHECK_COMPLETED, while "022", " 3", "23" or null give null. Callers must handle null
        // before switching on the result, since a switch on null throws.
        for (TaskStateEnum state : values()) {
            if (state.value.equals(value)) {
                return state;
            }
        }
        return null;
    }
}
