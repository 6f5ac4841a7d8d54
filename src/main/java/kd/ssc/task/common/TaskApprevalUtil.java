/*
 * Shared steps of task approval: looking up an optional ApproveService extension, running the
 * sync-result operation on a bill, choosing which source-bill operation an approval maps to, and
 * building state-change records for returns. It also drives approval either from a page or in the
 * background. The approval entry points fill missing values (sscId, decisionitemid, erpNumber)
 * into the caller's parameter map before passing it to TaskApproveHelper, so that map is changed
 * in place. switchNextTask reads the current task id from the page cache and looks in the history
 * table when the live row is gone.
 */
package kd.ssc.task.common;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.bill.TaskBillChildUtil;
import kd.ssc.task.service.approve.ApproveService;

/**
 * 任务审批的公共处理
 */
public class TaskApprevalUtil {

    private static final Log log = LogFactory.getLog(TaskApprevalUtil.class);

    /**
     * 审批后同步审批结果的单据操作
     */
    public static final String SYNC_RESULT_OP = "ssc_syncapproveresult";

    /**
     * 注册（META-INF/services）的审批扩展服务，未注册时为null
     */
    public static ApproveService getApproveService() {
        // Takes the first provider ServiceLoader finds. With several registered, the order of the
        // service files on the classpath decides which one is used.
        Iterator<ApproveService> services = ServiceLoader.load(ApproveService.class).iterator();
        return services.hasNext() ? services.next() : null;
    }

    /**
     * 审批后在单据上执行同步审批结果的操作；单据不存在时不处理
     */
    public static void doSyncResultOperation(String billTypeKey, DynamicObject billData) {
        // A missing bill is only logged at info level, so callers can pass a lookup result without
        // checking it.
        if (billData == null) {
            log.info("doSyncResultOperation: bill not found, billTypeKey = {}", billTypeKey);
            return;
        }
        // Runs the operation with default options on a one-element array. A failed result is
        // logged, not thrown, so the caller carries on.
        OperationResult result = OperationServiceHelper.executeOperate(SYNC_RESULT_OP, billTypeKey,
                new DynamicObject[]{billData}, OperateOption.create());
        if (!result.isSuccess()) {
            log.error("doSyncResultOperation failed, billTypeKey = {}, billId = {}, message = {}", billTypeKey,
                    billData.getPkValue(), result.getMessage());
        }
    }

    /**
     * 任务审批操作要调用的源单操作：按单据任务配置，保存时取保存操作，通过（"1"）取通过操作，不通过（"2"）取不通过操作
     */
    public static String getOriginBillOp(Long taskBillId, Long taskTypeId, String operation, boolean isSave) {
        // Reads the save, pass and reject operation keys from the row returned for this task bill
        // and task type. No row gives an empty key.
        DynamicObject child = new TaskBillChildUtil().queryOne(taskBillId, taskTypeId,
                "passoperation,rejectoperation,saveoperation");
        if (child == null) {
            return "";
        }
        String opKey;
        // isSave takes precedence over operation. For example, isSave true with operation "2"
        // still returns the save operation.
        if (isSave) {
            opKey = child.getString("saveoperation");
        } else if ("1".equals(operation)) {
            opKey = child.getString("passoperation");
        } else if ("2".equals(operation)) {
            opKey = child.getString("rejectoperation");
        } else {
            opKey = "";
        }
        // A null key becomes empty and surrounding spaces are trimmed, so callers can test the
        // result with isEmpty.
        return opKey == null ? "" : opKey.trim();
    }

    /**
     * 退回共享（不通过）时的状态变更记录：原任务状态变为历史任务的状态
     */
    public static DynamicObject createStateChange4ReturnSsc(DynamicObject taskData, DynamicObject historyTask) {
        // The record is only built here, not saved.
        DynamicObject stateChange = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        stateChange.set("jobid", taskData.getLong("id"));
        stateChange.set("oldjobstate", taskData.getString("state"));
        stateChange.set("newjobstate", historyTask.getString("state"));
        // Every record from this method carries operation code "2".
        stateChange.set("operation", "2");
        stateChange.set("changetime", new Date());
        // The operator is the user of the current request context.
        stateChange.set("operatorid", RequestContext.get().getCurrUserId());
        stateChange.set("tasktype", taskData.getLong("tasktypeid"));
        stateChange.set("billtype", taskData.getLong("billtype"));
        // The message and inner message come from the history task, while ids and types come from
        // the live task row.
        stateChange.set("message", historyTask.getString("apprevalmessage"));
        stateChange.set("innermsg", historyTask.getString("innermsg"));
        stateChange.set("billid", taskData.getString("billid"));
        return stateChange;
    }

    public static void insertDataToHistoryState(long taskId, long hisID, DynamicObject stateChange, boolean deleteTask) {
        TaskApproveSuccessHelper.insertDataToHistoryState(taskId, hisID, stateChange, deleteTask);
    }

    /**
     * Runs without the smart-audit lookup of the decision item.
     */
    public static Map<String, Object> autoDoApproveOperation(String key, DynamicObject billData, Map<String, String> map) {
        return autoDoApproveOperation(key, billData, map, false);
    }

    /**
     * 后台自动审批：无页面，按审批参数执行审批
     *
     * @param smartAudit 智能审核返回的结果（决策项按编码给出）
     */
    public static Map<String, Object> autoDoApproveOperation(String key, DynamicObject billData, Map<String, String> map,
                                                             boolean smartAudit) {
        // Smart audit supplies the decision item by number. It is resolved to an id and written
        // back into map, and an unknown number stores "0".
        if (smartAudit && map.get("decisionitemid") == null) {
            DynamicObject decisionItem = QueryServiceHelper.queryOne("task_decisionitem", "id",
                    new QFilter[]{new QFilter("number", "=", map.get("decisionItemNumber"))});
            map.put("decisionitemid", String.valueOf(decisionItem == null ? 0L : decisionItem.getLong("id")));
        }
        if (map.get("erpNumber") == null) {
            // map must then hold billtypeid as a numeric string; otherwise Long.valueOf throws.
            map.put("erpNumber", TaskApproveHelper.getErpNumber(Long.valueOf(map.get("billtypeid"))));
        }
        // View, model and sub-view are all null because no page is involved.
        Map<String, Object> result = TaskApproveHelper.doApproveOperation(key, map, billData, null, null, null);
        log.info("autoDoApproveOperation taskId = {}, key = {}, result = {}", map.get("taskID"), key, result);
        return result;
    }

    /**
     * 提交并下一条：按审核页缓存的任务、任务池打开下一条任务（当前任务已转入历史时按源任务取）
     */
    public static void switchNextTask(kd.bos.form.IFormView view) {
        // A missing taskid cache entry makes Long.valueOf throw below.
        String taskId = view.getPageCache().get("taskid");
        String selectProperties = "id,personid,sscid,receivetime,state";
        DynamicObject curTask = QueryServiceHelper.queryOne("task_task", selectProperties,
                new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
        // The task may already have moved to history, where it is found by sourcetaskid. If
        // neither table has it, null is passed on.
        if (curTask == null) {
            curTask = QueryServiceHelper.queryOne("task_taskhistory", selectProperties,
                    new QFilter[]{new QFilter("sourcetaskid", "=", Long.valueOf(taskId))});
        }
        // The pool type, my-task pool type and source page id are read from the same page cache
        // and handed over unchanged.
        kd.ssc.task.formplugin.TaskApprevalHelper.getNextTask(curTask, view, view.getPageCache().get("pooltype"),
                view.getPageCache().get("pooltype-mytask"), view.getPageCache().get("sourcePageId"));
    }

    /**
     * 审核页面的审核操作：补上任务所在的共享中心后按审批流程（TaskApproveHelper）处理
     *
     * @param isSplit 是否分屏审核页面（task_approval_spilt1）打开
     */
    public static Map<String, Object> doApproveOperation(String key, DynamicObject billData, Map<String, String> map,
            kd.bos.form.IFormView view, kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView subView,
            boolean isSplit) {
        // sscId is filled only when the caller did not supply it. A task missing from task_task
        // stores "0", and map is modified in place.
        if (map.get("sscId") == null) {
            DynamicObject task = QueryServiceHelper.queryOne("task_task", "sscid",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get("taskID")))});
            map.put("sscId", task == null ? "0" : task.getString("sscid"));
        }
        log.info("doApproveOperation key = {}, taskId = {}, isSplit = {}", key, map.get("taskID"), isSplit);
        return TaskApproveHelper.doApproveOperation(key, map, billData, view, model, subView);
    }

    /**
     * 记录任务（历史任务）关联的流程任务
     */
    public static void insertWFTask(DynamicObject taskHis) {
        TaskApproveSuccessHelper.insertWFTask(taskHis);
    }

    /**
     * 按审核操作更新任务状态并转入历史（修复数据时 map 带 fixdata=true）；返回历史任务id
     */
    public static long updateStateAndRecord(String key, DynamicObject billData, Map<String, String> map,
            kd.bos.form.IFormView view, kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView subView) {
        // map must hold taskID as a numeric string. Only key, that id and the map itself are
        // passed on.
        return TaskApproveSuccessHelper.updateStateAndRecord(key, Long.valueOf(map.get("taskID")), map);
    }
}
