/*
 * Names the caller of an approval or quality-check page; getValue gives the string passed as the
 * page parameter.
 */
package kd.ssc.enums;

/**
 * 审批/质检页面的调用来源，作为页面参数传给打开的页面
 */
public enum TaskApprovePageInvokerEnum {

    /** 质检任务管理列表 */
    QUALITY_CHECK_MANAGE_LIST("qualitycheckmanagelist");

    private final String value;

    TaskApprovePageInvokerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
