package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;

public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("chooseOpinion".equals(closedCallBackEvent.getActionId())) {
            final Object rtnData = closedCallBackEvent.getReturnData();
            if (rtnData instanceof ListSelectedRowCollection) {
                final ListSelectedRowCollection rtnCollection = (ListSelectedRowCollection) rtnData;
                // The chosen opinion is also cached under the pass or fail key of the current
                // operation group ("1" or "2"). Any other group only updates the field.
                final String opinion = this.getOpinions(rtnCollection);
                this.getModel().setValue("opinion", opinion);
                final String operation = (String) this.getModel().getValue("operationgroupfield");
                if ("1".equals(operation)) {
                    this.getPageCache().put("apprevalmessage_success", opinion);
                } else if ("2".equals(operation)) {
                    this.getPageCache().put("apprevalmessage_fail", opinion);
                }
            }
        } else if ("reWithdrawal".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            List<Long> withdrawalids = null;
            final Object returnData = closedCallBackEvent.getReturnData();
            final WithdrawalSelectorUtil withdrawalSelectorUtil = new WithdrawalSelectorUtil();
            String withdrawal;
            // The selector returns either the selected rows or a map holding "withdrawalids". Both
            // forms end up as the same id list.
            if (returnData instanceof ListSelectedRowCollection) {
                final ListSelectedRowCollection withdrawalidList = (ListSelectedRowCollection) returnData;
                withdrawalids = withdrawalidList.stream().map(value -> (Long) value.getPrimaryKeyValue()).collect(Collectors.toList());
                withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
            } else {
                final Map<String, Object> ret = (Map<String, Object>) returnData;
                withdrawalids = (List<Long>) ret.get("withdrawalids");
                withdrawal = withdrawalSelectorUtil.transformWithdrawal(withdrawalids);
            }
            this.getModel().setValue("withdrawal", withdrawal);
            // Stored as JSON. putCreditSubScoreParams sends it as "withdrawalids" on a bd_nopass
            // audit.
            this.getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawalids));
        } else if ("reRescan".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            final Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            final List<Long> rescanids = (List<Long>) ret.get("rescanids");
            final RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();
            final String rescan = rescanSelectorUtil.transformRescan(rescanids);
            this.getModel().setValue("rescanopinion", rescan);
            this.getPageCache().put("rescanopinion", SerializationUtils.toJsonString(rescanids));
        } else if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // Return data is a JSON string. nodeItemId is cached and later sent as "itemId" by
            // auditHandle.
            final String jsonString = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(jsonString)) {
                final Map returnDataMap = JSON.parseObject(jsonString, Map.class);
                final String nodeItemId = (String) returnDataMap.get("nodeItemId");
                final String nodeShowName = (String) returnDataMap.get("nodeShowName");
                this.getPageCache().put("nodeItemId", nodeItemId);
                this.getModel().setValue("decisionrejection", nodeShowName);
            }
        } else if ("showCirculationPage".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            final Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin", new Object[0]), returnData));
            }
        } else if ("call_back_add_sign".equals(closedCallBackEvent.getActionId())) {
            final Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (ret != null) {
                final String addSignType = (String) ret.get("addsigntype");
                // The view is closed only when the add-sign succeeded and its type is "1". Other
                // results leave the page open with no message.
                if ("addsignsucces".equals(ret.get("addsignsucces")) && "1".equals(addSignType)) {
                   this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("加签成功。", "TaskApproveFormPlugin_20", "ssc-task-formplugin", new Object[0]));
                    this.getView().close();
                }
            }
        }
    }

    /**
     * Joins the opinion texts of the selected rows. Two texts "A" and "B" give "1. A\n2. B". A
     * single text is returned without a number, and no rows give "".
     */
    private String getOpinions(final ListSelectedRowCollection rtnCollection) {
        final StringBuilder opinionBuilder = new StringBuilder();
        final List<Long> pkidList = new ArrayList<Long>(rtnCollection.size());
        for (ListSelectedRow row : rtnCollection) {
            Object pkValue = row.getPrimaryKeyValue();
            // Only Long keys go into the id filter; rows with any other key type are dropped.
            if(pkValue instanceof Long) {
                pkidList.add((Long) pkValue);
            }
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkidList)};
        String selectField = "opinions";
        DynamicObjectCollection opinionCollection = QueryServiceHelper.query("task_appropinions", selectField, qFilters);
        int opSize = opinionCollection.size();
        if (opSize > 1) {
            int i = 1;
            for (final DynamicObject dyo : opinionCollection) {
                final Object opinionTmp = dyo.get("opinions");
                if (opinionTmp instanceof String) {
                    opinionBuilder.append(i).append(". ");
                    opinionBuilder.append((String) opinionTmp);
                    // Compared against the row count rather than the appended count, so a final
                    // row without a text leaves a trailing newline.
                    if (i < opSize) {
                        opinionBuilder.append('\n');
                    }
                    ++i;
                }
            }
        } else if (opSize == 1) {
            final Object opinionTmp = opinionCollection.get(0).get("opinions");
            if (opinionTmp instanceof String) {
                opinionBuilder.append((String) opinionTmp);
            }
        }
        return opinionBuilder.toString();
    }

    //保存打回原因后，通知嵌入单据不通过
    public void embedBillNoPassHandle(final List<Long> withdrawalids) {
        this.saveUnpassReason(withdrawalids);
        this.embedBillNoPass();
    }

    /**
     * The decision item id is cached before auditHandle runs, because auditHandle reads
     * "ssc_decisionitem_id" from the page cache.
     */
    public void nextBillNoPassHandle(final long decisionItemId, final List<Long> withdrawalids) {
        this.getPageCache().put("ssc_decisionitem_id", String.valueOf(decisionItemId));
        this.saveUnpassReason(withdrawalids);
        DynamicObject billData = getSubViewBilldata();
        this.auditHandle("bd_nopass", billData);
    }

    /**
     * Clears the task's earlier send-back reasons first, so the two saves below replace them
     * rather than add to them. Needs "taskid" in the page cache; parseLong throws
     * NumberFormatException if it is absent.
     */
    private void saveUnpassReason(final List<Long> pkList) {
        WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
        long taskid = Long.parseLong(getPageCache().get("taskid"));
        //删除当前节点打回原因的历史记录
        utils.deleteTaskWithdrawalUnpassById(taskid);
        utils.saveTaskWithdrawalUnpass(pkList, taskid);
        utils.saveTaskUnpass(pkList, taskid);
    }

    private String getBindBillById() {
        String bindbill_num = this.getPageCache().get("bindbillNumber");
        return bindbill_num;

    }

    private void updateTaskMsg(final String opinion, final String msg, final String operation) {
        final Long taskid = Long.valueOf(this.getPageCache().get("taskid"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(taskid, "task_task", "id,state,apprevalmessage,innerMsg");
        // Operation "5" moves the task to RESCAN. Every other operation sets it back to
        // TO_BE_AUDIT.
        if (operation.equals("5")) {
            obj.set("state", TaskStateEnum.RESCAN.getValue());
        } else {
            obj.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        obj.set("innerMsg", msg);
        obj.set("apprevalmessage", opinion);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private void insertStateChange(final String rescanmsg, final String innermsg, final String operation) {
        final Long taskid = Long.valueOf(this.getPageCache().get("taskid"));
        insertStateChangeFUT(rescanmsg, innermsg, operation, taskid);
    }

    /**
     * Writes one task_statechange row for the task, stamped with the current user and time.
     */
    public void insertStateChangeFUT(final String rescanmsg, final String innermsg, final String operation, final Long taskid) {
        final DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskid, "task_task", "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        final long billtypeid = curTask.getLong("billtype.id");
        final long tasktypeid = curTask.getLong("tasktypeid.id");
        final String billId = curTask.getString("billid");
        final Timestamp changetime = new Timestamp(System.currentTimeMillis());
        final long operatorid = Long.parseLong(RequestContext.get().getUserId());
        final ORM orm = ORM.create();
        final DynamicObject stateChangeobj = orm.newDynamicObject("task_statechange");
        stateChangeobj.set("innermsg", innermsg);
        stateChangeobj.set("message", rescanmsg);
        stateChangeobj.set("operatorid", operatorid);
        stateChangeobj.set("operation", operation);
        stateChangeobj.set("changetime", changetime);
        stateChangeobj.set("jobid", taskid);
        stateChangeobj.set("tasktype", tasktypeid);
        stateChangeobj.set("billtype", billtypeid);
        // "5" records TO_BE_AUDIT to RESCAN and "20" records the reverse. Any other operation
        // inserts the row without old or new states.
        if ("5".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.RESCAN.getValue());
        } else if ("20".equals(operation)) {
            stateChangeobj.set("oldjobstate", TaskStateEnum.RESCAN.getValue());
            stateChangeobj.set("newjobstate", TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        stateChangeobj.set("billid", billId);
        orm.insert(stateChangeobj);
    }

    //子页面与父页面业务单据交互时需要进行事件监听进行数据交互(自定义控件触发的审核操作事件)
    @Override
    public void customEvent(final CustomEventArgs e) {
        // Events from these two controls are handled elsewhere and are ignored here, whatever
        // their case.
        final List<String> keys = Arrays.asList("attachment_custom_ctrl", "customcontrolap");
        for (final String key : keys) {
            if (key.equalsIgnoreCase(e.getKey())) {
                return;
            }
        }
        try {
            //子页面调用父页面上的业务处理逻辑(自定义控件触发的审核操作事件)
            if (!StringUtils.isEmail(e.getEventArgs())) {
                // The event args are JSON whose "content" names the operation. "kdcc-nopass" and
                // "kdcc-repulse" both lead to the same not-pass audit.
                final Map<String, Object> extParamMap = (Map<String, Object>) SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
                final String operKey = extParamMap.get("content") == null ? null : extParamMap.get("content").toString();
                if ("kdcc-audit".equalsIgnoreCase(operKey)) {
                    this.embedBillAuditSscHandle();
                } else if ("kdcc-nopass".equalsIgnoreCase(operKey)) {
                    this.embedBillNoPassHandle();
                } else if ("kdcc-repulse".equalsIgnoreCase(operKey)) {
                    this.embedBillNoPassHandle();
                }
            }
        } catch (Exception ex) {
            log.error("kd.ssc.task.formplugin.TaskApproveFormPlugin.customEvent", ex);
        }
    }

    private void embedBillNoPassHandle() {
        this.auditHandle("bd_nopass", null);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        final String callBackId = m.getCallBackId();
        final MessageBoxResult callBackRes = m.getResult();
        if ("passReminder".equals(callBackId)) {
            if (callBackRes == MessageBoxResult.Yes) {
                //嵌入业务单据的提交逻辑
                if (this.isEmbedBill()) {
                    //嵌入业务单据审核方法
                    this.embedBillAudit();
                } else {
                    //非嵌入单据直接审核通过
                    this.nextBillAudit();
                }
            }
        } else if ("submited".equals(callBackId)) {
            if (callBackRes == MessageBoxResult.Yes) {
                //嵌入业务单据审核方法
                if (this.isEmbedBill()) {
                    this.auditPass0();
                } else {
                    final String submitIsNext = this.getPageCache().get("submitIsNext");
                    final boolean isNext = Boolean.parseBoolean(submitIsNext);
                    //是否存在签署印章
                    boolean hasSucSign = TaskApproveHelper.doSignOperate(getView(), (String) getView().getFormShowParameter().getCustomParam("billnumber"), getPageCache().get("billID"));


                    if(!hasSucSign){
                        this.taskApproveSubmit(isNext);
                    }
                }
            }
        } else if ("callBackId_billOp".equals(callBackId)) {
            if (callBackRes == MessageBoxResult.Yes || callBackRes == MessageBoxResult.OK) {
                this.confirmAction4BillOpWarn();
            }
        }
         else if ("nopass".equals(callBackId)) {
            // Only decision items "3" and "4" can report success. For "1" and "2" isSuccess stays
            // false, so the next task is not opened.
            String decisionItem = (String) getModel().getValue("decisionitem");
            boolean isSuccess = false;
            //提交
            switch (decisionItem) {
                case "1":
                case "2":
                    this.nopass();
                    break;
                case "3":
                    isSuccess = this.processRet();
                    break;
                case "4":
                    isSuccess = this.returnboth();
                    break;
                default:
                	break;
            }
            final String hasDecision = this.getPageCache().get("hasDecision");
            final boolean isNext = Boolean.parseBoolean(this.getPageCache().get("isNext"));
            //提交成功后才继续处理下一个任务
            if(isNext && isSuccess && (getView().getPageCache().get("submitResult") == null) && hasDecision == null){
                String taskId = this.getPageCache().get("taskid");
                String poolType = this.getPageCache().get("pooltype");
                String poolTask = this.getPageCache().get("pooltype-mytask");
                String selectProperties = "id,personid,sscid,receivetime,state";
                DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId), "task_task", selectProperties);
                // If the task is no longer in task_task, it is looked up in task_taskhistory by
                // its source task id.
                if (curtask == null) {
                    QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
                    curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties, new QFilter[] { idFilter });
                }
                String sourcePageId = getView().getPageCache().get("sourcePageId");
                TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask, sourcePageId);
            }
        } else if (!"schemaResultShow".equals(callBackId) && "idi_batch_confirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(callBackRes)) {
                // The flag is put in the page cache before resubmitting, so the submit path can
                // see that the batch prompt was confirmed.
                getPageCache().put("ignoreIdIConfirm", "true");

                boolean next = Boolean.parseBoolean(getPageCache().get("submitIsNext"));
                this.taskApproveSubmit(next);
            }
        }
    }

    private void embedBillAudit() {
        this.postEmbedBillMsg("kdcc_bill_audit");
    }

    private void postEmbedBillMsg(final String msgKey) {
        final IFrame frame = (IFrame) (Object) this.getControl("iframeap");
        // Posted with target origin "*" and this view's page id, so the embedded page receives it
        // whatever its origin.
        final IFrameMessage msg = new IFrameMessage(msgKey, "*", this.getView().getPageId());
        frame.postMessage(msg);
    }

    //通知嵌入单据不通过
    private void embedBillNoPass() {
        this.postEmbedBillMsg("kdcc_bill_nopass");
    }

    //嵌入的单据单击审核通过
    private void embedBillAuditSscHandle() {
        this.auditHandle("bar_pass", null);
    }

    //未经嵌入的业务单据直接单击审核通过
    private void nextBillAudit() {
        IFormView subView = this.getSubViewByPageCachePgID();
        DynamicObject billData = subView.getModel().getDataEntity(true);
        //问题回复字段非空校验
        String formName = billData.getDataEntityType().getName();
        // Inquiry bills need a non-blank question reply before passing. Their decision item is
        // cached because auditHandle reads "decisionitem" from the page cache.
        if ("dhc_inquirybill".equals(formName)) {
            String questionReply = billData.getString("questionreply");
            if (org.apache.commons.lang3.StringUtils.isBlank(questionReply)) {
                this.getView().showTipNotification(ResManager.loadKDString("问题回复不能为空。", "TaskApproveFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                return;
            }
            String decisionItem = (String) getModel().getValue("decisionitem");
            this.getPageCache().put("decisionitem", decisionItem);
        }
        this.auditHandle("bar_pass", billData);
    }

    //审核操作处理逻辑
    private void auditHandle(final String key, final DynamicObject billData) {
        final Map<String, String> map = new HashMap<String, String>();
        boolean flag = false;
        map.put("billtypeid", this.getPageCache().get("billtypeid"));
        map.put("billTypeKey", this.getPageCache().get("metadatatType"));
        map.put("billid", this.getPageCache().get("billID"));
        map.put("taskID", this.getPageCache().get("taskid"));
        map.put("opinion", (String) this.getModel().getValue("opinion"));
        map.put("withdrawal", (String) this.getModel().getValue("withdrawal"));
        map.put("innermsg", (String) this.getModel().getValue("innermsg"));
        map.put("isEmbed", this.isEmbedBill() + "");
        map.put("erpNumber", this.getErpNumberAndCacheBindNum());
        map.put("personid", this.getPageCache().get("personid"));
        map.put("state", this.getView().getFormShowParameter().getCustomParam("state"));
        // "tasktypeid" must be present as a custom parameter; toString on a missing one throws
        // NullPointerException.
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        map.put("decisionitem", this.getPageCache().get("decisionitem"));
        map.put("decisionitemid", this.getPageCache().get("ssc_decisionitem_id"));
        map.put("itemId", this.getPageCache().get("nodeItemId"));
        this.putCreditSubScoreParams(key, map);
        final IFormView subView = this.getSubViewByPageCachePgID();
        final String formId = this.getView().getFormShowParameter().getFormId();
        // Only the task_approval_spilt1 form passes true to the approve operation.
        if ("task_approval_spilt1".equals(formId)) {
            flag = true;
        }
        //审核操作
        TaskApprevalUtil.doApproveOperation(key, billData, map, this.getView(), this.getModel(), subView, flag);
    }

    /**
     * Adds parameters that depend on the key. "bar_pass" adds the selected credit sub-score rules
     * and "bd_nopass" adds the cached send-back ids. Other keys add nothing.
     */
    private void putCreditSubScoreParams(final String key, final Map<String, String> map) {
        switch (key) {
            case "bar_pass": {
                //保存本次选择的信用子分类
                final DynamicObjectCollection breakRules = (DynamicObjectCollection) this.getModel().getValue("selectsubscorerule");
                final List<Long> breaskRuleIds = new ArrayList<Long>();
                for (final DynamicObject dynObj : breakRules) {
                    breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
                }
                // "subscorerule" is left out of the map when no rule is selected, rather than sent
                // as an empty list.
                if (breaskRuleIds.size() > 0) {
                    map.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
                }
                break;
            }
            case "bd_nopass": {
                // Null when no send-back reason was chosen in this page.
                map.put("withdrawalids", this.getPageCache().get("withdrawal"));
                break;
            }
            default:
            	break;
        }
    }
    
}
