package kd.ssc.task.formplugin;
import java.util.ArrayList;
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
import kd.bos.entity.IFrameMessage;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * 任务执行表单插件
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,
        AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {

    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * Handles a reject. When decision item "4" is chosen and rescanning is allowed, it rescans the
     * image first. Any rescan failure or missing image record stops here, before the reject is
     * applied.
     */
    private void processDecisionItemData(String operationKey, boolean isCanRescan) {
        // 审批的时候
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        long itemId = getModel().getDataEntity().getLong("curdecisionitem_id");
        String opinion = (String) this.getModel().getValue("opinion");
        String innermsg = (String) this.getModel().getValue("innermsg");
        String decisionitem = getPageCache().get("decisionitem");
        String returnReason = (String) getModel().getValue("withdrawal");
        ArrayList<Long> withdrawals = (ArrayList) SerializationUtils.fromJsonStringToList(this.getPageCache().get("withdrawal"), Long.class);
        // Caches the current decision item id for later steps.
        getPageCache().put("ssc_decisionitem_id", String.valueOf(itemId));
        if ("bd_nopass".equalsIgnoreCase(operationKey)) { // 审批拒绝
            if ("4".equals(decisionitem) && isCanRescan) {
                try {
                    if (imageInfoInside == null) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18", "ssc-task-formplugin",
                                                new Object[0]));
                        return;
                    }
                    String imageNumber = imageInfoInside.getImageNo();
                    SscImageServiceHelper.rescan(imageNumber, billid, returnReason);
                    // The order is: rescan, record the "5" state change, update the image account
                    // to "3", then update the task message.
                    this.insertStateChange(opinion, innermsg, "5");
                    SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "3");
                    this.updateTaskMsg(opinion, innermsg, "5");
                } catch (Exception e) {
                    log.error("退扫出错：" + e.getMessage(), e);
                    this.getView()
                            .showErrorNotification(
                                    String.format(
                                            ResManager.loadKDString("退扫出错。出错原因：“%s”。", "TaskApprevalPlugin_22", "ssc-task-formplugin",
                                                    new Object[0]),
                                            e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
                    return;
                }
            }
            // An embedded bill and a normal bill take separate reject paths. Both receive the
            // withdrawal ids from the page cache.
            if (isEmbedBill()) {
                embedBillNoPassHandle(withdrawals);
            } else {
                nextBillNoPassHandle(itemId, withdrawals);
            }
        }
    }

    /**
     * 暂挂
     */
    private boolean pendBillData() {
        List<Long> selectedRowIds = getSelectedRowIDs();
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。", "TaskApprevalPlugin_23", "ssc-task-formplugin",
                            new Object[0]));
            getView().getPageCache().put("submitResult", "false");
            return false;
        }

        // A result of 0 stops pending before the task state changes.
        int billOprSuccess = billOprByBeforeTask("3");
        if (billOprSuccess == 0) {
            return false;
        }

        // The task state is changed to pending before the save, and the view closes only after
        // both have run.
        processPauseOrCancel(selectedRowIds, true);
        doSave(false);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin", new Object[0]));
        this.getView().close();
        return true;
    }

    /**
     * The list always holds exactly one id, the task cached under "taskid".
     */
    private List<Long> getSelectedRowIDs() {
        List<Long> selectedRowIds = new ArrayList<>();
        long taskId = getCacheTaskIDLong();
        selectedRowIds.add(taskId);
        return selectedRowIds;
    }

    private long getCacheTaskIDLong() {
        String taskID = getPageCache().get("taskid");
        // Throws NumberFormatException if "taskid" is not cached.
        return Long.parseLong(taskID);
    }

    private String getSelectRowDataState() {
        long taskId = getCacheTaskIDLong();
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskId, "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        String state = curTask.getString("state");
        return state;
    }

    private DynamicObject getSelectRowData() {
        long taskId = getCacheTaskIDLong();
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskId, "task_task", "id,billid,state");
        return curTask;
    }

    /**
     * 修复数据
     */
    private void fixData() {
        if (isEmbedBill()) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("嵌入单据暂不支持修复数据。", "TaskApproveFormPlugin_8", "ssc-task-formplugin",
                                    new Object[0]));
            return;
        }
        IFormView subView = getSubViewByPageCachePgID();
        Map<String, String> map = new HashMap<>();
        map.put("billtypeid", this.getPageCache().get("billtypeid"));
        map.put("billTypeKey", this.getPageCache().get("metadatatType"));
        map.put("billid", this.getPageCache().get("billID"));
        map.put("taskID", this.getPageCache().get("taskid"));
        map.put("opinion", (String) this.getModel().getValue("opinion"));
        map.put("fixdata", "true");
        map.put("erpNumber", this.getErpNumberAndCacheBindNum());
        String personid = this.getPageCache().get("personid") == null
                ? (String) this.getView().getFormShowParameter().getCustomParam("state")
                : this.getPageCache().get("personid");
        map.put("personid", personid);
        map.put("state", (String) this.getView().getFormShowParameter().getCustomParam("state"));
        // Throws NullPointerException if the "tasktypeid" custom parameter is absent.
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        DynamicObject billData = getSubViewBilldata();
        // Fixing data reuses the pass path, with "fixdata" set to "true" in the map.
        TaskApprevalUtil.updateStateAndRecord("bar_pass", billData, map, this.getView(), this.getModel(), subView);
    }

    /**
     * 显示任务传阅界面
     */
    private void showCirculationPage() {
        HashMap<String, Object> customParams = new HashMap<>();
        // The circulation form receives the cached "assignId" under the key "taskid".
        customParams.put("taskid", Long.parseLong(getPageCache().get("assignId")));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin", new Object[0]));
        para.setCustomParams(customParams);

        // The close callback is identified by "showCirculationPage", so the callback handler must
        // match on that id.
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
        getView().showForm(para);
    }

    /**
     * 需要控制审批意见必录的按钮
     */
    private boolean autoPressMsgCheck(String key) {
        // Matching is by substring of this comma-joined list, not by whole key, so an empty key
        // also requires an opinion. An opinion that is only whitespace counts as missing.
        if ("bar_pass,bd_nopass,bar_repulse,bar_pending,bar_return,bar_returnboth".indexOf(key) > -1) {
            String opinion = (String) this.getModel().getValue("opinion");
            if (opinion == null || opinion.trim().length() == 0) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请录入审批意见。", "TaskApprevalPlugin_24", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the approval, either through the embedded iframe or through the task service, and then
     * stores the check-point info. Returns false if either step reports failure. A metric is
     * recorded in every case.
     */
    private boolean doSave(boolean billOpr) {
        long start = System.currentTimeMillis();
        boolean saveResult = false;
        try {
            Long taskId = getCacheTaskIDLong();
            // An embedded bill is saved only by posting a message to the iframe, and no result is
            // read back. So the check-point step below runs whatever the iframe does.
            if (isEmbedBill()) {
                embedBillSave();

            } else {
                boolean saveSuccess = notEmbedBillSave(billOpr);
                if (!saveSuccess) {
                    return false;
                }

            }
            Map<String, Object> resultMap = TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(), null);
            String success = (String) resultMap.get("success");
            if ("false".equals(success)) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                // An empty or WARN message type shows a tip, and ERROR shows an error. Any other
                // type shows nothing but still returns false.
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    this.getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    this.getView().showErrorNotification(msg);
                }
                return false;
            }
            saveResult = true;
            return true;
        } finally {
            // This runs on every exit, including early returns and exceptions. success stays false
            // unless the code above reached the end, and the duration is the elapsed milliseconds
            // since start.
            Map<String, String> labels = new HashMap<>(2);
            labels.put("taskId", getPageCache().get("taskid"));
            labels.put("success", String.valueOf(saveResult));
            ObserveReporter.record("ssc", null, "ssc_saveTaskApprove", new Date(), labels, 1L, System.currentTimeMillis() - start);
        }
    }

    private void embedBillSave() {
        IFrame iframe = (IFrame) getControl("iframeap");
        IFrameMessage msg = new IFrameMessage("kdcc_bill_save", "*", getView().getPageId());
        iframe.postMessage(msg);
    }

    /**
     * Builds the parameter map from the form and page cache, then calls
     * ITaskService.taskApproveBySave. Returns false and shows the service message when the
     * result's success is "false".
     */
    private boolean notEmbedBillSave(boolean billOpr) {
        long taskId = Long.parseLong(this.getPageCache().get("taskid"));
        String opinion = (String) this.getModel().getValue("opinion");
        String approveOp = (String) this.getModel().getValue("operationgroupfield");
        if ("1".equals(approveOp)) {
            this.getPageCache().put("apprevalmessage_success", opinion);
        } else if ("2".equals(approveOp)) {
            this.getPageCache().put("apprevalmessage_fail", opinion);
        }
        String innerMsg = (String) this.getModel().getValue("innermsg");
        String decisionItem = (String) this.getModel().getValue("decisionitem");
        Long curDecisionItem = (Long) this.getModel().getValue("curdecisionitem_id");
        String nodeItemId = getPageCache().get("nodeItemId");
        String withdrawal = (String) this.getModel().getValue("withdrawal");
        String withdrawalId = getPageCache().get("withdrawal");
        List<Long> withdrawalIdList = new ArrayList<>();
        if (StringUtils.isNotEmpty(withdrawalId)) {
            withdrawalIdList = SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
        }

        DynamicObjectCollection pendingopinions = (DynamicObjectCollection) this.getModel().getValue("pendingopinions");
        // Each pending-opinion row contributes the primary key of its fbasedataid base data.
        List<Long> pendingOpinionList = pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid"))
                .map(p -> (Long) p.getPkValue()).collect(Collectors.toList());

        String pendingopinion = (String) this.getModel().getValue("pendingopinion");

        String rescanOpinion = (String) this.getModel().getValue("rescanopinion");

        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("taskId", taskId);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        // For approveOp "3" the opinion and attachments are left out of the request.
        if (!"3".equals(approveOp)) {
            paramMap.put("opinion", opinion);
            Map<Long, ILocaleString> attMap = getAttachmentInfosAndSave("attachment");
            paramMap.put("attachment", attMap);
        }
        paramMap.put("innerMsg", innerMsg);
        paramMap.put("approveOp", approveOp);
        paramMap.put("decisionItem", decisionItem);
        paramMap.put("curDecisionItem", curDecisionItem);
        paramMap.put("nodeItemId", nodeItemId);
        paramMap.put("withdrawal", withdrawal);
        paramMap.put("pendingopinion", pendingopinion);
        paramMap.put("pendingOpinionList", pendingOpinionList);
        paramMap.put("rescanOpinion", rescanOpinion);
        paramMap.put("withdrawalIdList", withdrawalIdList);
        // Marks this save as coming from the approval form.
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        IFormView subView = getSubViewByPageCachePgID();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);

        // Bill-operation data is sent only when the caller asks for it. Otherwise billOpr is false
        // and the key is empty.
        if (billOpr) {
            Map.Entry<Boolean, String> isInvokeBillOpMap = isInvokeBillOp("7", true);
            paramMap.put("billOpr", isInvokeBillOpMap.getKey());
            paramMap.put("billOpKey", isInvokeBillOpMap.getValue());
        } else {
            paramMap.put("billOpr", false);
            paramMap.put("billOpKey", "");
        }
        String ignoreWarnStr = this.getPageCache().get("key_billOp_ingoreWarn");
        // The ignore-warn flag is removed once it is sent, so it applies to a single
        // bill-operation save. Without billOpr it stays cached.
        if (billOpr && StringUtils.isNotEmpty(ignoreWarnStr)) {
            paramMap.put("ignoreWarn", ignoreWarnStr);
            this.getPageCache().remove("key_billOp_ingoreWarn");
        }
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "taskApproveBySave", new Object[]{paramMap});
        String success = (String) resultMap.get("success");
        if ("false".equals(success)) {
            // showBillOpResult may already have displayed the outcome on the sub-view. The plain
            // message is shown only when it has not.
            boolean hasShow = showBillOpResult(subView, resultMap);
            if (!hasShow) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                if (StringUtils.isEmpty(msgType) || (MsgTypeEnum.WARN.getValue()).equals(msgType)) {
                    this.getView().showTipNotification(msg);
                } else if ((MsgTypeEnum.ERROR.getValue()).equals(msgType)) {
                    this.getView().showErrorNotification(msg);
                }
            }
            return false;
        }
        return true;
    }

    private IFormView getSubViewByPageCachePgID() {
        IFormView subView = this.getView().getViewNoPlugin(getPageCache().get("pageID"));
        return subView;
    }

    /**
     * Unlike getSubViewByPageCachePgID, this variant never returns null. If the bill sub-view is
     * not loaded yet, it throws a KDBizException with code "500".
     */
    private IFormView getSubViewByPageCachePgIDPro() {
        IFormView subView = getSubViewByPageCachePgID();
        if (subView != null) {
            return subView;
        }
        log.info("共享审批界面获取子页面为null，缓存的pageID为：" + this.getPageCache().get("pageID"));
        ErrorCode code = new ErrorCode("500", ResManager.loadKDString("单据视图模型未加载完成，请稍后重试。", "TaskApproveFormPlugin_17",
                "ssc-task-formplugin", new Object[0]));
        throw new KDBizException(code); // 子页面是null
    }

    private DynamicObject getSubViewBilldata() {
        IFormView subView = getSubViewByPageCachePgIDPro();
        return subView.getModel().getDataEntity(true);
    }

    /**
     * 查看流程图
     */
    private void viewflowchart() {
        if (isEmbedBill()) {
            openEmbBillFlowChart();
        } else {
            openNoEmbBillFlowChart();
        }
    }

    private void openEmbBillFlowChart() {
        String url = getEmbWFCharUrl();
        openUrlByNewWindow(url);
    }

    /**
     * If there is no parent view, the URL opens through the bill sub-view.
     */
    private void openUrlByNewWindow(String url) {
        IFormView parentView = this.getView();
        IFormView subView = getSubViewByPageCachePgID();
        if (parentView == null) {
            subView.openUrl(url);
        } else {
            parentView.openUrl(url);
        }
    }

    private String getEmbWFCharUrl() {
        String pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype");
        // If "pooltype" is absent, "pooltype-mytask" is read instead. Only the COMPLETE pool
        // counts as history.
        if (pooltype == null) {
            pooltype = (String) this.getView().getFormShowParameter()
                    .getCustomParam("pooltype-mytask");
        }
        boolean isHis = false;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equalsIgnoreCase(pooltype)) { // 历史任务
            isHis = true;
        }
        TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl taskID:" + getCacheTaskIDLong() + ";isHis:" + isHis);
        String url = taskFacade.getEmbedWFUrl(getCacheTaskIDLong(), isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl end");
        return url;
    }

    @SuppressWarnings("deprecation")
    private void openNoEmbBillFlowChart() {
        DynamicObject billData = getSubViewBilldata();
        IFormView subView = getSubViewByPageCachePgID();
        // EAS bills use their own flowchart helper. Other ERPs use the workflow service with the
        // sub-view bill's id.
        if (getErpNumberAndCacheBindNum().equalsIgnoreCase("EAS")) {
            ViewFlowchartUtil.viewFlowchart(log, subView, getPageCache().get("billID"), this.getView());
        } else {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billData.get("id"));
        }
    }

    private boolean isEmbedBill() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing "isembed" parameter means the bill is not embedded.
        Boolean isembed = formShowParameter.getCustomParam("isembed") == null ? Boolean.FALSE
                : (Boolean) formShowParameter.getCustomParam("isembed");
        return isembed;
    }

    private void processPauseOrCancel(List<Long> selectedRowIds, boolean isPending) {
        TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
        Map<String, Object> extendMap = new HashMap<>();
        // The pending opinion is sent as the message only when pending. The internal message is
        // always sent.
        if (isPending) {
            extendMap.put("message", getModel().getValue("pendingopinion"));
        }
        extendMap.put("innermsg", getModel().getValue("innermsg"));
        taskPauseOrCancel.changeTaskState(selectedRowIds, extendMap, isPending);
    }

    /**
     * Returns the external ERP number in lower case. The first call reads it from the task bill
     * type and caches it together with the bind bill number; later calls return the cached value
     * without querying.
     */
    public String getErpNumberAndCacheBindNum() {
        String erpNumber = getPageCache().get("erpNumber");
        if (getPageCache().get("erpNumber") != null) {
            return erpNumber;
        }
        String billtypeidStr = getPageCache().get("billtypeid");
        long billtypeid = Long.parseLong(billtypeidStr);
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number,bindbill.number",
                new QFilter[]{new QFilter("id", "=", billtypeid)});
        erpNumber = (String) billType.get("externalerp.number");
        String bindbillNumber = (String) billType.get("bindbill.number");
        // The value is stored in lower case, which is why callers compare it with
        // equalsIgnoreCase, as with "EAS" in openNoEmbBillFlowChart.
        getPageCache().put("erpNumber", erpNumber.toLowerCase());
        getPageCache().put("bindbillNumber", bindbillNumber);
        return erpNumber.toLowerCase();
    }
}
