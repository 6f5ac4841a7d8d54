/*
 * Lists the state-change operations shown to users, each with its stored code and a localized
 * label. getValues gives all codes, and getDescByValue turns a stored code back into its label.
 */
package kd.ssc.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务状态变更记录中需要向用户展示的操作
 */
public enum DisplayOperationEnum {

    /**
     * 审核通过：“1”
     */
    AUDIT_PASSED("1", new MultiLangEnumBridge("审核通过", "DisplayOperationEnum_0", "ssc-task-formplugin")),
    /**
     * 审核不通过：“2”
     */
    AUDIT_NOTPASSED("2", new MultiLangEnumBridge("审核不通过", "DisplayOperationEnum_1", "ssc-task-formplugin")),
    /**
     * 重新扫描：“5”
     */
    RESCAN("5", new MultiLangEnumBridge("重新扫描", "DisplayOperationEnum_2", "ssc-task-formplugin")),
    /**
     * 取消退扫：“20”
     */
    CANCEL_RESCAN("20", new MultiLangEnumBridge("取消退扫", "DisplayOperationEnum_3", "ssc-task-formplugin"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    DisplayOperationEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * The bridge loads the text on every call, so the label is resolved anew in the current
     * language each time.
     */
    public String getDesc() {
        return bridge.loadKDString();
    }

    public static List<String> getValues() {
        // A new list is built on each call, in declaration order 1, 2, 5, 20, so callers may
        // change it freely.
        List<String> values = new ArrayList<>();
        for (DisplayOperationEnum op : values()) {
            values.add(op.value);
        }
        return values;
    }

    /**
     * 未列出的操作返回空串
     */
    public static String getDescByValue(String value) {
        // Codes are compared exactly with equals: "5" gives the rescan label, while null, " 5" or
        // an unlisted code such as "3" falls through to the empty string.
        for (DisplayOperationEnum op : values()) {
            if (op.value.equals(value)) {
                return op.getDesc();
            }
        }
        return "";
    }
}
