/*
 * Maps intelligent approval model codes to localized names. getBridge hands back the bridge rather
 * than the text, so callers call loadKDString to get the name in the current language. getByNumber
 * maps a stored code back to its constant.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 智能审核的算法模型（t_tk_approve_algorithm.fnumber）
 */
public enum AlgriModelNameEnum {

    /**
     * 审核结果（通过/不通过）预测
     */
    UNPASS("unpass", new MultiLangEnumBridge("审核结果预测", "AlgriModelNameEnum_0", "ssc-task-formplugin")),
    /**
     * 批退原因预测
     */
    WITHDRAWAL("withdrawal", new MultiLangEnumBridge("批退原因预测", "AlgriModelNameEnum_1", "ssc-task-formplugin")),
    /**
     * 操作类型预测
     */
    OPERATION("operation", new MultiLangEnumBridge("操作类型预测", "AlgriModelNameEnum_2", "ssc-task-formplugin")),
    /**
     * 信用扣分项预测
     */
    BREAKRULE("breakrule", new MultiLangEnumBridge("信用扣分项预测", "AlgriModelNameEnum_3", "ssc-task-formplugin"));

    private final String number;

    private final MultiLangEnumBridge bridge;

    AlgriModelNameEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * 未知的模型编码返回null
     */
    public static AlgriModelNameEnum getByNumber(String number) {
        // Codes are matched exactly and case-sensitively: "unpass" gives UNPASS, while "Unpass",
        // null or an unknown code gives null.
        for (AlgriModelNameEnum model : values()) {
            if (model.number.equals(number)) {
                return model;
            }
        }
        return null;
    }
}
