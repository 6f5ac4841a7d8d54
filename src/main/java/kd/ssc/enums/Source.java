/*
 * Maps the two task sources to the integers 1 and 2 stored on the task; getValue returns the int.
 */
package kd.ssc.enums;

/**
 * 任务来源（task_task.source）
 */
public enum Source {
    /** 工作流 */
    WorkFlow(1),
    /** 专项（并行）任务 */
    ParTask(2);

    private final int value;

    Source(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
