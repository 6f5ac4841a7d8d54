/*
 * Maps task processing result codes "0" to "4" to enum entries with multilingual display names: no
 * pass, pass, and three smart-audit outcomes (no pass, pass and transfer to manual).
 */
package kd.ssc.task.common;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * 描述：工作任务处理结果枚举
 *
 */
public enum AutoProcessResultEnum {

    /**
     * 不通过：“0”
     */
    NO_PASS("0",new MultiLangEnumBridge("不通过", "AutoProcessResultEnum_0","ssc-task-formplugin")),
    /**
     * 通过：“1”
     */
    PASS("1",new MultiLangEnumBridge("通过", "AutoProcessResultEnum_1","ssc-task-formplugin")),
    /**
     * 智审-不通过：“2”
     */
    NO_PASS_SMART("2",new MultiLangEnumBridge("智审-不通过", "AutoProcessResultEnum_2","ssc-task-formplugin")),
    /**
     * 智审-通过：“3”
     */
    PASS_SMART("3",new MultiLangEnumBridge("智审-通过", "AutoProcessResultEnum_3","ssc-task-formplugin")),
    /**
     * 智审-转人工：“4”
     */
    ARTIFICIAL_SMART("4",new MultiLangEnumBridge("智审-转人工", "AutoProcessResultEnum_4","ssc-task-formplugin"));

    private String value;

    private MultiLangEnumBridge bridge;

    private AutoProcessResultEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The display name is resolved through the bridge on every call rather than stored.
        return bridge.loadKDString();
    }


    /**
     * Searches all entries in order and returns the first one whose code equals value, or null
     * when nothing matches, which includes a null value.
     */
    public static AutoProcessResultEnum getMatchRulePluginType(String value) {
        for (AutoProcessResultEnum autoProcessResult : AutoProcessResultEnum.values()) {
            if (autoProcessResult.getValue().equals(value)) {
                return autoProcessResult;
            }
        }
        return null;
    }
}
