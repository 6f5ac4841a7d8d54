/*
 * Holds one task's pass flag and result text and writes them to that task's row in
 * task_idischemaresult. Callers create it with a task id, fill it from a DecisionResult with
 * setBy, then call save. save updates the existing row for the task or creates a new one, so this
 * path never adds a second row for the same task.
 */
package kd.ssc.smartApproval.pojo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.dto.approve.DecisionResult;

/**
 * 任务的数据洞察方案执行结果（task_idischemaresult，每个任务一条）
 */
public class IDISchemaResult {

    /**
     * Upper bound for resultinfo: longer text is cut to its first 2000 characters before saving.
     */
    private static final int INFO_LENGTH = 2000;

    private final Long taskId;

    private boolean pass;

    private String resultInfo;

    public IDISchemaResult(Long taskId) {
        this.taskId = taskId;
    }

    public void setBy(DecisionResult result) {
        this.pass = result.isSucess();
        this.resultInfo = result.getErrorInfo();
    }

    /**
     * 保存，已有的结果被覆盖
     */
    public void save() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("task_idischemaresult", "id,taskid,pass,resultinfo,createtime",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("task_idischemaresult");
            row.set("taskid", taskId);
        }
        // The flag is stored as the string "1" or "0", not as a boolean.
        row.set("pass", pass ? "1" : "0");
        row.set("resultinfo", resultInfo != null && resultInfo.length() > INFO_LENGTH ? resultInfo.substring(0, INFO_LENGTH) : resultInfo);
        // createtime is reset on every save, so after an overwrite it records the latest save, not
        // the first one.
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
