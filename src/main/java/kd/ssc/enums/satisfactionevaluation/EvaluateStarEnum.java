/*
 * Maps satisfaction ratings of 1 to 5 stars to localized labels, running from very dissatisfied to
 * very satisfied. getDescByValue turns a stored int back into its label.
 */
package kd.ssc.enums.satisfactionevaluation;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 满意度评价星级：1至5星
 */
public enum EvaluateStarEnum {

    ONE(1, new MultiLangEnumBridge("非常不满意", "EvaluateStarEnum_0", "ssc-task-common")),
    TWO(2, new MultiLangEnumBridge("不满意", "EvaluateStarEnum_1", "ssc-task-common")),
    THREE(3, new MultiLangEnumBridge("一般", "EvaluateStarEnum_2", "ssc-task-common")),
    FOUR(4, new MultiLangEnumBridge("满意", "EvaluateStarEnum_3", "ssc-task-common")),
    FIVE(5, new MultiLangEnumBridge("非常满意", "EvaluateStarEnum_4", "ssc-task-common"));

    private final int value;

    private final MultiLangEnumBridge bridge;

    EvaluateStarEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }

    /**
     * 星级的描述，星级不在1至5之间时为空串
     */
    public static String getDescByValue(int value) {
        // Compares the int exactly: 4 gives the satisfied label, while 0 or 6 give the empty
        // string, so a blank label marks a rating out of range. The defaults 5 and 3 in
        // EvaluateParamUtil both fall inside this range.
        for (EvaluateStarEnum star : values()) {
            if (star.value == value) {
                return star.getDesc();
            }
        }
        return "";
    }
}
