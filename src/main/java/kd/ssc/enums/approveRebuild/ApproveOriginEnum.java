/*
 * Tells where an approval started, as the strings "form" and "list"; getValue returns the string.
 */
package kd.ssc.enums.approveRebuild;

/**
 * 审批来源：审批页面提交或列表批量审批
 */
public enum ApproveOriginEnum {

    /**
     * 审批页面：“form”
     */
    FORM("form"),
    /**
     * 任务列表：“list”
     */
    LIST("list");

    private final String value;

    ApproveOriginEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
