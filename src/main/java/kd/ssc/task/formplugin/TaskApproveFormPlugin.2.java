package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientCallback;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveValidateHelper;
import kd.ssc.task.bill.TaskBillChildUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.approve.ImportConfirmReasonHandler;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;

/**
 * Approval form plugin for task processing. It handles submit and sign callbacks, and shows or
 * hides decision fields as the approval choice changes.
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener , SignCallbackLisenter  {

    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * 一键引入确认原因
     */
    private void doImportConfirmReason() {
        try {
            //任务id
            Long taskId = getCacheTaskIDLong();
            //单据id
            String billIdStr = getPageCache().get("billID");
            // A missing or non-numeric billID throws here and ends in the catch below as a tip.
            // The opinion is then left unchanged.
            Long billId = Long.parseLong(billIdStr);
            //单据类型
            String entityNumber = getPageCache().get("metadatatType");
            //当前审批意见
            String currentOpinion = (String)getModel().getValue("opinion");
            //引入确认原因工具类
            ImportConfirmReasonHandler handler = new ImportConfirmReasonHandler();
            //把引入信息拼接上
            String updatedOpinion = handler.doImportConfirmReason(billId, entityNumber, taskId, currentOpinion);
            getModel().setValue("opinion", updatedOpinion);
            String operation = (String) getModel().getValue("operationgroupfield");
            // Only pass ("1") and reject ("2") keep a cached copy of the merged opinion. Other
            // operations change just the field.
            if ("1".equals(operation)) {// 审核通过 1
                getPageCache().put("apprevalmessage_success", updatedOpinion);
            } else if ("2".equals(operation)) { // 审核不通过为 2
                getPageCache().put("apprevalmessage_fail", updatedOpinion);
            }
        } catch (Exception e) {
            log.error("一键引入确认原因异常", e);
            getView().showTipNotification(ResManager.loadKDString("引入确认原因失败，请稍后重试。"
                    , "TaskApproveFormPlugin_21", "ssc-task-formplugin", new Object[0]));
        }
    }

    //提交
    public void doSubmit(boolean isNext) {
        // Marks this action as a submit rather than a save before any checks run.
        getView().getPageCache().put("isSave", "false");
        IFormView view = getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // These defaults stay in place when the form was opened without custom parameters.
        Long billtypeid = 0L;
        Long tasktypeid = 0L;
        String billnumber = "";
        String billid = "";
        String billNo = null;
        if (customParams != null) {
            billtypeid = (Long) customParams.get("billtypeid");
            tasktypeid = (Long) customParams.get("tasktypeid");
            billnumber = (String) customParams.get("billnumber");
            billid = (String) customParams.get("billid");
            billNo = VoucherUtil.getTaskBillNo(billid);
        }

        getPageCache().put("isNext", isNext?"true":"false");
        IDataModel model = this.getModel();
        String operation = (String) model.getValue("operationgroupfield");
        getPageCache().put("operation", operation);
        String decisionitem = (String) model.getValue("decisionitem");
        boolean isSuccess = false;
        getPageCache().put("decisionitem",decisionitem);
        // 是否绑定KDCC
        boolean isKDCC = "KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum());

        // 校验必录项
        if(!checkMustRecord(operation)) {
            return ;
        }
        if ("1".equals(operation)) {
            if(isKDCC && !VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, "submited")) {
                return;
            }
            auditPass0();
        } else if ("2".equals(operation)) {
            // 凭证校验
            if(!decisionitem.equals("3") && isKDCC && !VoucherUtil.voucherVerifyByReturn(billnumber, Long.parseLong(billid), view, "nopass", billNo)) {
                return;
            }
            switch (decisionitem) {
                case "1":
                    nopass();
                    break;
                case "2":
                    nopass();
                    break;
                case "3":
                    isSuccess=processRet();
                    break;
                case "4":
                    isSuccess=returnboth();
                    break;
                default:
                    break;
            }
        } else if ("3".equals(operation)) {
            isSuccess=pendBillData();
        } else if ("4".equals(operation)) {
            isSuccess=rescan();
        }
        String hasDecision = getPageCache().get("hasDecision");
        // The view only moves to the next task when the caller asked for it, the operation
        // reported success and no submitResult is cached. Decision items "1" and "2" call nopass()
        // and leave isSuccess false.
        if (isNext && isSuccess && getView().getPageCache().get("submitResult") == null) {
            if(hasDecision == null ){
                String taskId = getPageCache().get("taskid");
                String poolType = getPageCache().get("pooltype");
                String poolTask = getPageCache().get("pooltype-mytask");
                String selectProperties = "id,personid,sscid,receivetime,state";
                // The task may no longer be in task_task. In that case it is looked up in
                // task_taskhistory through sourcetaskid.
                DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId),"task_task",selectProperties);
                if (curtask==null){
                    QFilter idFilter = new QFilter("sourcetaskid", "=",Long.valueOf(taskId));
                    curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory",
                            selectProperties, new QFilter[]{idFilter});
                }
                String sourcePageId = view.getPageCache().get("sourcePageId");
                TaskApprevalHelper.getNextTask(curtask, getView(),poolType,poolTask,sourcePageId);
            }

        }
    }

    /**
     * 作业中心-审批-提交重构
     * @param isNext 是否进入下一条
     */
    private void doSubmitNew(boolean isNext) {
        // Start time for the duration reported by the ssc_submitTaskApprove metric below.
        long start = System.currentTimeMillis();
        IPageCache pageCache = getView().getPageCache();
        IDataModel model = getModel();
        String operation = (String) model.getValue("operationgroupfield");
        // 审核通过
        if ("1".equals(operation)) {
            IFormView assistView = this.getCurAssistViewByPgCache();
            if (!ArtiCheckPointUtil.isArtiCheckPointSelected(getView(), assistView.getModel())) {
                return;
            }
            // 是否绑定KDCC
            boolean isKDCC = "KDCC".equalsIgnoreCase(this.getErpNumberAndCacheBindNum());
            if(isKDCC) {
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                Long billtypeid = (Long) customParams.get("billtypeid");
                Long tasktypeid = (Long) customParams.get("tasktypeid");
                String billnumber =  (String) customParams.get("billnumber");
                String billid = (String) customParams.get("billid");
                String voucherMsg = TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid, billnumber,
                        Long.parseLong(billid));
                if(StringUtils.isNotEmpty(voucherMsg)) {
                    ConfirmCallBackListener call = new ConfirmCallBackListener("submited");
                    // Saved so the "submited" confirm callback can continue with the same isNext
                    // choice after the user answers.
                    getPageCache().put("submitIsNext", String.valueOf(isNext));
                    getView().showConfirm(String.format(ResManager.loadKDString("%s", "VoucherUtil_0",
                            "ssc-task-formplugin", new Object[0]), voucherMsg),
                            MessageBoxOptions.OKCancel, call);
                    // Returning here skips the submit and the metric below. The flow continues
                    // only through the confirm callback.
                    return;
                }

            }
        }
        //审核不通过  校验决策项、批退原因及分支驳回
        else if ("2".equals(operation)) {
            Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
            // isMustInput holds the inverted flag written by propertyChanged: "0" means the
            // decision item is required and "1" means it is optional. A value of 0 for
            // curdecisionitem_id counts as nothing selected.
            if (StringUtils.equals("0", pageCache.get("isMustInput")) && curDecisionItem == 0L){
                getView().showTipNotification(ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10",
                    "ssc-task-formplugin", new Object[0]));
                return ;
            }

            String withdrawal = (String)model.getValue("withdrawal");
            if (withdrawal != null){
                // Only spaces and line feeds are stripped, so a reason made of just those counts
                // as empty below.
                withdrawal = withdrawal.replaceAll(" +", "")
                        .replaceAll("\n","");
            }
            if (StringUtils.isEmpty(withdrawal)){
                getView().showTipNotification(ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11",
                    "ssc-task-formplugin", new Object[0]));
                return ;
            }
            // A missing assignId becomes 0. If no task is found, the fork-branch rejection check
            // is skipped and the submit goes ahead.
            long assignId = Long.parseLong(getPageCache().get("assignId") == null ? "0"  : getPageCache().get("assignId"));
            TaskInfo task  = WorkflowServiceHelper.findTaskById(assignId);
            if(task != null) {
                WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
                // Inside a fork, rejection is blocked once another branch has already rejected.
                boolean cantReject = wfService.getTaskService().judgeForkTaskCanReject(task.getProcessInstanceId(), task.getTaskDefinitionKey());
                if(cantReject) {
                    getView().showTipNotification(ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。",
                            "TaskApproveFormPlugin_19", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // When doSignOperate returns true, signing is pending. signCallback later resumes the
        // submit using the isNext value saved under submitIsNext.
        if("1".equals(operation)){
            if(!TaskApproveHelper.doSignOperate(getView(),
                    (String) getView().getFormShowParameter().getCustomParam("billnumber"),
                    getPageCache().get("billID"))){
                //不需要进行签署
                taskApproveSubmit(isNext);
            }else{
                // 需要进行签署，在回调中调用审批提交接口
                getPageCache().put("submitIsNext",String.valueOf(isNext));
            }
        }else{
            taskApproveSubmit(isNext);
        }
        // 添加埋点
        Map<String, String> labels = new HashMap<>(2);
        labels.put("taskId", getPageCache().get("taskid"));
        ObserveReporter.record("ssc", null, "ssc_submitTaskApprove",
                new Date(), labels, 1, System.currentTimeMillis() - start);
    }

    /**
     * 作业中心-审批-提交重构
     */
    private void taskApproveSubmit(boolean isNext) {
        IDataModel model = this.getModel();
        Map<String, Object> paramMap = new HashMap<>(16);
        // 获取参数
        Long taskId = getCacheTaskIDLong();
        String operation = (String) model.getValue("operationgroupfield");
        String decisionItem = (String) model.getValue("decisionitem");
        Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
        String opinion = (String) model.getValue("opinion");
        String withdrawal =(String)model.getValue("withdrawal");
        String withdrawalId = getPageCache().get("withdrawal");
        String innerMsg = (String) this.getModel().getValue("innermsg");
        String nodeItemId = getPageCache().get("nodeItemId");
        DynamicObjectCollection pendingopinions = (DynamicObjectCollection) getModel().getValue("pendingopinions");
        // The service receives only the primary keys of the selected pending opinions.
        List<Long> pendingOpinionList = (List<Long>) pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid")).map(p -> (Long)p.getPkValue()).collect(Collectors.toList());
        String pendingopinion = (String) this.getModel().getValue("pendingopinion");
        String rescanOpinion = (String) this.getModel().getValue("rescanopinion");
        paramMap.put("taskId", taskId);
        paramMap.put("operation", operation);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId",currUserId);
        paramMap.put("decisionItem",decisionItem);
        paramMap.put("curDecisionItem", curDecisionItem);
        paramMap.put("opinion", opinion);
        paramMap.put("withdrawal",withdrawal);
        if(StringUtils.isNotEmpty(withdrawalId)){
            // The cached withdrawal ids are a JSON list of longs.
            List<Long> withdrawalIdList = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
            paramMap.put("withdrawalIdList",withdrawalIdList);

        }
        String ignoreIdiConfirm = getPageCache().get("ignoreIdIConfirm");
        if ("1".equals(operation)) {
            DynamicObjectCollection breakRules = (DynamicObjectCollection) this.getModel().getValue("selectsubscorerule");
            List<Long> breaskRuleIds = new ArrayList<>();
            for (DynamicObject dynObj : breakRules) {
                breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
            }
            if (!CollectionUtils.isEmpty(breaskRuleIds)){
                paramMap.put("subScoreRuleList", breaskRuleIds);
            }
            // 查询是否需要电子签名
            TaskBillChildUtil taskBillChildUtil = new TaskBillChildUtil();
            DynamicObject taskBill = taskBillChildUtil.queryOne(Long.parseLong(getPageCache().get("billtypeid")),
                    Long.parseLong(getPageCache().get("tasktypeid")), "iscasign");
            // 已忽略IDI确认或已验签成功时不再签署
            if (!"true".equals(ignoreIdiConfirm) && taskBill.getBoolean("iscasign") && needCheck()) {
                //审批时进行电子签名
                SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this,null,
                        ClientCallback.SignClientType.Secondry,"signForSscApprove");
                // 是否需要进行签署
                boolean signOperateSuccess = TaskApproveHelper.isSignOperateSuccess(getView(),
                        (String) getView().getFormShowParameter().getCustomParam("billnumber"),
                        getPageCache().get("pageID"), signOperate);
                // Signing has started and the submit will resume in signCallback, so nothing is
                // sent to the service yet.
                if (signOperateSuccess) {
                    return;
                }
            }
        }
        paramMap.put("innerMsg", innerMsg);
        paramMap.put("nodeItemId", nodeItemId);
        paramMap.put("reason", pendingopinion);
        paramMap.put("pendingOpinionList", pendingOpinionList);
        paramMap.put("rescanOpinion", rescanOpinion);
        // 传递来源
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        IFormView subView = getSubViewByPageCachePgIDPro();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        // The result tells the service whether a bill operation runs with this approval, and under
        // which operation key.
        Map.Entry<Boolean, String> isInvokeBillOpMap = isInvokeBillOp(operation, false);
        paramMap.put("billOpr", isInvokeBillOpMap.getKey());
        paramMap.put("billOpKey", isInvokeBillOpMap.getValue());
        String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
        if (StringUtils.isNotEmpty(ignoreWarnStr)) {
            // 告警继续传过去
            paramMap.put("ignoreWarn", ignoreWarnStr);
            // Removed once it is read, so an accepted warning applies only to this submission.
            getPageCache().remove("key_billOp_ingoreWarn");
        }
        // 审核通过 传入需要忽略IDI确认的头和行
        if ("1".equals(operation) && StringUtils.isNotEmpty(ignoreIdiConfirm)) {
            paramMap.put("ignoreIdIConfirm", ignoreIdiConfirm);
        }
        DynamicObject billData = getSubViewBilldata();
        // The bill snapshot and the views are handed to the service only for pass and reject.
        if ("1".equals(operation) || "2".equals(operation)) {
            paramMap.put("billData", billData);
            paramMap.put("view", getView());
            paramMap.put("model", getModel());
            paramMap.put("subView", subView);
        }

        // Attachments are collected and saved before the service call, so they are kept even if
        // the submit fails.
        Map<Long, ILocaleString> attMap = getAttachmentInfosAndSave("attachment");
        paramMap.put("attachment", attMap);

        String metadatatType = getPageCache().get("metadatatType");
        // 质询单传递质询回复
        if ("dhc_inquirybill".equals(metadatatType)) {
            // Only inquiry bills carry a question reply. billData must therefore be present for
            // them.
            String questionReply = billData.getString("questionreply");
            paramMap.put("questionReply", questionReply);
        }
        TaskApproveService taskApproveService = new TaskApproveService();
        Map<String, Object> resultMap = taskApproveService.taskApproveSubmit(paramMap);
        String success = (String) resultMap.get("success");
        if("false".equals(success)){ // 失败
            // 对验签成功标识的操作
            this.getPageCache().remove("signSuccess");
            // 处理单据操作结果
            boolean hasShow = showBillOpResult(subView, resultMap);
            if (!hasShow){
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                // An empty msgType is treated like WARN and shown as a non-blocking tip.
                if(StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)){    // 不弹窗
                    this.getView().showTipNotification(msg);
                } else if(MsgTypeEnum.ERROR.getValue().equals(msgType)){
                    this.getView().showErrorNotification(msg);
                } else if(MsgTypeEnum.POP.getValue().equals(msgType)) {
                    // 单据操作校验返回
                    Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
                    if (data != null && data.get("controlStatus") != null) {
                        String controlStatus = (String) data.get("controlStatus");
                        // "confirm" asks the user and returns without an error dialog. Any other
                        // status clears ignoreIdIConfirm. A missing data map or status falls
                        // through to the error message.
                        if("confirm".equals(controlStatus)) {
                            String title = ResManager.loadKDString("有警告消息需要您确认，是否继续",
                                    "TaskApproveFormPlugin_23", "ssc-task-formplugin", new Object[0]);
                            // 弹出确认框，在回调中处理确认结果
                            this.getView().showConfirm(title, msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("idi_batch_confirm", this));
                            return; // 不关闭界面
                        } else {
                            // 清空忽略IDI确认标识
                            this.getPageCache().put("ignoreIdIConfirm", null);
                        }
                    }
                    String errorInfo = ResManager.loadKDString("审核出错","TaskApproveFormPlugin_14",
                            "ssc-task-formplugin", new Object[0]);
                    this.getView().showMessage(errorInfo, msg, MessageTypes.Default);
                }
            }
        } else if("true".equals(success)){ // 成功
            if("1".equals(operation) || "2".equals(operation)) {
                afterApproveSuccess(taskId, operation);
            } else if("3".equals(operation)){    // 挂起
                afterApproveSuccessByOtherOpr(taskId, operation);
            } else if("4".equals(operation)){    // 重新扫描
                // An empty approval opinion is replaced by the rescan opinion before the task
                // message is updated.
                if(opinion.isEmpty()){  // 审批意见为空时使用重新扫描意见
                    opinion = rescanOpinion;
                }
                afterApproveSuccessByOtherOpr(taskId, operation);
                TaskApproveHelper.updateTaskMsg(taskId, opinion, innerMsg, "5");
            }
            if (isNext) {
                IFormView view = this.getView();
                try {
                    TaskApprevalUtil.switchNextTask(view);
                } catch (Exception e) {
                    log.error("任务审批完成，提交并下一条报错", e);
                    view.close();
                }
            } else {
                getView().close();
            }
        }
    }
    /**
     * 签署后回调方法
     * @param evt evt
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        boolean signSuccess = TaskApproveHelper.isSignCallBackSuccess(evt,this.getView());
        // 验签成功后直接提交任务
        if (signSuccess) {
            // Any cached value makes needCheck false. This is what stops taskApproveSubmit from
            // asking for a signature again.
            getPageCache().put("signSuccess", "true");
            // If submitIsNext was never cached, parseBoolean yields false and the form closes
            // after submit instead of moving on.
            boolean next = Boolean.parseBoolean(getPageCache().get("submitIsNext"));
            taskApproveSubmit(next);
        }
    }

    /**
     * 是否需要校验电子签章
     *
     * @return 尚未验签成功时返回 true
     */
    public boolean needCheck() {
        // Only presence is tested, not the value "true".
        String singSuccess = getPageCache().get("signSuccess");
        return null == singSuccess;
    }

    //监听属性的变化
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first changed row is read. Any other entries in the change set are ignored.
        ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        IPageCache pageCache = getPageCache();
        String metadatatType = pageCache.get("metadatatType");
        String taskId = pageCache.get("taskid");
        // This is reloaded on every property change. taskid must be cached and numeric, or
        // parseLong throws.
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass",
                Collections.singletonList(Long.parseLong(taskId)));
        if (StringUtils.equals("operationgroupfield", name)) {//属性名称：审批操作
            setApproveInfoVisible(this.getView(), this.getModel(), true, relationIds);
        } else if(StringUtils.equals("decisionitem", name)) {//属性名称：决策下拉框
            // The decision item and rejection fields are shown only when bd_nopass relations exist
            // for this task and the decision is "2" or "4".
            boolean flag = !CollectionUtils.isEmpty(relationIds) && (StringUtils.equals("2", (String)newValue) || StringUtils.equals("4", (String)newValue)) ;
            this.getView().setVisible(flag, new String[]{"curdecisionitem"});
            this.getView().setVisible(flag, new String[]{"decisionrejection"});
            // The encoding is inverted: "0" marks the decision item as required. doSubmitNew reads
            // it that way, so both places must change together.
            pageCache.put("isMustInput", flag? "0" : "1");
            if(flag) {
                FieldEdit edit = (FieldEdit)this.getControl("curdecisionitem");
                edit.setMustInput(true);
            } else {
                // Hidden fields are cleared so values left over from an earlier decision are not
                // submitted.
                this.getModel().setValue("curdecisionitem", "");
                this.getModel().setValue("decisionrejection", "");
            }
        } else if(StringUtils.equals("opinion", name) && "dhc_inquirybill".equals(metadatatType)) { // 缓存审批意见
            pageCache.put("apprevalmessage_success", newValue.toString());
        } else if(StringUtils.equals("curdecisionitem", name) && newValue != null) {//属性名称：当前决策项
            // 设置决策依据默认值
            this.getView().setVisible(Boolean.TRUE, new String[] {"decisionrejection"});
            setDecisionRejectionDefault(taskId);
        }
        if("dhc_inquirybill".equals(metadatatType)) {
            // Inquiry bills rebuild their view after every property change, not just after the
            // ones handled above.
            initViewOfDhcInquirybill();
        }
    }

}
