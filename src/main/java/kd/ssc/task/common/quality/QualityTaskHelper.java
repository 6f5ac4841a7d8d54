/*
 * Moves a finished quality task from the task table into the history table. The live row is
 * loaded, each field in HISTORY_FIELDS is copied onto a new history object under the same id, the
 * history is saved, and only then is the live row deleted.
 */
package kd.ssc.task.common.quality;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 质检任务工具
 */
public final class QualityTaskHelper {

    /** 质检任务在任务表与历史表共有的字段 */
    private static final String[] HISTORY_FIELDS = {"sscid", "sourcetaskid", "billid", "billnumber", "subject", "pooltype",
            "state", "tasktypeid", "personid", "imagenumber", "billtype", "qualitysamplelibrary", "reformperson",
            "orignalperson", "receivetime", "completetime", "usergroup", "expirestate", "creator", "orgid", "createtime",
            "taskcreatetime", "qualitychecktime", "qualityresult", "qualitystate", "statelabel", "matchrule", "autoprocess"};

    private QualityTaskHelper() {
    }

    /**
     * 结束的质检任务移入任务历史表（保留任务id），返回历史任务id；任务不存在时返回null
     */
    public static Object saveQualityHistoryTask(long taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        if (task == null) {
            return null;
        }
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
        // The history row takes the task's own id rather than a new one.
        history.set("id", taskId);
        for (String field : HISTORY_FIELDS) {
            Object value = task.get(field);
            // Reference fields are copied as their primary key, so the history object receives ids
            // rather than the task's loaded objects.
            history.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        // Saving comes before deleting, so an exception during save leaves the task row in place.
        SaveServiceHelper.save(new DynamicObject[]{history});
        DeleteServiceHelper.delete("task_task", new QFilter[]{new QFilter("id", "=", taskId)});
        return history.getPkValue();
    }
}
