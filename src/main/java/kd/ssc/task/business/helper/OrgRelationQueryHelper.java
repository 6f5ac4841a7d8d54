/*
 * Lists the organizations that delegate to a center, either through the ssc view or by using each
 * configured duty scope as a view type and merging the results without duplicates.
 */
package kd.ssc.task.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织与共享中心的委托关系
 */
public class OrgRelationQueryHelper {

    private static final String VIEW_TYPE_SSC = "ssc";

    /**
     * 把业务委托给共享中心的组织；filterDutyScope 为 true 时按共享中心的职能范围（各职能的委托关系）取，
     * 共享中心没有配置职能范围时取共享服务视图的委托关系
     */
    public static List<Long> getFromOrgListFilterDutyScope(long sscId, boolean filterDutyScope) {
        List<String> scopes = filterDutyScope ? DutyManageDataHelper.querySSCDutyScope(sscId) : new ArrayList<>();
        if (scopes.isEmpty()) {
            // If filterDutyScope is false or no scope is configured, the ssc view is used, the
            // same as in getFromOrgList.
            return OrgUnitServiceHelper.getFromOrgs(VIEW_TYPE_SSC, sscId, false);
        }
        List<Long> orgIds = new ArrayList<>();
        for (String scope : scopes) {
            for (Long orgId : OrgUnitServiceHelper.getFromOrgs(scope, sscId, false)) {
                // The list check keeps first-seen order while removing repeats; for example,
                // scopes returning [10, 11] and [11, 12] give [10, 11, 12].
                if (!orgIds.contains(orgId)) {
                    orgIds.add(orgId);
                }
            }
        }
        return orgIds;
    }

    /**
     * 把业务委托给共享中心的组织（共享服务视图的委托关系）
     */
    public static List<Long> getFromOrgList(Long sscId) {
        return OrgUnitServiceHelper.getFromOrgs(VIEW_TYPE_SSC, sscId, false);
    }
}
