/*
 * Maps the two approval page modes to the strings "0" and "1" held by the approvepagemode
 * parameter; getValue returns that string.
 */
package kd.ssc.enums;

/**
 * 任务审核页面模式（共享参数 approvepagemode）
 */
public enum ApprovePageModeEnum {

    /** 驻留式：辅助信息常驻在审核区上方 */
    RESIDENT_MODE("0"),
    /** 页签式：辅助信息放在页签里 */
    TAB_MODE("1");

    private final String value;

    ApprovePageModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
