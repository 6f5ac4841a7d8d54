/*
 * Builds the failure maps that approval steps return and handles a task that fails audit. Every
 * failure map holds success as the string false, an error code, a message, the message type's
 * value and optional data. The batch form packs a list of message maps into JSON, and
 * getErrorMsgByJson unpacks such JSON into one line per message. processCurTask writes a history
 * record for the rejected task and then deletes all listed tasks. saveExceptionInfo2DB and
 * deleteUnPassResion each run in a separate new transaction.
 */
package kd.ssc.task.approveRebuild.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

/**
 * 任务审批失败处理帮助类
 */
public class TaskApproveFailureHelper {

    private static final Log log = LogFactory.getLog(TaskApproveFailureHelper.class);



    /**
     * Shortest form: uses code SSC_400 and type WARN.
     */
    public static Map<String, Object> getFailureResult(String msg) {
        return getFailureResult("SSC_400", msg, MsgTypeEnum.WARN);
    }


    /**
     * Uses the caller's code with type WARN.
     */
    public static Map<String, Object> getFailureResult(String errCode, String msg) {
        return getFailureResult(errCode, msg, MsgTypeEnum.WARN);
    }


    public static Map<String, Object> getFailureResult(String errCode, String msg, MsgTypeEnum msgType) {
        return getFailureResult(errCode, msg, msgType, null);
    }

    /**
     * data is null unless this four-argument form is called directly or through
     * getFailureResultByBatch.
     */
    public static Map<String, Object> getFailureResult(String errCode, String msg, MsgTypeEnum msgType,
                                                       Map<String, Object> data) {
        Map<String, Object> resultMap = new HashMap<>(8);
        // success is stored as a string, not a Boolean, so readers must compare text.
        resultMap.put("success", "false");
        resultMap.put("errCode", errCode);
        resultMap.put("msg", msg);
        resultMap.put("msgType", msgType.getValue());
        resultMap.put("data", data);
        return resultMap;
    }


    public static Map<String, Object> getFailureResultByBatch(List<Map<String, Object>> msgMapList,
                                                              Map<String, Object> data) {
        // A null list is serialized as an empty JSON array rather than the text null.
        if (msgMapList == null) {
            msgMapList = new ArrayList<>();
        }
        // Example: two maps with msg a and msg b become a JSON array in the msg entry, with code
        // SSC_3001 and type POP; getErrorMsgByJson reads this back.
        String msgJson = JSONObject.toJSONString(msgMapList);
        return getFailureResult("SSC_3001", msgJson, MsgTypeEnum.POP, data);
    }


    public static StringBuilder getErrorMsgByJson(String msgJson) {
        StringBuilder errorMsg = new StringBuilder();
        // Null or empty JSON yields an empty builder.
        if (StringUtils.isNotEmpty(msgJson)) {
            List<Map<String, Object>> msgMapList = (List<Map<String, Object>>) JSONObject.parseObject(msgJson, List.class);
            // Each entry's msg is followed by a newline, the last one included, so entries a and b
            // give a, newline, b, newline; an entry without msg adds the text null.
            for (Map<String, Object> msgMap : msgMapList) {
                String itemMsg = (String) msgMap.get("msg");
                errorMsg.append(itemMsg).append('\n');
            }
        }
        return errorMsg;
    }

    public static void saveExceptionInfo2DB(Exception e, String keyInfo) {
        // The new transaction keeps the saved record apart from the caller's transaction, so it is
        // not undone if the caller rolls back.
        try (TXHandle tx = TX.requiresNew("ssc_taskApproval_saveExcInfo")) {
            try {
                ExceptionPlatformUtil.saveErrorInfo(TaskApprevalUtil.class.getName(),
                        "doApproveOperation/autoDoApproveOperation", keyInfo, e);
            } catch (Exception ex) {
                log.warn("kd.ssc.task.approveRebuild.helper.TaskApproveFailureHelper.saveExceptionInfo2DB() excute failed! ", ex);
            }
        }

    }

    /**
     * 删除任务对应的不通过理由
     *
     * @param taskid 任务id
     */
    public static void deleteUnPassResion(Long taskid) {
        WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
        // Both deletes share one new transaction; if either throws, the pair is rolled back
        // together, and the exception is neither logged nor rethrown.
        try (TXHandle th = TX.requiresNew()) {
            try {
                utils.deleteTaskWithdrawalUnpassById(taskid);
                utils.deleteTaskUnpass(" ", taskid);
            } catch (Exception excption) {
                th.markRollback();
            }
        }
    }

    /**
     * 任务不通过处理
     *
     * @param taskId 已处理的任务id
     * @param taskList 待删除的任务
     * @return 保存的历史任务结果
     */
    public static Object[] processCurTask(Long taskId, DynamicObjectCollection taskList, String opinion, String withdrawal, String innerMsg) {
        // pkList gathers each distinct task id, so a task repeated in taskList is handled and
        // deleted once.
        HashSet<Long> pkList = new HashSet<>();
        // Stays an empty array when taskId is not among the listed tasks; taskId must be non-null,
        // since equals is called on it.
        Object[] keys = new Object[0];
        for (DynamicObject task : taskList) {
            Long taskIdTmp = task.getLong("taskid");
            if (!pkList.contains(taskIdTmp)) {
                pkList.add(taskIdTmp);
                // Only the task being processed gets a history record; the other listed tasks are
                // only deleted.
                if (taskId.equals(taskIdTmp)) {
                    keys = insertTaskHistoryAndStateChangeHis(taskIdTmp, Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue())
                            , opinion, withdrawal, innerMsg);
                }
            }
        }

        // The history record is written before this delete because it is built by loading the task
        // row, which would no longer be found afterwards.
        QFilter qFilter = new QFilter("id", "in", pkList);
        DeleteServiceHelper.delete("task_task", new QFilter[]{qFilter});
        return keys;
    }

    private static Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state, String opinion, String withdrawal, String innerMsg) {
        // Copies one task_task row into a new task_taskhistory row with the given state, the
        // opinion and the reason, then links a state-change record to it.
        QFilter fiterTaskId = new QFilter("id", "=", taskId);
        String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg" +
                ",apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag," +
                "billid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime,sysbillid,multistate," +
                "level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount," +
                "islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime," +
                "billlongid,billinfoentry.costdept,billinfoentry.expenseitem,billinfoentry.expenseamount,billinfoentry.supplier,billinfoentry.currency";
        // The task must exist, because its fields are read without a null check.
        DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[]{fiterTaskId});
        DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
        historyTask.set("sourcetaskid", taskId);
        historyTask.set("state", state);
        historyTask.set("billnumber", taskData.get("billnumber"));
        historyTask.set("subject", taskData.get("subject"));
        historyTask.set("innermsg", innerMsg);
        // opinion must be non-null; text longer than 2000 characters is cut to its first 2000.
        historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
        //拒绝
        historyTask.set("decisionitem", "3");
        // This value is replaced further down, where an empty withdrawal falls back to the task's
        // stored reason text.
        historyTask.set("unpassreasondesc", withdrawal);
        historyTask.set("receivetime", taskData.get("receivetime"));
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
        historyTask.set("completetime", new Date());
        historyTask.set("personid", taskData.get("personid"));
        historyTask.set("tasklevelid", taskData.get("tasklevelid"));
        historyTask.set("usergroup", taskData.get("usergroup"));
        historyTask.set("imageok", taskData.get("imageok"));
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", 2);
        historyTask.set("creator", taskData.get("creator"));
        historyTask.set("sscid", taskData.get("sscid"));
        historyTask.set("tasktypeid", taskData.get("tasktypeid"));
        historyTask.set("billtype", taskData.get("billtype"));
        historyTask.set("orgid", taskData.get("orgid"));
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
        historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));
        historyTask.set("billid", taskData.get("billid"));
        historyTask.set("billlongid", taskData.get("billlongid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));
        historyTask.set("unpassreasondesc", StringUtils.isNotEmpty(withdrawal) ? withdrawal : taskData.get("unpassreasondesc"));
        historyTask.set("imagenumber", taskData.get("imagenumber"));
        historyTask.set("iscalculated", "0");
        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("orglongnumber", taskData.get("orglongnumber"));
        // Each bill-info entry row of the task is copied with five fields: cost department,
        // expense item, amount, supplier and currency.
        DynamicObjectCollection taskBillInfo = taskData.getDynamicObjectCollection("billinfoentry");
        if (taskBillInfo != null && !taskBillInfo.isEmpty()) {
            DynamicObjectCollection hisBillInfo = historyTask.getDynamicObjectCollection("billinfoentry");
            for (DynamicObject billInfo : taskBillInfo) {
                DynamicObject billInfoCopy = hisBillInfo.addNew();
                billInfoCopy.set("costdept", billInfo.get("costdept"));
                billInfoCopy.set("expenseitem", billInfo.get("expenseitem"));
                billInfoCopy.set("expenseamount", billInfo.get("expenseamount"));
                billInfoCopy.set("supplier", billInfo.get("supplier"));
                billInfoCopy.set("currency", billInfo.get("currency"));
            }
        }

        // Times are worked out for this one task id; if no result comes back for it, the wait,
        // rest, expire and cost time fields stay unset.
        CalRemainingTime cal = new CalRemainingTime();
        RemainingTimeInfo remainingTimeInfo = cal.calCompletedTimeNoDB(
                Collections.singletonList(taskId)).get(taskId);
        if (remainingTimeInfo != null) {
            historyTask.set("costwaittime", remainingTimeInfo.getCostWorkTime());
            historyTask.set("resttime", remainingTimeInfo.getReminderTime());
            historyTask.set("waittime", remainingTimeInfo.getWaitTime());
            historyTask.set("expirestate", remainingTimeInfo.getExpireState());
            historyTask.set("firstcostwaittime", remainingTimeInfo.getFirstCostWorkTime());
        }

        DynamicObject[] hisTasks = {historyTask};
        Object[] result = SaveServiceHelper.save(hisTasks);
        // The state-change history is written only when the save returns a saved object, and it
        // links the task id to the id of that new history row.
        if (result.length > 0) {
            DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
            TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"), ((DynamicObject) result[0]).getLong("id"), stateChange, true);
        }
        // The saved history objects, which processCurTask returns as its keys.
        return result;
    }

}
