/*
 * Maps evaluation progress to the status strings "0", "1" and "2" kept in the evaluating data;
 * getStatus returns the string.
 */
package kd.ssc.enums.satisfactionevaluation;

/**
 * 满意度评价中间表（som_evaluating_data）的评价状态
 */
public enum EvaluateStatusEnum {

    /**
     * 未评价：“0”
     */
    INIT_STATE("0"),
    /**
     * 评价中：“1”
     */
    EVALUATING_STATE("1"),
    /**
     * 已评价：“2”
     */
    EVALUATED_STATE("2");

    private final String status;

    EvaluateStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
