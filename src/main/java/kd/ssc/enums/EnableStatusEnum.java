/*
 * Pairs the enable codes "1" and "0" with localized names. getValue gives the stored code, and
 * getName loads the name in the current language through MultiLangEnumBridge on each call.
 */
package kd.ssc.enums;

/**
 * 启用状态（enable）：“1”启用，“0”禁用
 */
public enum EnableStatusEnum {

    /**
     * 启用：“1”
     */
    Enable("1", new MultiLangEnumBridge("启用", "EnableStatusEnum_0", "ssc-task-common")),
    /**
     * 禁用：“0”
     */
    Diable("0", new MultiLangEnumBridge("禁用", "EnableStatusEnum_1", "ssc-task-common"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    EnableStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
