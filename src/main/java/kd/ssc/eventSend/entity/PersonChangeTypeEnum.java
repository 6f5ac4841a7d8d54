/*
 * Gives each way a task's handler can change, from automatic or manual assignment to self pickup,
 * a string code from "1" to "4", read through getValue.
 */
package kd.ssc.eventSend.entity;

/**
 * 任务处理人变更的方式
 */
public enum PersonChangeTypeEnum {
    /** 自动分配 */
    AUTO_DIS("1"),
    /** 手工分配 */
    MANUAL_DIS("2"),
    /** 主动获取 */
    MANUAL_GET("3"),
    /** 自动审核不通过转人工 */
    NOPASS_DIS("4");

    private final String value;

    PersonChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
