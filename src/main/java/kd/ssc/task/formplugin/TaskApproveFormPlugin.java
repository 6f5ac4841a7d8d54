package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.util.RescanSelectorUtil;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 任务审核插件。
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,
		AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {

	private static final Log log = LogFactory.getLog(kd.ssc.task.formplugin.TaskApproveFormPlugin.class);

	private static final String OPERATIONKEY_PASS = "bar_pass";
	private static final String OPERATIONKEY_NOPASS = "bd_nopass";
	private static final String OPERATIONKEY_REBACK = "bar_repulse_mytask";
	private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";
	private static final String FORM_APPROVALPENDING = "task_approvalpending";
	private static final String FORM_APPROVALRESCAN = "task_approvalrescan";
	private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
	private static final String CACHE_SSC_DECISION_ID = "ssc_decisionitem_id";
	private static final String CBK_CHOSE_OPINION = "chooseOpinion";
	private static final String SELECTBREAKRULE = "selectbreakrule";
	private static final String TASK_QUALITY_DOCHECK = "task_quality_docheck";
	private static final String TASK_QUALITY_DORECTITY = "task_quality_dorectify";
	private static final String TASK_QUALITY_DOREVIEW = "task_quality_doreview";
	/**
	 * As named, "0" marks must-input and "1" marks not must-input.
	 */
	private static final String FIELD_ISMUSTINPUT = "isMustInput";
	private static final String IS_MUSTINPUT = "0";
	private static final String IS_NOT_MUSTINPUT = "1";
	private static final String DECISION_REJECTION = "decisionrejection";

	//单据操作区域标签。
	private static final String LABEL_FOLD_OP = "foldapproveop";
	private static final String LABEL_UNFOLD_OP = "unfoldapproveop";

	private static final String TAB_MODE = "tabmode";
	/**
	 * 辅助区域的tab。
	 */
	private static final String TABMODE_ASSIST = "tabmode_assist";
	/**
	 * Tab模式页的id。
	 */
	private static final String TAB_MODE_PAGEID="tabmodePageID";
	/**
	 * 侧边常驻模式的辅助面板id
	 */
	private static final String RESIDENT_MODE_ASSIST = "splitpanelap2";
	/**
	 * 侧边辅助页面id
	 */
	private static final String RESIDENT_MODE_PAGEID="residentPageID";
	/**
	 * 检查点面板
	 */
	private static final String FLE_CHECK_POINT = "checkpointpanelap";


	/**
	 * 检查点已确认面板。
	 */
	private static final String FLE_CONFIRMED = "flex_confirmed";

	/**
	 * 审核分割容器。
	 */
	private static final String CONTAINER_AUDIT = "auditsplitcontainer";

	//页面缓存的参数
	private static final String KEY_CLICKKEY = "key_clickKey";
	private static final String KEY_BILLOP_INGOREWARN="key_billOp_ingoreWarn";
	private static final String CALLBACKID_BILLOP = "callBackId_billOp";
	private static final String CALL_BACK_ADD_SIGN = "call_back_add_sign";
	public static final String IGNORE_IDI_CONFIRM = "ignoreIdIConfirm";
	private static final String FLEX_IMPORT_CONFIRM_REASON = "flex_importconfirmreason";
	private static final String CALLBACK_IDI_BATCH_CONFIRM = "idi_batch_confirm";

	/**
	 * 注册控件事件
	 */
	@Override
	public void registerListener(EventObject evt) {
		//根据任务id查出审批结果自由项
		long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
		// Bill info and the decision item ids are loaded once, when listeners are registered. The
		// F7 filter below reuses these values and does not query them again on each open.
		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(taskId));
		List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, Collections.singletonList(taskId));
		//根据审批结果自由项联动单据类型自由项
		BasedataEdit curDecisionItem = this.getControl("curdecisionitem");
		curDecisionItem.addBeforeF7SelectListener(event -> {
			// When no decision items are related to the task, no filter is added and the F7 list
			// opens unfiltered. Only in the non-empty case is the first "sscid" entry read, so
			// that entry must exist whenever relation ids are found.
			if (!CollectionUtils.isEmpty(relationIds)) {
				QFilter idFilter = new QFilter("id", "in", relationIds);
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
				event.addCustomQFilter(idFilter.and(baseDataFilter));
			}
		});

		BasedataEdit pendingopinions = this.getControl("pendingopinions");
		pendingopinions.addBeforeF7SelectListener(this);
		pendingopinions.addAfterF7SelectListener(this);

		//注册单据操作区域标签的点击事件。
		addClickListeners(new String[]{LABEL_FOLD_OP, LABEL_UNFOLD_OP});

		//注册检查点数字标签点击事件
		addClickListeners("itemcount");
		// The tab listener is registered only on the "tabmode" tab container.
		Tab tabAp= this.getView().getControl(TAB_MODE);
		tabAp.addTabSelectListener(this);
	}

	@Override
	public void initialize() {
		ControlTypes.register(ApprovalRecord.class);//注册补充说明列表控件。
		super.initialize();

		//答疑记录、补充说明、审批意见信息 工具栏
		addItemClickListeners("toolbarap");

		//注册审批意见的事件监听
		TextEdit opinionField = getControl("opinion");
		opinionField.addButtonClickListener(this);

		//注册点击事件。
		addClickListeners("save", "submit","submitandnext","cancelpending"
				,"cancelrescan","nexttask","rescanopinion","approvalrecordtabpage"
				,"pauserecordpanel","withdrawal",DECISION_REJECTION,"importconfirmreason");

	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String fieldKey = control.getKey();

		String isload=this.getPageCache().get("SSC_FORM_ISLOAD");

		// Every click is refused with a tip until the page cache holds SSC_FORM_ISLOAD with a
		// value other than "true". A missing or blank value is treated the same as "true".
		if(StringUtils.isBlank(isload) || "true".equals(isload)){
			this.getView().showTipNotification(
					ResManager.loadKDString("\u9875\u9762\u52a0\u8f7d\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "TaskApprevalPlugin_0", "ssc-task-formplugin",
							new Object[]{}));
			return ;
		}
		String taskId = this.getPageCache().get("taskid");
		// A missing or non-numeric task id becomes -1, which matches no history row. In that case
		// the cancel check below passes.
		QFilter qFilter = new QFilter("sourcetaskid","=", NumberUtils.toLong(taskId,-1));
		DynamicObject dynamicObject=QueryServiceHelper.queryOne("task_taskhistory","state",new QFilter[]{qFilter});
		// If the task's history row is in the CANCEL state, every control is blocked, including
		// fold, unfold and next task. The clicked key is not cached in that case.
		if(dynamicObject != null && TaskStateEnum.CANCEL.getValue().equals(dynamicObject.getString("state"))){
			this.getView().showTipNotification(
					ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u72b6\u6001\u5df2\u88ab\u66f4\u65b0\u4e3a\u201c\u53d6\u6d88\u201d\uff0c\u6b63\u5728\u5c1d\u8bd5\u7684\u64cd\u4f5c\u65e0\u6cd5\u5b8c\u6210\u3002", "TaskApprevalPlugin_47", "ssc-task-formplugin",
							new Object[]{}));
			return ;
		}
		// The key is cached only for clicks that pass both checks above, and it is stored before
		// the handler runs.
		this.getPageCache().put(KEY_CLICKKEY,fieldKey);
		if ("opinion".equals(fieldKey)) {
			//审批意见 点击处理
			showOpinionF7Form();

		} else if ("rescanopinion".equals(fieldKey)) {//退扫原因
			//退扫按钮处理
			openRescanDialog();
		} else if("withdrawal".equals(fieldKey)){//批退原因
			openWithDrawalDialog();
		} else if ("nexttask".equals(fieldKey)) { // 下一条按钮处理
			doNextTask();

		} else if ("save".equals(fieldKey)) { // 保存按钮处理
			MultiLangEnumBridge opName = new MultiLangEnumBridge("\u4fdd\u5b58", "TaskApprevalPlugin_57", "ssc-task-formplugin");
			MultiLangEnumBridge opDes = new MultiLangEnumBridge("\u4efb\u52a1\u201c\u4fdd\u5b58\u201d\u64cd\u4f5c\u3002", "TaskApprevalPlugin_56", "ssc-task-formplugin");
			// The operation log is written before the save runs, so it is recorded even when
			// doSave fails.
			addOperationLog("save",opName,opDes);
			boolean success=doSave(true);
			if(success){
				this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "TaskApproveFormPlugin_15", "ssc-task-formplugin"));
			}
		} else if ("submit".equals(fieldKey)) {// 提交按钮处理
			MultiLangEnumBridge opName = new MultiLangEnumBridge("\u63d0\u4ea4", "TaskApprevalPlugin_59", "ssc-task-formplugin");
			MultiLangEnumBridge opDes = new MultiLangEnumBridge("\u4efb\u52a1\u63d0\u4ea4\u64cd\u4f5c\u3002", "TaskApprevalPlugin_58", "ssc-task-formplugin");
			// Logged before dispatch. The boolean passed on is false here and true only for
			// "submitandnext". Embedded bills take doSubmit; all others take doSubmitNew.
			addOperationLog("submit",opName,opDes);
			if(isEmbedBill()){
				doSubmit(false);
			}else {
				doSubmitNew(false);
			}
		} else if ("submitandnext".equals(fieldKey)) {// 提交并下一条按钮处理
			MultiLangEnumBridge opName = new MultiLangEnumBridge("\u63d0\u4ea4\u5e76\u4e0b\u4e00\u6761", "TaskApprevalPlugin_61", "ssc-task-formplugin");
			MultiLangEnumBridge opDes = new MultiLangEnumBridge("\u63d0\u4ea4\u5e76\u4e0b\u4e00\u6761\u64cd\u4f5c\u3002", "TaskApprevalPlugin_60", "ssc-task-formplugin");
			addOperationLog("submitAndNext",opName,opDes);
			if(isEmbedBill()){
				doSubmit(true);
			}else {
				doSubmitNew(true);
			}
		} else if("cancelpending".equals(fieldKey)){//取消挂起
			cancelPause();
		} else if("cancelrescan".equals(fieldKey)){//取消退扫
			cancelRescan();
		}else if(DECISION_REJECTION.equals(fieldKey)){//审批驳回
			openDecisionRejectionDialog();
		} else if (LABEL_FOLD_OP.equals(fieldKey)) {//折叠审核操作区域。
			unfoldOperation(false);
		} else if (LABEL_UNFOLD_OP.equals(fieldKey)) {//展开审核操作区域
			unfoldOperation(true);
		}else if("importconfirmreason".equals(fieldKey)){//导入确认原因库
			doImportConfirmReason();
		}else if("itemcount".equals(fieldKey)){//点击检查点标签
			// The scroll to the checkpoint panel does not run here. It runs in clientCallBack when
			// the 500 ms "activeCheckpoint" callback fires, after the assist tab has been
			// activated.
			Tab tabMode=this.getView().getControl("tabmode");
			tabMode.activeTab(TABMODE_ASSIST);
			this.getView().addClientCallBack("activeCheckpoint",500);
			changeApproveTabVisible(Boolean.FALSE);
		}
	}

	private String getSmartBillType(IPageCache smartPageCache) {
		// 获取智能对话的单据类型
		String entityNumber = (String) smartPageCache.get("billType");
		// A null or empty bill type is returned as is, without a metadata lookup.
		if (entityNumber == null || entityNumber.isEmpty())
			return entityNumber;
		return FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
	}

	private Object getSmartBillId(IPageCache smartPageCache, String billNumber) {
		// 获取智能对话的单据id
		String billId = smartPageCache.get("billId");
		// 根据单据类型找到对应的实体id
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(billNumber);
		// 再从实体里找到主键的类型
		Class<?> primaryKeyType = mainType.getPrimaryKey().getPropertyType();
		// 按主键类型转换单据id
		Object pk = billId;
		// Only long or Long primary keys are converted. Any other key type keeps the cached
		// string. Long.valueOf throws if billId is null or not numeric.
		if (primaryKeyType == long.class || primaryKeyType == Long.class) {
			pk = Long.valueOf(billId);
		}
		return pk;
	}

	/**
	 * 准备智能对话所需的参数
	 *
	 * @param smartPageCache 智能对话的缓存
	 * @param schemaResultId 方案结果id
	 */
	private Map<String, Object> getSmartCustomParam(IPageCache smartPageCache, String schemaResultId) {
		Map<String, Object> paramMap = new HashMap<>(3);
		// 开启ai附件
		paramMap.put("needAiAttachment", true);
		// 审批中打开的智能对话
		paramMap.put("isApproval", true);
		// 共享任务中打开的智能对话
		paramMap.put("isSSCTask", true);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object sscTaskId = fsp.getCustomParam("taskid");
		// A missing "taskid" param is sent as the string "null".
		paramMap.put("sscSpecialTaskId", String.valueOf(sscTaskId));
		// 传入实际执行的方案id
		String schemaId = (String) smartPageCache.get("realExeSchemaId");
		// schemaId is added only when non-empty, but schemaResultId below is always put, even when
		// null.
		if (StringUtils.isNotEmpty(schemaId)) {
			paramMap.put("schemaId", schemaId);
		}
		// 传入方案结果id
		paramMap.put("schemaResultId", schemaResultId);
		// 是否是方案文件
		String isFileStr = (String) smartPageCache.get("isFile");
		// Boolean.parseBoolean gives true only for "true" in any case. A null or other value gives
		// false.
		paramMap.put("isFile", Boolean.parseBoolean(isFileStr));

		return paramMap;
	}

	/**
	 * 将辅助页面滚动到检查点面板。
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		String eventName = e.getName();
		if ("activeCheckpoint".equals(eventName)) {
			// The assist view taken from the page cache is used without a null check.
			IFormView assistView = this.getCurAssistViewByPgCache();
			assistView.scrollIntoView(FLE_CHECK_POINT);
			this.getView().sendFormAction(assistView);
		}
	}


	@Override
	public void tabSelected(TabSelectEvent evt) {
		// The current tab is read from the control instead of the event, so both "tabmode_approve"
		// and the assist tab are handled from a single source.
		Tab tabAp= this.getView().getControl(TAB_MODE);
		String currentTab = tabAp.getCurrentTab();
		if("tabmode_approve".equals(currentTab)){
			changeApproveTabVisible(Boolean.TRUE);
			// Counts checkpoint rows whose checkbox is not ticked. For example, 5 rows with 2
			// ticked give 3. With no assist model or no entry rows, the count is 0.
			int itemCount=0;
			IDataModel assistModel = getCurAssistModelByPgCache();
			if(assistModel!=null){
				DynamicObjectCollection entityCheckPoint=assistModel.getEntryEntity("entryentity");
				if(entityCheckPoint!=null){
					for(DynamicObject recordDo:entityCheckPoint){
						boolean selected= recordDo.getBoolean("checkboxfield");
						if(!selected){
							itemCount++;
						}
					}
				}
			}
			setCheckPointItemCount(itemCount);
		}else if(TABMODE_ASSIST.equals(currentTab)){
			changeApproveTabVisible(Boolean.FALSE);
		}
	}

	private void addOperationLog(String opKey,MultiLangEnumBridge opName,MultiLangEnumBridge opDes) {
		String approveFormId = TaskApprevalHelper.getApproveFormId();
		OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(getView(), null, approveFormId, opKey, opName, opDes);
		LogServiceHelper.addLog(opLogAppInfo);
	}


	/**
	 * 打开批退原因列表
	 */
	private void openWithDrawalDialog(){
		IFormView view = this.getView();
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId("task_withdrawal");
		para.setFormId("bos_listf7");

		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		para.setHasRight(true);
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setLookUp(true);
		para.setShowTitle(false);

		String taskid = (String)this.getPageCache().get("taskid");
		// Long.valueOf throws if "taskid" is missing from the page cache.
		Map<String,List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));

		List<Long> billTypeList = billInfo.get("billtype");
		List<Long> taskTypeList = billInfo.get("tasktypeid");

		// Both lists must be non-empty, because only their first elements are used to pick the
		// withdrawal ids.
		if (billTypeList == null || billTypeList.size() == 0) {
			view.showErrorNotification(ResManager.loadKDString("\u6253\u5f00\u6279\u9000\u539f\u56e0\u5217\u8868\u5931\u8d25\uff0c\u672a\u67e5\u8be2\u5230\u6b64\u4efb\u52a1\u7684\u4e1a\u52a1\u5355\u636e\u3002"
					, "TaskApprevalPlugin_44", "ssc-task-formplugin", new Object[0]));
			return;
		}

		if (taskTypeList == null || taskTypeList.size() == 0) {
			view.showErrorNotification(ResManager.loadKDString("\u65e0\u6cd5\u6253\u5f00\u6279\u9000\u539f\u56e0\u5217\u8868\u3002\u672a\u67e5\u8be2\u5230\u6b64\u4efb\u52a1\u7684\u4efb\u52a1\u7c7b\u578b\u3002"
					, "TaskApprevalPlugin_45", "ssc-task-formplugin", new Object[0]));
			return;
		}

		WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
		Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0),taskTypeList.get(0));

		ListFilterParameter filter = new ListFilterParameter();
		filter.setFilter(new QFilter("id","in",idSet));
		//批退原因控制 基础数据 上根据业务单据
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal",billInfo.get("sscid").get(0));
		QFilter enableFil = new QFilter("enable","=",'1');
		filter.setFilter(baseDataFilter);
		filter.setFilter(enableFil);
		para.setListFilterParameter(filter);

		// "reWithdrawal" identifies this dialog when it closes.
		para.setCloseCallBack(new CloseCallBack(this,"reWithdrawal"));
		// Ids chosen earlier are cached as a JSON list of longs and shown as preselected rows.
		String withdrawal = (String)this.getPageCache().get("withdrawal");
		if(StringUtils.isNotEmpty(withdrawal)){
			para.setSelectedRows(((ArrayList)SerializationUtils.fromJsonStringToList(withdrawal,Long.class)).toArray());
		}
		view.showForm(para);
	}

	private void openRescanDialog() {
		IFormView view = this.getView();

		ListShowParameter para = new ListShowParameter();
		para.setFormId("task_approvalrescan");
		para.getOpenStyle().setShowType(ShowType.Modal);
		// The rescan list opens modally, targeted at the "tabap" container.
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);
		String taskid = (String)this.getPageCache().get("taskid");
		List<Long> taskIds = new ArrayList<>(1);
		taskIds.add(Long.valueOf(taskid));
		Map<String,List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);

		List<Long> billTypeList = billInfo.get("billtype");
		List<Long> taskTypeList = billInfo.get("tasktypeid");

		// As with withdrawal, only the first bill type and task type are used, so both lists must
		// be non-empty.
		if (billTypeList == null || billTypeList.size() == 0) {
			view.showErrorNotification(ResManager.loadKDString("\u672a\u80fd\u6253\u5f00\u201c\u9000\u626b\u539f\u56e0\u5217\u8868\u201d\u3002\u9519\u8bef\u539f\u56e0\uff1a\u672a\u67e5\u8be2\u5230\u6b64\u4efb\u52a1\u7684\u4e1a\u52a1\u5355\u636e\u3002", "TaskApprevalPlugin_53", "ssc-task-formplugin", new Object[0]));
			return;
		}

		if (taskTypeList == null || taskTypeList.size() == 0) {
			view.showErrorNotification(ResManager.loadKDString("\u6253\u5f00\u9000\u626b\u539f\u56e0\u5217\u8868\u5931\u8d25\uff0c\u672a\u67e5\u8be2\u5230\u6b64\u4efb\u52a1\u7684\u4efb\u52a1\u7c7b\u578b\u3002", "TaskApprevalPlugin_54", "ssc-task-formplugin", new Object[0]));
			return;
		}

		RescanSelectorUtil rescanSelector = new RescanSelectorUtil();
		Set<Long> idSet = rescanSelector.getRescanIdBybilltypeAndTasktype(billTypeList.get(0),taskTypeList.get(0));

		ListFilterParameter filter = new ListFilterParameter();
		filter.setFilter(new QFilter("id","in",idSet));

		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason",billInfo.get("sscid").get(0));
		filter.setFilter(baseDataFilter);
		para.setListFilterParameter(filter);
		// "reRescan" identifies this dialog when it closes. The earlier selection is read from the
		// "rescan" cache key.
		para.setCloseCallBack(new CloseCallBack(this,"reRescan"));
		String withdrawal = (String)this.getPageCache().get("rescan");
		if(StringUtils.isNotEmpty(withdrawal)){
			para.setSelectedRows(((ArrayList)SerializationUtils.fromJsonStringToList(withdrawal,Long.class)).toArray());
		}
		view.showForm(para);
	}

	private void doNextTask(){
		String taskId = this.getPageCache().get("taskid");
		String poolType = this.getPageCache().get("pooltype");
		String poolTask = this.getPageCache().get("pooltype-mytask");
		String selectProperties = "id,personid,sscid,receivetime,state";
		// The live task is looked up first. If it no longer exists, the history row whose
		// sourcetaskid matches is used. If both are absent, null is passed on to getNextTask.
		DynamicObject curtask = BusinessDataServiceHelper.loadSingle(taskId,"task_task",selectProperties);
		if(curtask==null){
			QFilter idFilter = new QFilter("sourcetaskid","=", taskId);
			curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties, new QFilter[]{idFilter});
		}
		TaskApprevalHelper.getNextTask(curtask,this.getView(),poolType,poolTask,null);
	}

}
