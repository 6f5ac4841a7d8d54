/*
 * Looks up the task-bill configuration (task_taskbill_child) for a bill type and a task type
 * through TaskBillChildUtil, and reads the data-insight scheme numbers linked to a configuration.
 * listTaskBillChildIdiSchema resolves the configuration id first, then passes it to
 * getIdiSchemaList.
 */
package kd.ssc.task.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.bill.TaskBillChildUtil;

/**
 * 单据任务配置（task_taskbill_child）及其数据洞察方案的查询
 */
public class TaskBillChildQueryServiceHelper {

    public static DynamicObject getTaskBillChildDo(Long billTypeId, Long taskTypeId, String selectFields) {
        return new TaskBillChildUtil().queryOne(billTypeId, taskTypeId, selectFields);
    }

    /**
     * 单据任务配置的数据洞察方案编码
     */
    public static List<String> getIdiSchemaList(Long childPkId) {
        List<String> schemaList = new ArrayList<>();
        QFilter idFilter = new QFilter("id", "=", childPkId);
        for (DynamicObject schema : QueryServiceHelper.query("task_taskbill_child",
                "datainsightschema.FBasedataId.number number", new QFilter[]{idFilter})) {
            String number = schema.getString("number");
            // Null or blank numbers are skipped.
            if (number != null && !schema.getString("number").trim().isEmpty()) {
                schemaList.add(number);
            }
        }
        return schemaList;
    }

    /**
     * 按任务单据和任务类型取数据洞察方案编码，未配置单据任务时为空列表
     */
    public static List<String> listTaskBillChildIdiSchema(Long billTypeId, Long taskTypeId) {
        Long childPkId = new TaskBillChildUtil().getChildPkId(billTypeId, taskTypeId);
        if (childPkId == null) {
            // A new, mutable empty list is returned when no configuration exists.
            return new ArrayList<>();
        }
        return getIdiSchemaList(childPkId);
    }
}
