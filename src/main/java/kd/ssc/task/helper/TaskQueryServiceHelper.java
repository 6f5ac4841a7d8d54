/*
 * Queries task rows in two ways: the bill and image fields of one task, from either the active or
 * the history table, and the number of tasks in each quality sample library.
 */
package kd.ssc.task.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务查询
 */
public final class TaskQueryServiceHelper {

    private TaskQueryServiceHelper() {
    }

    /**
     * 任务的单据及影像信息（已完成的任务查历史表）
     */
    public static DynamicObjectCollection getDataTasklist(Object taskId, boolean isHistoryTask) {
        String entity = isHistoryTask ? "task_taskhistory" : "task_task";
        // Filtering on id returns at most one row.
        return QueryServiceHelper.query(entity, "id,billid,billnumber,imagenumber,billtype.bindbill.number",
                new QFilter[]{new QFilter("id", "=", taskId)});
    }

    /**
     * 任务所属质检库及每个质检库中的任务数
     */
    public static Map<Long, Integer> getQualitySampleLibraryId(List<Object> taskIds) {
        // Only the active task table is read, so ids that exist only in task_taskhistory are not
        // counted.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "id,qualitysamplelibrary",
                new QFilter[]{new QFilter("id", "in", taskIds)});
        Map<Long, Integer> libTaskNum = new HashMap<>(8);
        for (DynamicObject task : tasks) {
            long libId = task.getLong("qualitysamplelibrary");
            // A value of 0 means the task has no library; for example, tasks in libraries 5, 5 and
            // none give {5=2}.
            if (libId != 0L) {
                libTaskNum.merge(libId, 1, Integer::sum);
            }
        }
        return libTaskNum;
    }
}
