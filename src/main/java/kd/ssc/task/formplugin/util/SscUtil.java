/*
 * Lists the shared-service-center organizations (bos_org rows with fisscc set) that a user may see
 * for a form. The list is limited to the orgs the permission service grants, unless the user has
 * all-org permission or is a super user.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 共享中心工具
 */
public class SscUtil {

    private SscUtil() {
    }

    /**
     * 用户对该菜单（表单）有查看权限的共享中心；全部组织权限或超级管理员可见所有共享中心
     */
    public static List<Long> getAllPermSSC(long userId, String formId, String appId) {
        // A blank appId falls back to "ssc" before the permission lookup.
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, formId, "47150e89000000ac");
        QFilter filter = new QFilter("fisscc", "=", "1");
        // When either exemption holds, no id filter is added and every center is returned.
        if (!hasPermOrgs.hasAllOrgPerm() && !PermissionServiceHelper.isSuperUser(userId)) {
            filter.and(new QFilter("id", "in", hasPermOrgs.getHasPermOrgs()));
        }
        List<Long> sscIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter})) {
            sscIds.add(org.getLong("id"));
        }
        return sscIds;
    }
}
