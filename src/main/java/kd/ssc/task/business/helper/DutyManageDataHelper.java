/*
 * Reads center settings from ssc_dutymanage. The business type is delegated to the same-named
 * class in kd.ssc.eventSend.util. The duty scope is found by splitting the stored multi-select
 * string.
 */
package kd.ssc.task.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 共享中心职责配置（ssc_dutymanage）数据
 */
public class DutyManageDataHelper {

    private static final String ENTITY_DUTYMANAGE = "ssc_dutymanage";

    /**
     * 共享中心的业务类型（SSCTypeEnum 的值）；中心没有职责配置时为 null
     */
    public static String getSSCType(long sscId) {
        return kd.ssc.eventSend.util.DutyManageDataHelper.getSSCType(sscId);
    }

    /**
     * 共享中心的职能范围（ssc_dutymanage.dutyscope，多选值以逗号分隔，如 ",1,3,"）；没有职责配置时为空列表
     */
    public static java.util.List<String> querySSCDutyScope(long sscId) {
        java.util.List<String> scopes = new java.util.ArrayList<>();
        DynamicObject duty = QueryServiceHelper.queryOne(ENTITY_DUTYMANAGE, "dutyscope",
                new QFilter[] {new QFilter("sscorg", "=", sscId)});
        if (duty != null && duty.getString("dutyscope") != null) {
            // Splitting ",1,3," yields "", "1" and "3"; blank pieces are dropped, giving [1, 3]. A
            // missing record or a null value gives an empty list.
            for (String scope : duty.getString("dutyscope").split(",")) {
                if (!scope.trim().isEmpty()) {
                    scopes.add(scope.trim());
                }
            }
        }
        return scopes;
    }
}
