package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.service.WorkFlowFormServiceHelper;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.formplugin.util.TaskApproveFormUtil;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    private void showOpinionF7Form() {
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_appropinions");
        para.setFormId("bos_templatetreelistf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);

        QFilter qFilter = null;
        FormShowParameter thisPara = this.getView().getFormShowParameter();
        // The taskid custom parameter must be present and numeric, or this throws.
        Long taskid = Long.valueOf(thisPara.getCustomParam("taskid").toString());
        DynamicObject taskObj = QueryServiceHelper.queryOne("task_task"
                , "sscid", new QFilter[]{new QFilter("id", "=", taskid)});

        String operation = (String) this.getModel().getValue("operationgroupfield");
        String approvalOperation = "0";
        // Operation "2" (not passed) selects approval operation "1"; every other operation uses
        // "0".
        if (StringUtils.equals("2", operation)) {
            approvalOperation = "1";
        }
        QFilter defaultSelectedFilter = new QFilter("isdisplay", "=", true).and("approvaloperation", "=", approvalOperation);
        QFilter commonFilter = new QFilter("isdisplay", "=", false);
        String sscId = "";
        if (taskObj != null) {
            Long sscid = taskObj.getLong("sscid");
            if (sscid > 0) {
                sscId = String.valueOf(sscid);
                qFilter = new QFilter("sscid", "=", sscid);
                qFilter.and(new QFilter("isleaf", "=", "1"));
                // Opinions with isdisplay false are always listed; those with isdisplay true only
                // when their approval operation matches the current one.
                qFilter.and(commonFilter.or(defaultSelectedFilter));
            }

        }
        ListFilterParameter listFilter = new ListFilterParameter();
        if (qFilter != null) {
            listFilter.setFilter(qFilter);
        } else {
            // Without a usable task or sscid the list is filtered on sscid -1 rather than left
            // unfiltered.
            listFilter.setFilter(new QFilter("sscid", "=", "-1"));
        }
        para.setListFilterParameter(listFilter);
        // Only the exact value "false" turns multi-select off; a missing or different value keeps
        // it on.
        if ("false".equals(TaskParamHelper.getTaskParamByName("enableOpinionMultiSelect"))) {//审批意见是否支持多选
            para.setMultiSelect(false);
        } else {
            para.setMultiSelect(true);
        }
        para.setHasRight(true);
        para.setCustomParam("sscId", sscId);
        CloseCallBack callBack = new CloseCallBack(this, "chooseOpinion");
        para.setCloseCallBack(callBack);
        this.getView().showForm(para);
    }

    /**
     * 按钮点击事件实现
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        // A blank flag or "true" both mean the page is still loading; only another value lets
        // clicks through.
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。", "TaskApprevalPlugin_0", "ssc-task-formplugin", new Object[0]));
        } else {
            String taskId = this.getPageCache().get("taskid");
            // A missing or non-numeric task id becomes -1, so the lookup finds nothing instead of
            // throwing.
            QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "state", new QFilter[]{qFilter});

            // The cancel check runs before the key is examined, so even "close" shows the cancel
            // tip once the task history is cancelled.
            if (null != dynamicObject && dynamicObject.getString("state").equals(TaskStateEnum.CANCEL.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。", "TaskApprevalPlugin_47", "ssc-task-formplugin"));
                return;
            }
            String key = evt.getItemKey();
            if ("close".equals(key)) {
                return;
            }

            // A false result stops the click before any handler runs.
            if (!autoPressMsgCheck(key)) {
                return;
            }
            if ("bar_image".equals(key)) {
                this.viewphoto();
            } else if ("viewflowchart".equals(key)) {
                this.viewflowchart();
            } else if (key.contains("billbar")) {
                this.doBillOpetator(key);
            } else if ("fixdata".equals(key)) {
                this.fixData();
                LogServiceHelper.addLog(this.getView(), ResManager.loadKDString("修复数据", "TaskApproveFormPlugin_9", "ssc-task-formplugin", new Object[0]), "taskId=" + taskId);
            } else if ("btncirculation".equals(key)) {
                showCirculationPage();
            } else if ("circulatelog".equals(key)) {
                showCirculateLog();
            } else if ("btnaddsign".equals(key)) {
                openAssignPage();
            }
        }
    }


    private void openAssignPage() {
        Map<String, Object> customNodeProp = new HashMap<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The custom parameters must hold Long values when present; absent ones default to 0.
        long billTypeId = formShowParameter.getCustomParam("billtypeid") == null ? 0 : (long) formShowParameter.getCustomParam("billtypeid");
        long taskTypeId = formShowParameter.getCustomParam("tasktypeid") == null ? 0 : (long) formShowParameter.getCustomParam("tasktypeid");
        // The cached sscid must be numeric when present; absent means 0.
        long sscId = this.getView().getPageCache().get("sscid") == null ? 0 : Long.parseLong(this.getView().getPageCache().get("sscid"));
        TaskApproveFormUtil.setAllowRejectAndGoBack(customNodeProp, billTypeId, taskTypeId, sscId);

        Map<String, Object> circulateModel = new HashMap<>();
        circulateModel.put("circulateWhenMatch", isAllowCirculate());
        customNodeProp.put("circulateModel", circulateModel);
        TaskApproveFormUtil.setAdvAppScheme(customNodeProp, billTypeId, taskTypeId);
        String assignId = this.getPageCache().get("assignId");
        WorkFlowFormServiceHelper.openAddSignView(assignId, this.getView(), new CloseCallBack(this, "call_back_add_sign"), customNodeProp);
    }

    private boolean isAllowCirculate() {
        String circulate = this.getPageCache().get("isCirculate");
        // Missing or any value other than "true", ignoring case, gives false.
        return Boolean.parseBoolean(circulate);
    }

    private void showCirculateLog() {
        String taskId = this.getPageCache().get("assignId");
        // assignId must be in the page cache and numeric, or this throws.
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(Long.valueOf(taskId));
        para.setFormId("task_taskcirculationlog");
        this.getView().showForm(para);
    }

    /**
     * For an item key such as "billbar1", this reads the cache entries "billbar1_key",
     * "billbar1_number" and "billbar1_toolbar" and replays that click on the embedded bill page.
     */
    private void doBillOpetator(String key) {
        try {
            String billKey = getPageCache().get(key + "_key");
            String billOpetator = getPageCache().get(key + "_number");
            String billToolbar = getPageCache().get(key + "_toolbar");
            String subViewPageID = getPageCache().get("pageID");
            FormView view = (FormView) this.getView();
            String subAppID = view.getServiceAppId(subViewPageID);

            // The cached values are inserted into the JSON without escaping, so they must not
            // contain quotes or backslashes.
            String requestParams = String.format("[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
                    billToolbar,
                    billKey,
                    billOpetator);
            log.info("requestParams:" + requestParams);
            Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction",
                    new Object[]{subViewPageID, requestParams});
            if (resultObject == null) {
                log.error("kd.ssc.task.formplugin.TaskApprevalPlugin#doBillOpetator: result is blank, key=" + key);
                return;
            }

            String result = resultObject.toString();
            log.info("result:" + result);
            // The returned actions are forwarded to the client for the embedded page identified by
            // pageId, so they run there and not on this form.
            List list = (List) SerializationUtils.fromJsonString(result, List.class);
            HashMap<String, Object> arg = new HashMap(2);

            arg.put("pageId", subViewPageID);
            arg.put("actions", list);
            view.getClientProxy().addAction("sendDynamicFormAction", arg);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            getView().showTipNotification(ResManager.loadKDString("单据操作异常，请联系管理员。", "TaskApproveFormPlugin_1", "ssc-task-formplugin", new Object[0]));
        }
    }

    private void nopass() {
        // 如果定义了决策事项的不通过，则进入决策事项处理页面，否则保存并跳转业务目标页面
        String taskId = this.getPageCache().get("taskid");
        // A missing taskid in the page cache makes this throw.
        List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", taskIds);
        if (relationList != null && relationList.size() > 0) {
            this.processDecisionItemData("bd_nopass", false);
            this.getPageCache().put("hasDecision", "true");
        } else {
            // 标记一下，处理人工点击了不通过，但单据保存活动未被触发的情况
            this.getPageCache().put("hasDecision", null);
            // The withdrawal reasons are cached as a JSON list of ids.
            ArrayList<Long> withdrawals = (ArrayList) SerializationUtils.fromJsonStringToList(this.getPageCache().get("withdrawal"), Long.class);
            if (isEmbedBill()) {
                this.embedBillNoPassHandle(withdrawals);
            } else {
                this.nextBillNoPassHandle(0, withdrawals);
            }
        }
    }

    /**
     * 校验是否必填<br/>
     * 1、同意必填意见<br/>
     * 2、不通过必填意见、决策项、批退原因<br/>
     * 3、暂挂  必填暂挂原因<br/>
     * 4、退扫必填退扫原因
     */
    private boolean checkMustRecord(String operation) {
        IPageCache pageCache = this.getPageCache();
        String opinion = (String) this.getModel().getValue("opinion");
        Object pendingopinions = this.getModel().getValue("pendingopinions");
        String rescanopinion = (String) this.getModel().getValue("rescanopinion");
        long curDecisionItem = this.getModel().getDataEntity().getLong("curdecisionitem_id");
        String withdrawal = this.getPageCache().get("withdrawal");
        // Spaces and line breaks are removed so an opinion made only of them counts as empty;
        // opinion and rescanopinion must not be null here.
        opinion = opinion.replaceAll(" +", "").replaceAll("\n", "");
        rescanopinion = rescanopinion.replaceAll(" +", "").replaceAll("\n", "");
        if (withdrawal != null)
            withdrawal = withdrawal.replaceAll(" +", "").replaceAll("\n", "");
        if ("1".equals(operation)) {
            // 询价单不填写同意意见的直接提交
            if (!isDhcInquirybill() && StringUtils.isEmpty(opinion)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入审批意见。", "TaskApprevalPlugin_24", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        } else if ("2".equals(operation)) {
            if (StringUtils.isEmpty(opinion)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入审批意见。", "TaskApprevalPlugin_24", "ssc-task-formplugin", new Object[0]));
                return false;
            } else if (StringUtils.equals("0", pageCache.get("isMustInput"))
                    && 0 == curDecisionItem) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10", "ssc-task-formplugin", new Object[0]));
                return false;
            } else if (StringUtils.isEmpty(withdrawal)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        } else if ("3".equals(operation)) {
            if (pendingopinions == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“暂挂原因”。", "TaskApproveFormPlugin_12", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        } else if ("4".equals(operation)) {
            if (StringUtils.isEmpty(rescanopinion)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“退扫原因”。", "TaskApproveFormPlugin_13", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        }

        // Any operation code other than 1 to 4 needs no field.
        return true;
    }

    private boolean processRet() {
        String taskId = this.getPageCache().get("taskid");
        if (taskId == null) {
            return false;
        } else {
            QFilter idQfilter = new QFilter("id", "=", Long.valueOf(taskId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "state,personid,assignid", new QFilter[]{idQfilter});
            // Only tasks still awaiting audit or waiting for image re-upload can be returned; any
            // other state means someone else already acted.
            Set<String> normalSet = new HashSet<>(Arrays.asList(new String[]{TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()}));
            if (!normalSet.contains(dynamicObject.getString("state"))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成。", "TaskApprevalPlugin_49", "ssc-task-formplugin", new Object[0]));
                return false;
            } else {
                //判断当前用户是否是任务需审批人
                String personId = dynamicObject.getString("personid");
                String userId = RequestContext.get().getUserId();
                // A different current user gets the same message as a state change.
                if (!StringUtils.equals(personId, userId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成。", "TaskApprevalPlugin_49", "ssc-task-formplugin", new Object[0]));
                    return false;
                }
                long workFlowId = dynamicObject.getLong("assignid");

                // 获取专项流程实例及其处理中的节点
                ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
                long instId = parTaskNodeService.getInstIdByTaskId(Long.parseLong(taskId));

                QFilter instIdFilter = new QFilter("instantid", "=", instId);
                QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
                DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{instIdFilter, nodeStateFilter});

                // Only a NumberFormatException is caught here; other exceptions from the node
                // update propagate.
                try {
                    String auditMsg = "";
                    Object opinion = this.getModel().getValue("opinion");
                    if (opinion instanceof String) {
                        auditMsg = (String) opinion;
                    }
                    // -> 更改专项节点任务(状态，处理人等)
                    ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterRtnBack(Long.valueOf(taskId), auditMsg);
                } catch (NumberFormatException e) {
                    log.error("TaskApprevalPlugin.processRet: 退回共享 -> 更改节点审批信息异常", e);
                    return false;
                }

                // This runs after the node update above, so returning false here leaves that
                // update in place.
                List<Long> taskIds = this.getStartInstTaskId(instId);
                if (CollectionUtils.isEmpty(taskIds)) {
                    return false;
                }

                boolean retSucessFlag = true;
                Object[] keys = new Object[0];
                // 当前任务的处理
                if (!taskList.isEmpty()) {
                    // All writes in this block share one transaction; any Throwable inside marks
                    // it for rollback, so the unpass reason, node changes, instance status and
                    // initial message are kept or dropped together.
                    TXHandle h = TX.required(this.getClass().getName() + "processRet");
                    Throwable primaryError = null;

                    try {
                        try {
                            ArrayList<Long> withdrawals = (ArrayList) SerializationUtils.fromJsonStringToList(this.getPageCache().get("withdrawal"), Long.class);
                            this.saveUnpassReason(withdrawals);
                            keys = this.processCurTask(taskId, taskList);
                            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
                            dyo.set("id", Long.valueOf(instId));
                            dyo.set("ptendtime", new Date());
                            dyo.set("ptstatus", Integer.valueOf(FlowInstEnum.REPULSE.getValue()));
                            SaveServiceHelper.update(new DynamicObject[]{dyo});
                            // Start-node tasks may be active or already finished, so both task
                            // tables are read and merged before use.
                            QFilter qFilter = new QFilter("sourcetaskid", "in", taskIds);
                            DynamicObjectCollection taskHistCollection = QueryServiceHelper.query("task_taskhistory", "tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter});
                            DynamicObjectCollection allTaskCollection = QueryServiceHelper.query("task_task", "tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter});
                            if (!CollectionUtils.isEmpty(taskHistCollection)) {
                                allTaskCollection.addAll(taskHistCollection);
                            }

                            if (CollectionUtils.isEmpty(allTaskCollection)) {
                                throw new Exception(ResManager.loadKDString("通过开始节点获取历史任务失败。", "TaskApproveFormPlugin_16", "ssc-task-formplugin", new Object[0]));
                            }

                            // Task types come from every merged row, but bill type and bill id
                            // come from the first row only, so all start-node tasks are expected
                            // to share one bill.
                            Long[] taskTypeIds = new Long[allTaskCollection.size()];
                            for (int i = 0; i < allTaskCollection.size(); i++) {
                                taskTypeIds[i] = ((DynamicObject) allTaskCollection.get(i)).getLong("tasktypeid");
                            }
                            long billTypeID = ((DynamicObject) allTaskCollection.get(0)).getLong("billtype");
                            String billID = ((DynamicObject) allTaskCollection.get(0)).getString("billid");
                            new CreateParTaskByWorkFlow().publishInialMessage(billID, billTypeID, taskTypeIds, workFlowId);
                        } catch (Throwable e) {
                            h.markRollback();
                            log.error("kd.ssc.task.formplugin.TaskApprevalPlugin.processRet:退回共享审核出错", e);
                            retSucessFlag = false;
                            return retSucessFlag;
                        }
                    } catch (Throwable ex) {
                        // Only a Throwable escaping the inner handler reaches here; it is kept so
                        // a failure from close is attached to it as suppressed instead of
                        // replacing it.
                        primaryError = ex;
                        throw ex;
                    } finally {
                        if (h != null) {
                            if (primaryError != null) {
                                try {
                                    h.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                h.close();
                            }
                        }

                    }
                }

                if (retSucessFlag) {
                    // Writing the workflow-task relation is best effort; a failure is only logged
                    // and does not change the success result.
                    try {
                        if (keys != null && keys.length > 0) {
                            // Only the first key is used, and only when it is a DynamicObject.
                            Object key = keys[0];
                            if (key instanceof DynamicObject) {
                                DynamicObject taskHis = (DynamicObject) key;
                                TaskApprevalUtil.insertWFTask(taskHis);
                            }
                        }
                    } catch (Exception e) {
                        log.error("记录流程任务关系表失败：{}" + e.getMessage());
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("退回成功", "TaskApprevalPlugin_48", "ssc-task-formplugin", new Object[0]));
                    this.getView().close();
                }

                return true;
            }
        }
    }


}
