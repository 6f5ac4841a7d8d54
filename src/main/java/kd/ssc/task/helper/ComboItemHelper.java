/*
 * Picks the default shared-service-center option for a combo box.
 */
package kd.ssc.task.helper;

import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * 下拉项工具
 */
public final class ComboItemHelper {

    private ComboItemHelper() {
    }

    /**
     * 默认共享中心：当前组织在可选项中时取当前组织，否则取第一项；没有可选项时为"-1"
     */
    public static String getSscId(List<ComboItem> sscItems, Long orgId) {
        if (sscItems == null || sscItems.isEmpty()) {
            return "-1";
        }
        if (orgId != null) {
            for (ComboItem item : sscItems) {
                // orgId is compared as text: with items "100" and "200", orgId 100 gives "100",
                // while orgId 300 falls through to the first item, "100".
                if (String.valueOf(orgId).equals(item.getValue())) {
                    return item.getValue();
                }
            }
        }
        return sscItems.get(0).getValue();
    }
}
