/*
 * Maps the center business types to the codes "1" to "3" stored in sscbusinesstype; these are the
 * same strings DutyManageDataHelper.getSSCType returns. getName loads the localized label on each
 * call. There is no lookup from code to constant, so callers compare against getValue.
 */
package kd.ssc.enums;

/**
 * 共享中心业务类型（ssc_dutymanage.sscbusinesstype）
 */
public enum SSCTypeEnum {

    /**
     * 财务共享：“1”
     */
    FI("1", new MultiLangEnumBridge("财务共享", "SSCTypeEnum_0", "ssc-task-common")),
    /**
     * 综合共享：“2”
     */
    GM("2", new MultiLangEnumBridge("综合共享", "SSCTypeEnum_1", "ssc-task-common")),
    /**
     * 人力共享：“3”
     */
    HR("3", new MultiLangEnumBridge("人力共享", "SSCTypeEnum_2", "ssc-task-common"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    SSCTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
