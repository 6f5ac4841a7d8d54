/*
 * Gives the two shared-center event kinds their string codes, "1" and "2", which getValue returns.
 */
package kd.ssc.eventSend.entity;

/**
 * 共享中心事件类型：任务数据同步、任务处理人变更
 */
public enum EventTypeEnum {
    TASK_SYN("1"),
    PERSON_CHANGE("2");

    private final String value;

    EventTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
