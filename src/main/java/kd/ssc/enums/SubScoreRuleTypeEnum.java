/*
 * Holds the single credit deduction rule type and its stored code "1", read through getValue.
 */
package kd.ssc.enums;

/**
 * 信用减分规则类型
 */
public enum SubScoreRuleTypeEnum {

    /** 有瑕疵通过 */
    DEFECT_PASS("1");

    private final String value;

    SubScoreRuleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
