/*
 * Maps the eleven quality task operations to the codes "1" to "11" written per operation. They
 * follow the flow checking, rectifying, review, with a pause and a cancel-pause for each stage.
 * Review can send a task back to rectifying with "11".
 */
package kd.ssc.enums.quality;

/**
 * 质检任务操作（task_qcoperationrecord.operation）
 */
public enum QualityOperationEnum {

    /** 质检 */
    CHECKING("1"),
    /** 质检暂挂 */
    CHECKING_PAUSE("2"),
    /** 质检取消暂挂 */
    CHECKING_CANCEL_PAUSE("3"),
    /** 质检转整改 */
    CHECKING_TO_RECTIFYING("4"),
    /** 质检完成 */
    CHECKING_COMPLETE("5"),
    /** 整改暂挂 */
    RECTIFYING_PAUSE("6"),
    /** 整改取消暂挂 */
    RECTIFYING_CANCEL_PAUSE("7"),
    /** 整改转复核 */
    RECTIFYING_TO_REVIEW("8"),
    /** 复核暂挂 */
    REVIEW_PAUSE("9"),
    /** 复核取消暂挂 */
    REVIEW_CANCEL_PAUSE("10"),
    /** 复核退回整改 */
    REVIEW_BACK_RECTIFYING("11");

    private final String value;

    QualityOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
