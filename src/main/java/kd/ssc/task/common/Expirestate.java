/*
 * Maps the two overdue states of a task to the string codes stored in its expirestate field.
 */
package kd.ssc.task.common;

/**
 * 任务超期状态（task_task.expirestate）
 */
public enum Expirestate {
    /** 无超期 */
    No("1"),
    /** 已超期 */
    Yes("2");

    private final String value;

    Expirestate(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
