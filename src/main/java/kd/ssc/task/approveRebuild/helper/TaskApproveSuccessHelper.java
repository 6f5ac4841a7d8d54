/*
 * Moves an approved or rejected shared-service task from the live task table into history.
 * updateStateAndRecord loads the task and sets its new state and approval texts in memory. It then
 * saves a task_taskhistory copy, deletes the live row, and keys the state-change history,
 * extension parameters, workflow link, prediction result and evaluation row to the new history id.
 * One string map of request values (opinion, innermsg, decisionitem, billtypeid, state and others)
 * feeds every step, so callers must fill it first. Other helpers wrap results, save checkpoint
 * answers, apply credit scoring and group task ids per service centre for sync events.
 */
package kd.ssc.task.approveRebuild.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.satisfactionevaluation.EvaluateStatusEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.util.SSCBosUtil;

/**
 * 任务审核操作成功操作抽象
 * 将任务数据更新到历史表，同时设置审核消息
 */
public class TaskApproveSuccessHelper {

    /**
     * Shared by all static methods; several steps catch their own exceptions and report them only
     * through this log.
     */
    private static final Log log = LogFactory.getLog(TaskApproveSuccessHelper.class);

    /**
     * The "success" flag is the string "true", not a Boolean, and the given data map is stored by
     * reference under "data".
     */
    public static Map<String, Object> getSuccessResult(Map<String, Object> data) {
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("success", "true");
        resultMap.put("data", data);
        return resultMap;
    }
    /**
     * Hands the whole id list to CalRemainingTime in one call; this class does no time arithmetic
     * itself.
     */
    public static void calCompletedTime(List<Long> taskIds) {
        CalRemainingTime cal = new CalRemainingTime();
        cal.calCompletedTimeOfTaskApprove(taskIds);
    }
    /**
     * Returns the new history id. The order is required: the live task is deleted inside
     * insertDataToHistoryTask, and hisID must exist before state history and extension parameters
     * can point to it. The map must hold billtypeid, state, tasktypeid and personid as numeric
     * strings, or createAuditStateChange throws after the history row is already saved and the
     * task deleted.
     */
    public static long updateStateAndRecord(String key, Long taskid ,Map<String, String> map){
        // 将任务状态修改为已审批
        DynamicObject task = updateTaskStatus(key, taskid,map);
        // updateTaskStatus returns null only when no task_task row has this id; nothing has been
        // written at that point.
        if (task == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("没有查询到ID为“%1$s”的任务。", "TaskApproveSuccessHelper_0", "ssc-task-formplugin", new Object[0]), taskid));
        }

        //将数据插入历史表
        boolean deleteTask = true;
        // The state, times and messages set by updateTaskStatus are never saved to task_task; they
        // reach the database only through this history copy, after which the live row is removed.
        DynamicObject taskHis = insertDataToHistoryTask(taskid, task, deleteTask,map);
        // Failures in the workflow link are logged inside insertWFTask and do not stop the
        // remaining steps.
        insertWFTask(taskHis);

        // Primary key of the saved history row, used below as the job id for state history and the
        // task id for extension parameters.
        long hisID = taskHis.getLong("ID");

        // 更改状态
        DynamicObject auditStateChange = createAuditStateChange(key, taskid,map);

        // The new state change is not saved to task_statechange; it is appended in memory and goes
        // straight to history with the existing rows.
        insertDataToHistoryState(taskid, hisID, auditStateChange, deleteTask);

        // 插入历史记录扩展属性表
        insertTaskHistExtParam(taskid, hisID);

        //更新模型识别结果
        updatePredictResult(taskHis,map);

        //往中间表中插入待评价数据
        insertEvaluateIntermediate(taskid, task);
        // Callers can gather this id per service centre with updateTaskIdMap so that
        // taskSyncDataByToHistory sees matching task and history counts.
        return hisID;
    }

public static void schemaExeResultToHis(String billId,String billType,Long taskId){
}


    /**
     * 待评价的任务数据写入到中间表
     *
     * @param taskId
     * @param task
     */
    public static void insertEvaluateIntermediate(long taskId, DynamicObject task)
    {
        // Everything is inside one try, so a bad billid, a missing sscid or a save failure only
        // logs an error and the approval still completes.
        try
        {
            // 判断是否参数开关是否开启
            if (!getEnableEvaluateParam())
            {
                // Without the enableevaluate setting, no evaluation row is written for any task.
                log.info("enableevaluate param not open,taskId:{}", taskId);
                return;
            }

            //业务单据id
            long billId = Long.parseLong(task.getString("billid"));
            //业务单据编号
            String billNo = task.getString("billnumber");
            // The same bill filter is combined with a status filter in both queries that follow.
            QFilter filter = new QFilter("billid", "=", billId);
            // 过滤出已经评价过的数据
            QFilter evaluatedFilter = new QFilter("status", "=", EvaluateStatusEnum.EVALUATED_STATE.getStatus());
            // Once any row for this bill is evaluated, later approvals of the same bill add
            // nothing.
            if (QueryServiceHelper.exists("som_evaluating_data", new QFilter[] { filter, evaluatedFilter }))
            {
                log.info("bill evaluated id:{},taskId:{}", billId, taskId);
                return;
            }

            // 状态初始化为未评价
            String status = EvaluateStatusEnum.INIT_STATE.getStatus();

            // 查询表中是否已经有评价中的数据
            QFilter evaluatingFilter = new QFilter("status", "=", EvaluateStatusEnum.EVALUATING_STATE.getStatus());
            // Only waitevaluatetime is needed from an existing evaluating row, so that a new row
            // can keep the original waiting start.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("som_evaluating_data", "waitevaluatetime", new QFilter[] { filter, evaluatingFilter });

            // A new row is created on each call that reaches this point, so a bill whose earlier
            // task is still being evaluated gets a second row.
            DynamicObject evaluateIntermediate = BusinessDataServiceHelper.newDynamicObject("som_evaluating_data");
            evaluateIntermediate.set("taskid", taskId);
            evaluateIntermediate.set("billid", billId);
            evaluateIntermediate.set("billno", billNo);
            // A personid of 0 means the task had no handler; the current user is recorded instead.
            long personId = task.getLong("personid.id");
            if (personId == 0)
            {
                personId = RequestContext.get().getCurrUserId();
            }
            evaluateIntermediate.set("handlerid", personId);
            // Entity number comes from the bill bound to the task's bill type, not from the task
            // itself.
            evaluateIntermediate.set("entitynumber", task.getString("billtype.bindbill.number"));
            // Example: a bill already has an evaluating row waiting since the morning; the new row
            // is also marked evaluating and copies that morning time instead of starting a new
            // wait.
            if (dynamicObject != null)
            {
                status = EvaluateStatusEnum.EVALUATING_STATE.getStatus();
                evaluateIntermediate.set("waitevaluatetime", dynamicObject.getDate("waitevaluatetime"));
            }
            evaluateIntermediate.set("status", status);
            // Both sscid and orgid must be set on the task; a null reference throws into the catch
            // and the row is not saved.
            evaluateIntermediate.set("sscid", task.getDynamicObject("sscid").getLong("id"));
            evaluateIntermediate.set("org", task.getDynamicObject("orgid").getLong("id"));
            evaluateIntermediate.set("billtype", task.getLong("billtype.id"));

            evaluateIntermediate.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[] { evaluateIntermediate });
        }
        catch (Exception e)
        {
            // 此处吃掉异常，不向上抛出
            log.error("bill evaluated id:{},taskId:{},e:{}", task.getString("billid"), taskId, e);
        }
    }

    /**
     * 获取开关的值
     *
     * @return
     */
    public static boolean getEnableEvaluateParam()
    {
        // The setting value is returned only when it is a Boolean; null, a string such as "true"
        // or any other type counts as off.
        Object params = SSCBosUtil.getSscSettingInfo("enableevaluate", false);
        if (params != null && params instanceof Boolean)
        {
            return (Boolean)params;
        }
        return false;
    }

    /**
     * 执行 批量审批通过或不通过时，更新单个任务状态
     * 审批意见统一存储到 apprevalmessage 字段中，审批注意事项统一存储到 innermsg 字段中
     * @param key 表示操作的动作
     * @param taskId 操作的任务id
     * @param map 前端或者接口传入的参数，如 innermsg、opinion、decisionitem、operatorId
     * @return 更新后的任务，任务不存在时为 null
     */
    private static DynamicObject updateTaskStatus(String key, Long taskId, Map<String,String> map) {
        String innermsg = map.get("innermsg");
        String apprevalmessage = map.get("opinion");
        String decisionitem = map.get("decisionitem");
        String operatorId = map.get("operatorId");
        // Loads the full task_task object; null is passed back to the caller, which throws.
        DynamicObject task = BusinessDataServiceHelper.loadSingle( taskId,"task_task");
        if (task != null) {
            // The pool type is set to complete for every key, but the state is changed only for
            // the keys tested below.
            task.set("pooltype",TaskPoolTypeEnum.COMPLETE.getValue());
            // bd_nopass, bar_repulse and bar_repulse_mytask all mean not passed, bar_pass means
            // passed, and any other key keeps the loaded state.
            if ("bd_nopass".equals(key) || "bar_repulse".equals(key) || "bar_repulse_mytask".equals(key)) {
                task.set("state", TaskStateEnum.AUDIT_NOTPASSED.getValue());
            } else if ("bar_pass".equals(key)) {
                task.set("state", TaskStateEnum.AUDIT_PASSED.getValue());
            }
            // This runs after the key check and overrides it: bar_pass with decisionitem "2" ends
            // as not passed.
            if ("1".equals(decisionitem) ||  "2".equals(decisionitem) || "4".equals(decisionitem)) {
                task.set("state", TaskStateEnum.AUDIT_NOTPASSED.getValue());
            }

            //设置完成时间
            task.set("completetime", new Date());
            //更新审批信息
            task.set("innermsg",innermsg);
            // The opinion is cut to 2000 characters; a 2500-character opinion keeps its first
            // 2000.
            task.set("apprevalmessage",apprevalmessage.length()>2000?apprevalmessage.substring(0,2000):apprevalmessage);
            //设置操作人员
            if(StringUtils.isNotEmpty(operatorId)){
                task.set("operatorId",Long.parseLong(operatorId));
            }

        }

        return task;
    }

    /**
     * Builds the history row from the in-memory task, which already holds the new state, plus
     * values from the request map. Non-empty map values override the task's innermsg,
     * apprevalmessage and unpassreasondesc. The history row is saved before the live task is
     * deleted, and the saved object is returned so its id can be read.
     */
    public static DynamicObject insertDataToHistoryTask(Long taskId, DynamicObject taskData, boolean deleteTask,Map<String,String> map) {
        ORM orm = ORM.create();
        DynamicObject historyTask = orm.newDynamicObject("task_taskhistory");
        historyTask.set("sourcetaskid",taskId);
        // decisionitem is copied as raw text; decisionitemid is parsed to a long only when present
        // and must then be numeric.
        historyTask.set("decisionitem",map.get("decisionitem"));
        if(map.get("decisionitemid") != null){
            historyTask.set("decisionitemnew",Long.parseLong(map.get("decisionitemid")));
        }
        // nodeItemId is stored as given, including null when absent.
        String itemId = map.get("nodeItemId");
        historyTask.set("itemid",itemId);

        historyTask.set("subject", taskData.get("subject"));
        historyTask.set("state", taskData.get("state"));
        historyTask.set("innermsg", taskData.get("innermsg"));
        historyTask.set("billnumber", taskData.get("billnumber"));
        historyTask.set("apprevalmessage", taskData.get("apprevalmessage"));


        // With no assigned person, receive and complete times both become now and the current user
        // is recorded as the handler.
        long personid = taskData.getLong("personid.id");
        if(personid == 0){
            RequestContext requestContext = RequestContext.get();
            Long currentUserId = Long.valueOf(requestContext.getUserId());
            historyTask.set("receivetime", new Date());
            historyTask.set("completetime", new Date());
            historyTask.set("personid", currentUserId);
        }else {
            historyTask.set("receivetime", taskData.get("receivetime"));
            historyTask.set("completetime", taskData.get("completetime"));
            historyTask.set("personid", taskData.get("personid"));
        }
        historyTask.set("tasklevelid", taskData.get("tasklevelid"));
        historyTask.set("usergroup", taskData.get("usergroup"));
        historyTask.set("imageok", taskData.get("imageok"));
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", taskData.get("pooltype"));
        historyTask.set("expirestate", taskData.get("expirestate"));
        historyTask.set("creator", taskData.get("creator"));

        // 共享服务中心属性
        historyTask.set("sscid", taskData.get("sscid"));

        historyTask.set("tasktypeid", taskData.get("tasktypeid"));
        historyTask.set("billtype", taskData.get("billtype"));
        historyTask.set("orgid", taskData.get("orgid"));
        historyTask.set("applytime", taskData.get("applytime"));
        historyTask.set("createtime", taskData.get("createtime"));
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
        historyTask.set("costwaittime", taskData.get("costwaittime"));
        historyTask.set("resttime", taskData.get("resttime"));
        // Waiting time starts at zero on each history row instead of being copied from the task.
        historyTask.set("waittime", new BigDecimal(0));
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
        historyTask.set("firstcostwaittime", taskData.get("firstcostwaittime"));
        historyTask.set("pausewaittime", taskData.get("pausewaittime"));
        historyTask.set("billid", taskData.get("billid"));
        historyTask.set("billlongid", taskData.get("billlongid"));
        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));
        // Read after updateTaskStatus, so this is the new state, not the one before approval.
        String state = taskData.getString("state");
        // The task's reason text is copied only for not-passed tasks; passed history rows get no
        // reason at all.
        if(TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)){
            historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
        }
        historyTask.set("imagenumber", taskData.get("imagenumber"));
        // Each new history row starts with iscalculated set to "0".
        historyTask.set("iscalculated", "0");
        historyTask.set("orglongnumber", taskData.get("orglongnumber"));
        // Empty or null map values leave the task values copied above in place.
        if(StringUtils.isNotEmpty(map.get("innermsg"))){
            historyTask.set("innermsg", map.get("innermsg"));
        }
        if(StringUtils.isNotEmpty(map.get("opinion"))){
            String opinion = map.get("opinion");
            // Same 2000-character limit as in updateTaskStatus, applied again because this map
            // value replaces the stored one.
            historyTask.set("apprevalmessage", opinion.length()>2000? opinion.substring(0,2000):opinion);
        }
        // A withdrawal reason from the map replaces the task's reason, but only when the state is
        // not passed.
        if(TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state) &&
                StringUtils.isNotEmpty(map.get("withdrawal"))){
            historyTask.set("unpassreasondesc", map.get("withdrawal"));
        }
        historyTask.set("matchrule", taskData.get("matchrule"));
        historyTask.set("autoprocessresult", taskData.get("autoprocessresult"));
        historyTask.set("operatorId", taskData.get("operatorId"));
        historyTask.set("statelabel", taskData.get("statelabel"));
        historyTask.set("rejperson", taskData.get("rejperson"));



        // 付款单分录信息
        setBillInfoEntry(taskData, historyTask);

        // The work group is derived from the task's user group id through DataHelper instead of
        // being copied.
        historyTask.set("workgroup", DataHelper.getWorkgroupId(taskData.getLong("usergroup_id")));
        DynamicObject[] hisTasks = new DynamicObject[]{historyTask};
        SaveServiceHelper.save(hisTasks);
        // The element is read back from the saved array so the returned object is the one the save
        // used.
        historyTask = hisTasks[0];
        // The delete uses the original task id and is a separate call after the history save.
        if (deleteTask) {
            QFilter taskIDQfilter = new QFilter("id", "=", taskId);
            DeleteServiceHelper.delete("task_task", new QFilter[]{taskIDQfilter});
        }
        return historyTask;
    }

    /**
     * 复制付款单分录信息到历史任务
     * @param taskData 任务对象
     * @param historyTask 历史任务对象
     */
    private static void setBillInfoEntry(DynamicObject taskData, DynamicObject historyTask){
        // 付款单分录信息
        DynamicObjectCollection billInfoEntry = taskData.getDynamicObjectCollection("billinfoentry");
        DynamicObjectCollection hisBillInfoEntry = historyTask.getDynamicObjectCollection("billinfoentry");

        // One history entry is added per task entry, with five fields copied; a task with no
        // entries adds none.
        for (DynamicObject dynObj : billInfoEntry) {
            DynamicObject hisDynObj = hisBillInfoEntry.addNew();
            hisDynObj.set("costdept", dynObj.get("costdept"));
            hisDynObj.set("expenseitem", dynObj.get("expenseitem"));
            hisDynObj.set("expenseamount", dynObj.get("expenseamount"));
            hisDynObj.set("supplier", dynObj.get("supplier"));
            hisDynObj.set("currency", dynObj.get("currency"));
        }
    }

    /**
     * 记录任务关联流程信息
     * @param taskHis
     */
    public static void insertWFTask(DynamicObject taskHis) {
        // Any error is logged with its message only and not rethrown, so a missing workflow link
        // never blocks the approval.
        try {
            // This is the history row id, because the caller passes the saved history object.
            long taskId = taskHis.getLong("id");
            // assignid is the id searched in wf_hitaskinst; when no row matches, only an info log
            // is written and no link is saved.
            long assignId = taskHis.getLong("assignid");
            Date completeTime = taskHis.getDate("completetime");

            DynamicObject wfTask = QueryServiceHelper.queryOne("wf_hitaskinst",
                    "processdefinitionid, processinstanceid, taskdefinitionkey",
                    new QFilter[]{new QFilter("id", "=", assignId)});
            if(wfTask != null){
                long processdefinitionid = wfTask.getLong("processdefinitionid");
                long processinstanceid = wfTask.getLong("processinstanceid");
                String taskdefinitionkey = wfTask.getString("taskdefinitionkey");

                DynamicObject taskWFtask = BusinessDataServiceHelper.newDynamicObject("task_wftask");
                taskWFtask.set("taskhistoryid", taskId);
                taskWFtask.set("assignid", assignId);
                taskWFtask.set("processdefinitionid", processdefinitionid);
                taskWFtask.set("processinstanceid", processinstanceid);
                taskWFtask.set("taskdefinitionkey", taskdefinitionkey);
                taskWFtask.set("completetime", completeTime);

                log.info("记录任务工作流关系表，taskWFtask：{}", taskWFtask);
                SaveServiceHelper.save(new DynamicObject[]{taskWFtask});
            }else {
                log.info("记录任务工作流关系表，查询工作流任务为空assignid：{}", assignId);
            }
        }catch (Exception e){
            log.error("记录流程任务关系表失败：{}", e.getMessage());
        }

    }

    /**
     * Builds an unsaved task_statechange row from the action key and map values. billtypeid,
     * state, tasktypeid and personid must be numeric strings; a missing key makes Long.parseLong
     * throw. bd_nopass, bar_repulse and bar_repulse_mytask give not passed with operation "2",
     * bar_pass gives passed with operation "1", and other keys set neither field.
     */
    private static DynamicObject createAuditStateChange(String key, Long taskid,Map<String,String> map) {

        long billtype = Long.parseLong(map.get("billtypeid"));
        long oldState = Long.parseLong(map.get("state"));
        long tasktypeid = Long.parseLong(map.get("tasktypeid"));
        String billId = map.get("billid");
        Long personid = Long.parseLong(map.get("personid"));
        ORM orm = ORM.create();
        DynamicObject obj = orm.newDynamicObject("task_statechange");
        if ("bd_nopass".equals(key) || "bar_repulse".equals(key) || "bar_repulse_mytask".equals(key)) {
            obj.set("newjobstate", TaskStateEnum.AUDIT_NOTPASSED.getValue());
            obj.set("operation", "2");
        } else if ("bar_pass".equals(key)) {
            obj.set("newjobstate", TaskStateEnum.AUDIT_PASSED.getValue());
            obj.set("operation", "1");
        }
        // The old state is the value the caller put in the map, not one read from the database.
        obj.set("oldjobstate", oldState);
        obj.set("changetime", new Date());
        obj.set("operatorid", personid);
        obj.set("tasktype", tasktypeid);
        obj.set("billtype", billtype);
        obj.set("message", map.get("opinion"));
        obj.set("innermsg", map.get("innermsg"));
        obj.set("jobid", taskid);
        obj.set("billid", billId);
        return obj;
    }


    /**
     * Copies the task's extension parameter row, when one exists, to taskhis_ext_param under the
     * history id; only creator, createdate, extparam_tag and isstoredindb are set.
     */
    private static void insertTaskHistExtParam(Long taskid, long hisID) {

        QFilter extParamFilter = new QFilter("taskid", "=", taskid);
        DynamicObject extParam = BusinessDataServiceHelper.loadSingle("task_ext_param",
                "creator,createdate,taskid,extparam,extparam_tag,isstoredindb", new QFilter[]{extParamFilter});

        if (extParam != null) {
            ORM orm = ORM.create();
            DynamicObject hisTaskExtParam = orm.newDynamicObject("taskhis_ext_param");
            hisTaskExtParam.set("taskid", hisID);
            hisTaskExtParam.set("createdate", extParam.get("createdate"));
            hisTaskExtParam.set("creator", extParam.get("creator"));
            hisTaskExtParam.set("extparam_tag", extParam.get("extparam_tag"));
            hisTaskExtParam.set("isstoredindb", extParam.get("isstoredindb"));
            SaveServiceHelper.save(new DynamicObject[]{hisTaskExtParam});
        }
    }

    /**
     * Copies every live state change of the task, plus the given unsaved one, into
     * task_statechangehis with jobid changed to the history id. Example: two existing rows plus
     * the new one give three history rows. When deleteTask is true, the live rows for the original
     * task id are deleted after the save.
     */
    public static void insertDataToHistoryState(long taskId, long hisID, DynamicObject stateChange,boolean deleteTask) {
        ORM orm = ORM.create();
        QFilter filter = new QFilter("jobid", "=", taskId);
        DynamicObjectCollection col = orm.query("task_statechange", filter.toArray());

        // Adds the new change only to the queried collection in memory; it is never written to
        // task_statechange.
        col.add(stateChange);

        List<DynamicObject> hisTaskStateList = new ArrayList<>(10);
        for (int i = 0; i < col.size(); i++) {
            DynamicObject historyTaskState = orm.newDynamicObject("task_statechangehis");
            DynamicObject taskState = col.get(i);
            historyTaskState.set("jobid", hisID);
            historyTaskState.set("newjobstate", taskState.get("newjobstate"));
            historyTaskState.set("operation", taskState.get("operation"));
            historyTaskState.set("oldjobstate", taskState.get("oldjobstate"));
            historyTaskState.set("changetime", taskState.get("changetime"));
            historyTaskState.set("operatorid", taskState.get("operatorid"));
            historyTaskState.set("allocatedpersonid", taskState.get("allocatedpersonid"));
            historyTaskState.set("tasktype", taskState.get("tasktype"));
            historyTaskState.set("billtype", taskState.get("billtype"));
            historyTaskState.set("message", taskState.get("message"));
            historyTaskState.set("innermsg", taskState.get("innermsg"));
            historyTaskState.set("billid", taskState.get("billid"));
            DynamicObjectCollection hisEnties = historyTaskState.getDynamicObjectCollection("entry");
            DynamicObjectCollection entries = taskState.getDynamicObjectCollection("entry");
            // Attachment entries are copied with only their attid.
            for (DynamicObject e : entries) {
                DynamicObject e_ = hisEnties.addNew();
                e_.set("attid", e.get("attid"));
            }
            hisTaskStateList.add(historyTaskState);
        }
        if (!hisTaskStateList.isEmpty()) {
            SaveServiceHelper.save(hisTaskStateList.toArray(new DynamicObject[0]));
        }
        if (deleteTask) {
            // Reuses the job-id filter, so only the original task's live state rows are removed.
            DeleteServiceHelper.delete("task_statechange", filter.toArray());
        }
    }

    /**
     * 保存关联检查点信息
     * @param taskId
     * @param model
     * @param operation
     * @return
     */
    public static Map<String, Object> saveArtiCheckPointInfo(Long taskId, IDataModel model, String operation) {
        // Builds the parameter map for the remote saveArtiCheckPointInfo service from the current
        // user and the form's checkpoint rows.
        log.info("saveArtiCheckPointInfo, taskId = {}, operation = {}", taskId, operation);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("taskId", taskId);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);

        // Only operation "1" adds allPass=true; for any other value the key is absent.
        if("1".equals(operation)){
            paramMap.put("allPass", true);
        }
        // 转换检查结果
        List<Map<String, Object>> recordList = new ArrayList<>();
        // A null model or an empty entry list still sends an empty recordList.
        if(model != null){
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if(!CollectionUtils.isEmpty(entryEntity)){
                // Each form row becomes one record with its checkpoint id and whether its checkbox
                // is ticked.
                for(DynamicObject entry : entryEntity){
                    Map<String, Object> recordMap = new HashMap<>(8);
                    recordMap.put("artiCheckPointId", entry.getLong("articheckpointid"));
                    // 是否已达
                    recordMap.put("isContented", entry.getBoolean("checkboxfield"));
                    recordList.add(recordMap);
                }
            }
        }
        paramMap.put("recordList", recordList);

        // The service is reached through the dispatcher, and its untyped result is cast to a map.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "saveArtiCheckPointInfo", new Object[] {paramMap});
    }

    /**
     * 根据原始taskId查询历史任务表Do
     * @param taskId 原始taskId
     */
    public static DynamicObject getTaskHistoryDo(Long taskId) {
        String entityName = "task_taskhistory";
        String selectFields = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, "
                + "billtype.id,assignid,subject";
        QFilter idFilter = new QFilter("sourcetaskid", "=", taskId);
        // Looks up by the original task id stored in sourcetaskid and returns null when no history
        // row exists yet.
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[] { idFilter });
    }

    /**
     * 执行加减分操作
     *
     * @param operation
     * @param taskHistoryDo
     * @param map
     */
    public static void creditSubScore(String operation, DynamicObject taskHistoryDo,Map<String,String> map){
        // 1. 查询关联的工作流任务实例的id,如果为空则不执行加减分操作
        String assignId = "";
        // Without a history row or a workflow task id, no scoring is done.
        if (taskHistoryDo != null) {
            assignId = taskHistoryDo.getString("assignid");
        }
        if (taskHistoryDo == null || StringUtils.isEmpty(assignId)) {
            return;
        }

        Long historyTaskId = taskHistoryDo.getLong("id");
        String operationKey = "";
        // Operation "1" needs a non-empty subscorerule and saves the break-rule record before any
        // workflow check; "2" needs withdrawalids. Any other value continues with an empty
        // operation key.
        if ("1".equals(operation)) {
            //审核通过
            if (StringUtils.isEmpty(map.get("subscorerule"))) {
                return;
            }
            operationKey = "bar_pass";
            TaskCreditHelper.saveBreakRuleRecord(historyTaskId,map);
        } else if ("2".equals(operation)) {
            //审核不通过
            if (StringUtils.isEmpty(map.get("withdrawalids"))) {
                return;
            }
            operationKey = "bd_nopass";
        }

        // assignid must be numeric here; a missing workflow task instance ends scoring.
        DynamicObject wfHisTask = WorkFlowCreditHelper.getWfHiTaskInst(Long.parseLong(assignId));
        if(wfHisTask == null){
            return;
        }
        // Credit control has three cases: null calls the direct pass-with-flaws or fail scoring,
        // true updates workflow variables, and false does nothing.
        Boolean openCreditControl = WorkFlowCreditHelper.isOpenCreditControl(wfHisTask.getString("taskdefinitionkey"),wfHisTask.getLong("processdefinitionid"));
        if(openCreditControl == null){
            if("1".equals(operation)){
                TaskCreditHelper.passedButFlawed(map,historyTaskId);
            } else if("2".equals(operation)){
                TaskCreditHelper.approvalFailed(map,historyTaskId);
            }
        }else if(openCreditControl){
            TaskCreditHelper.updateWfVariableByTaskId(operationKey,map,taskHistoryDo,wfHisTask);
        }

    }

    /**
     * Compares the actual decision with the stored prediction in the task_approval_result row of
     * the original task. Only passed and not-passed states write anything. A missing row or a
     * parse error is caught and logged, so the approval is never rolled back by this step.
     */
    private static void updatePredictResult(DynamicObject taskHis, Map<String,String> map) {
        try {
            DynamicObject approvalRes = BusinessDataServiceHelper.loadSingle("task_approval_result",
                    "billnumber,subject," +
                            "realpass,realbreakrule,realoperation,realwithdrawal," +
                            "predictpass,breakrule,operation,withdrawal," +
                            "realpredictresult,breakrulepredictresult,operationpredictresult,withdrawalpredictresult,newrealbreakrule,newrealwithdrawal",
                    new QFilter("taskid", "=", taskHis.getLong("sourcetaskid")).toArray());

            approvalRes.set("billnumber", taskHis.getString("billnumber"));
            approvalRes.set("subject", taskHis.getString("subject"));
            String state = taskHis.getString("state");
            if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
                //审核通过
                approvalRes.set("realpass", "1");
                // realpredictresult is "1" when the stored prediction was a pass, otherwise "0".
                approvalRes.set("realpredictresult", "1".equals(approvalRes.getString("predictpass")) ? "1" : "0");

                // A missing subscorerule defaults to a blank string, which counts as a correct
                // prediction.
                String breakRule = map.getOrDefault("subscorerule", " ");
                if (!StringUtils.isBlank(breakRule)) {
                    String breakRulePredictRes = "0";
                    JSONArray array = JSON.parseArray(breakRule);
                    for (Object id : array) {
                        // A match is a quoted id inside the stored breakrule text. Example:
                        // subscorerule [101,202] and breakrule ["202","305"] give "1" on id 202.
                        if (approvalRes.getString("breakrule").contains("\"" + id + "\"")){
                            breakRulePredictRes = "1";
                            break;
                        }
                    }
                    putMulDynamicObject(approvalRes, "newrealbreakrule", array);
                    approvalRes.set("breakrulepredictresult", breakRulePredictRes);
                } else
                    approvalRes.set("breakrulepredictresult", "1");
                // Longer text is cut to 1000 characters, then back to its last comma and closed
                // with ']'. Example: a 1200-character list keeps whole ids up to the last comma
                // before position 1000.
                if (breakRule.length() > 1000) {
                    breakRule = breakRule.substring(0, 1000);
                    breakRule = breakRule.substring(0, breakRule.lastIndexOf(',')) + ']';
                }
                approvalRes.set("realbreakrule", breakRule);
                SaveServiceHelper.save(new DynamicObject[]{approvalRes});
            } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
                //审核不通过
                approvalRes.set("realpass", "0");
                // For a rejection the prediction is correct when predictpass was "0".
                approvalRes.set("realpredictresult", "0".equals(approvalRes.getString("predictpass")) ? "1" : "0");
                String withdrawalIds = map.getOrDefault("withdrawalids", " ");
                if (!StringUtils.isBlank(withdrawalIds)) {
                    String withdrawalPredictRes = "0";
                    JSONArray array = JSON.parseArray(withdrawalIds);
                    for (Object id : array) {
                        // Same quoted-id containment test as for break rules, against the stored
                        // withdrawal text.
                        if (approvalRes.getString("withdrawal").contains("\"" + id + "\"")){
                            withdrawalPredictRes = "1";
                            break;
                        }
                    }
                    putMulDynamicObject(approvalRes, "newrealwithdrawal", array);
                    approvalRes.set("withdrawalpredictresult", withdrawalPredictRes);
                } else
                    approvalRes.set("withdrawalpredictresult", "1");
                // Same 1000-character cut back to the last comma as for realbreakrule.
                if (withdrawalIds.length() > 1000) {
                    withdrawalIds = withdrawalIds.substring(0, 1000);
                    withdrawalIds = withdrawalIds.substring(0, withdrawalIds.lastIndexOf(',')) + ']';
                }
                approvalRes.set("realwithdrawal", withdrawalIds);
                String operation = map.getOrDefault("decisionitem", " ");
                approvalRes.set("realoperation", operation);
                // A blank decisionitem counts as a correct prediction; otherwise the stored
                // operation text must contain it in quotes.
                if (StringUtils.isBlank(operation) || approvalRes.getString("operation").contains("\"" + operation + "\"")){
                    approvalRes.set("operationpredictresult", "1");
                } else
                    approvalRes.set("operationpredictresult", "0");
                SaveServiceHelper.save(new DynamicObject[]{approvalRes});
            }
        } catch (Exception e) {
            log.error("Error on saving approval info to t_tk_approval_result", e);
        }
    }

    /**
     * Appends one multi-value entry per element, pointing fbasedataid at the owning row and
     * fbasedataid_id at the element; existing entries are kept.
     */
    private static void putMulDynamicObject(DynamicObject approvalRes, String property, Collection<Object> collection) {
        DynamicObjectCollection newrealwithdrawal = approvalRes.getDynamicObjectCollection(property);
        for (Object o : collection) {
            DynamicObject dynamicObject = newrealwithdrawal.addNew();
            dynamicObject.set("fbasedataid", approvalRes.get("id"));
            dynamicObject.set("fbasedataid_id", o);
        }
        approvalRes.set(property, newrealwithdrawal);
    }

    /**
     * Groups task ids by service centre id in the caller's map. Example: (5,100), (5,101), (6,200)
     * give {5:[100,101], 6:[200]}. Duplicates are kept, and a null argument is only logged. Stored
     * lists must be modifiable because later ids are added to them.
     */
    public static void updateTaskIdMap(Map<Long, List<Long>> taskIdMap, Long sscId, Long taskId) {
        if (taskIdMap == null || sscId == null || taskId == null) {
            log.error("updateTaskIdMap error, taskIdMap = {}, sscId = {}, taskId = {}", taskIdMap, sscId, taskId);
            return;
        }

        if (taskIdMap.containsKey(sscId)) {
            List<Long> taskIdList = taskIdMap.get(sscId);
            taskIdList.add(taskId);
        } else {
            List<Long> taskIdList = new ArrayList<>();
            taskIdList.add(taskId);
            taskIdMap.put(sscId, taskIdList);
        }
    }

    /**
     * For each centre, sends the delete event for task_task and the insert event for
     * task_taskhistory only when both lists are non-empty and equal in size. Example: three task
     * ids against two history ids send neither event and log an error. Centres found only in
     * hisTaskIdMap are ignored.
     */
    public static void taskSyncDataByToHistory(Map<Long, List<Long>> taskIdMap, Map<Long, List<Long>> hisTaskIdMap) {
        if (taskIdMap.size() == 0) {
            return;
        }
        Iterator<Map.Entry<Long, List<Long>>> iterator = taskIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Long>> entry = iterator.next();
            Long sscId = entry.getKey();
            List<Long> taskIdList = entry.getValue();
            List<Long> hisTaskIList = hisTaskIdMap.get(sscId);
            if (CollectionUtils.isNotEmpty(taskIdList) && CollectionUtils.isNotEmpty(hisTaskIList)
                    && taskIdList.size() == hisTaskIList.size()) {
                // 同步删除
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId, taskIdList);
                // 同步插入
                SscEventDistributor.taskSyncData("task_taskhistory", DataChangeTypeEnum.INSERT, sscId, hisTaskIList);
            } else {
                log.error("taskSyncDataByToHistory size error, sscId = {}, taskIdList = {}, hisTaskIList = {}", sscId,
                        JSONObject.toJSONString(taskIdList), JSONObject.toJSONString(hisTaskIList));
            }
        }
    }

    /**
     * Sends only the task_task delete event for each centre; a centre with an empty or null list
     * is logged and skipped.
     */
    public static void taskSyncDataByDelete(Map<Long, List<Long>> taskIdMap) {
        if (taskIdMap.size() == 0) {
            return;
        }
        Iterator<Map.Entry<Long, List<Long>>> iterator = taskIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Long>> entry = iterator.next();
            Long sscId = entry.getKey();
            List<Long> taskIdList = entry.getValue();
            if (CollectionUtils.isNotEmpty(taskIdList)) {
                // 同步删除
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId, taskIdList);
            } else {
                log.error("taskSyncDataByDelete size error, sscId = {}, taskIdList = {}", sscId,
                        JSONObject.toJSONString(taskIdList));
            }
        }
    }
}
