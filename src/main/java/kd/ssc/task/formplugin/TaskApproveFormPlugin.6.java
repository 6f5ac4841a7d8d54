package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.ssc.enums.ApprovePageModeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.approve.ImportConfirmReasonHandler;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.image.SscImageServiceUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A cached billID marks this page as already set up, so re-entering this event skips all
        // the parameter reading, queries and view opening below.
        if (this.getPageCache().get("billID") == null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billID = (String) formShowParameter.getCustomParam("billid");
            String imageNumber = (String) formShowParameter.getCustomParam("imageNumber");
            String metadatatType = (String) formShowParameter.getCustomParam("billnumber");
            String billNumber = (String) formShowParameter.getCustomParam("sourcebillnumber");
            String bindform = (String) formShowParameter.getCustomParam("bindform");
            String approveop = (String) formShowParameter.getCustomParam("approveop");// 操作组（同意、拒绝……）

            boolean disableBillType = false;
            // A bindform parameter locks the bill type. Without one, the billnumber parameter is
            // used as the form to bind.
            if (StringUtils.isNotEmpty(bindform)) {
                disableBillType = true;
            } else {
                bindform = metadatatType;
            }
            Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");// 任务类型
            Long taskid = (Long) formShowParameter.getCustomParam("taskid");// 任务id
            String bizdata = (String) formShowParameter.getCustomParam("bizdata");// 业务数据
            Long billtypeid = (Long) formShowParameter.getCustomParam("billtypeid");// 单据类型
            boolean isembed = formShowParameter.getCustomParam("isembed") == null ? false : (Boolean) formShowParameter.getCustomParam("isembed");// 是否嵌入
            String state = (String) formShowParameter.getCustomParam("state");// 审核状态
            String pooltype = (String) formShowParameter.getCustomParam("pooltype");
            String pooltype_mytask = (String) formShowParameter.getCustomParam("pooltype-mytask");
            // sscid is read as text and later parsed with Long.parseLong. A missing parameter
            // becomes the text "null" and fails that parse, so the caller must always pass a
            // numeric sscid.
            String sscid = formShowParameter.getCustomParam("sscid") + "";
            String unpassreasondata = (String) formShowParameter.getCustomParam("unpassreasondata");
            String sourcePageId = (String) formShowParameter.getCustomParam("sourcePageId");// 源页面id

            this.getPageCache().put("state", state);
            this.getPageCache().put("billID", billID);
            this.getPageCache().put("metadatatType", metadatatType);
            this.getPageCache().put("bindform", bindform);
            // taskid, billtypeid and tasktypeid must be passed as Longs; a missing one makes
            // toString throw here.
            this.getPageCache().put("taskid", taskid.toString());
            this.getPageCache().put("billtypeid", billtypeid.toString());
            this.getPageCache().put("tasktypeid", tasktypeid.toString());
            this.getPageCache().put("imageNumber", imageNumber);
            this.getPageCache().put("sscid", sscid);
            this.getPageCache().put("pooltype", pooltype);
            this.getPageCache().put("pooltype-mytask", pooltype_mytask);
            // withdrawal is cached only for a non-empty reason, but pending and rescan always get
            // the same value, even null.
            if (StringUtils.isNotEmpty(unpassreasondata)) {
                this.getPageCache().put("withdrawal", unpassreasondata);
            }
            this.getPageCache().put("pending", unpassreasondata);
            this.getPageCache().put("rescan", unpassreasondata);
            this.getPageCache().put("sourcePageId", sourcePageId);

            setEmbedViewVisible();

            setAuditButtonVisble(formShowParameter, state, pooltype);

            // 根据配置项判断什么形式的创建页面

            ApprovePageModeEnum approvePageMode = TaskApproveUtil.getApprovePageMode(Long.parseLong(sscid));
            // The page mode is applied before the operation setup, because the agree branch reads
            // "curMode" from the page cache to decide whether the confirmed panel may show.
            switchApprovePageMode(approvePageMode);

            setApproveopVisibleAndEnable(approveop, formShowParameter, state, pooltype, taskid);
            setBillToolbar(billtypeid, tasktypeid);

            boolean flag = openBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, isembed, billNumber, disableBillType);
            // If the bill view is not opened, attachments, the inquiry handling, automatic image
            // opening and the task mutex are all skipped.
            if (!flag) {
                return;
            }
            setApprovalHandleMsg(formShowParameter);
            initAttachments(taskid, pooltype);

            // 询价单特殊处理
            if ("dhc_inquirybill".equals(metadatatType)) {
                initViewOfDhcInquirybill();
            }

            // 查询任务所属共享中心，自动打开影像
            QFilter qFilter = new QFilter("id", "=", taskid);
            // The task is looked up in the live table first, then in history. If it is in neither,
            // image opening and the mutex are skipped.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "sscid", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "sscid", new QFilter[]{qFilter});
            }
            if (dynamicObject == null) {
                return;
            }
            String billType = (String) formShowParameter.getCustomParam("billtype");
            Long sscId = dynamicObject.getLong("sscid");
            boolean fromMyTask = false;
            String myTaskPoolType = (String) formShowParameter.getCustomParam("pooltype-mytask");
            // Any non-empty my-task pool type counts as coming from my task, but only "1" takes
            // the mutex below.
            if (StringUtils.isNotEmpty(myTaskPoolType)) {
                fromMyTask = true;
            }
            autoOpenImage(billID, billType, sscId, billtypeid, fromMyTask);
            // The mutex is keyed by the current user id and holds this task id.
            if ("1".equals(pooltype_mytask)) {
                String pk = String.valueOf(RequestContext.get().getCurrUserId());
                MutexCacheHelper.putMutexCache(pk, taskid.toString());
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The elapsed time is reported in finally, so the open-page metric is recorded in
        // milliseconds even when binding throws.
        long start = System.currentTimeMillis();
        try {
            super.afterBindData(e);
            // 初始化表单默认不展开操作按钮
            unfoldOperation(false);
        } finally {
            Map<String, String> labels = new HashMap<>(1);
            labels.put("taskId", this.getPageCache().get("taskid"));
            ObserveReporter.record("ssc", null, "ssc_openTaskApprove", new Date(), labels, 1L, System.currentTimeMillis() - start);
        }
    }

    /**
     * 设置可以提供方案操作可见并可用
     */
    private void setApproveopVisibleAndEnable(String approveop, FormShowParameter formShowParameter, String state, String pooltype, Long taskid) {
        boolean isFromMytask = false;
        if (StringUtils.isNotEmpty((CharSequence) formShowParameter.getCustomParam("pooltype-mytask"))) {
            isFromMytask = true;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        setApproveInfo(formShowParameter, model);
        setOpVisible(approveop, state, pooltype, view, model);
        setApproveInfoVisible(state, pooltype, view, model, isFromMytask);

    }

    /**
     * 设置审核决策项，过滤隐藏项
     *
     * @param processRet 打回流程节点决策项是否显示
     */
    private void setDecisionItem(boolean processRet) {

        // 设置决策项.下拉列表值，剔除不可用和隐藏的项
        ComboProp comboProp = (ComboProp) this.getModel().getProperty("decisionitem");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList<>();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long billtypeid = (Long) showParameter.getCustomParam("billtypeid");
        boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billtypeid);
        for (ValueMapItem comboItem : comboItems) {
            String value = comboItem.getValue();
            LocaleString name = comboItem.getName();
            boolean itemVisible = comboItem.isItemVisible();
            // 5、6 不显示；3 取决于 processRet；4 取决于单据类型的影像显示控制
            boolean isItemAvailable = !"5".equals(value) && !"6".equals(value) && (!"3".equals(value) || processRet) && (!"4".equals(value) || displayImage);
            if (isItemAvailable && itemVisible) {
                ComboItem citem = new ComboItem();
                citem.setValue(value);
                citem.setCaption(name);
                list.add(citem);
            }
        }
        ComboEdit com = (ComboEdit) getControl("decisionitem");
        com.setComboItems(list);
        String decisionItemVal = (String) this.getModel().getValue("decisionitem");
        // Item 4 is filtered out when image display is off, so a preselected 4 would point at a
        // missing option; it falls back to 2.
        if ("4".equals(decisionItemVal) && !displayImage) {
            this.getModel().setValue("decisionitem", "2");
        }
    }

    @SuppressWarnings("unchecked")
    private void setApproveInfo(FormShowParameter formShowParameter, IDataModel model) {
        Object decisionitem = formShowParameter.getCustomParam("decisionitem");
        Object approveop = formShowParameter.getCustomParam("approveop");
        Object pendingopinion = formShowParameter.getCustomParam("pendingopinion");
        List<Map<String, Object>> pendingopinions = (List<Map<String, Object>>) formShowParameter.getCustomParam("pendingopinions");
        Object rescanopinion = formShowParameter.getCustomParam("rescanopinion");
        Object unpassreasondesc = formShowParameter.getCustomParam("unpassreasondesc");
        if (StringUtils.isNotBlank(approveop)) {
            model.setValue("operationgroupfield", approveop);
        }
        if (StringUtils.isNotBlank(decisionitem)) {
            model.setValue("decisionitem", decisionitem);
            // Only decisions 2 and 4 load the task. The task must exist in the live or history
            // table chosen by isHisTask, because a null result would fail on the next line.
            if ("2".equals(decisionitem) || "4".equals(decisionitem)) {
                String entityName = "task_task";
                if (isHisTask()) {
                    entityName = "task_taskhistory";
                }
                DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingleFromCache(formShowParameter.getCustomParam("taskid"), entityName, "decisionitemnew.id,assignid,billid,itemid");
                model.setValue("curdecisionitem", taskDynObj.getLong("decisionitemnew.id"));
                loadHisDecisionRejection(taskDynObj);
            }

        }
        if (StringUtils.isNotBlank(unpassreasondesc)) {
            model.setValue("withdrawal", unpassreasondesc);
        }
        // pendingopinion and rescanopinion are written even when null, which clears any earlier
        // value.
        model.setValue("pendingopinion", pendingopinion);
        if (pendingopinions != null && !pendingopinions.isEmpty()) {
            // Each entry must hold a map under "fbasedataid" with an "id" key; the ids become the
            // values of the multi-select field.
            Object[] fbasedataids = pendingopinions.stream().map(p -> (Map<String, Object>) p.get("fbasedataid")).map(p -> p.get("id")).toArray();
            model.setValue("pendingopinions", fbasedataids);
        }
        model.setValue("rescanopinion", rescanopinion);
    }

    private void loadHisDecisionRejection(DynamicObject taskDynObj) {
        Long workFlowId = taskDynObj.getLong("assignid");
        Long decisionId = taskDynObj.getLong("decisionitemnew.id");
        // Zero means no decision is recorded, so there is nothing to load reject nodes for.
        if (decisionId == 0) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem","id,decisionvalue");
        String decisionValue = dynamicObject.getString("decisionvalue");
        String billId = taskDynObj.getString("billid");
        String itemId = taskDynObj.getString("itemid");
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        // With reject nodes, only the first node whose item id equals the task's item id is
        // initialized, and if none match nothing is. With no reject nodes at all, initialization
        // still runs with a null node. A null item id never matches.
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                if (itemId == null || !itemId.equals(wfRejectNodesModel.getItemId())) {
                    continue;
                }
                // 初始化打回节点
                initDecisionRejection(itemId, billId, wfRejectNodesModel);
                return;
            }
        } else {
            initDecisionRejection(itemId, billId, null);
        }
    }

    /**
     * The four-argument overload reads state and pool type from the page cache. A null relation
     * list makes it query the related decision items itself.
     */
    private void setApproveInfoVisible(String state, String pooltype, IFormView view, IDataModel model, boolean isFromMytask) {
        setApproveInfoVisible(view, model, isFromMytask, null);
    }

    /**
     * 设置同意提交拒绝操作信息的可视化
     */
    private void setApproveInfoVisible(IFormView view, IDataModel model, boolean isFromMytask, List<Long> relationIds) {
        String state = (String) view.getPageCache().get("state");
        String poolType = (String) view.getPageCache().get("pooltype");
        IFormView assistView = getCurAssistViewByPgCache();
        // 默认隐藏待确认面板
        view.setVisible(Boolean.FALSE, new String[]{"flex_confirmed"});
        String operation = (String) model.getValue("operationgroupfield");
        // The rescan and pause states are checked before the operation value, so a task in either
        // state never shows the agree, reject, hold or rescan layouts.
        if (TaskStateEnum.RESCAN.getValue().equals(state)) {// 重新扫描
            view.setVisible(Boolean.FALSE, new String[]{"operation", "opinion", "decisionitem", "withdrawal", "innermsg", "pendingopinion", "pendingopinions", "rescanopinion", "selectbreakrule", "selectsubscorerule", "save", "submit", "submitandnext", "cancelpending", "curdecisionitem", "attachment", "decisionrejection", "flex_importconfirmreason"});
            view.setEnable(Boolean.FALSE, new String[]{"rescanopinion"});
            view.setVisible(Boolean.TRUE, new String[]{"rescanopinion"});
            view.setVisible(isFromMytask, new String[]{"cancelrescan"});
            // 校验点面板不可用
            assistView.setEnable(Boolean.FALSE, new String[]{"checkpointpanelap"});
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {// 暂停中
            // 设置需要隐藏
            view.setVisible(Boolean.FALSE, new String[]{"operation", "opinion", "decisionitem", "withdrawal", "innermsg", "rescanopinion", "selectbreakrule", "selectsubscorerule", "save", "submit", "submitandnext", "cancelrescan", "curdecisionitem", "attachment", "decisionrejection", "flex_importconfirmreason"});
            // 设置需要禁用并可见
            view.setEnable(Boolean.FALSE, new String[]{"pendingopinion", "pendingopinions"});
            view.setVisible(Boolean.TRUE, new String[]{"pendingopinion", "cancelpending", "pendingopinions"});
            // 校验点面板不可用
            assistView.setEnable(Boolean.FALSE, new String[]{"checkpointpanelap"});
        } else if ("1".equals(operation)) {//提同意
            // 设置文本内容
            model.setValue("opinion", this.getPageCache().get("apprevalmessage_success"));
            // 设置需要不可见
            view.setVisible(Boolean.FALSE, new String[]{"decisionitem", "withdrawal", "pendingopinion", "pendingopinions", "rescanopinion", "cancelpending", "cancelrescan", "curdecisionitem", "decisionrejection"});
            // 设置需要可见
            view.setVisible(Boolean.TRUE, new String[]{"opinion", "innermsg", "save", "submit", "submitandnext", "operation", "attachment"});
            //导入确认原因按钮可见判断
            ImportConfirmReasonHandler importHandler = new ImportConfirmReasonHandler();
            // An unparsable or missing sscid becomes 0 for the import-button check.
            Long sscId = NumberUtils.toLong(getPageCache().get("sscid"), 0);
            getView().setVisible(importHandler.shouldShowImportButton(operation, sscId), "flex_importconfirmreason");
            // 校验点面板可用
            assistView.setEnable(Boolean.TRUE, new String[]{"checkpointpanelap"});
            String approvePageMode = this.getPageCache().get("curMode");
            if (ApprovePageModeEnum.TAB_MODE.getValue().equals(approvePageMode)) {
                boolean isHide = getIsHideCheckPoint();
                if (!isHide) {
                    view.setVisible(Boolean.TRUE, new String[]{"flex_confirmed"});
                }
            }
            view.setEnable(Boolean.TRUE, new String[]{"rescanopinion", "pendingopinion", "pendingopinions"});
            setSubScoreRuleVisiable(view);
            FormShowParameter showParam = getView().getFormShowParameter();
            String poolType_Mytask = (String) showParam.getCustomParam("pooltype-mytask");
            boolean isQualityTask = "task_quality_docheck".equals(showParam.getFormId()) ||
                    "task_quality_dorectify".equals(showParam.getFormId()) ||
                    "task_quality_doreview".equals(showParam.getFormId());
            boolean isCompletMyTask = StringUtils.isNotEmpty(poolType_Mytask)
                    && "2".equals(poolType_Mytask);
            // 非质检任务且非已完成的我的任务，或询价单时，隐藏打破规则选择
            if (!isQualityTask && !isCompletMyTask || isDhcInquirybill()) {
                view.setVisible(Boolean.FALSE, new String[]{"selectbreakrule"});
            }
            //设置预置意见
            setDefaultOpinion(true);
        } else if ("2".equals(operation)) {//提拒绝
            // 设置文本内容
            model.setValue("opinion", this.getPageCache().get("apprevalmessage_fail"));
            // 设置需要不可见
            view.setVisible(Boolean.FALSE, new String[]{"pendingopinion", "pendingopinions", "rescanopinion", "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan"});
            // 设置需要可见
            view.setVisible(Boolean.TRUE, new String[]{"opinion", "decisionitem", "withdrawal", "innermsg", "save", "submit", "submitandnext", "attachment"});
            // 校验点面板可用
            assistView.setEnable(Boolean.TRUE, new String[]{"checkpointpanelap"});
            ImportConfirmReasonHandler importHandler = new ImportConfirmReasonHandler();
            Long sscId = NumberUtils.toLong(getPageCache().get("sscid"), 0);
            getView().setVisible(importHandler.shouldShowImportButton(operation, sscId), "flex_importconfirmreason");
            //设置预置意见
            setDefaultOpinion(false);

            String taskId = this.getPageCache().get("taskid");
            boolean isShowDecisionItem = false;
            // decisionitem must already have a value here, because toString on null throws.
            String decisionItem = model.getValue("decisionitem").toString();
            boolean con1 = StringUtils.equals("2", decisionItem) || StringUtils.equals("4", decisionItem);
            // In the completed pool, the current decision item shows only if one is already
            // stored. Otherwise it shows when task-related "bd_nopass" decision items exist, and
            // they are queried only if the caller passed none.
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                isShowDecisionItem = con1 && model.getValue("curdecisionitem") != null;
            } else {
                if (con1) {
                    // 未传入关联决策项时查询
                    if (CollectionUtils.isEmpty(relationIds)) {
                        relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", Collections.singletonList(Long.parseLong(taskId)));
                    }
                    isShowDecisionItem = !CollectionUtils.isEmpty(relationIds);
                }
            }
            getView().setVisible(isShowDecisionItem, "curdecisionitem");
            getView().setVisible(Boolean.FALSE, new String[]{"decisionrejection"});
            if (model.getValue("curdecisionitem") != null) {
                getView().setVisible(Boolean.TRUE, new String[]{"decisionrejection"});
            }

            // The flag is "0" when the current decision item is shown and made mandatory, and "1"
            // otherwise.
            this.getPageCache().put("isMustInput", isShowDecisionItem ? "0" : "1");
            if (isShowDecisionItem) {
                FieldEdit edit = (FieldEdit) getControl("curdecisionitem");
                edit.setMustInput(true);
            }
        } else if ("3".equals(operation)) {//暂挂
            // 设置需要不可见
            view.setVisible(Boolean.FALSE, new String[]{"opinion", "decisionitem", "withdrawal", "innermsg", "rescanopinion", "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan", "curdecisionitem", "decisionrejection", "flex_importconfirmreason"});
            // 设置需要可见
            view.setVisible(Boolean.TRUE, new String[]{"pendingopinion", "pendingopinions", "save", "submit", "submitandnext", "attac", "attachment"});
        } else if ("4".equals(operation)) {//重新扫描
            // 设置需要不可见
            view.setVisible(Boolean.FALSE, new String[]{"opinion", "decisionitem", "withdrawal", "innermsg", "pendingopinion", "pendingopinions", "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan", "curdecisionitem", "attachment", "decisionrejection", "flex_importconfirmreason"});
            // 设置需要可见
            view.setVisible(Boolean.TRUE, new String[]{"rescanopinion", "save", "submit", "submitandnext"});
        }
        // This runs after every branch above and overrides it: outside "my task", or in the
        // completed pool, the page is read-only whatever the operation.
        if (!isFromMytask
                || TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            view.setVisible(Boolean.FALSE, new String[]{"buttongroup", "attachment", "flex_importconfirmreason"});
            view.setEnable(Boolean.FALSE, new String[]{"operation", "flexpanelap20", "nexttask"});
        }
        // The checkpoint panel changes were made on the assist view, so its actions are sent
        // explicitly.
        this.getView().sendFormAction(assistView);
    }

    /**
     * 该方案是否挂了分数规则
     */
    private void setSubScoreRuleVisiable(IFormView view) {
        boolean isHisTask = isHisTask();
        long taskId = getCacheTaskIDLong();
        Boolean openCreditControl;
        if (isHisTask) {
            // 是否开启信用控制
            openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByHisTask(taskId);
        } else {
            // 是否开启信用控制
            DynamicObject taskInfo = TaskCreditHelper.getTaskInfo(taskId);
            openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByTaskId(taskInfo);
        }
        // A null result is treated as credit control being on, so the sub-score rule then depends
        // only on the bill's rule link.
        if (openCreditControl == null || openCreditControl) {
            boolean relatedSubScoreRule = billRelatedSubScoreRule();
            view.setVisible(relatedSubScoreRule, new String[]{"selectsubscorerule"});
        } else {
            view.setVisible(false, new String[]{"selectsubscorerule"});
        }
    }

    /**
     * 设置操作选项
     */
    private void setOpVisible(String approveop, String state, String pooltype, IFormView view, IDataModel model) {
        // Order matters here. A passed or not-passed task state overrides approveop. approveop 1
        // to 4 in turn outranks the rescan and pause states, which only hide the operation group
        // when no approveop was given.
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) { // 审核通过
            model.setValue("operationgroupfield", "1");
        } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) { // 审核不通过
            model.setValue("operationgroupfield", "2");
        } else if ("1".equals(approveop)) {
            model.setValue("operationgroupfield", "1");
        } else if ("2".equals(approveop)) {
            model.setValue("operationgroupfield", "2");
        } else if ("3".equals(approveop)) {
            model.setValue("operationgroupfield", "3");
        } else if ("4".equals(approveop)) {
            model.setValue("operationgroupfield", "4");
        } else if (TaskStateEnum.RESCAN.getValue().equals(state)) {// 重新扫描
            view.setVisible(Boolean.FALSE, new String[]{"operation"});
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {// 暂停中
            view.setVisible(Boolean.FALSE, new String[]{"operation"});
        }
    }
}
