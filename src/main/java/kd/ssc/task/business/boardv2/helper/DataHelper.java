/*
 * Finds the work group whose entries include the given user group. Only one work group is returned
 * even if several match, and no match gives 0 instead of null.
 */
package kd.ssc.task.business.boardv2.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 看板数据的取数
 */
public class DataHelper {

    /**
     * 用户组所属的工作组，不属于任何工作组时为0
     */
    public static Long getWorkgroupId(Long userGroupId) {
        DynamicObject workgroup = QueryServiceHelper.queryOne("task_workgroup", "id",
                new QFilter[]{new QFilter("entryentity.usergroup", "=", userGroupId)});
        return workgroup == null ? 0L : workgroup.getLong("id");
    }
}
