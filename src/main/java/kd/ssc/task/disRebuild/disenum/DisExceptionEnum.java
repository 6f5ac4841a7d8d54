/*
 * Error codes carried by KDException during allocation; Distribution4DifferentSSC compares these
 * strings to choose between a silent failure, manual allocation and an allocation exception.
 */
package kd.ssc.task.disRebuild.disenum;

/**
 * 分配异常编码：业务异常、未匹配到规则、并发分配
 */
public enum DisExceptionEnum {
    BIZERROR("ssc.dis.bizerror"),
    NOTMATCHED("ssc.dis.notmatched"),
    SYNCHRONIZEDERROR("ssc.dis.synchronizederror");

    private final String code;

    DisExceptionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
