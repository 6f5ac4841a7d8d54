/*
 * Pairs each change kind of a task data sync event with its lower-case string code, which getValue
 * returns.
 */
package kd.ssc.eventSend.entity;

/**
 * 任务数据同步事件的变更类型
 */
public enum DataChangeTypeEnum {

    INSERT("insert"),
    UPDATE("update"),
    DELETE("delete");

    private final String value;

    DataChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
