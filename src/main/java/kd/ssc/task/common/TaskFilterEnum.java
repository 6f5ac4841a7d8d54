/*
 * Holds task filter constants in a class that cannot be instantiated. The single constant marks
 * ordinary, non-quality-check tasks.
 */
package kd.ssc.task.common;

/**
 * 任务过滤常量
 */
public final class TaskFilterEnum {

    /** task_task.qualitysamplelibrary of an ordinary task; quality-check tasks carry their library id. */
    public static final Long NOTQUACHECKTASK = 0L;

    private TaskFilterEnum() {
    }
}
