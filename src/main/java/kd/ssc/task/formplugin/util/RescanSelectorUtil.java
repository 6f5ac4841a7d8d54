/*
 * Reads enabled reasons from task_rescanreason for a selector. One method keeps the reasons whose
 * scope fits a bill type and a task type; the other turns chosen ids back into a display string of
 * their names.
 */
package kd.ssc.task.formplugin.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 退扫原因（task_rescanreason）的选择
 */
public class RescanSelectorUtil {

    /**
     * 适用于单据类型、任务类型的启用退扫原因：适用范围（entryentity）为空的适用于全部
     */
    public Set<Long> getRescanIdBybilltypeAndTasktype(Long billTypeId, Long taskTypeId) {
        // Selecting the entry fields returns one row per scope entry, so a reason with several
        // entries appears several times; the set below removes the repeats.
        DynamicObjectCollection rows = QueryServiceHelper.query("task_rescanreason",
                "id, entryentity.billtype as billtype, entryentity.tasktype as tasktype",
                new QFilter[] {new QFilter("enable", "=", "1")});
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            long billType = row.getLong("billtype");
            long taskType = row.getLong("tasktype");
            // A value of 0 matches anything, so a row with bill type 5 and task type 0 fits bill
            // type 5 with any task type; both arguments are unboxed here and must not be null.
            if ((billType == 0L || billType == billTypeId) && (taskType == 0L || taskType == taskTypeId)) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 选中的退扫原因名称，以"；"连接
     */
    public String transformRescan(List<Long> rescanIds) {
        if (rescanIds == null || rescanIds.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("task_rescanreason", "id, name",
                new QFilter[] {new QFilter("id", "in", rescanIds)})) {
            // Names follow the query's row order, not the order of rescanIds, and ids with no
            // record add nothing.
            text.append(text.length() == 0 ? "" : "；").append(row.getString("name"));
        }
        return text.toString();
    }
}
