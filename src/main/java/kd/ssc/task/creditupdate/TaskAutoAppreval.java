/*
 * Scheduled job that reads up to 1000 tasks flagged for automatic processing and groups them by
 * bill type and task type. For each group it either auto-approves the tasks or sends them back to
 * be assigned to a person. When a group's task-bill child row has its smart-audit switch on and
 * data-insight schemas, taskAutoProcessNew sends the whole group to the IDI service in one batch
 * and acts on each returned operation. Otherwise taskAutoProcessOld runs every task through the
 * extension-point validations and the local decision analysis. Both paths collect the tasks that
 * were not auto-passed into a taskId-to-DecisionResult map and a taskId-to-row map, then finish
 * the group through afterAutoDoApprove. That method chooses the rebuilt distribution engine or the
 * older per-task reassignment from the enableDisRebuild task parameter.
 */
package kd.ssc.task.creditupdate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.approve.ITaskAutoApprovalService;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.task.common.AutoProcessResultEnum;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.service.approve.IntelligentDecisionService;
import kd.ssc.task.service.approve.impl.IntelligentDecisionServiceImpl;
import kd.ssc.task.userworkload.TaskUserWorkLoadHelper;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * 智能分流调度任务
 */
public class TaskAutoAppreval extends AbstractTask {

    private static final Log log = LogFactory.getLog(TaskAutoAppreval.class);

    /**
     * Operation key that the old path passes to the approval utility when it auto-passes a task;
     * the new path passes the same literal directly.
     */
    private static final String KEY = "bar_pass";

    /**
     * Reads the candidate tasks once, then handles them one group at a time, so each group is
     * finished, including its redistribution, before the next begins. An IDI call failure ends
     * only that group. The plugin proxy and the decision service are created once and shared by
     * every group that takes the old path.
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        // 查询所有智能分流的数据
        DynamicObjectCollection taskColl = getDataTasks();
        log.info("TaskAutoAppreval execute, taskColl size: {}", taskColl.size());
        // Proxy over the registered ITaskAutoApprovalService extensions; the old path calls its
        // before and after validation hooks through callReplace.
        PluginProxy<ITaskAutoApprovalService> pluginProxy = PluginProxy
                .create(null, ITaskAutoApprovalService.class, "kd.sdk.fi.ssc.extpoint.approve.ITaskAutoApprovalService.approveExt");
        IntelligentDecisionServiceImpl impl = new IntelligentDecisionServiceImpl();

        // 分组，得到groupedTasks，其中key是billTypeId_taskTypeId形式，例如111_xxx
        Map<String, List<DynamicObject>> groupedTasks = new HashMap<>(8);
        // The key joins billtype and tasktypeid with an underscore, for example bill type 111 and
        // task type 222 give "111_222", so every task in one list shares both ids.
        for (DynamicObject taskObj : taskColl) {
            String groupKey = taskObj.getLong("billtype") + "_" + taskObj.getLong("tasktypeid");
            groupedTasks.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(taskObj);
        }
        for (Map.Entry<String, List<DynamicObject>> entry : groupedTasks.entrySet()) {
            // groupKey是billTypeId_taskTypeId形式，例如111_xxx
            String groupKey = entry.getKey();

            // groupTaskList是一批task_task数据
            List<DynamicObject> groupTaskList = entry.getValue();
            // Any element would do because all of them share the key; a list is never empty, since
            // computeIfAbsent creates it only while adding a task.
            Long billTypeId  = groupTaskList.get(0).getLong("billtype");
            Long taskTypeId  = groupTaskList.get(0).getLong("tasktypeid");

            // 通过单据类型+任务类型获得task_taskbillchild子表的数据
            DynamicObject taskBillChildDo = TaskBillChildQueryServiceHelper.getTaskBillChildDo(
                    billTypeId, taskTypeId, "id,datainsightschema,smartauditswitch,smartauditsettingid");
            // A missing child row, a switched-off smart audit or an empty schema list all fall
            // through to the old path; the continue skips the old path only after the new path has
            // run.
            if (taskBillChildDo != null && taskBillChildDo.getBoolean("smartauditswitch")) {
                // 智能分流新架构
                Long childPkId = taskBillChildDo.getLong("id");
                // 查询任务类型配置的数据洞察方案
                List<String> idiSchemaList = TaskBillChildQueryServiceHelper.getIdiSchemaList(childPkId);
                if (CollectionUtils.isNotEmpty(idiSchemaList)) {
                    log.info("TaskAutoAppreval taskAutoProcessNew, groupKey = {}, groupTaskList size = {}", groupKey, groupTaskList.size());
                    taskAutoProcessNew(groupKey, groupTaskList, taskBillChildDo);
                    continue;
                }
            }

            log.info("TaskAutoAppreval taskAutoProcessOld, groupKey = {}, groupTaskList size = {}", groupKey, groupTaskList.size());
            taskAutoProcessOld(groupTaskList, pluginProxy, impl);
        }
    }

    /**
     * Sends one group to the IDI batch query, keyed by the child's smart-audit setting id, and
     * maps each returned operation onto an action. Pass and reject save the result and run the
     * approval. Artificial queues the task for redistribution. Suspend and unknown operations save
     * nothing here. Tasks missing from the IDI result get no action in this method.
     */
    private void taskAutoProcessNew(String groupKey, List<DynamicObject> groupTaskList, DynamicObject taskBillChildDo) {
        Long smartAuditSettingId = taskBillChildDo.getLong("smartauditsettingid");
        // 组装请求参数，批量参数用到的任务信息
        List<Long> taskIdList = new ArrayList<>(groupTaskList.size());
        // 请求后根据IDI返回值，执行后续动作时使用，其中key是任务id
        Map<Long, DynamicObject> taskLookupMap = new HashMap<>(groupTaskList.size());
        for (DynamicObject taskObj : groupTaskList) {
            Long taskId = taskObj.getLong("id");
            taskIdList.add(taskId);
            taskLookupMap.put(taskId, taskObj);
        }

        if (CollectionUtils.isEmpty(taskIdList)) {
            log.info("TaskAutoAppreval taskAutoProcessNew: no valid task id found, groupKey = {}", groupKey);
            return;
        }

        // The request holds a single entry mapping the setting id to every task id in the group,
        // for example {900: [1, 2, 3]}; the extra flag also asks for AI attachment results.
        Map<Long, List<Long>> extPropertyToTaskIdList = new HashMap<>(4);
        extPropertyToTaskIdList.put(smartAuditSettingId, taskIdList);
        Map<String, Object> extParamMap = new HashMap<>(4);
        extParamMap.put("needAiAttachmentResult", true);
        // 调用IDI服务IDISchemaResultQueryService
        Map<Long, Object> idiResult;
        try {
            log.info("TaskAutoAppreval taskAutoProcessNew: groupKey = {}, extPropertyToTaskIdList = {}, extParamMap = {}",
                    groupKey, JSON.toJSONString(extPropertyToTaskIdList), JSON.toJSONString(extParamMap));
            // Any exception from the call or its logging is caught and ends this group without
            // redistribution; execute then moves on to the next group.
            idiResult = (Map<Long, Object>) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaResultQueryService",
                    "queryBatchSchemaResultInSscAutoAudit", new Object[] {extPropertyToTaskIdList, extParamMap});
            log.info("TaskAutoAppreval taskAutoProcessNew: groupKey = {}, idiResult = {}", groupKey, JSON.toJSONString(idiResult));
        } catch (Exception e) {
            log.error("TaskAutoAppreval taskAutoProcessNew IDI call error, groupKey=" + groupKey, e);
            return;
        }
        // A null or empty result means no task in the group gets any action, and
        // afterAutoDoApprove is not called for this group.
        if (idiResult == null || idiResult.isEmpty()) {
            return;
        }

        // 组装入参
        Map<Long, DecisionResult> taskDecisionResult = new HashMap<>(8);
        Map<Long, DynamicObject> taskMap = new HashMap<>(8);
        // 遍历IDI接口返回值idiResult
        for (Map.Entry<Long, Object> entry : idiResult.entrySet()) {
            Long taskId = entry.getKey();
            try {
                // 返回值结构：
                // {errorCode, descript,
                // auditResult={operation, decisionItemNumber, opinion}}
                Map<String, Object> resultValue = (Map<String, Object>)entry.getValue();
                // 错误码为200视为成功，其他视为错误
                int errorCode = Integer.parseInt(String.valueOf(resultValue.get("errorCode")));
                // 错误提示信息
                String descript = String.valueOf(resultValue.get("descript"));
                // A missing errorCode becomes the text "null" and makes parseInt throw; the catch
                // below logs it, and only this task is skipped.
                if (errorCode != 200) {
                    // 错误码不是200
                    log.error("TaskAutoAppreval taskAutoProcessNew: taskId = {}, errorCode = {}, descript = {}",
                            taskId, errorCode, descript);
                    continue;
                }

                Map<String, Object> auditResult = (Map<String, Object>)resultValue.get("auditResult");
                if (auditResult == null) {
                    log.error("TaskAutoAppreval taskAutoProcessNew: auditResult is null, taskId = {}", taskId);
                    continue;
                }
                // 操作：pass、reject、artificial、suspend
                String operation = String.valueOf(auditResult.get("operation"));
                // 网关编码
                Object decisionItemObj = auditResult.get("decisionItemNumber");
                // A missing gateway code or opinion becomes an empty string rather than "null", so
                // the emptiness checks below work. The operation has no such guard: a missing
                // value becomes "null" and falls to the default branch.
                String decisionItemNumber = decisionItemObj != null ? String.valueOf(decisionItemObj) : "";
                // 意见内容
                Object opinionObj = auditResult.get("opinion");
                String opinion = opinionObj != null ? String.valueOf(opinionObj) : "";

                TaskAutoApproveResultHelper approveResultHelper = new TaskAutoApproveResultHelper();
                // 根据operation值执行后续动作
                switch (operation) {
                    // The automatic result is saved before doPassOrReject runs its own checks, and
                    // its early returns do not undo that saved result.
                    case "pass":
                        // 1. 保存自动审批结果=自动通过
                        approveResultHelper.saveAutoApproveResult(taskId, AutoProcessResultEnum.PASS_SMART.getValue());
                        // 2. 下面走页面的通过流程，先处理审批意见：意见来自IDI返回结果；如无意见，则按照业务规则默认生成意见
                        if (StringUtils.isEmpty(opinion)) {
                            opinion = TaskApprevalPluginUtil.processDefaultOpinion(taskId, true);
                        }
                        // 3. 执行通过操作
                        doPassOrReject(taskId, taskLookupMap.get(taskId), opinion, decisionItemNumber, "bar_pass");
                        break;
                    case "reject":
                        // 1. 保存自动审批结果=自动拒绝
                        approveResultHelper.saveAutoApproveResult(taskId, AutoProcessResultEnum.NO_PASS_SMART.getValue());
                        // 2. 下面走页面的拒绝流程，先处理审批意见：意见来自IDI返回结果；如无意见，则按照业务规则默认生成意见
                        if (StringUtils.isEmpty(opinion)) {
                            opinion = TaskApprevalPluginUtil.processDefaultOpinion(taskId, false);
                        }
                        // 3. 执行拒绝操作
                        doPassOrReject(taskId, taskLookupMap.get(taskId), opinion, decisionItemNumber, "bd_nopass");
                        break;
                    // Only artificial results are queued for redistribution; success false marks
                    // them as not auto-approved, and a non-empty opinion travels as the error
                    // text.
                    case "artificial":
                        // 保存自动分流结果=人工处理
                        approveResultHelper.saveAutoApproveResult(taskId, AutoProcessResultEnum.ARTIFICIAL_SMART.getValue());
                        DynamicObject artificialTaskObj = taskLookupMap.get(taskId);
                        // taskLookupMap holds only this group's tasks. An id returned from outside
                        // the group still gets its result saved, but it is not queued.
                        if (artificialTaskObj != null) {
                            // 构造DecisionResult入参，用于执行审批分流
                            DecisionResult result = new DecisionResult();
                            result.setSucess(false);
                            if (StringUtils.isNotEmpty(opinion)) {
                                // 意见作为错误信息，重分时会写入任务的innermsg字段
                                result.setErrorInfo(opinion);
                            }
                            taskDecisionResult.put(taskId, result);
                            taskMap.put(taskId, artificialTaskObj);
                        }
                        break;
                    // Nothing is saved or queued for a suspended task, so this class leaves it
                    // unchanged.
                    case "suspend":
                        log.info("TaskAutoAppreval taskAutoProcessNew: taskId = {}, operation = suspend, do nothing", taskId);
                        break;
                    default:
                        log.info("TaskAutoAppreval taskAutoProcessNew: taskId = {}, operation = {}, do nothing", taskId, operation);
                        break;
                }
            } catch (Exception e) {
                log.error("TaskAutoAppreval taskAutoProcessNew error, taskId = " + taskId, e);
            }
        }
        // 执行审批分流
        afterAutoDoApprove(taskDecisionResult, taskMap);
    }

    /**
     * 执行通过或拒绝操作
     */
    private void doPassOrReject(Long taskId, DynamicObject taskObj, String opinion,
                                String decisionItemNumber, String approveKey) {
        if (taskObj == null) {
            log.error("TaskAutoAppreval doPassOrReject: taskObj not found for taskId = {}", taskId);
            return;
        }
        // Unlike the old path, this path requires a gateway code and forwards it to the approval
        // utility in the parameter map.
        if (StringUtils.isEmpty(decisionItemNumber)) {
            log.error("TaskAutoAppreval doPassOrReject: decisionItemNumber is empty, taskId = {}", taskId);
            return;
        }

        try {
            Long sscId = taskObj.getLong("sscid");
            Long billTypeid = taskObj.getLong("billtype");
            Long tasktypeid = taskObj.getLong("tasktypeid");
            String billid = taskObj.getString("billid");
            String personid = taskObj.getString("personid");
            String state = taskObj.getString("state");
            String innermsg = taskObj.getString("innermsg");
            String source = taskObj.getString("source");
            // The helper takes the bill type id and returns the task_taskbill row with the bound
            // bill's form number; when no row exists, the approval is skipped.
            DynamicObject taskBill = getOperNumberAndtype(billTypeid);
            if (taskBill == null) {
                log.error("TaskAutoAppreval taskAutoProcessNew doPassOrReject: taskBill not found for billTypeid = {}",
                        billTypeid);
                return;
            }
            String billType = taskBill.getString("bindbill.number");
            // Only the id is loaded; the approval utility receives everything else through the
            // string map.
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(billid, billType, "id");
            if (dataEntity == null) {
                log.error("TaskAutoAppreval taskAutoProcessNew doPassOrReject: dataEntity not found for billid = {}, billType = {}",
                        billid, billType);
                return;
            }
            // Every value goes in as a string. Null string fields such as innermsg or source are
            // stored as null, while ids joined with "" become the text "null" when absent.
            Map<String, String> map = new HashMap<>(16);
            map.put("sscId", String.valueOf(sscId));
            map.put("billtypeid", billTypeid + "");
            map.put("billTypeKey", billType);
            map.put("billid", billid + "");
            map.put("taskID", taskId + "");
            map.put("innermsg", innermsg);
            map.put("opinion", opinion);
            map.put("decisionItemNumber", decisionItemNumber);
            map.put("autoappreval", "true");
            map.put("tasktypeid", tasktypeid + "");
            map.put("personid", personid);
            map.put("state", state);
            map.put("source", source);

            if ("bd_nopass".equals(approveKey)) {
                // 拒绝时，额外传入showSSCLink参数
                map.put("showSSCLink", "true");
            }

            TaskApprevalUtil.autoDoApproveOperation(approveKey, dataEntity, map, true);
        } catch (Exception e) {
            // Errors are only logged; the automatic result already saved by the caller stays in
            // place.
            log.error("TaskAutoAppreval doPassOrReject error, taskId=" + taskId + ", approveKey=" + approveKey, e);
        }
    }

    /**
     * Legacy flow for one group: one batched beforeApproveValidate extension call, then
     * taskAutoProcess for each task, then one redistribution covering every task that was not
     * auto-passed.
     */
    private void taskAutoProcessOld(List<DynamicObject> groupTaskList, PluginProxy<ITaskAutoApprovalService> pluginProxy,
                                    IntelligentDecisionService intelligentService) {
        // 获得当前处理到的分组里所有任务的id
        Set<Long> groupTaskIds = groupTaskList.stream().map(taskObj -> taskObj.getLong("id")).collect(Collectors.toSet());
        // 【扩展点】审批前批量校验，校验结果按任务id返回
        List<Map<Long, Map<String, Object>>> validateList = pluginProxy
                .callReplace(service -> service.beforeApproveValidate(groupTaskIds));
        // When several extensions answer, only the first returned map is used. With none, the
        // empty map means no task is rejected before analysis.
        Map<Long, Map<String, Object>> idValidateMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(validateList)) { // 只取第一个
            idValidateMap = validateList.get(0);
        }

        Map<Long, DecisionResult> groupDecisionResult = new HashMap<>(8);
        Map<Long, DynamicObject> groupTaskMap = new HashMap<>(8);
        // 遍历groupTaskList进行自动处理
        for (DynamicObject taskObj : groupTaskList) {
            // Failures for one task are recorded through ExceptionPlatformUtil and do not stop the
            // rest of the group. A task that fails this way is neither approved nor queued.
            try {
                taskAutoProcess(groupDecisionResult, groupTaskMap, intelligentService, taskObj, idValidateMap, pluginProxy);
            } catch (Exception e) {
                ExceptionPlatformUtil.saveErrorInfo(this.getClass().getName(), "execute", "taskId= " + taskObj.get("id"), e);
            }
        }

        // 当前处理到的分组遍历一遍后，立即执行驳回重分的操作
        afterAutoDoApprove(groupDecisionResult, groupTaskMap);
    }

    /**
     * Decides one task on the legacy path. It either adds the task to the two shared maps for
     * redistribution or auto-passes it. The pre-validation runs first, and its failure returns
     * before any analysis or saved result. If no task_taskbill row exists for the bill type, the
     * method does nothing.
     */
    public void taskAutoProcess(Map<Long, DecisionResult> taskDecisionResult, Map<Long, DynamicObject> taskMap,
                                IntelligentDecisionService intelligentService, DynamicObject taskObj,
                                Map<Long, Map<String, Object>> idValidateMap, PluginProxy<ITaskAutoApprovalService> pluginProxy) {

        Long sscId = taskObj.getLong("sscid");
        Long taskId = taskObj.getLong("id");
        String billid = taskObj.getString("billid");
        Long billTypeid = taskObj.getLong("billtype");
        Long tasktypeid = taskObj.getLong("tasktypeid");
        Object bizdata_tag = taskObj.get("bizdata_tag");
        String opinion = taskObj.getString("apprevalmessage");
        String innermsg = taskObj.getString("innermsg");
        String personid = taskObj.getString("personid");
        String state = taskObj.getString("state");
        // Schemas are looked up again for each task rather than taken from execute; an empty list
        // here means the task is auto-passed without analysis.
        List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeid, tasktypeid);
        String bizdata = null;
        // When serialized business data is stored on the task and is non-empty, it is deserialized
        // instead of loading the bill, so the analysis sees that stored snapshot.
        if (bizdata_tag != null) {
            String tmpStr = bizdata_tag.toString();
            if (!StringUtils.isEmpty(tmpStr)) {
                bizdata = tmpStr;
            }
        }
        Map<String, String> map = new HashMap<>(16);
        // 查找任务单据
        DynamicObject taskBill = getOperNumberAndtype(billTypeid);
        if (taskBill != null) {
            String billType = taskBill.getString("bindbill.number");
            String erpNumber = taskBill.getString("externalerp.number");
            // 查找实际单据
            DynamicObject dataEntity = null;
            if (bizdata == null) {
                //查找实际单据
                dataEntity = BusinessDataServiceHelper.loadSingle(billid, billType, "id");
            } else {
                // The binder is built from the ORM metadata of the bound bill form, so bizdata has
                // to be JSON for that same form.
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                        (DynamicObjectType)(ORM.create().getDataEntityType(billType)));
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                dataEntity = (DynamicObject)jser.deserializeFromString(bizdata, null);
            }
                // 校验：校验方案优先于智能审批方案进行处理：校验失败时构造失败信息，添加到队列并返回
                Map<String, Object> validateMap = idValidateMap.get(taskId);
                // Pre-validation can only reject. A success value of true, or a task absent from
                // the map, falls through to the analysis. A map without a success key throws on
                // unboxing, and taskAutoProcessOld catches it.
                if (validateMap != null) {
                    log.info("任务id:" + taskId + "校验结果:" + validateMap);
                    boolean success = (boolean)validateMap.get("success");
                    if (!success) {
                        DecisionResult result = new DecisionResult();
                        result.setErrorInfo((String)validateMap.get("errorInfo"));
                        result.setSucess(false);
                        taskDecisionResult.put(taskId, result);
                        taskMap.put(taskId, taskObj);
                        return;
                    }
                }
                // 执行审核分析
                if (idiSchemaList != null && !idiSchemaList.isEmpty()) {
                    // The analysis is saved as an IDISchemaResult before the extension can change
                    // it, so the stored record holds the unmodified decision.
                    DecisionResult result = intelligentService.decisionAnalysis(taskId, null, dataEntity, idiSchemaList);
                    IDISchemaResult schemaResult = new IDISchemaResult(taskId);
                    schemaResult.setBy(result);
                    schemaResult.save();
                    // 【扩展点】校验方案二次校验：校验失败时构造失败信息
                    Map<Long, Map<String, Object>> taskIdValidateMap = new HashMap<>(4);
                    Map<String, Object> decisionResultMap = new HashMap<>(4);
                    decisionResultMap.put("idiSchemaList", idiSchemaList);
                    decisionResultMap.put("success", result.isSucess());
                    decisionResultMap.put("errorInfo", result.getErrorInfo());
                    taskIdValidateMap.put(taskId, decisionResultMap);
                    // The after-validation extension may overwrite both success and errorInfo.
                    // Only the first returned map is read, and it has to contain this task id;
                    // otherwise resMap is null and the call throws.
                    List<Map<Long, Map<String, Object>>> afterApproveValidateList = pluginProxy
                            .callReplace(service -> service.afterApproveValidate(taskIdValidateMap));
                    if (!CollectionUtils.isEmpty(afterApproveValidateList)) {
                        Map<Long, Map<String, Object>> idResMap = afterApproveValidateList.get(0);
                        Map<String, Object> resMap = idResMap.get(taskId);
                        result.setErrorInfo(resMap.get("errorInfo") == null ? "" : resMap.get("errorInfo").toString());
                        result.setSucess((boolean)resMap.get("success"));
                    }
                    // 如果执行结果不通过，则将结果收集起来，等重新分配的时候直接复用
                    if (!result.isSucess()) {
                        // A failing analysis is saved as NO_PASS and queued. Pre-validation
                        // failures returned earlier without saving any result.
                        taskDecisionResult.put(taskId, result);
                        taskMap.put(taskId, taskObj);
                        TaskAutoApproveResultHelper approveResultHelper = new TaskAutoApproveResultHelper();
                        approveResultHelper.saveAutoApproveResult(taskId, AutoProcessResultEnum.NO_PASS.getValue());
                        return;
                    }
                } else {// 未配置数据洞察方案，记录日志
                    String infoStr =
                            String.format("taskId = %s, billTypeid = %s, tasktypeid = %s, dataInsightSchemaList = %s", taskId,
                                    billTypeid, tasktypeid, idiSchemaList);
                    log.info(infoStr);
                }

                // 校验通过，执行自动通过
                TaskAutoApproveResultHelper approveResultHelper = new TaskAutoApproveResultHelper();
                // Reached when validation passed and either the analysis passed or no schema is
                // configured. The apprevalmessage read earlier is replaced by the default approval
                // opinion.
                approveResultHelper.saveAutoApproveResult(taskId, AutoProcessResultEnum.PASS.getValue());
                opinion = TaskApprevalPluginUtil.processDefaultOpinion(taskId, true);
                map.put("sscId", String.valueOf(sscId));
                map.put("billtypeid", billTypeid + "");
                map.put("billTypeKey", billType);
                map.put("billid", billid + "");
                map.put("taskID", taskId + "");
                map.put("personID", billTypeid + "");
                map.put("innermsg", innermsg);
                map.put("opinion", opinion);
                map.put("autoappreval", "true");
                map.put("erpNumber", erpNumber);
                map.put("tasktypeid", tasktypeid + "");
                map.put("personid", personid);
                map.put("state", state);
                // Uses the three-argument form with the KEY operation; unlike the new path, it
                // sends the ERP number but no decisionItemNumber.
                TaskApprevalUtil.autoDoApproveOperation(KEY, dataEntity, map);
            
        }
    }

    /**
     * Candidate rows are flagged for auto-processing, sit in the processing pool, wait for audit
     * or image re-upload, and are not quality-check samples. The last query argument caps the
     * result at 1000 rows, so one run never handles more than 1000 tasks.
     */
    private DynamicObjectCollection getDataTasks() {
        String entityName = "task_task";
        //所需要字段
        String selectFields =
            "id,sscid,orgid,personid,billtype,oprt,billid,pooltype,state,subject,tasktypeid,bizdata_tag,qualitystate,"
                + "apprevalmessage,imagenumber,billnumber,innermsg,receivetime,creator,qualitysamplelibrary,source";
        // 单据状态是待审核或重传影像
        QFilter autoprocessFilter = new QFilter("autoprocess","=","1");
        QFilter pooltypeFil = new QFilter("pooltype","=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter stateFil = new QFilter("state","in",
            Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()));
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        QFilter[] fitlerArr = new QFilter[] {autoprocessFilter, pooltypeFil, stateFil, notQuaCheckTask};
        return QueryServiceHelper.query(entityName, selectFields, fitlerArr, null, 1000);
    }

    /**
     * The parameter holds a bill type id, the task_taskbill primary key, not a bill id. The query
     * returns null when no row matches, and both callers then skip the approval.
     */
    private DynamicObject getOperNumberAndtype(Long billid) {
        String entityName = "task_taskbill";
        String selectFields = "id,bindbill.number,bindform.number,externalerp.number";
        QFilter filter =
            new QFilter("id","=", billid);
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[] {filter});
    }

    /**
     * Asks TaskUserWorkLoadHelper for the matching person with the least workload for one task. It
     * passes single-element lists built from the task's org, shared service center, id and
     * "tasktypeid,billtype" pair. applierOfCurTask stays 0 for quality-check tasks, or when the
     * bill type allows any applier; otherwise it is the task's creator. Returns null for a null
     * task.
     */
    private WorkerStatusPojo reDistribute(DynamicObject taskObj)
    {
        if(taskObj == null ) return null;

        List<String> tTypeBTypeList = new ArrayList<>();
        List<String> orgIDList = new ArrayList<>();
        List<String> sscList = new ArrayList<>();
        List<Long> taskIds = new ArrayList<>();
        // 任务类型+单据类型
        String tTypeBType = taskObj.getString("tasktypeid")+","+taskObj.getString("billtype");
        tTypeBTypeList.add(tTypeBType);
        orgIDList.add(taskObj.getString("orgid"));
        sscList.add(taskObj.getString("sscid"));
        taskIds.add(taskObj.getLong("id"));
        Long applierOfCurTask = 0L;
        // 质检任务不需要跨组申请逻辑，排除
        if(taskObj.getLong("qualitysamplelibrary")==0){
            // 查单据是否接收任意人申请，不接收时需要跨组申请
            DynamicObject billType = QueryServiceHelper.queryOne("task_taskbill", "allowanyapplier",
                new QFilter("id", "=", taskObj.getLong("billtype")).toArray());
            if(!billType.getBoolean("allowanyapplier")){
                applierOfCurTask = taskObj.getLong("creator");
            }
        }
        // 进行重新分配操作
        return TaskUserWorkLoadHelper
            .getMatchAndLeastPerson(orgIDList, sscList, taskIds, tTypeBTypeList, applierOfCurTask);
    }

    /**
     * Both processing paths end here. Any parameter value other than the exact string "true",
     * including null, selects the old reassignment. The new engine receives only the decision
     * results and does not use taskMap.
     */
    public void afterAutoDoApprove(Map<Long, DecisionResult> taskDecisionResult, Map<Long, DynamicObject> taskMap) {
        if("true".equals(TaskParamHelper.getTaskParamByName("enableDisRebuild"))){
            taskRedistNew(taskDecisionResult);
        }else{
            taskRedistOld(taskDecisionResult, taskMap);
        }
    }

    private void taskRedistNew(Map<Long, DecisionResult> taskDecisionResult){
        int reDisCount = taskDecisionResult.size();
        if(reDisCount == 0)
            return;
        Distribution.trans2Redist(taskDecisionResult);
    }

    /**
     * Assigns each queued task to the person chosen by reDistribute, then reloads those tasks with
     * the needed fields, updates them and saves them in bulk, together with one state-change
     * record per task.
     */
    private void taskRedistOld(Map<Long, DecisionResult> taskDecisionResult, Map<Long, DynamicObject> taskMap){
        int reDisCount = taskDecisionResult.size();
        if(reDisCount == 0)
            return;
        Map<Long, WorkerStatusPojo> taskNewHandler = new HashMap<>(reDisCount);
        // When reDistribute returns null, the task is left out of taskNewHandler, so it is not
        // reloaded and this method does not change it.
        for(long taskId : taskDecisionResult.keySet()) {
            WorkerStatusPojo workerStatusPojo = reDistribute(taskMap.get(taskId));
            if(workerStatusPojo != null)
                taskNewHandler.put(taskId,workerStatusPojo);
        }
        // 加载需要重新分配的任务
        QFilter idFil = new QFilter("id","in",taskNewHandler.keySet());
        String selectProps =
            "id,sscid,billid,billtype,tasktypeid,pooltype,state,personid,usergroup,source,orgid,assignid,"
                + "innermsg,autoprocess,receivetime,firstreceivetime,qualitysamplelibrary.id";
        // Only tasks with a new handler are loaded, so the lookups in taskNewHandler and
        // taskDecisionResult inside the loop always find an entry; an empty key set yields no
        // rows.
        DynamicObject[] taskDynObjs = BusinessDataServiceHelper.load("task_task", selectProps, new QFilter[] {idFil});
        // 状态变更记录
        List<DynamicObject> stateChangeDyObjlist = new ArrayList<>();
        for(DynamicObject taskDynObj : taskDynObjs) {
            Long taskId = taskDynObj.getLong("id");
            // The previous handler is read before it is overwritten, so the state-change record
            // can name the person who held the task.
            Long prePersonId = taskDynObj.getLong("personid.id");
            // 此处跟单个自动分流操作不一样的一点，就是不仅更改了状态，还改变了执行人
            // 所以在这里也需要生成对应的状态变更记录
            taskDynObj.set("personid_id", taskNewHandler.get(taskId).getUserId());
            taskDynObj.set("usergroup_id", taskNewHandler.get(taskId).getUserGroupId());
            // receivetime is refreshed on every redistribution, while firstreceivetime is set only
            // once and only for non-quality-check tasks. autoprocess is then cleared, so
            // getDataTasks, which filters on autoprocess = 1, stops selecting the task.
            Date date = new Date();
            taskDynObj.set("receivetime", date);
            if (taskDynObj.getLong("qualitysamplelibrary.id") == 0 && taskDynObj.getDate("firstreceivetime") == null) {
                taskDynObj.set("firstreceivetime", date);
            }
            // 修改自动分流状态
            taskDynObj.set("autoprocess", '0');
            String innerMsg = taskDecisionResult.get(taskId).getErrorInfo();
            // Error text is capped at 2000 characters; for example, a 2500-character message keeps
            // its first 2000, and a null or empty value is stored as it is.
            if(!kd.bos.orm.util.StringUtils.isEmpty(innerMsg) && innerMsg.length()>2000)
                innerMsg = innerMsg.substring(0, 2000);
            taskDynObj.set("innermsg", innerMsg);
            addSateChange(stateChangeDyObjlist, taskDynObj, prePersonId);
        }
        // 批量保存
        if(taskDynObjs.length>0) {
            // Runs only when some task was loaded, which also guards the access to the first
            // element. All rows come from task_task, so the first row's entity type serves for all
            // of them. Tasks are saved before their state-change rows.
            BusinessDataServiceHelper.loadRefence(taskDynObjs, taskDynObjs[0].getDataEntityType());
            SaveServiceHelper.save(taskDynObjs);
            // 批量保存状态变更日志
            SaveServiceHelper.save(stateChangeDyObjlist.toArray(new DynamicObject[0]));
            OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(taskDynObjs, null);
            // 更新任务处理人及消息
            TaskWorkFlowUtil.updatePersonAndMsgDisTask(taskDynObjs, ResManager.loadKDString("一级审批", "TaskAutoDisTask_3", "ssc-task-formplugin"));
        }
    }

    /**
     * Builds one task_statechange row for a reassignment and appends it to the caller's list;
     * nothing is saved here. Old and new state are both the current state, because only the
     * handler changes. The operator is the previous handler, and changetime reuses receivetime.
     * The caller therefore has to set receivetime and personid_id before calling.
     */
    public void addSateChange(List<DynamicObject> stateChangeDyObjlist, DynamicObject disTask, Long prePersonId){
        // 状态变更记录
        DynamicObject stateChangeDyObj = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        stateChangeDyObj.set("jobid", disTask.get("id"));
        stateChangeDyObj.set("newjobstate", disTask.get("state"));
        stateChangeDyObj.set("oldjobstate", disTask.get("state"));
        stateChangeDyObj.set("changetime", disTask.get("receivetime"));
        stateChangeDyObj.set("operatorid", prePersonId);
        stateChangeDyObj.set("allocatedpersonid", disTask.get("personid_id"));
        stateChangeDyObj.set("operation", 7);
        stateChangeDyObj.set("tasktype", disTask.get("tasktypeid"));
        stateChangeDyObj.set("billtype", disTask.get("billtype"));
        stateChangeDyObj.set("innermsg", disTask.get("innermsg"));
        stateChangeDyObj.set("billid", disTask.get("billid"));
        stateChangeDyObjlist.add(stateChangeDyObj);
    }
}
