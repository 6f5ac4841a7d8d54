/*
 * Maps the two scoring methods of a performance indicator to the codes "1" and "2" held in
 * scoringmethod.
 */
package kd.ssc.enums.achieve;

/**
 * 绩效指标计分方式（ssc_achievetarget.scoringmethod）
 */
public enum ScoreComputeTypeEnum {
    /** 按比例计分：实际值/目标值 */
    RATIO("1"),
    /** 直接计分：目标固定为100 */
    DIRECT("2");

    private final String value;

    ScoreComputeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
