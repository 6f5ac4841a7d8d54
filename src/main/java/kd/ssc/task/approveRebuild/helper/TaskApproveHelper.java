/*
 * Approves or rejects a shared-service task and handles the client signatures that approval may
 * need. doApproveOperation runs the before-hooks, turns the button key into a decision code and
 * decision value, and runs the IDI checks, the KDCC bill save and the signature check. It then
 * calls the ERP task facade and records completion and history in a new transaction. After that it
 * publishes sync events, sends the parallel-task and prediction messages, and runs the
 * after-hooks. The signature helpers share state through the form's page cache:
 * isSignCallBackSuccess writes "sign", "signTextsStr" and "clearTextStr", which saveSignOperate
 * later reads, and the public doSignOperate writes "clearPin", which isSignOperateSuccess reads.
 */
package kd.ssc.task.approveRebuild.helper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ca.SignService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.ssc.helper.TaskApproveIDIHelper;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.fi.ssc.extpoint.approve.ITaskApproveService;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.bill.TaskBillChildUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.smartscheme.SmartSchemePredictMessage;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.partask.ParTaskMessage;
import kd.ssc.task.partask.factory.PublisherFactory;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.service.approve.ApproveService;
import kd.ssc.task.util.SSCBosUtil;

import org.apache.commons.lang3.StringUtils;

public class TaskApproveHelper {
    private static final Log log = LogFactory.getLog(TaskApproveHelper.class);

    /**
     * Pass button key; only an exact, case-sensitive match sets isPass, while the two reject keys
     * below are compared ignoring case.
     */
    private static final String BAR_PASS = "bar_pass";


    /**
     * Not-pass key; it maps to decision code 2.
     */
    private static final String BAR_NOT_PASS = "bd_nopass";

    /**
     * Repulse key; it and "bar_repulse_mytask" map to decision code 3.
     */
    private static final String BAR_REPULSE = "bar_repulse";

    //获取erp系统编号
    public static String getErpNumber(Long billTypeId) {
        // Reads the bill type row by id and returns only externalerp.number; the other selected
        // fields are not used here.
        QFilter idFilter = new QFilter("id", "=", billTypeId);
        DynamicObject billType = QueryServiceHelper.queryOne("task_taskbill", "id,externalerp.id,externalerp.number,bindbill.number", new QFilter[]{idFilter});
        String erpNumber = (String) billType.get("externalerp.number");
        return erpNumber;

    }


    /**
     * 执行审核操作。
     *
     * @param key       操作标识
     * @param map       参数信息
     * @param billData  审核对应的单据
     * @param view      调用对象
     * @param model     单据模型
     * @param subView   子页面对象
     * @return Map<String, Object> 操作结果
     */
    public static Map<String, Object> doApproveOperation(String key, Map<String, String> map, DynamicObject billData, IFormView view, IDataModel model, IFormView subView) {
        // The approve service may be null, so its before and after hooks run only when one is
        // configured.
        ApproveService approveService = TaskApprevalUtil.getApproveService();
        if (approveService != null) {
            approveService.beforeApproveOperation(key, billData, map, view, model, subView, false);
        }

        // sscId and taskID are parsed with Long.valueOf, so a missing or non-numeric value throws
        // NumberFormatException before any hook or check runs.
        Long sscId = Long.valueOf(map.get("sscId"));
        String taskIdStr = map.get("taskID");
        Long taskId = Long.valueOf(taskIdStr);

        // 执行审核前事件
        PluginProxy<ITaskApproveService> pluginProxy = PluginProxy.create(null, ITaskApproveService.class, "kd.ssc.task.approveRebuild.helper.TaskApproveHelper.doApproveOperationExt");
        pluginProxy.callReplace(service -> {
            service.beforeApproveOperation(taskId, key, map);
            return null;
        });

        // 单据信息
        String billTypeKey = map.get("billTypeKey");
        String billId = map.get("billid");
        Long billTypeId = Long.valueOf(map.get("billtypeid"));
        Long taskTypeId = Long.valueOf(map.get("tasktypeid"));
        String operation = map.get("operation");

        // Worked mapping: "bar_pass" gives isPass true and decision 1; "BD_NOPASS" gives decision
        // 2; "bar_repulse_mytask" gives 3. Any other key gets decision 1 with isPass false, so it
        // still takes the reject branch for decisionValue.
        boolean isPass = BAR_PASS.equals(key);
        int decision;
        if (BAR_NOT_PASS.equalsIgnoreCase(key)) {
            decision = 2;
        } else if (BAR_REPULSE.equalsIgnoreCase(key) || "bar_repulse_mytask".equalsIgnoreCase(key)) {
            decision = 3;
        } else {
            decision = 1;
        }
        String message = map.get("opinion");
        String decisionValue;
        String operationType = "";
        if (isPass) {
            // The decision value defaults to "Consent"; a caller can override it with
            // passDecisionValue, and the override is logged.
            decisionValue = map.getOrDefault("passDecisionValue", "Consent");
            if (map.containsKey("passDecisionValue")) {
                log.info("Extended passDecisionValue[{}] exists", decisionValue);
            }
            operationType = "consent";
        } else {
            // decisionitemid must be present and numeric because Long.parseLong throws otherwise;
            // "0" yields no item and the value "Reject". The item's rejectbacktonode flag is
            // written back into map so that notEmbedBizAudit can read it later.
            DynamicObject decisionItem = getDecisionItem(Long.parseLong(map.get("decisionitemid")));
            if (decisionItem == null) {
                decisionValue = "Reject";
                log.info("Using default because no pass decision[{}] not found decision item", map.get("decisionitemid"));
            } else {
                decisionValue = decisionItem.getString("decisionvalue");
                if (StringUtils.isEmpty(decisionValue)) {
                    decisionValue = "Reject";
                    log.info("Using default because no pass decision[{}] not found decision value", map.get("decisionitemid"));
                }
                boolean rejectBackToNode = decisionItem.getBoolean("rejectbacktonode");
                map.put("rejectBackToNode", String.valueOf(rejectBackToNode));
            }
            operationType = "reject";
        }

        // IDI人工确认校验
        Map<String, Object> manualConfirmResult = TaskApproveIDIHelper.checkIDIManualConfirm(taskId, operationType);
        if (manualConfirmResult != null) {
            return manualConfirmResult;
        }

        String erpNumber = map.get("erpNumber");
        String billoprStr = map.get("billOpr");
        String ignoreIdIConfirm = map.get("ignoreIdIConfirm");

        // KDCC单据保存业务数据
        if ("KDCC".equalsIgnoreCase(erpNumber) && (StringUtils.isEmpty(billoprStr) || Boolean.parseBoolean(billoprStr)) && !("true".equals(ignoreIdIConfirm))) {
            Map<String, Object> billOpResultMap = BillOperationHelper.saveKDCCBillData(map, billTypeId, taskTypeId, operation);
            Map<String, Object> failureResult = BillOperationHelper.tranServiceResultMap(billOpResultMap);
            if (failureResult != null) {
                return failureResult;
            }
        }

        // 获取审核结果
        Map<String, Object> resultMap;
        // hisTaskId stays 0 unless updateStateAndRecord returns an id; a 0 suppresses the sync
        // events, the parallel-task messages and the prediction message later on.
        long hisTaskId = 0L;
        if (isPass) {
            // IDI单据管控校验
            if (!("true".equals(ignoreIdIConfirm))) {
                Map<String, Object> idiFailureResult = TaskApproveIDIHelper.checkIDIBillControlV2(billTypeId, taskTypeId, taskId);
                if (idiFailureResult != null) {
                    return idiFailureResult;
                }
            }
            // 签名操作
            Map<String, Object> failureResult = doSignOperate(map, view, billTypeId, taskTypeId, billTypeKey);
            if (failureResult != null) {
                return failureResult;
            }
        }
        // The ERP approval runs outside any transaction opened here; any exception becomes an
        // SSC_1002 popup result after the error is stored and the unpass reason is deleted.
        try {
            // 审核操作
            TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
            sysAudit(map, taskId, isPass, message, decision, decisionValue, taskFacade);

            TaskApproveSuccessHelper.schemaExeResultToHis(billId, billTypeKey, taskId);


        } catch (Exception e) {
            String errorInfo = ResManager.loadKDString("审核出错[1]", "TaskApproveHelper_1", "ssc-task-formplugin");
            log.error(errorInfo, e);
            //默认使用Exception的Message
            String errorMsg = e.getMessage();
            //errorCode以approve_partask开头且msg不为空时，使用msg展示
            if (e instanceof KDException) {
                KDException kde = (KDException) e;
                ErrorCode code = kde.getErrorCode();
                if ((null != code.getCode()) && (code.getCode().startsWith("approve_partask")) && (null != code.getMessage()) && (!code.getMessage().isEmpty())) {
                    errorMsg = code.getMessage();
                }
            }
            TaskApproveFailureHelper.saveExceptionInfo2DB(e, "taskId = " + taskId);
            // 删除不通过原因
            TaskApproveFailureHelper.deleteUnPassResion(taskId);
            return TaskApproveFailureHelper.getFailureResult("SSC_1002", errorMsg, MsgTypeEnum.POP);
        }

        // The completion time and the state/history update share a new transaction that is rolled
        // back on any exception; the ERP approval above already ran before it opened and is not
        // undone by that rollback.
        try (TXHandle h = TX.requiresNew("kd.ssc.task.approveRebuild.helper.TaskApproveHelper.doApproveOperation")) {
            try {
                // 审核成功的后续操作
                TaskApproveSuccessHelper.calCompletedTime(Collections.singletonList(taskId));
                hisTaskId = TaskApproveSuccessHelper.updateStateAndRecord(key, taskId, map);
                Map<String, Object> data = new HashMap<>();
                data.put("hisTaskId", hisTaskId);
                resultMap = TaskApproveSuccessHelper.getSuccessResult(data);
            } catch (Exception e1) {
                h.markRollback();
                String errorInfo = ResManager.loadKDString("审核出错[2]", "TaskApproveHelper_3", "ssc-task-formplugin");
                log.error(errorInfo, e1);
                TaskApproveFailureHelper.saveExceptionInfo2DB(e1, "taskId = " + taskId);
                return TaskApproveFailureHelper.getFailureResult("SSC_1002", e1.getMessage());
            }
        }
        // Reports the task as removed from task_task and the new history row as inserted, only
        // when both ids are real.
        if ((taskId != 0L) && (hisTaskId != 0L)) {
            SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId,taskId);
            SscEventDistributor.taskSyncData("task_taskhistory", DataChangeTypeEnum.INSERT, sscId,hisTaskId);
        }

        // 执行审核后操作事件
        doApproveOperationAfter(decision, hisTaskId, map, resultMap);
        if (approveService != null) {
            approveService.afterApproveOperation(key, billData, map, view, model, subView, false, hisTaskId);
        }

        // 执行审核后事件
        long finalHisTaskId = hisTaskId;
        pluginProxy.callReplace(service -> {
            service.afterApproveOperation(finalHisTaskId, key, map);
            return null;
        });
        return resultMap;
    }

    /**
     * 签名操作
     *
     * @param map
     * @param view
     * @param billTypeId
     * @param taskTypeId
     * @param billTypeKey
     * @return
     */
    private static Map<String, Object> doSignOperate(Map<String, String> map, IFormView view, Long billTypeId, Long taskTypeId, String billTypeKey) {
        // Only approvals from the form origin check signatures, and only when the task bill has
        // iscasign set. The "sign" page-cache entry must already have been set by
        // isSignCallBackSuccess, otherwise the result is SSC_2006.
        if (ApproveOriginEnum.FORM.getValue().equals(map.get("origin"))) {
            TaskBillChildUtil taskBillChildUtil = new TaskBillChildUtil();
            DynamicObject taskBill = taskBillChildUtil.queryOne(billTypeId, taskTypeId, "iscasign,isverifysign");
            if (taskBill.getBoolean("iscasign")) {
                if (StringUtils.isEmpty(view.getPageCache().get("sign"))) {
                    return TaskApproveFailureHelper.getFailureResult("SSC_2006", ResManager.loadKDString("客户端签名失败。", "TaskApproveHelper_8", "ssc-task-formplugin"));
                }
                try {
                    //保存页面缓存中的签名信息
                    saveSignOperate(view, billTypeKey);
                } catch (Exception exception) {
                    // Any exception rethrown by saveSignOperate is reported as the same SSC_2006
                    // client-signature failure.
                    return TaskApproveFailureHelper.getFailureResult("SSC_2006", ResManager.loadKDString("客户端签名失败。", "TaskApproveHelper_8", "ssc-task-formplugin"));
                }
            }
        }
        return null;
    }


    /**
     * 系统单据审核
     *
     * @param approveWebParam 审核参数
     * @param taskId          任务id
     * @param isPass          是否通过
     * @param message         审核意见
     * @param decision        审核操作
     * @param decisionValue   审核结果
     * @param taskFacade      任务接口
     * @return true：成功，失败时抛出异常
     */
    private static boolean sysAudit(Map<String, String> approveWebParam, Long taskId, boolean isPass,
                                    String message, int decision, String decisionValue, TaskFacade taskFacade) throws Exception {
        // Delegates directly, so it returns true or throws, exactly as notEmbedBizAudit does.
        return notEmbedBizAudit(approveWebParam, taskId, isPass, message, decision, decisionValue, taskFacade);
    }

    /**
     * 非仅支持嵌入式的单据的审核
     *
     * @param approveWebParam 审核参数
     * @param taskId          任务id
     * @param isPass          是否通过
     * @param message         审核意见
     * @param decision        审核操作
     * @param decisionValue   审核结果
     * @param taskFacade      任务接口
     * @return true：成功，失败时抛出异常
     */
    private static boolean notEmbedBizAudit(Map<String, String> approveWebParam, Long taskId, boolean isPass, String message, int decision, String decisionValue, TaskFacade taskFacade) throws Exception {
        boolean remoteInvoke;
        // The facade parameters are itemId (taken from nodeItemId and possibly null),
        // rejectBackToNode only when supplied, and attachment only when non-empty.
        Map<String, Object> paramMap = new HashMap<>(8);
        String itemId = approveWebParam.get("nodeItemId");
        paramMap.put("itemId", itemId);
        // 读取驳回到节点的参数，如果配了决策项，就直接从那边取值进来了，如果没有，则需要入参来配
        String rejectBackToNodeValue = approveWebParam.get("rejectBackToNode");
        if (StringUtils.isNotEmpty(rejectBackToNodeValue)) {
            // Boolean.parseBoolean treats anything other than "true", ignoring case, as false.
            boolean rejectBackToNode = Boolean.parseBoolean(rejectBackToNodeValue);
            paramMap.put("rejectBackToNode", rejectBackToNode);
        }
        String attJson = approveWebParam.get("attachment");
        if (StringUtils.isNotEmpty(attJson)) {
            // The attachment JSON is an object whose keys become Long ids and whose values become
            // LocaleString; LinkedHashMap keeps the keys in their JSON order.
            paramMap.put("attachment", JSONObject.parseObject(attJson, new TypeReference<LinkedHashMap<Long, LocaleString>>() {}, new Feature[0]));
        }
        // A null opinion is sent to the facade as an empty string.
        if (message == null) {
            message = "";
        }

        remoteInvoke = taskFacade.approve(taskId, isPass, message, decision, decisionValue, paramMap);
        log.info("kd.ssc.task.approveRebuild.helper.TaskApproveHelper.notEmbedBizAudit end");
        // A false return is turned into a KDException with code notEmbedBizAudit_0, which
        // doApproveOperation catches and shows as SSC_1002, so callers only ever see true.
        if (!remoteInvoke) {
            ErrorCode errorCode = new ErrorCode("notEmbedBizAudit_0", "invoke notEmbedBizAudit() fail! remoteInvoke = false ");
            throw new KDException(errorCode, new Object[]{ResManager.loadKDString("非嵌入式单据处理出错", "TaskApproveHelper_4", "ssc-task-formplugin")});
        }
        return remoteInvoke;
    }

    /**
     * 执行审核后操作事件
     *
     * @param decision
     * @param hisTaskId
     * @param paramMap
     * @param resultMap
     */
    private static void doApproveOperationAfter(int decision, long hisTaskId,
                                                Map<String, String> paramMap, Map<String, Object> resultMap) {
        // Parallel-task messages go out only for decision 1 with a real history id; rejects and
        // repulses skip them.
        if (decision == 1 && hisTaskId != 0L) {
            sendParTaskMessageIfNecessary(hisTaskId);
        }

        // The prediction step returns early when hisTaskId is 0, but the source bill is always
        // reloaded after approval and handed to the result sync.
        String billTypeKey = paramMap.get("billTypeKey");
        String billId = paramMap.get("billid");
        // 触发预测任务
        predictMQ(hisTaskId, billTypeKey);
        DynamicObject billData = geSourceBillData(billTypeKey, billId);
        TaskApprevalUtil.doSyncResultOperation(billTypeKey, billData);
    }


    /**
     * 判断是否需要给一并审任务发送消息
     *
     * @param hisTaskId
     */
    private static void sendParTaskMessageIfNecessary(long hisTaskId) {
        // Reads the source task id and workflow assign id from the new history row, then publishes
        // each next-node message. Publish errors are logged and not rethrown, so the approval
        // still succeeds, and the publisher is closed in every case.
        DynamicObject hisTask = QueryServiceHelper.queryOne("task_taskhistory", "sourcetaskid,assignid",
                new QFilter("id", "=", hisTaskId).toArray());
        MessagePublisher pub = PublisherFactory.getParTaskPub();
        try {
            List<ParTaskMessage> msgList = new ParTaskNodeServiceImpl().
                    getNextNodeMsg(hisTask.getLong("sourcetaskid"), hisTask.getLong("assignid"));
            if (msgList != null) {
                for (ParTaskMessage msg : msgList) {
                    pub.publish(msg);
                }
            }


        } catch (Exception e) {
            log.error("Fail to send ParTaskMessage for hisTask[{}], workflow[{}]",
                    hisTaskId, hisTask.getLong("assignid"), e);
        } finally {
            pub.close();
        }

    }

    /**
     * 触发预测任务流程
     *
     * @param taskId
     * @param billTypeKey
     */
    private static void predictMQ(Long taskId, String billTypeKey) {
        // This receives the history task id from doApproveOperationAfter, and 0 means no history
        // row was created.
        if (taskId == 0L) {
            log.info("任务风险预测失败, taskId = 0");
            return;
        }
        // 判断是否允许预测
        boolean predic = getSscSettingInfo("taskpredict");
        if ((predic) && ((billTypeKey.equals("er_tripreqbill")) || (billTypeKey.equals("er_dailyloanbill")) ||
                (billTypeKey.equals("er_dailyreimbursebill")) || (billTypeKey.equals("er_tripreimbursebill")))) {
            MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_smartscheme_queue");
            try {
                pub.publish(new SmartSchemePredictMessage(Collections.singletonList(taskId), Collections.singletonList(billTypeKey)));
            } catch (Exception e) {
                log.error("kd.ssc.task.ssc_smartscheme_queue", e);
                throw new KDException(BosErrorCode.systemError, new Object[]{e});
            } finally {
                pub.close();
            }
        }
    }

    /**
     * 登陆用户获取配置信息
     *
     * @param key
     * @return
     */
    private static boolean getSscSettingInfo(String key) {
        // A missing or non-Boolean setting value is logged and treated as false.
        Object params = SSCBosUtil.getSscSettingInfo(key, false);
        if ((params != null) && ((params instanceof Boolean))) {
            return ((Boolean) params).booleanValue();
        }
        log.info("任务风险预测-获取配置：获取 " + key + "设置参数为空");
        return false;
    }

    /**
     * 根据决策项id获取决策项
     *
     * @param decisionItemId 决策项id
     * @return 决策项
     */
    private static DynamicObject getDecisionItem(long decisionItemId) {
        // An id of 0 means no decision item was chosen and returns null; otherwise only
        // decisionvalue and rejectbacktonode are loaded, from the cache.
        if (decisionItemId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("task_decisionitem",
                "decisionvalue,rejectbacktonode", new QFilter[]{new QFilter("id", "=", decisionItemId)});
    }


    /**
     * Returns a flat query row for the task; referenced fields come back under dotted keys such as
     * billtype.isembed.
     */
    public static DynamicObject getTaskDo(Long taskId) {
        String entityName = "task_task";
        String selectFields = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state, tasktypeid.id, personid.id, imagenumber," +
                "billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number, billtype.isstoredindb," +
                "bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id, reformperson.id," +
                "unpassreasondesc, pendingopinion, rescanopinion, approveop, unpassreasondata, assignid";
        QFilter idFilter = new QFilter("id", "=", taskId);
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{idFilter});
    }

    /**
     * 获取单据信息
     *
     * @param billType
     * @param billId
     * @return
     */
    public static DynamicObject geSourceBillData(String billType, String billId) {
        DynamicObject dataEntity = null;
        // The existence check means a missing bill yields null instead of a load attempt, and
        // callers must accept null.
        if (QueryServiceHelper.exists(billType, billId)) {
            dataEntity = BusinessDataServiceHelper.loadSingle(billId, billType);
        }
        return dataEntity;
    }


    /**
     * operation must not be null because equals is called on it; "5" sets the task to RESCAN and
     * any other value sets it to TO_BE_AUDIT before the message fields are saved.
     */
    public static void updateTaskMsg(Long taskId, String opinion, String msg, String operation) {
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("task_task", "id, state, innerMsg, apprevalmessage", new QFilter[]{filter});
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        obj.set("innerMsg", msg);
        obj.set("apprevalmessage", opinion);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }


    /**
     * 单据审核保存前进行客户端签名相关操作
     *
     * @param view
     * @param entityNumber
     * @param billId
     * @return 如果截断保存返回为true 否则为false
     */
    public static boolean doSignOperate(IFormView view, String entityNumber,
                                        String billId) {
        // A true return tells the caller to stop the save; billtypeid and tasktypeid must be Long
        // custom parameters on the form, since they are cast directly.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
        Long taskTypeId = (Long) formShowParameter.getCustomParam("tasktypeid");
        TaskBillChildUtil taskBillChildUtil = new TaskBillChildUtil();
        DynamicObject taskBill = taskBillChildUtil.queryOne(billTypeId, taskTypeId, "iscasign,isverifysign");
        // 获取页面签名字段是否勾选标识
        boolean verifySign = taskBill.getBoolean("isverifysign");
        boolean sign = taskBill.getBoolean("iscasign");
        log.info("doSignOperate getSignConfig verifySign: " + verifySign +
                ";sign: " + sign);
        // With neither the verify flag nor the sign flag set, no signature work is done and the
        // save proceeds.
        if (!verifySign && !sign) {
            return false;
        }

        SignScheme signScheme = SignService.getSignScheme(entityNumber);
        boolean configSignScheme = null != signScheme;
        // Verification comes first; a missing sign scheme or a failed verification stops the save,
        // and each failure shows its own notification.
        if (verifySign) {
            if (!configSignScheme) {
                view.showErrorNotification(ResManager.loadKDString(
                        "客户端验签失败：缺少【签名配置方案】。", "TaskApproveHelper_5", "ssc-task-formplugin"));
                return true;
            }
            boolean verifySignSucess = isVerifySignSuccess(view, entityNumber, billId);
            if (!verifySignSucess) {
                // 验证失败，截断此次保存
                return true;
            }
        }
        // With verification only, a successful verify lets the save continue.
        if (!sign) {
            return false;
        }

        if (!configSignScheme) {
            view.showErrorNotification(ResManager
                    .loadKDString("客户端签名失败：缺少【签名配置方案】。", "TaskApproveHelper_6", "ssc-task-formplugin"));
            return true;
        }
        String signOperateStr = signScheme.getSignOperate();
        if (StringUtils.isEmpty(signOperateStr)) {
            view.showErrorNotification(ResManager
                    .loadKDString("客户端签名失败：缺少【签名配置方案】。", "TaskApproveHelper_6", "ssc-task-formplugin"));
            return true;
        }
        // Example: a signOperate list of [{"ClearPin":true},{"ClearPin":false}] caches "false".
        // Entries that are not maps, or that have a missing or non-Boolean ClearPin, leave the
        // default "true".
        List signOperateList = SerializationUtils.fromJsonString(signOperateStr, List.class);
        Object clearPinObj;
        String clearPinStr = "true";
        for (Object obj : signOperateList) {
            if (!(obj instanceof Map)) {
                continue;
            }
            Map clearPinMap = (Map) obj;
            clearPinObj = clearPinMap.get("ClearPin");
            if ((clearPinObj instanceof Boolean) && (true != (Boolean) clearPinObj)) {
                clearPinStr = "false";
                break;
            }
        }
        view.getPageCache().put("clearPin", clearPinStr);
        return false;
    }

    /**
     * 客户端验签
     *
     * @param view
     * @param entityNumber
     * @param billId
     * @return
     */
    public static boolean isVerifySignSuccess(IFormView view,
                                              String entityNumber, String billId) {
        // A null verify result counts as success. An exception, or a failure with no message,
        // shows the generic message, and every failure returns false after notifying the user.
        String verifySignFailedMsg = null;
        try {
            log.info("ApprovalPluginUtil.isVerifySignSucess params entityNumber: " + entityNumber +
                    ";billId: " + billId);
            VerifySignInfo verifyInfo = SignServiceHelper.verifySignById(entityNumber, billId);
            if (null == verifyInfo) {
                return true;
            }
            boolean verifySignSuccess = verifyInfo.isSuccess();
            if (verifySignSuccess) {
                return true;
            }
            verifySignFailedMsg = verifyInfo.getMessage();
        } catch (Exception e) {
            log.error("ApprovalPluginUtil.isVerifySignSucess Exception： ", e);
        }
        if (null == verifySignFailedMsg) {
            verifySignFailedMsg = ResManager.loadKDString("验签失败，请联系管理员处理。", "TaskApproveHelper_7", "ssc-task-formplugin");
        }
        view.showErrorNotification(verifySignFailedMsg);
        return false;
    }


    /**
     * 客户端签名回调处理：签名成功时将签名结果（signTextsStr）与签名明文（clearTextStr）
     * 以JSON字符串存入页面缓存，并标记sign为true
     *
     * @param evt
     * @param view
     * @return 回调是否成功
     */
    public static boolean isSignCallBackSuccess(SignCallbackEvent evt,
                                                IFormView view) {
        // A null event notifies the user, but a null result returns false silently.
        if (null == evt) {
            view.showErrorNotification(ResManager
                    .loadKDString("客户端签名失败。", "TaskApproveHelper_8", "ssc-task-formplugin"));
            return false;
        }
        ClientMethodResult ret = evt.getResult();
        if (null == ret) {
            return false;
        }
        Boolean signSuccess = ret.getSuccess();
        // "sign" is cached only when at least one of signTextsStr or clearTextStr is non-empty. A
        // success with neither still returns true, yet saveSignOperate then does nothing and the
        // approval's signature check fails.
        if ((null != signSuccess) && (true == signSuccess)) {
            Map<String, String> signInfoMap = new HashMap<>();

            // 签名结果集合
            Map signTextsMap = ret.getResult();
            if ((null != signTextsMap) && (!signTextsMap.isEmpty())) {
                String signTextsStr = SerializationUtils.toJsonString(signTextsMap);
                log.info("ApprovalPluginUtil.isSignSuccess result signTextsStr: " + signTextsStr);
                if (StringUtils.isNotEmpty(signTextsStr)) {
                    signInfoMap.put("signTextsStr", signTextsStr);
                }
            }
            String clearTextStr = evt.getClearText();
            if (StringUtils.isNotEmpty(clearTextStr)) {
                log.info("ApprovalPluginUtil.isSignSuccess result clearTextStr: " + clearTextStr);
                signInfoMap.put("clearTextStr", clearTextStr);
            }
            if (!signInfoMap.isEmpty()) {
                signInfoMap.put("sign", "true");
                view.getPageCache().put(signInfoMap);
            }
            return true;
        }
        view.showErrorNotification(ResManager
                .loadKDString("客户端签名失败。", "TaskApproveHelper_8", "ssc-task-formplugin"));
        return false;
    }


    /**
     * 服务器端签名操作
     *
     * @param view
     * @param entityNumber
     * @param billPageId
     * @param signOperateCallback
     * @return
     */
    public static boolean isSignOperateSuccess(IFormView view,
                                               String entityNumber, String billPageId,
                                               SignOperateCallback signOperateCallback) {
        // The digest is computed from the data entity of the bill view named by billPageId; a null
        // or empty digest returns false without any notification.
        String opResultFailedMessage = null;
        try {
            DynamicObjectCollection docs = new DynamicObjectCollection();
            IFormView billView = view.getViewNoPlugin(billPageId);
            DynamicObject billInfo = billView.getModel().getDataEntity();
            docs.add(billInfo);

            // 计算单据的数字摘要
            log.info("TaskApproveHelper.isSignOperateSuccess clearTextMap params entityNumber: " + entityNumber);
            Map<Object, Object> clearTextMap = SignService.computeDigests(entityNumber, docs);
            if ((null == clearTextMap) || (clearTextMap.isEmpty())) {
                return false;
            }

            String clearText = SerializationUtils.toJsonString(clearTextMap);
            OperationResult opResult = new OperationResult();
            opResult.setClearText(clearText);
            // These options are set on the callback before sign is called, so the signing
            // operation runs with them.
            OperateOption options = OperateOption.create();
            options.setVariableValue("isStrict", "false");
            options.setVariableValue("signCallbackFlag", "true");
            options.setVariableValue("signFirstSave", "false");
            options.setVariableValue("isStrict", "false");

            signOperateCallback.setOption(options);

            String clearPinStr = view.getPageCache().get("clearPin");
            log.info("TaskApproveHelper.isSignOperateSuccess SignOperateCallback start and clearPinStr :" + clearPinStr);
            // A missing clearPin in the page cache counts as true; any other value goes through
            // Boolean.parseBoolean.
            boolean clearPin = StringUtils.isEmpty(clearPinStr) ? true : Boolean.parseBoolean(clearPinStr);
            opResult = signOperateCallback.sign(opResult, clearPin);
            if (null != opResult) {
                boolean opResultIsSuccess = opResult.isSuccess();
                if (opResultIsSuccess) {
                    return true;
                }
                opResultFailedMessage = opResult.getMessage();
            }
        } catch (Exception e) {
            log.error("TaskApproveHelper.isSignOperateSuccess Exception："
                    + ExceptionUtils.getExceptionStackTraceMessage(e), e);
        }
        if (StringUtils.isEmpty(opResultFailedMessage)) {
            opResultFailedMessage = ResManager
                    .loadKDString("客户端签名失败。", "TaskApproveHelper_8", "ssc-task-formplugin");
        }
        view.showErrorNotification(opResultFailedMessage);
        return true;
    }


    /**
     * 保存服务端的签名信息
     *
     * @param view
     * @param entityNumber 单据标识
     */
    public static void saveSignOperate(IFormView view, String entityNumber) {
        // Does nothing unless the "sign" flag is cached. Missing texts become empty maps, and any
        // exception is logged and rethrown, so the private doSignOperate turns it into SSC_2006.
        if (StringUtils.isEmpty(view.getPageCache().get("sign")))
            return;
        try {
            Map signTextsMap = new HashMap();
            String signTextsStr = view.getPageCache().get("signTextsStr");
            if (StringUtils.isNotEmpty(signTextsStr)) {
                signTextsMap = SerializationUtils.fromJsonString(signTextsStr, Map.class);
            }
            Map clearTextsMap = new HashMap();
            String clearTextStr = view.getPageCache().get("clearTextStr");
            if (StringUtils.isNotEmpty(clearTextStr)) {
                clearTextsMap = SerializationUtils.fromJsonString(clearTextStr, Map.class);
            }
            log.info("TaskApproveHelper.saveSignOperate params entityNumber: " + entityNumber +
                    ";signTextsStr: " + signTextsStr + ";clearTextStr: " + clearTextStr);
            SignServiceHelper.saveSignMessage(entityNumber, signTextsMap, clearTextsMap);
        } catch (Exception e) {
            log.error("TaskApproveHelper.saveSignOperate Exception： ", e);
            throw e;
        }
    }
}
