package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.ssc.enums.SubScoreRuleTypeEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.task.approveRebuild.helper.BillOperationHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,AfterF7SelectListener,TabSelectListener,SignCallbackLisenter {
	private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

	/**
	 * Copies a snapshot of the task into task_taskhistory with the given state and returns what
	 * SaveServiceHelper saved. Opinion, inner message and withdrawal text come from the form,
	 * while most other fields come from the stored task.
	 */
	private Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state) {
		QFilter fiterTaskId = new QFilter("id", "=", taskId);
		String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag,billid,billlongid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime，sysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info," +
				"consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime,pausewaittime";
		DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[] { fiterTaskId });

		DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
		historyTask.set("sourcetaskid", Long.valueOf(taskId));
		historyTask.set("state", Integer.valueOf(state));
		historyTask.set("billnumber", taskData.get("billnumber"));
		historyTask.set("subject", taskData.get("subject"));
		historyTask.set("innermsg", getModel().getValue("innermsg"));
		String opinion = getModel().getValue("opinion").toString();
		// Stored opinions are capped at 2000 characters, so a 2500-character opinion keeps only
		// its first 2000. The opinion value must be non-null here, because toString is called on
		// it directly.
		historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
		historyTask.set("decisionitem", "3");
		historyTask.set("unpassreasondesc", getModel().getValue("withdrawal"));
		historyTask.set("receivetime", taskData.get("receivetime"));
		historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
		historyTask.set("completetime", new Date());
		historyTask.set("personid", taskData.get("personid"));
		historyTask.set("tasklevelid", taskData.get("tasklevelid"));
		historyTask.set("usergroup", taskData.get("usergroup"));
		historyTask.set("imageok", taskData.get("imageok"));
		historyTask.set("flagmsg", taskData.get("flagmsg"));
		historyTask.set("autoprocess", taskData.get("autoprocess"));
		// This pooltype is fixed rather than copied from the loaded task, and the same holds for
		// decisionitem above.
		historyTask.set("pooltype", Integer.valueOf(2));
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
		historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
		historyTask.set("imagenumber", taskData.get("imagenumber"));
		historyTask.set("iscalculated", "0");
		historyTask.set("assignid", taskData.get("assignid"));
		historyTask.set("orglongnumber", taskData.get("orglongnumber"));
		Long userGroupId = taskData.getLong("usergroup_id");
		Long workgroupId = DataHelper.getWorkgroupId(Long.valueOf(userGroupId));
		historyTask.set("workgroup", workgroupId);

		CalRemainingTime cal = new CalRemainingTime();
		Map<Long, RemainingTimeInfo> calCompletedTimeNoDB = cal
				.calCompletedTimeNoDB(Collections.singletonList(Long.valueOf(taskId)));
		RemainingTimeInfo remainingTimeInfo = (RemainingTimeInfo) calCompletedTimeNoDB.get(Long.valueOf(taskId));
		// When the calculator has no entry for this task, the wait-time and expiry fields on the
		// history record stay unset.
		if (remainingTimeInfo != null) {
			historyTask.set("costwaittime", remainingTimeInfo.getCostWorkTime());
			historyTask.set("resttime", remainingTimeInfo.getReminderTime());
			historyTask.set("waittime", remainingTimeInfo.getWaitTime());
			historyTask.set("expirestate", remainingTimeInfo.getExpireState());
			historyTask.set("firstcostwaittime", remainingTimeInfo.getFirstCostWorkTime());
			historyTask.set("pausewaittime", remainingTimeInfo.getPauseWaitTimes());
		}

		DynamicObject[] hisTasks = { historyTask };
		Object[] result = SaveServiceHelper.save(hisTasks);
		// The state-change history is written only when the save returned a record. It links the
		// live task id to the new history id taken from result[0].
		if (result.length > 0) {
			DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
			TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"),
					((DynamicObject) result[0]).getLong("id"), stateChange, true);
		}
		return result;
	}

	private String getBillNo() {
		String entityName = "task_task";
		// History tasks are looked up in task_taskhistory. An empty string means no row was found.
		if (isHisTask()) {
			entityName = "task_taskhistory";
		}
		long taskId = getCacheTaskIDLong();
		QFilter idFilter = new QFilter("id", "=", Long.valueOf(taskId));
		DynamicObject taskDyo = QueryServiceHelper.queryOne(entityName, "billtype.bindbill.number",
				new QFilter[] { idFilter });
		if (taskDyo != null) {
			return taskDyo.getString("billtype.bindbill.number");
		}
		return "";
	}

	private boolean billRelatedSubScoreRule() {
		String billNum = getBillNo();
		if (StringUtils.isEmpty(billNum)) {
			return false;
		}
		// Only rules of type DEFECT_PASS count. A null or empty reply means the bill has none, and
		// so does an empty bill number.
		List<Long> subScoreRuleIds = (List<Long>) DispatchServiceHelper.invokeBizService("fi", "fircm",
				"ICreditService", "getSubScoreRuleIdsByBillNumAndType",
				new Object[] { billNum, SubScoreRuleTypeEnum.DEFECT_PASS.getValue() });
		if (subScoreRuleIds == null || subScoreRuleIds.size() == 0) {
			return false;
		}
		return true;
	}


	/**
	 * 对专业咨询单据的特殊处理
	 */
	private void initViewOfDhcInquirybill() {
		IFormView view = getView();
		IDataModel model = getModel();
		IFormView subView = getSubViewByPageCachePgID();
		subView.setEnable(Boolean.TRUE, new String[] { "questionreply" });
		inquiryOperationVisible();
		// The opinion is hidden and cleared, so it is also made optional. Otherwise a hidden field
		// would stay mandatory.
		view.setVisible(Boolean.FALSE, new String[] { "selectsubscorerule", "opinion" });
		model.setValue("opinion", "");
		FieldEdit opinionEdit = (FieldEdit) getControl("opinion");
		opinionEdit.setMustInput(false);
		String operation = (String) model.getValue("operationgroupfield");
		// Blank, "2" and "4" are all forced to "1", so an inquiry bill always opens on operation
		// "1".
		if ((StringUtils.isBlank(operation)) || ("2".equals(operation)) || ("4".equals(operation))) {
			model.setValue("operationgroupfield", "1");
			operation = "1";
		}
		if ("1".equals(operation)) {
			setDecisionItemOfDhcInquirybill();
			view.setVisible(Boolean.TRUE, new String[] { "decisionitem" });
			view.setVisible(Boolean.FALSE, new String[] { "withdrawal" });
		}
	}

	/**
	 * 决策项只显示5、6
	 */
	private void setDecisionItemOfDhcInquirybill() {
		ComboProp comboProp = (ComboProp) getModel().getProperty("decisionitem");
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		List<ComboItem> list = new ArrayList();
		for (ValueMapItem comboItem : comboItems) {
			String value = comboItem.getValue();
			LocaleString name = comboItem.getName();
			if (("5".equals(value)) || ("6".equals(value))) {
				ComboItem citem = new ComboItem();
				citem.setValue(value);
				citem.setCaption(name);
				list.add(citem);
			}

		}

		// Items are replaced before the value is checked, so the default "5" is always one of the
		// offered choices.
		ComboEdit com = (ComboEdit) getControl("decisionitem");
		com.setComboItems(list);
		com.setMustInput(true);

		String decisionItemVal = (String) getModel().getValue("decisionitem");
		// Any value other than "5" or "6", including blank, is reset to "5".
		if ((StringUtils.isBlank(decisionItemVal)) || ((!decisionItemVal.equals("5")) && (!decisionItemVal.equals("6"))))
			getModel().setValue("decisionitem", "5");
	}

	/**
	 * 是否专业咨询单据
	 */
	private boolean isDhcInquirybill() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String billNumber = (String) formShowParameter.getCustomParam("billnumber");
		if ("dhc_inquirybill".equals(billNumber)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否从admin入口进入
	 */
	private boolean isFromAdmin() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object valueoffrom = formShowParameter.getCustomParam("from");
		if ("admin".equals(valueoffrom)) {
			return true;
		}
		return false;
	}

	/**
	 * 默认填充审批意见
	 */
	private void setDefaultOpinion(boolean isPassed) {
		String taskId = (String) getPageCache().get("taskid");
		// 得到默认意见
		String approvalMessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), isPassed);
		// 审批意见是否已被填写，没有填写则设置内容
		Object opinion = getModel().getValue("opinion");
		// A default is filled in only when the opinion is empty, so text the user typed is kept.
		// The taskid must be in the page cache, or parseLong throws.
		if (ObjectUtils.isEmpty(opinion)) {
			getModel().setValue("opinion", approvalMessage);
		}
	}


	/**
	 * 处理驳回决策
	 */
	private void openDecisionRejectionDialog() {
		String taskId = (String) getPageCache().get("taskid");
		String decisionValue = getDecisionValue();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_decisionrejection");
		para.getOpenStyle().setShowType(ShowType.Modal);
		// The dialog result comes back through the "reDecisionRejection" close callback. The
		// cached nodeItemId may be null.
		para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
		para.setCustomParam("taskId", taskId);
		para.setCustomParam("decisionValue", decisionValue);
		para.setCustomParam("nodeItemId", getPageCache().get("nodeItemId"));
		getView().showForm(para);
	}

	private String getDecisionValue() {
		DynamicObject curDecisionItem = (DynamicObject) getModel().getValue("curdecisionitem");
		String decisionValue = null;
		// Returns null when no decision item is selected.
		if (curDecisionItem != null) {
			Long decisionId = (Long) getModel().getValue("curdecisionitem_id");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId,"task_decisionitem", "id,decisionvalue");
			decisionValue = dynamicObject.getString("decisionvalue");
		}
		return decisionValue;
	}

	/**
	 * 设置默认驳回信息
	 */
	private void setDecisionRejectionDefault(String taskId) {
		DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingle(taskId, "task_task",
				"billid,assignid,itemid");
		String billId = taskDynObj.getString("billid");
		Long workFlowId = taskDynObj.getLong("assignid");
		String decisionValue = getDecisionValue();
		List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
		// Only the first reject node is used as the default. With no nodes, the field and cached
		// nodeItemId are cleared.
		if (!CollectionUtils.isEmpty(rejectNodeList)) {
			WFRejectNodesModel wfRejectNodesModel = (WFRejectNodesModel) rejectNodeList.get(0);
			this.initDecisionRejection(wfRejectNodesModel.getItemId(), billId, wfRejectNodesModel);
		} else {
			getModel().setValue("decisionrejection", "");
			getPageCache().put("nodeItemId", null);
		}
	}

	/**
	 *  初始化驳回信息
	 */
	private void initDecisionRejection(String itemId, String billId, WFRejectNodesModel wfRejectNodesModel) {
		Map<String, ApprovalRecordItem> latestApprovalRecordMap = WorkflowApproveRecordHelper.getLatestApprovalRecordMap(billId);
		ApprovalRecordItem approvalRecordItem = (ApprovalRecordItem) latestApprovalRecordMap.get(itemId);
		// Preference order: first the latest approval record for the node, shown as
		// "activityName-assignee" with its activity id cached; then the reject node's name with
		// the given item id; otherwise the field and nodeItemId are cleared.
		if (approvalRecordItem != null) {
			String decisionRejection = approvalRecordItem.getActivityName() + "-" + approvalRecordItem.getAssignee();
			getModel().setValue("decisionrejection", decisionRejection);
			getPageCache().put("nodeItemId", approvalRecordItem.getActivityId());
		} else if ((wfRejectNodesModel != null) && (wfRejectNodesModel.getName() != null)) {
			getModel().setValue("decisionrejection", wfRejectNodesModel.getName());
			getPageCache().put("nodeItemId", itemId);
		} else {
			getModel().setValue("decisionrejection", "");
			getPageCache().put("nodeItemId", null);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The mutex is released only for tasks opened from the "my task" pool, marked "1" in the
		// page cache.
		if ("1".equals(this.getPageCache().get("pooltype-mytask"))) {
			String taskid = (String) this.getPageCache().get("taskid");
			MutexCacheHelper.containsMutexCache(taskid);
			MutexCacheHelper.removeMutexCache((String) this.getPageCache().get("taskid"));
		}
	}

	/**
	 *  设置操作按钮可见性
	 */
	private void unfoldOperation(boolean unfold) {
		getView().setVisible(Boolean.valueOf(unfold), new String[] { "op_pending", "op_rescan" });
		getView().setVisible(Boolean.valueOf(unfold), new String[] { "foldapproveop" });
		getView().setVisible(Boolean.valueOf(!unfold), new String[] { "unfoldapproveop" });
		FormShowParameter showParameter = getView().getFormShowParameter();
		Long billTypeId = (Long) showParameter.getCustomParam("billtypeid");
		boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
		// Rescan stays hidden when image display is off for the bill type, even when unfolding.
		if (!displayImage) {
			getView().setVisible(Boolean.valueOf(false), new String[] { "op_rescan" });
		}
        // This runs last so it overrides the visibility set above for inquiry bills.
        if(isDhcInquirybill()){
            inquiryOperationVisible();
        }
	}

	/**
	 * 对专业咨询单据的特殊处理
	 */
	private void inquiryOperationVisible(){
		getView().setVisible(Boolean.FALSE, new String[] { "op_nopass", "op_rescan" });
	}

    /**
     * 提交成功之后调用
     */
	private void afterApproveSuccess(Long taskId, String operation){
        // 查历史任务对象
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(),operation);
        // 积分数据设置
        HashMap<String, String> creditMap = putCreditSubScoreParams(operation);
        // 积分
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }

	/**
	 * 其他操作审批成功之后的处理
	 */
	private void afterApproveSuccessByOtherOpr(Long taskId, String operation) {
	    notEmbedBillSave(false);
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,getCurAssistModelByPgCache(),operation);
    }

    private HashMap<String, String> putCreditSubScoreParams(String operation) {
        HashMap<String, String> creditMap = new HashMap<String, String>();
        // For operation "1", the selected rule ids are serialized as JSON, for example [101,102].
        // The key is left out when no rule is chosen.
        if("1".equals(operation)){
            DynamicObjectCollection breakRules = (DynamicObjectCollection) getModel().getValue("selectsubscorerule");
            List<Long> breaskRuleIds = new ArrayList<>();
            for (DynamicObject dynObj : breakRules) {
                breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
            }
            if(breaskRuleIds.size() > 0){
                creditMap.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
            }
        }else if("2".equals(operation)){
            // For operation "2", the cached withdrawal ids are passed unchanged, which may be
            // null. Any other operation gets an empty map.
            creditMap.put("withdrawalids", getPageCache().get("withdrawal"));
        }
        return creditMap;
    }

    @Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		IDataEntityProperty property = beforeF7SelectEvent.getProperty();
		String name = property.getName();
		switch (name){
		case "pendingopinions":
			PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
			
			Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();
			String taskid = getPageCache().get("taskid");
			Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(
					Collections.singletonList(Long.valueOf(taskid)));
			// Limits pending reasons to the task's first shared-service centre. The sscid list
			// must not be empty.
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));
			
			// All three filters apply together: the id must be in the pending set, pass the
			// base-data filter, and have hidden = "0".
			beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idSet));
			beforeF7SelectEvent.addCustomQFilter(baseDataFilter);
			QFilter hiddenFilter = new QFilter("hidden", "=", "0");
			beforeF7SelectEvent.addCustomQFilter(hiddenFilter);
			break;
			default:
				break;
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

	}

    /**
     * task单审批动作代替bill单操作
     * @return -1 - 不调用单据操作, 0 - 操作失败且已展示结果, 1 - 其他情况
     */
	private int billOprByBeforeTask(String operation){
        String erpNumber = getErpNumberAndCacheBindNum();
        if("KDCC".equalsIgnoreCase(erpNumber)) {
            // 处理KDCC的业务数据：保存业务数据，并根据返回结果展示
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
            IFormView subView = getSubViewByPageCachePgIDPro();
            String subPageId = subView.getPageId();
            Map.Entry<Boolean, String> isInvokeBillOpMap = isInvokeBillOp(operation, false);
            // Returns -1 when isInvokeBillOp says the bill operation should not run. The log
            // records this as unchanged data.
            if (!isInvokeBillOpMap.getKey()) {
                log.info("billOprByBeforeTask()#1. dataChanged = false, operation = {}, don't invoke bill operate.", operation);
                return -1;
            }
            String appId = subView.getServiceAppId(subPageId);
            paramMap.put("subPageId", subPageId);
            paramMap.put("appId", appId);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long taskBillId = (Long) customParams.get("billtypeid");
            Long taskTypeId = (Long) customParams.get("tasktypeid");
            // 获取是否忽略告警，key: key_billOp_ingoreWarn
            String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
            if(StringUtils.isNotEmpty(ignoreWarnStr)) {
                paramMap.put("ignoreWarn", ignoreWarnStr);
                // The ignore-warning flag is used for one call only. It is removed after being
                // read, so a later submit does not carry it over.
                getPageCache().remove("key_billOp_ingoreWarn");
            }
            Map<String, Object> billOpResultMap = BillOperationHelper.saveKDCCBillData(paramMap, taskBillId, taskTypeId,
                    operation);
            // 转化成统一的, null:成功&失败留页
            Map<String, Object> failureResult = BillOperationHelper.tranServiceResultMap(billOpResultMap);
            // A null result means success. A failure that showBillOpResult did not display falls
            // through to 1, the same as success.
            if (failureResult != null) {
                boolean hasShow = showBillOpResult(subView, failureResult);
                if (hasShow) {
                    return 0;
                }
            }
        }
        return 1;
    }


}
