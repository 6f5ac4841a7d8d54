/*
 * Finds the task_taskbill_child configuration for a task bill and task type in two queries.
 * getChildPkId reads childpkid from the task_taskbill entry whose tasktype matches. queryOne then
 * loads the requested fields of the child with that id.
 */
package kd.ssc.task.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据任务配置（task_taskbill_child）查询：任务单据的分录按任务类型指向各自的配置
 */
public class TaskBillChildUtil {

    /**
     * 按任务单据和任务类型查询单据任务配置的字段，未配置时返回null
     */
    public DynamicObject queryOne(Long billTypeId, Long taskTypeId, String selectFields) {
        Long childPkId = getChildPkId(billTypeId, taskTypeId);
        if (childPkId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("task_taskbill_child", selectFields,
                new QFilter[]{new QFilter("id", "=", childPkId)});
    }

    public Long getChildPkId(Long billTypeId, Long taskTypeId) {
        QFilter billFilter = new QFilter("id", "=", billTypeId);
        QFilter typeFilter = new QFilter("entryentity.tasktype", "=", taskTypeId);
        DynamicObject entry = QueryServiceHelper.queryOne("task_taskbill", "entryentity.childpkid childpkid",
                new QFilter[]{billFilter, typeFilter});
        // When no bill with a matching task type entry exists, this returns null, and queryOne
        // then returns null without running its second query.
        return entry == null ? null : entry.getLong("childpkid");
    }
}
