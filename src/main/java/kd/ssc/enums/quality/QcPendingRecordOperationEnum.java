/*
 * Maps the pause operations on checking, rectifying and review to "1" to "3", and their
 * cancellations to "4" to "6". Each cancel code is therefore its pause code plus three.
 */
package kd.ssc.enums.quality;

/**
 * 质检暂挂记录的操作（task_qcpendingrecord.operation）
 */
public enum QcPendingRecordOperationEnum {

    /** 质检暂挂 */
    PAUSE_CHECKING("1"),
    /** 整改暂挂 */
    PAUSE_RECTIFYING("2"),
    /** 复核暂挂 */
    PAUSE_REVIEW("3"),
    /** 取消质检暂挂 */
    CANCEL_PAUSE_CHECKING("4"),
    /** 取消整改暂挂 */
    CANCEL_PAUSE_RECTIFYING("5"),
    /** 取消复核暂挂 */
    CANCEL_PAUSE_REVIEW("6");

    private final String value;

    QcPendingRecordOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
