/*
 * Collects the ids of every enabled reason in task_pendingreason; unlike the rescan and withdrawal
 * selectors, it applies no bill-type or task-type scope.
 */
package kd.ssc.task.formplugin.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 暂挂原因（task_pendingreason）的选择
 */
public class PendingSelectorUtil {

    /**
     * 启用的暂挂原因
     */
    public Set<Long> getPendingIdBybilltypeAndTasktype() {
        // The LinkedHashSet keeps the query's row order and drops any repeated id.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("task_pendingreason", "id",
                new QFilter[] {new QFilter("enable", "=", "1")})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
