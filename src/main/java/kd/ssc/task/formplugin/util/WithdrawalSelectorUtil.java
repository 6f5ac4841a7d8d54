/*
 * Manages withdrawal reasons for a task: it offers the enabled reasons that fit a bill type and a
 * task type, formats selected reasons as text, and records or clears a selection.
 * task_taskwithdrawal holds the current node's choice, and task_taskunpass holds the task's unpass
 * reasons with type "1"; both are written through save. Saving only inserts new rows, so replacing
 * a selection needs the matching delete call first.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 任务的打回（不通过）原因：当前节点选择的打回原因（task_taskwithdrawal）及任务的不通过原因（task_taskunpass）
 */
public class WithdrawalSelectorUtil {

    /**
     * 删除任务当前节点选择的打回原因
     */
    public void deleteTaskWithdrawalUnpassById(Long taskId) {
        // Removes every row for the task, whatever reason it names.
        DeleteServiceHelper.delete("task_taskwithdrawal", new QFilter[]{new QFilter("taskid", "=", taskId)});
    }

    /**
     * 删除任务的不通过原因
     *
     * @param unpassType 原因类型，为空白时删除全部类型
     * @param taskId     任务id
     */
    public void deleteTaskUnpass(String unpassType, Long taskId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("taskid", "=", taskId));
        // A null or whitespace-only type adds no type filter, so all of the task's rows are
        // deleted.
        if (unpassType != null && !unpassType.trim().isEmpty()) {
            filters.add(new QFilter("unpasstype", "=", unpassType));
        }
        DeleteServiceHelper.delete("task_taskunpass", filters.toArray(new QFilter[0]));
    }

    /**
     * 适用于单据类型、任务类型的启用打回原因：适用范围（entryentity）为空的适用于全部
     */
    public java.util.Set<Long> getWithdrawalIdBybilltypeAndTasktype(Long billTypeId, Long taskTypeId) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        // The entry fields return one row per scope entry, and the set removes the repeated ids
        // this produces.
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("task_withdrawal",
                "id, entryentity.billtype as billtype, entryentity.tasktype as tasktype",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            long billType = row.getLong("billtype");
            long taskType = row.getLong("tasktype");
            // A value of 0 matches anything; both arguments are unboxed here and must not be null.
            if ((billType == 0L || billType == billTypeId) && (taskType == 0L || taskType == taskTypeId)) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 选中的打回原因名称，以"；"连接
     */
    public String transformWithdrawal(List<Long> withdrawalIds) {
        if (withdrawalIds == null || withdrawalIds.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("task_withdrawal",
                "id, name", new QFilter[]{new QFilter("id", "in", withdrawalIds)})) {
            // Names follow the query's row order, and ids with no record are skipped.
            text.append(text.length() == 0 ? "" : "；").append(row.getString("name"));
        }
        return text.toString();
    }

    /**
     * 记录任务当前节点选择的打回原因
     */
    public void saveTaskWithdrawalUnpass(List<Long> withdrawalIds, Long taskId) {
        save("task_taskwithdrawal", withdrawalIds, taskId, null);
    }

    /**
     * 记录任务的不通过原因（类型 "1" 打回原因）
     */
    public void saveTaskUnpass(List<Long> withdrawalIds, Long taskId) {
        save("task_taskunpass", withdrawalIds, taskId, "1");
    }

    private void save(String entity, List<Long> withdrawalIds, Long taskId, String unpassType) {
        // A null or empty list saves nothing and leaves the existing rows as they are.
        if (withdrawalIds == null || withdrawalIds.isEmpty()) {
            return;
        }
        List<kd.bos.dataentity.entity.DynamicObject> rows = new ArrayList<>(withdrawalIds.size());
        // One new row is made per id, so an id repeated in the list is stored twice.
        for (Long withdrawalId : withdrawalIds) {
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("taskid", taskId);
            row.set("withdrawalid", withdrawalId);
            // The type is set only for task_taskunpass, where saveTaskUnpass passes "1".
            if (unpassType != null) {
                row.set("unpasstype", unpassType);
            }
            rows.add(row);
        }
        // All rows are written in a single save call.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
