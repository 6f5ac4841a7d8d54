/*
 * Holds the strings "warn", "error" and "pop", which choose how an approval result message is
 * shown; getValue returns the string.
 */
package kd.ssc.enums.approveRebuild;

/**
 * 审批结果消息的展示方式
 */
public enum MsgTypeEnum {

    /**
     * 提示，不弹窗：“warn”
     */
    WARN("warn"),
    /**
     * 错误提示：“error”
     */
    ERROR("error"),
    /**
     * 弹窗：“pop”
     */
    POP("pop");

    private final String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
