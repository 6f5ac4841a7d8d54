/*
 * Maps task pools to the codes "0" to "3", and back again through getTaskPoolType.
 */
package kd.ssc.enums;

/**
 * 任务池类型（task_task.pooltype）
 */
public enum TaskPoolTypeEnum {

    /** 待分配 */
    TO_BE_DIS("0"),
    /** 处理中 */
    PROCESSING("1"),
    /** 已完成 */
    COMPLETE("2"),
    /** 待上传影像 */
    TO_UPLOAD_IMAGE("3");

    private final String value;

    TaskPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The pool type of the given value, or null when no pool type has it. */
    public static TaskPoolTypeEnum getTaskPoolType(String value) {
        // A linear scan with exact equals: "3" gives TO_UPLOAD_IMAGE, while "4" or null gives
        // null, which callers must check. TaskStateEnum also has TO_UPLOAD_IMAGE, but with code
        // "8", so the two enums must not be mixed.
        for (TaskPoolTypeEnum poolType : values()) {
            if (poolType.value.equals(value)) {
                return poolType;
            }
        }
        return null;
    }
}
