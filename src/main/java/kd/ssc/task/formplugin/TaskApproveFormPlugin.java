package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.AbstractMap;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientCallback;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.government.observe.ObserveReporter;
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
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.approve.ImportConfirmReasonHandler;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.service.WorkFlowFormServiceHelper;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.create.CreateParTaskByWorkFlow;
import kd.ssc.task.formplugin.util.TaskApproveFormUtil;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.enums.InstNodeEnum;
import kd.ssc.task.partask.service.ParTaskNodeService;
import kd.ssc.task.partask.service.impl.ParTaskNodeServiceImpl;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.common.VoucherBtnEnum;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.bos.entity.IFrameMessage;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.IFrame;
import kd.bos.orm.ORM;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.ssc.enums.ApprovePageModeEnum;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.events.RowClickEvent;
import kd.ssc.task.formplugin.util.BillAttributeControlUtil;
import com.alibaba.fastjson.JSON;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.ssc.enums.SubScoreRuleTypeEnum;
import kd.ssc.task.approveRebuild.helper.BillOperationHelper;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.helper.WorkflowApproveRecordHelper;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 任务审核插件。
 * <p>
 * Approval form plugin for task processing. It handles submit and sign callbacks, and shows or
 * hides decision fields as the approval choice changes.
 * <p>
 * Form plugin for shared service tasks that handles cancel pause, rescan, cancel rescan and
 * return-with-rescan, along with audit dispatch.
 * <p>
 * 任务执行表单插件
 * <p>
 * Form plugin behind the task approval page: it fills the configurable bill toolbar, opens the
 * bill either in an embedded iframe or as a form in "billcontainer", and sets which audit buttons
 * are shown or enabled.
 * <p>
 * Approval page plugin. The page cache holds its state between requests: assist page ids, current
 * mode, the check point hide flag and the pending clicked button.
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,
		AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {

	/**
	 * Shared logger for this plugin; each failure branch below logs through it before showing a
	 * notification.
	 */
	private static final Log log = LogFactory.getLog(kd.ssc.task.formplugin.TaskApproveFormPlugin.class);

	/**
	 * Workflow-style operation keys for pass, not pass and repulse; the code mostly repeats these
	 * values as literals, for example "bd_nopass" in nopass and propertyChanged.
	 */
	private static final String OPERATIONKEY_PASS = "bar_pass";
	private static final String OPERATIONKEY_NOPASS = "bd_nopass";
	private static final String OPERATIONKEY_REBACK = "bar_repulse_mytask";
	/**
	 * Form and entity numbers kept as constants; the inquiry bill number "dhc_inquirybill" is the
	 * one value the methods below test again and again to switch on special handling.
	 */
	private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";
	private static final String FORM_APPROVALPENDING = "task_approvalpending";
	private static final String FORM_APPROVALRESCAN = "task_approvalrescan";
	private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";
	/**
	 * Page cache key holding the chosen decision item id as a string; processDecisionItemData and
	 * nextBillNoPassHandle write it, and auditHandle sends it as "decisionitemid".
	 */
	private static final String CACHE_SSC_DECISION_ID = "ssc_decisionitem_id";
	private static final String CBK_CHOSE_OPINION = "chooseOpinion";
	private static final String SELECTBREAKRULE = "selectbreakrule";
	private static final String TASK_QUALITY_DOCHECK = "task_quality_docheck";
	private static final String TASK_QUALITY_DORECTITY = "task_quality_dorectify";
	private static final String TASK_QUALITY_DOREVIEW = "task_quality_doreview";
	private static final String FIELD_ISMUSTINPUT = "isMustInput";
	/**
	 * Values stored under the "isMustInput" page cache key: "0" means the current decision item
	 * must be filled, "1" means it may stay empty; doSubmitNew and checkMustRecord compare against
	 * "0".
	 */
	private static final String IS_MUSTINPUT = "0";
	private static final String IS_NOT_MUSTINPUT = "1";
	/**
	 * Field key of the rejection-node text field, also used as a click key that opens the
	 * rejection node dialog.
	 */
	private static final String DECISION_REJECTION = "decisionrejection";

	//单据操作区域标签。
	private static final String LABEL_FOLD_OP = "foldapproveop";
	/**
	 * Pair of labels that fold and unfold the extra approval operations; only one of them is
	 * visible at a time, as set by unfoldOperation.
	 */
	private static final String LABEL_UNFOLD_OP = "unfoldapproveop";

	/**
	 * Key of the tab control used in tab mode; tabSelected tells the approval tab from the helper
	 * tab by the current tab key.
	 */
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
	/**
	 * Page cache key set to "true" after the user accepts a bill-operation warning; the next save,
	 * submit or cancel path copies it into the service parameters as "ignoreWarn" and then removes
	 * it, so a confirmation only covers one retry.
	 */
	private static final String KEY_BILLOP_INGOREWARN="key_billOp_ingoreWarn";
	/**
	 * Confirm dialog id that showBillOpResult writes into the bill's own confirm action, so the
	 * user's answer comes back to confirmCallBack and then to confirmAction4BillOpWarn.
	 */
	private static final String CALLBACKID_BILLOP = "callBackId_billOp";
	/**
	 * Close callback id of the add-sign dialog opened by openAssignPage; closedCallBack closes the
	 * page when the returned map reports success.
	 */
	private static final String CALL_BACK_ADD_SIGN = "call_back_add_sign";
	/**
	 * Page cache key set to "true" when the user answers Yes to the IDI warning dialog;
	 * taskApproveSubmit then skips the signature step and forwards the flag to the service.
	 */
	public static final String IGNORE_IDI_CONFIRM = "ignoreIdIConfirm";
	private static final String FLEX_IMPORT_CONFIRM_REASON = "flex_importconfirmreason";
	/**
	 * Confirm callback id of the IDI warning dialog shown when the service returns a "confirm"
	 * control status.
	 */
	private static final String CALLBACK_IDI_BATCH_CONFIRM = "idi_batch_confirm";

	/**
	 * 注册控件事件
	 */
	@Override
	public void registerListener(EventObject evt) {
		//根据任务id查出审批结果自由项
		long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
		// The bill info map is keyed by column name ("sscid", "billtype", "tasktypeid") with one
		// list per key; this task's values sit at index 0.
		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(taskId));
		// Decision item ids linked to the not-pass operation for this task; the list is captured
		// once here and the F7 filter below keeps using it for the life of the page.
		List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(OPERATIONKEY_NOPASS, Collections.singletonList(taskId));
		//根据审批结果自由项联动单据类型自由项
		BasedataEdit curDecisionItem = this.getControl("curdecisionitem");
		// Limits the current decision item F7 to the linked ids that are also visible to the
		// task's shared service center; when no ids are linked no filter is added, so the F7 stays
		// unrestricted.
		curDecisionItem.addBeforeF7SelectListener(event -> {
			if (!CollectionUtils.isEmpty(relationIds)) {
				QFilter idFilter = new QFilter("id", "in", relationIds);
				// Assumes the bill info for the task holds at least one sscid, because get(0) is
				// read without a size check.
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem", billInfo.get("sscid").get(0));
				event.addCustomQFilter(idFilter.and(baseDataFilter));
			}
		});

		BasedataEdit pendingopinions = this.getControl("pendingopinions");
		// The pending-opinions F7 uses this plugin as its listener, so beforeF7Select below
		// narrows the pending reasons it can show.
		pendingopinions.addBeforeF7SelectListener(this);
		pendingopinions.addAfterF7SelectListener(this);

		//注册单据操作区域标签的点击事件。
		addClickListeners(new String[]{LABEL_FOLD_OP, LABEL_UNFOLD_OP});

		//注册检查点数字标签点击事件
		addClickListeners("itemcount");
		// Tab switches call tabSelected, which recounts unchecked checkpoints and shows or hides
		// the approval area.
		Tab tabAp= this.getView().getControl(TAB_MODE);
		tabAp.addTabSelectListener(this);
	}

	@Override
	public void initialize() {
		// The approval record control type is registered before the base initialization, so that
		// form controls of that type can be created on this page and on the helper page.
		ControlTypes.register(ApprovalRecord.class);//注册补充说明列表控件。
		super.initialize();

		//答疑记录、补充说明、审批意见信息 工具栏
		addItemClickListeners("toolbarap");

		//注册审批意见的事件监听
		TextEdit opinionField = getControl("opinion");
		// Clicking the button on the opinion field reaches click with key "opinion", which opens
		// the opinion template list.
		opinionField.addButtonClickListener(this);

		//注册点击事件。
		addClickListeners("save", "submit","submitandnext","cancelpending"
				,"cancelrescan","nexttask","rescanopinion","approvalrecordtabpage"
				,"pauserecordpanel","withdrawal",DECISION_REJECTION,"importconfirmreason");

	}

	@Override
	public void click(EventObject evt) {
		// One handler serves every registered control; the control key chooses the branch below.
		Control control = (Control) evt.getSource();
		String fieldKey = control.getKey();

		// The load flag is written by openEmbedView ("false") and by openNextBillView ("true");
		// while it is blank or "true" every click is refused with a tip.
		String isload=this.getPageCache().get("SSC_FORM_ISLOAD");

		if(StringUtils.isBlank(isload) || "true".equals(isload)){
			this.getView().showTipNotification(
					ResManager.loadKDString("\u9875\u9762\u52a0\u8f7d\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002", "TaskApprevalPlugin_0", "ssc-task-formplugin",
							new Object[]{}));
			return ;
		}
		String taskId = this.getPageCache().get("taskid");
		// toLong with default -1 turns a missing or non-numeric cached task id into a filter that
		// matches no history row.
		QFilter qFilter = new QFilter("sourcetaskid","=", NumberUtils.toLong(taskId,-1));
		DynamicObject dynamicObject=QueryServiceHelper.queryOne("task_taskhistory","state",new QFilter[]{qFilter});
		// A history row in the CANCEL state means the task was cancelled after this page opened,
		// so the action is refused.
		if(dynamicObject != null && TaskStateEnum.CANCEL.getValue().equals(dynamicObject.getString("state"))){
			this.getView().showTipNotification(
					ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u72b6\u6001\u5df2\u88ab\u66f4\u65b0\u4e3a\u201c\u53d6\u6d88\u201d\uff0c\u6b63\u5728\u5c1d\u8bd5\u7684\u64cd\u4f5c\u65e0\u6cd5\u5b8c\u6210\u3002", "TaskApprevalPlugin_47", "ssc-task-formplugin",
							new Object[]{}));
			return ;
		}
		// The clicked key is cached before dispatch so that, if a bill operation later raises a
		// warning, confirmAction4BillOpWarn can replay this same button.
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
			// The save action is written to the operation log before the save itself runs, so the
			// log entry exists even when the save fails.
			MultiLangEnumBridge opName = new MultiLangEnumBridge("\u4fdd\u5b58", "TaskApprevalPlugin_57", "ssc-task-formplugin");
			MultiLangEnumBridge opDes = new MultiLangEnumBridge("\u4efb\u52a1\u201c\u4fdd\u5b58\u201d\u64cd\u4f5c\u3002", "TaskApprevalPlugin_56", "ssc-task-formplugin");
			addOperationLog("save",opName,opDes);
			// doSave(true) lets the bill's configured save operation run as part of the task save.
			boolean success=doSave(true);
			if(success){
				this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "TaskApproveFormPlugin_15", "ssc-task-formplugin"));
			}
		} else if ("submit".equals(fieldKey)) {// 提交按钮处理
			MultiLangEnumBridge opName = new MultiLangEnumBridge("\u63d0\u4ea4", "TaskApprevalPlugin_59", "ssc-task-formplugin");
			MultiLangEnumBridge opDes = new MultiLangEnumBridge("\u4efb\u52a1\u63d0\u4ea4\u64cd\u4f5c\u3002", "TaskApprevalPlugin_58", "ssc-task-formplugin");
			addOperationLog("submit",opName,opDes);
			// Embedded bills keep the older submit path that talks to the iframe; other bills use
			// the service-based submit path.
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
			// Clicking the unchecked-checkpoint count switches to the helper tab and, after 500
			// ms, clientCallBack scrolls the helper page to its checkpoint panel; the delay gives
			// the tab switch time to reach the client first.
			Tab tabMode=this.getView().getControl("tabmode");
			tabMode.activeTab(TABMODE_ASSIST);
			this.getView().addClientCallBack("activeCheckpoint",500);
			// The approval area is hidden while the helper tab is active; tabSelected shows it
			// again when the approval tab is picked.
			changeApproveTabVisible(Boolean.FALSE);
		}
	}

	private String getSmartBillType(IPageCache smartPageCache) {
		// 获取智能对话的单据类型
		String entityNumber = smartPageCache.get("billType");
		// A null or empty form number is returned as it is, with no metadata lookup.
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
		if (primaryKeyType == long.class || primaryKeyType == Long.class) {
			// Long.valueOf needs a numeric id here; a blank or non-numeric cached bill id throws
			// NumberFormatException.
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
		// Builds the parameters for the smart dialog opened from approval: fixed flags for AI
		// attachments, approval and shared task origin, plus the task id, schema and result ids
		// and the file flag.
		Map<String, Object> paramMap = new HashMap<>(3);
		// 开启ai附件
		paramMap.put("needAiAttachment", true);
		// 审批中打开的智能对话
		paramMap.put("isApproval", true);
		// 共享任务中打开的智能对话
		paramMap.put("isSSCTask", true);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object sscTaskId = fsp.getCustomParam("taskid");
		// String.valueOf turns a missing task id into the text "null" rather than leaving the
		// entry out.
		paramMap.put("sscSpecialTaskId", String.valueOf(sscTaskId));
		// 传入实际执行的方案id
		String schemaId = smartPageCache.get("realExeSchemaId");
		// The executed schema id is sent only when one is cached, so the receiving side can tell
		// "none" from an empty value.
		if (StringUtils.isNotEmpty(schemaId)) {
			paramMap.put("schemaId", schemaId);
		}
		// 传入方案结果id
		paramMap.put("schemaResultId", schemaResultId);
		// 是否是方案文件
		String isFileStr = smartPageCache.get("isFile");
		// parseBoolean yields false for a missing or unrecognised "isFile" value, so only the text
		// "true" (any case) marks a schema file.
		paramMap.put("isFile", Boolean.parseBoolean(isFileStr));

		return paramMap;
	}

	/**
	 * 将辅助页面滚动到检查点面板。
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		// Only the "activeCheckpoint" callback scheduled by click is handled here; the helper view
		// is found through the current page mode.
		String eventName = e.getName();
		if ("activeCheckpoint".equals(eventName)) {
			IFormView assistView = this.getCurAssistViewByPgCache();
			assistView.scrollIntoView(FLE_CHECK_POINT);
			// sendFormAction pushes the scroll action queued on the helper view to the client in
			// this response; without it the helper page would not scroll.
			this.getView().sendFormAction(assistView);
		}
	}


	@Override
	public void tabSelected(TabSelectEvent evt) {
		Tab tabAp= this.getView().getControl(TAB_MODE);
		String currentTab = tabAp.getCurrentTab();
		// Returning to the approval tab shows the approval area again and refreshes the count of
		// checkpoints the user has not ticked yet.
		if("tabmode_approve".equals(currentTab)){
			changeApproveTabVisible(Boolean.TRUE);
			int itemCount=0;
			IDataModel assistModel = getCurAssistModelByPgCache();
			if(assistModel!=null){
				// Counts rows of the helper page's checkpoint entry whose checkbox is cleared; for
				// example 5 rows with 2 ticked give a count of 3. A missing helper model or entry
				// gives 0.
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
			// Showing the helper tab hides the approval controls so the helper page gets the
			// space.
			changeApproveTabVisible(Boolean.FALSE);
		}
	}

	private void addOperationLog(String opKey,MultiLangEnumBridge opName,MultiLangEnumBridge opDes) {
		// Log entries are filed under the approval form id from TaskApprevalHelper rather than
		// under this page's own form id.
		String approveFormId = TaskApprevalHelper.getApproveFormId();
		OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(getView(), null, approveFormId, opKey, opName, opDes);
		LogServiceHelper.addLog(opLogAppInfo);
	}


	/**
	 * 打开批退原因列表
	 */
	private void openWithDrawalDialog(){
		IFormView view = this.getView();
		// The withdrawal reason list opens as a modal 960 by 580 lookup list; its result returns
		// to closedCallBack under "reWithdrawal".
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

		String taskid = this.getPageCache().get("taskid");
		Map<String,List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(Collections.singletonList(Long.valueOf(taskid)));

		// The allowed reasons depend on the bill type and task type of the task; both lists must
		// be non-empty, otherwise an error is shown and no list opens.
		List<Long> billTypeList = billInfo.get("billtype");
		List<Long> taskTypeList = billInfo.get("tasktypeid");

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
		// Only the first bill type and task type are used; the selector returns the reason ids
		// configured for that pair.
		Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0),taskTypeList.get(0));

		ListFilterParameter filter = new ListFilterParameter();
		filter.setFilter(new QFilter("id","in",idSet));
		//批退原因控制 基础数据 上根据业务单据
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_withdrawal",billInfo.get("sscid").get(0));
		QFilter enableFil = new QFilter("enable","=",'1');
		filter.getQFilters().add(baseDataFilter);
		filter.getQFilters().add(enableFil);
		para.setListFilterParameter(filter);

		para.setCloseCallBack(new CloseCallBack(this,"reWithdrawal"));
		// Reasons chosen earlier are stored as a JSON list of ids under "withdrawal" and are
		// preselected when the list is opened again.
		String withdrawal = this.getPageCache().get("withdrawal");
		if(StringUtils.isNotEmpty(withdrawal)){
			para.setSelectedRows(((ArrayList)SerializationUtils.fromJsonStringToList(withdrawal,Long.class)).toArray());
		}
		view.showForm(para);
	}

	private void openRescanDialog() {
		IFormView view = this.getView();

		ListShowParameter para = new ListShowParameter();
		// Opens the rescan reason list in the "tabap" target; the choice returns to closedCallBack
		// under "reRescan".
		para.setFormId("task_approvalrescan");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);
		String taskid = this.getPageCache().get("taskid");
		List<Long> taskIds = new ArrayList<>(1);
		taskIds.add(Long.valueOf(taskid));
		Map<String,List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);

		List<Long> billTypeList = billInfo.get("billtype");
		List<Long> taskTypeList = billInfo.get("tasktypeid");

		// As with the withdrawal list, the task must resolve to a bill type and a task type before
		// any reason ids can be looked up.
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

		// Unlike the withdrawal list, no enable filter is added here; only the configured ids and
		// the shared service center filter apply.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_rescanreason",billInfo.get("sscid").get(0));
		filter.getQFilters().add(baseDataFilter);
		para.setListFilterParameter(filter);
		para.setCloseCallBack(new CloseCallBack(this,"reRescan"));
		// The local variable holds the earlier rescan choice, a JSON id list cached under
		// "rescan", used to preselect rows.
		String withdrawal = this.getPageCache().get("rescan");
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
		// The task is looked up in the active table first; once a task is completed it exists only
		// in history, which is keyed by its former id in sourcetaskid.
		DynamicObject curtask = BusinessDataServiceHelper.loadSingle(taskId,"task_task",selectProperties);
		if(curtask==null){
			QFilter idFilter = new QFilter("sourcetaskid","=", taskId);
			curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties, new QFilter[]{idFilter});
		}
		// Passing null as the source page id lets the helper choose the next task without a source
		// list page.
		TaskApprevalHelper.getNextTask(curtask,this.getView(),poolType,poolTask,null);
	}


    /**
     * 一键引入确认原因
     */
    private void doImportConfirmReason() {
        try {
            //任务id
            Long taskId = getCacheTaskIDLong();
            //单据id
            String billIdStr = getPageCache().get("billID");
            // The bill id must be numeric; a missing or non-numeric cached id throws here and
            // lands in the catch below.
            Long billId = Long.parseLong(billIdStr);
            //单据类型
            String entityNumber = getPageCache().get("metadatatType");
            //当前审批意见
            String currentOpinion = (String)getModel().getValue("opinion");
            //引入确认原因工具类
            ImportConfirmReasonHandler handler = new ImportConfirmReasonHandler();
            //把引入信息拼接上
            String updatedOpinion = handler.doImportConfirmReason(billId, entityNumber, taskId, currentOpinion);
            // The handler returns the current opinion with the imported confirmation reasons
            // merged in, and that text replaces the opinion field.
            getModel().setValue("opinion", updatedOpinion);
            String operation = (String) getModel().getValue("operationgroupfield");
            // The merged text is also cached under the success or failure key for the current
            // operation, so switching operations and back restores it through
            // setApproveInfoVisible.
            if ("1".equals(operation)) {// 审核通过 1
                getPageCache().put("apprevalmessage_success", updatedOpinion);
            } else if ("2".equals(operation)) { // 审核不通过为 2
                getPageCache().put("apprevalmessage_fail", updatedOpinion);
            }
        } catch (Exception e) {
            // Any failure in the import is logged and shown as a tip; the opinion field is left
            // unchanged because setValue is not reached.
            log.error("一键引入确认原因异常", e);
            getView().showTipNotification(ResManager.loadKDString("引入确认原因失败，请稍后重试。"
                    , "TaskApproveFormPlugin_21", "ssc-task-formplugin", new Object[0]));
        }
    }

    //提交
    public void doSubmit(boolean isNext) {
        // Older submit path used by embedded bills; it validates the input, runs the handler for
        // the chosen operation and may jump to the next task.
        getView().getPageCache().put("isSave", "false");
        IFormView view = getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Long billtypeid = 0L;
        Long tasktypeid = 0L;
        String billnumber = "";
        String billid = "";
        String billNo = null;
        // Without custom parameters the ids stay 0 and the bill number and bill id stay empty, so
        // the voucher checks below receive placeholder values.
        if (customParams != null) {
            billtypeid = (Long) customParams.get("billtypeid");
            tasktypeid = (Long) customParams.get("tasktypeid");
            billnumber = (String) customParams.get("billnumber");
            billid = (String) customParams.get("billid");
            billNo = VoucherUtil.getTaskBillNo(billid);
        }

        // isNext, operation and decisionitem are cached so that the "nopass" confirm callback can
        // finish the same submit after the user answers.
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
        // Pass: for KDCC bills the voucher must pass its submit check first; the check is given
        // the id "submited", which confirmCallBack handles.
        if ("1".equals(operation)) {
            if(isKDCC && !VoucherUtil.voucherVerifyBySubmit(billtypeid, tasktypeid, billnumber, Long.parseLong(billid), view, "submited")) {
                return;
            }
            // auditPass0 does not set isSuccess, so a pass never jumps to the next task from this
            // method.
            auditPass0();
        } else if ("2".equals(operation)) {
            // 凭证校验
            if(!decisionitem.equals("3") && isKDCC && !VoucherUtil.voucherVerifyByReturn(billnumber, Long.parseLong(billid), view, "nopass", billNo)) {
                return;
            }
            // Decisions "1" and "2" go through nopass and leave isSuccess false; "3" returns
            // through processRet and "4" rejects and rescans through returnboth.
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
        // hasDecision is set by nopass or returnboth when a decision item page takes over; in that
        // case no next task is loaded here.
        String hasDecision = getPageCache().get("hasDecision");
        // The next task opens only after a successful operation, when pendBillData did not mark a
        // failed submit, and only for submit-and-next.
        if (isNext && isSuccess && getView().getPageCache().get("submitResult") == null) {
            if(hasDecision == null ){
                String taskId = getPageCache().get("taskid");
                String poolType = getPageCache().get("pooltype");
                String poolTask = getPageCache().get("pooltype-mytask");
                String selectProperties = "id,personid,sscid,receivetime,state";
                // As in doNextTask, a task already moved to history is found through its
                // sourcetaskid; the cached variant of the loader is used here.
                DynamicObject curtask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(taskId),"task_task",selectProperties);
                if (curtask==null){
                    QFilter idFilter = new QFilter("sourcetaskid", "=",Long.valueOf(taskId));
                    curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory",
                            selectProperties, new QFilter[]{idFilter});
                }
                String sourcePageId = view.getPageCache().get("sourcePageId");
                // The source page id lets the helper work out the next task from the list the user
                // came from.
                TaskApprevalHelper.getNextTask(curtask, getView(),poolType,poolTask,sourcePageId);
            }

        }
    }

    /**
     * 作业中心-审批-提交重构
     * @param isNext 是否进入下一条
     */
    private void doSubmitNew(boolean isNext) {
        // Start time for the submit duration metric recorded at the end of this method; the early
        // returns skip the metric.
        long start = System.currentTimeMillis();
        IPageCache pageCache = getView().getPageCache();
        IDataModel model = getModel();
        String operation = (String) model.getValue("operationgroupfield");
        // 审核通过
        if ("1".equals(operation)) {
            // Pass requires every mandatory manual checkpoint on the helper page to be ticked; the
            // helper view must already exist, which switchApprovePageMode ensures during page
            // setup.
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
                // The KDCC weak voucher check returns a message instead of failing; a non-empty
                // message asks the user to confirm, and confirmCallBack with "submited" continues
                // the submit using the cached submitIsNext.
                String voucherMsg = TaskApproveValidateHelper.voucherWeakVerifyBySubmit(billtypeid, tasktypeid, billnumber,
                        Long.parseLong(billid));
                if(StringUtils.isNotEmpty(voucherMsg)) {
                    ConfirmCallBackListener call = new ConfirmCallBackListener("submited");
                    getPageCache().put("submitIsNext", String.valueOf(isNext));
                    getView().showConfirm(String.format(ResManager.loadKDString("%s", "VoucherUtil_0",
                            "ssc-task-formplugin", new Object[0]), voucherMsg),
                            MessageBoxOptions.OKCancel, call);
                    return;
                }

            }
        }
        //审核不通过  校验决策项、批退原因及分支驳回
        else if ("2".equals(operation)) {
            Long curDecisionItem = (Long) model.getValue("curdecisionitem_id");
            // The decision item is required only while isMustInput is "0", as set when decisions
            // "2" or "4" have linked items; an id of 0 means no item was picked.
            if (StringUtils.equals(IS_MUSTINPUT, pageCache.get("isMustInput")) && curDecisionItem == 0L){
                getView().showTipNotification(ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10",
                    "ssc-task-formplugin", new Object[0]));
                return ;
            }

            // All ASCII spaces and line feeds are removed before the empty check, so a reason made
            // only of spaces and line breaks counts as missing.
            String withdrawal = (String)model.getValue("withdrawal");
            if (withdrawal != null){
                withdrawal = withdrawal.replaceAll(" +", "")
                        .replaceAll("\n","");
            }
            if (StringUtils.isEmpty(withdrawal)){
                getView().showTipNotification(ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11",
                    "ssc-task-formplugin", new Object[0]));
                return ;
            }
            // A missing workflow assignment id becomes 0, which findTaskById is expected not to
            // resolve, so the fork check below is skipped.
            long assignId = Long.parseLong(getPageCache().get("assignId") == null ? "0"  : getPageCache().get("assignId"));
            TaskInfo task  = WorkflowServiceHelper.findTaskById(assignId);
            if(task != null) {
                WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
                // Inside a parallel branch, the workflow refuses a second rejection once another
                // branch has rejected; the submit stops with a tip in that case.
                boolean cantReject = wfService.getTaskService().judgeForkTaskCanReject(task.getProcessInstanceId(), task.getTaskDefinitionKey());
                if(cantReject) {
                    getView().showTipNotification(ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。",
                            "TaskApproveFormPlugin_19", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
        }
        if("1".equals(operation)){
            // For pass, doSignOperate decides whether the bill first needs a seal signature; when
            // it returns false the submit runs now, otherwise signCallback runs it later using the
            // cached submitIsNext.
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
            // Every operation other than pass is submitted at once, with no signing step.
            taskApproveSubmit(isNext);
        }
        // 添加埋点
        Map<String, String> labels = new HashMap<>(2);
        // The metric is tagged with the task id and records the time spent since the start of this
        // method.
        labels.put("taskId", getPageCache().get("taskid"));
        ObserveReporter.record("ssc", null, "ssc_submitTaskApprove",
                new Date(), labels, 1, System.currentTimeMillis() - start);
    }

    /**
     * 作业中心-审批-提交重构
     */
    private void taskApproveSubmit(boolean isNext) {
        // Collects the approval form's values into one parameter map for TaskApproveService and
        // handles the result; doSubmitNew, signCallback and confirmCallBack all call it.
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
        // Each selected pending reason row keeps its base data object under "fbasedataid"; its
        // primary key becomes one entry of the reason id list.
        List<Long> pendingOpinionList = pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid")).map(p -> (Long)p.getPkValue()).collect(Collectors.toList());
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
        // The chosen withdrawal reason ids are cached as a JSON list by closedCallBack; when
        // present they are sent as a list of Longs.
        if(StringUtils.isNotEmpty(withdrawalId)){
            List<Long> withdrawalIdList = (ArrayList<Long>) SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
            paramMap.put("withdrawalIdList",withdrawalIdList);

        }
        String ignoreIdiConfirm = getPageCache().get("ignoreIdIConfirm");
        if ("1".equals(operation)) {
            // For pass, the credit sub-score rules selected by the user are sent only when at
            // least one is chosen.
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
            // The task bill configuration for the bill type and task type tells whether a CA
            // signature is required; the row must exist or getBoolean below fails.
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
        // The bill sub view must be loaded; getSubViewByPageCachePgIDPro throws a business
        // exception otherwise. Its page id and app id let the service run the bill operation on
        // that page.
        IFormView subView = getSubViewByPageCachePgIDPro();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        // Decides whether the bill's own operation for this approval must run, and which operation
        // key to use.
        Map.Entry<Boolean, String> isInvokeBillOpMap = isInvokeBillOp(operation, false);
        paramMap.put("billOpr", isInvokeBillOpMap.getKey());
        paramMap.put("billOpKey", isInvokeBillOpMap.getValue());
        // An accepted bill-operation warning is forwarded once and then removed, so a later submit
        // meets the warning again.
        String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
        if (StringUtils.isNotEmpty(ignoreWarnStr)) {
            // 告警继续传过去
            paramMap.put("ignoreWarn", ignoreWarnStr);
            getPageCache().remove("key_billOp_ingoreWarn");
        }
        // 审核通过 传入需要忽略IDI确认的头和行
        if ("1".equals(operation) && StringUtils.isNotEmpty(ignoreIdiConfirm)) {
            paramMap.put("ignoreIdIConfirm", ignoreIdiConfirm);
        }
        DynamicObject billData = getSubViewBilldata();
        // The bill data and the view objects are only needed for pass and not pass, so other
        // operations leave them out.
        if ("1".equals(operation) || "2".equals(operation)) {
            paramMap.put("billData", billData);
            paramMap.put("view", getView());
            paramMap.put("model", getModel());
            paramMap.put("subView", subView);
        }

        // Collects the attachments of the approval field and saves the page's temporary
        // attachments before they are handed to the service.
        Map<Long, ILocaleString> attMap = getAttachmentInfosAndSave("attachment");
        paramMap.put("attachment", attMap);

        String metadatatType = getPageCache().get("metadatatType");
        // 质询单传递质询回复
        if ("dhc_inquirybill".equals(metadatatType)) {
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
                // A missing message type or WARN gives a tip, ERROR gives an error notification
                // and POP a message box, with one special case below.
                if(StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)){    // 不弹窗
                    this.getView().showTipNotification(msg);
                } else if(MsgTypeEnum.ERROR.getValue().equals(msgType)){
                    this.getView().showErrorNotification(msg);
                } else if(MsgTypeEnum.POP.getValue().equals(msgType)) {
                    // 单据操作校验返回
                    Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
                    if (data != null && data.get("controlStatus") != null) {
                        String controlStatus = (String) data.get("controlStatus");
                        // A "confirm" control status asks the user whether to continue; a Yes
                        // reaches confirmCallBack as "idi_batch_confirm", which sets
                        // ignoreIdIConfirm and submits again, and the page stays open meanwhile.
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
            // Pass and not pass save checkpoint results and credit scores; pause and rescan save
            // the task form and checkpoint results without credit scoring.
            if("1".equals(operation) || "2".equals(operation)) {
                afterApproveSuccess(taskId, operation);
            } else if("3".equals(operation)){    // 挂起
                afterApproveSuccessByOtherOpr(taskId, operation);
            } else if("4".equals(operation)){    // 重新扫描
                // The rescan reason is used as the opinion when the opinion is empty;
                // updateTaskMsg with "5" then moves the task to the rescan state.
                if(opinion.isEmpty()){  // 审批意见为空时使用重新扫描意见
                    opinion = rescanOpinion;
                }
                afterApproveSuccessByOtherOpr(taskId, operation);
                TaskApproveHelper.updateTaskMsg(taskId, opinion, innerMsg, "5");
            }
            if (isNext) {
                IFormView view = this.getView();
                try {
                    // On submit-and-next the page switches to the next task; if that fails the
                    // error is logged and the page closes, so the user is never left on a finished
                    // task.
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
        // The helper checks the signing result of the callback; only a successful signature
        // continues the submit.
        boolean signSuccess = TaskApproveHelper.isSignCallBackSuccess(evt,this.getView());
        // 验签成功后直接提交任务
        if (signSuccess) {
            // The success flag makes needCheck return false, so the resubmit below does not ask
            // for a signature again; the flag is cleared when a submit fails.
            getPageCache().put("signSuccess", "true");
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
        // A signature is still needed as long as no "signSuccess" entry is cached, whatever its
        // value.
        String singSuccess = getPageCache().get("signSuccess");
        return null == singSuccess;
    }

    //监听属性的变化
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change of the change set is read; the property name decides which branch
        // runs.
        ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        IPageCache pageCache = getPageCache();
        String metadatatType = pageCache.get("metadatatType");
        String taskId = pageCache.get("taskid");
        // The decision items linked to not-pass are queried again on every property change, so
        // configuration changes show up without reopening the page.
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass",
                Collections.singletonList(Long.parseLong(taskId)));
        if (StringUtils.equals("operationgroupfield", name)) {//属性名称：审批操作
            // A changed operation reapplies the whole field layout, passing the linked ids so the
            // decision item check need not query again.
            setApproveInfoVisible(this.getView(), this.getModel(), true, relationIds);
        } else if(StringUtils.equals("decisionitem", name)) {//属性名称：决策下拉框
            // The current decision item and its rejection node are shown only when linked items
            // exist and the decision is "2" or "4"; for example decision "3" hides both and clears
            // their values.
            boolean flag = !CollectionUtils.isEmpty(relationIds) && (StringUtils.equals("2", (String)newValue) || StringUtils.equals("4", (String)newValue)) ;
            this.getView().setVisible(flag, new String[]{"curdecisionitem"});
            this.getView().setVisible(flag, new String[]{"decisionrejection"});
            // The must-input flag kept in the page cache follows the visibility, so the submit
            // checks require the item only while it can be seen.
            pageCache.put("isMustInput", flag? IS_MUSTINPUT : IS_NOT_MUSTINPUT);
            if(flag) {
                FieldEdit edit = (FieldEdit)this.getControl("curdecisionitem");
                edit.setMustInput(true);
            } else {
                this.getModel().setValue("curdecisionitem", "");
                this.getModel().setValue("decisionrejection", "");
            }
        } else if(StringUtils.equals("opinion", name) && "dhc_inquirybill".equals(metadatatType)) { // 缓存审批意见
            // For the inquiry bill the typed opinion is cached as the success message, because
            // operations other than pass are not offered there.
            pageCache.put("apprevalmessage_success", newValue.toString());
        } else if(StringUtils.equals("curdecisionitem", name) && newValue != null) {//属性名称：当前决策项
            // 设置决策依据默认值
            this.getView().setVisible(Boolean.TRUE, new String[] {"decisionrejection"});
            // Picking a decision item fills the rejection node from the workflow's reject nodes
            // for that decision.
            setDecisionRejectionDefault(taskId);
        }
        if("dhc_inquirybill".equals(metadatatType)) {
            // For the inquiry bill its special layout is reapplied after every property change, so
            // generic layout changes cannot undo it.
            initViewOfDhcInquirybill();
        }
    }

    private void showOpinionF7Form() {
        // The opinion template list opens as a modal 960 by 580 lookup tree list; the result
        // returns to closedCallBack under "chooseOpinion".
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
        Long taskid = Long.valueOf(thisPara.getCustomParam("taskid").toString());
        DynamicObject taskObj = QueryServiceHelper.queryOne("task_task"
                , "sscid", new QFilter[]{new QFilter("id", "=", taskid)});

        String operation = (String) this.getModel().getValue("operationgroupfield");
        // Templates carry a flag that is "0" for pass opinions and "1" for not-pass opinions; the
        // current operation picks which applies.
        String approvalOperation = "0";
        if (StringUtils.equals("2", operation)) {
            approvalOperation = "1";
        }
        // Leaf templates of the task's shared service center are listed when they are common
        // (isdisplay false) or are default templates for the current operation; for example in
        // not-pass a default pass template is left out.
        QFilter defaultSelectedFilter = new QFilter("isdisplay", "=", true).and("approvaloperation", "=", approvalOperation);
        QFilter commonFilter = new QFilter("isdisplay", "=", false);
        String sscId = "";
        if (taskObj != null) {
            Long sscid = taskObj.getLong("sscid");
            if (sscid > 0) {
                sscId = String.valueOf(sscid);
                qFilter = new QFilter("sscid", "=", sscid);
                qFilter.and(new QFilter("isleaf", "=", "1"));
                qFilter.and(commonFilter.or(defaultSelectedFilter));
            }

        }
        ListFilterParameter listFilter = new ListFilterParameter();
        if (qFilter != null) {
            listFilter.setFilter(qFilter);
        } else {
            // When the task or its shared service center cannot be found, the filter sscid = "-1"
            // makes the list empty instead of showing every template.
            listFilter.setFilter(new QFilter("sscid", "=", "-1"));
        }
        para.setListFilterParameter(listFilter);
        // Multiple selection is on unless the task parameter explicitly says "false"; several
        // chosen templates are numbered and joined by getOpinions.
        if ("false".equals(TaskParamHelper.getTaskParamByName("enableOpinionMultiSelect"))) {//审批意见是否支持多选
            para.setMultiSelect(false);
        } else {
            para.setMultiSelect(true);
        }
        para.setHasRight(true);
        // The shared service center id is also passed to the list as a custom parameter, as an
        // empty string when unknown.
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
        // Toolbar items use the same guards as click: a page still loading, and a task already
        // cancelled, both stop the action.
        String isload = this.getPageCache().get("SSC_FORM_ISLOAD");
        if (StringUtils.isBlank(isload) || "true".equals(isload)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面加载未完成，请稍后再试。", "TaskApprevalPlugin_0", "ssc-task-formplugin", new Object[0]));
        } else {
            String taskId = this.getPageCache().get("taskid");
            QFilter qFilter = new QFilter("sourcetaskid", "=", NumberUtils.toLong(taskId, -1));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "state", new QFilter[]{qFilter});

            if (null != dynamicObject && dynamicObject.getString("state").equals(TaskStateEnum.CANCEL.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新为“取消”，正在尝试的操作无法完成。", "TaskApprevalPlugin_47", "ssc-task-formplugin"));
                return;
            }
            String key = evt.getItemKey();
            // Closing is left to the platform; nothing here needs to run for it.
            if ("close".equals(key)) {
                return;
            }

            // Pass, not pass and similar keys require an opinion before they run.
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
                // Data repair is written to the operation log with the task id as detail.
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
        // Builds the workflow node settings for the add-sign dialog: reject and go-back rules from
        // the bill type and task type, the circulation rule and the advanced approval scheme.
        Map<String, Object> customNodeProp = new HashMap<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Missing bill type, task type or shared service center values become 0, which the helpers
        // receive as "not set".
        long billTypeId = formShowParameter.getCustomParam("billtypeid") == null ? 0 : (long) formShowParameter.getCustomParam("billtypeid");
        long taskTypeId = formShowParameter.getCustomParam("tasktypeid") == null ? 0 : (long) formShowParameter.getCustomParam("tasktypeid");
        long sscId = this.getView().getPageCache().get("sscid") == null ? 0 : Long.parseLong(this.getView().getPageCache().get("sscid"));
        TaskApproveFormUtil.setAllowRejectAndGoBack(customNodeProp, billTypeId, taskTypeId, sscId);

        Map<String, Object> circulateModel = new HashMap<>();
        // Circulation is allowed when the workflow task's control data marked it true, as cached
        // by setBillToolbar.
        circulateModel.put("circulateWhenMatch", isAllowCirculate());
        customNodeProp.put("circulateModel", circulateModel);
        TaskApproveFormUtil.setAdvAppScheme(customNodeProp, billTypeId, taskTypeId);
        String assignId = this.getPageCache().get("assignId");
        // Add-sign works on the workflow assignment id, not on the shared service task id; its
        // result returns under "call_back_add_sign".
        WorkFlowFormServiceHelper.openAddSignView(assignId, this.getView(), new CloseCallBack(this, "call_back_add_sign"), customNodeProp);
    }

    private boolean isAllowCirculate() {
        String circulate = this.getPageCache().get("isCirculate");
        return Boolean.parseBoolean(circulate);
    }

    private void showCirculateLog() {
        // The circulation log is keyed by the workflow assignment id cached by setBillToolbar;
        // Long.valueOf throws when none was cached.
        String taskId = this.getPageCache().get("assignId");
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(Long.valueOf(taskId));
        para.setFormId("task_taskcirculationlog");
        this.getView().showForm(para);
    }

    private void doBillOpetator(String key) {
        try {
            // setBillToolbar cached three values for each slot: the operation key, the operation
            // number and the toolbar key on the bill form.
            String billKey = getPageCache().get(key + "_key");
            String billOpetator = getPageCache().get(key + "_number");
            String billToolbar = getPageCache().get(key + "_toolbar");
            String subViewPageID = getPageCache().get("pageID");
            FormView view = (FormView) this.getView();
            String subAppID = view.getServiceAppId(subViewPageID);

            // Builds a batch action request that replays a toolbar item click on the bill page;
            // for example toolbar "tbmain", key "audit" and number "audit" give
            // [{"key":"tbmain","methodName":"itemClick","args":["audit","audit"],"postData":[{},[]]}].
            String requestParams = String.format("[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
                    billToolbar,
                    billKey,
                    billOpetator);
            log.info("requestParams:" + requestParams);
            // The request runs in the app service that owns the bill sub page, since that page may
            // belong to another app.
            Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction",
                    new Object[]{subViewPageID, requestParams});
            // A null answer is only logged; the user gets no message in that case.
            if (resultObject == null) {
                log.error("kd.ssc.task.formplugin.TaskApprevalPlugin#doBillOpetator: result is blank, key=" + key);
                return;
            }

            String result = resultObject.toString();
            log.info("result:" + result);
            // The answer is a JSON list of client actions produced by the bill page; it is
            // forwarded unchanged to the client for that sub page.
            List list = SerializationUtils.fromJsonString(result, List.class);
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
        List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
        // Decision items linked to not-pass send the rejection through the decision item flow, and
        // hasDecision stops doSubmit from jumping to the next task.
        List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", taskIds);
        if (relationList != null && relationList.size() > 0) {
            this.processDecisionItemData("bd_nopass", false);
            this.getPageCache().put("hasDecision", "true");
        } else {
            // 标记一下，处理人工点击了不通过，但单据保存活动未被触发的情况
            this.getPageCache().put("hasDecision", null);
            ArrayList<Long> withdrawals = (ArrayList) SerializationUtils.fromJsonStringToList(this.getPageCache().get("withdrawal"), Long.class);
            if (isEmbedBill()) {
                this.embedBillNoPassHandle(withdrawals);
            } else {
                // With no decision item the not-pass handling receives decision id 0.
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
        // Checks the fields each operation requires and shows a tip for the first missing one;
        // returns true only when all required inputs are there.
        IPageCache pageCache = this.getPageCache();
        String opinion = (String) this.getModel().getValue("opinion");
        Object pendingopinions = this.getModel().getValue("pendingopinions");
        String rescanopinion = (String) this.getModel().getValue("rescanopinion");
        long curDecisionItem = this.getModel().getDataEntity().getLong("curdecisionitem_id");
        String withdrawal = this.getPageCache().get("withdrawal");
        // Opinion and rescan reason must be non-null; ASCII spaces and line feeds are removed so
        // blank input counts as empty.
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
            } else if (StringUtils.equals(IS_MUSTINPUT, pageCache.get("isMustInput"))
                    && 0 == curDecisionItem) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“决策项”。", "TaskApproveFormPlugin_10", "ssc-task-formplugin", new Object[0]));
                return false;
            } else if (StringUtils.isEmpty(withdrawal)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“批退原因”。", "TaskApproveFormPlugin_11", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        } else if ("3".equals(operation)) {
            // Pause only checks the pending reasons value for null.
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

        return true;
    }

    /**
     * Returns the task from the shared service to the specialist task flow it came from: it ends
     * the current processing nodes, marks the flow instance as repulsed and republishes the start
     * message; true means the return finished or there was nothing to end.
     */
    private boolean processRet() {
        String taskId = this.getPageCache().get("taskid");
        if (taskId == null) {
            return false;
        } else {
            QFilter idQfilter = new QFilter("id", "=", Long.valueOf(taskId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "state,personid,assignid", new QFilter[]{idQfilter});
            // The task must still be waiting for audit or waiting for image re-upload; any other
            // state means someone else changed it.
            Set<String> normalSet = new HashSet<>(Arrays.asList(new String[]{TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue()}));
            if (!normalSet.contains(dynamicObject.getString("state"))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成。", "TaskApprevalPlugin_49", "ssc-task-formplugin", new Object[0]));
                return false;
            } else {
                //判断当前用户是否是任务需审批人
                String personId = dynamicObject.getString("personid");
                String userId = RequestContext.get().getUserId();
                // Only the person the task is assigned to may return it; personid is compared as a
                // string with the current user id.
                if (!StringUtils.equals(personId, userId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前任务状态已被更新，正在尝试的操作无法完成。", "TaskApprevalPlugin_49", "ssc-task-formplugin", new Object[0]));
                    return false;
                }
                long workFlowId = dynamicObject.getLong("assignid");

                // 获取专项流程实例及其处理中的节点
                ParTaskNodeService parTaskNodeService = new ParTaskNodeServiceImpl();
                // The specialist flow instance holding this task; all its nodes still processing
                // are collected for ending.
                long instId = parTaskNodeService.getInstIdByTaskId(Long.parseLong(taskId));

                QFilter instIdFilter = new QFilter("instantid", "=", instId);
                QFilter nodeStateFilter = new QFilter("state", "=", InstNodeEnum.PROCESSING.getValue());
                DynamicObjectCollection taskList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{instIdFilter, nodeStateFilter});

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

                // Start nodes of the instance decide which bill and task types get the new start
                // message; with none the return stops.
                List<Long> taskIds = this.getStartInstTaskId(instId);
                if (CollectionUtils.isEmpty(taskIds)) {
                    return false;
                }

                boolean retSucessFlag = true;
                Object[] keys = new Object[0];
                // 当前任务的处理
                if (!taskList.isEmpty()) {
                    TXHandle h = TX.required(this.getClass().getName() + "processRet");
                    Throwable primaryError = null;

                    try {
                        try {
                            ArrayList<Long> withdrawals = (ArrayList) SerializationUtils.fromJsonStringToList(this.getPageCache().get("withdrawal"), Long.class);
                            // The withdrawal reasons are saved first, then processCurTask archives
                            // the current task as not passed and deletes all processing node
                            // tasks.
                            this.saveUnpassReason(withdrawals);
                            keys = this.processCurTask(taskId, taskList);
                            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
                            dyo.set("id", Long.valueOf(instId));
                            dyo.set("ptendtime", new Date());
                            // The flow instance gets an end time and the REPULSE status.
                            dyo.set("ptstatus", Integer.valueOf(FlowInstEnum.REPULSE.getValue()));
                            SaveServiceHelper.update(new DynamicObject[]{dyo});
                            // Start node tasks may be active or already archived, so both tables
                            // are read and merged; none at all aborts with an exception inside the
                            // transaction.
                            QFilter qFilter = new QFilter("sourcetaskid", "in", taskIds);
                            DynamicObjectCollection taskHistCollection = QueryServiceHelper.query("task_taskhistory", "tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter});
                            DynamicObjectCollection allTaskCollection = QueryServiceHelper.query("task_task", "tasktypeid,billtype,billid,sscid", new QFilter[]{qFilter});
                            if (!CollectionUtils.isEmpty(taskHistCollection)) {
                                allTaskCollection.addAll(taskHistCollection);
                            }

                            if (CollectionUtils.isEmpty(allTaskCollection)) {
                                throw new Exception(ResManager.loadKDString("通过开始节点获取历史任务失败。", "TaskApproveFormPlugin_16", "ssc-task-formplugin", new Object[0]));
                            }

                            Long[] taskTypeIds = new Long[allTaskCollection.size()];
                            for (int i = 0; i < allTaskCollection.size(); i++) {
                                taskTypeIds[i] = allTaskCollection.get(i).getLong("tasktypeid");
                            }
                            // Bill type and bill id come from the first row, while every row
                            // contributes its task type to the restarted message.
                            long billTypeID = allTaskCollection.get(0).getLong("billtype");
                            String billID = allTaskCollection.get(0).getString("billid");
                            new CreateParTaskByWorkFlow().publishInialMessage(billID, billTypeID, taskTypeIds, workFlowId);
                        } catch (Throwable e) {
                            // Any failure marks the transaction for rollback and returns false;
                            // the handle is still closed in the finally block.
                            h.markRollback();
                            log.error("kd.ssc.task.formplugin.TaskApprevalPlugin.processRet:退回共享审核出错", e);
                            retSucessFlag = false;
                            return retSucessFlag;
                        }
                    } catch (Throwable ex) {
                        // An exception escaping the inner block is kept, so that an error thrown
                        // while closing is attached to it as suppressed instead of replacing it.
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
                    try {
                        // keys holds the saved history row of the current task; it links the
                        // workflow task to that row, and a failure here is only logged since the
                        // return already committed.
                        if (keys != null && keys.length > 0) {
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
                    // A successful return closes the page, so the user cannot act on the returned
                    // task again.
                    this.getView().close();
                }

                return true;
            }
        }
    }

    /**
     * Start nodes are the nodes of the instance with parenttaskid 0; nodes without a task id are
     * skipped.
     */
    public List<Long> getStartInstTaskId(Long insId) {
        List<Long> taskIdList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("instantid", "=", insId);
        QFilter qFilter2 = new QFilter("parenttaskid", "=", 0);
        DynamicObjectCollection queryList = QueryServiceHelper.query("task_partaskinstnode", "taskid", new QFilter[]{qFilter1,qFilter2});
        for (DynamicObject dyo : queryList) {
            if (dyo.get("taskid") != null) {
                taskIdList.add(dyo.getLong("taskid"));
            }
        }
        return taskIdList;
    }

    /**
     * Archives the current task as not passed and deletes every task of the given processing
     * nodes; returns the saved history keys, or an empty array when the current task is not among
     * the nodes.
     */
    private Object[] processCurTask(String taskId, DynamicObjectCollection taskList) {
        HashSet<Object> pkList = new HashSet<>();
        Object[] keys = new Object[]{};
        for (DynamicObject task : taskList) {
            Object taskIdTmp = task.get("taskid");
            if (taskIdTmp == null) {
                continue;
            }
            // Task ids seen twice are skipped, so each task is archived and deleted once.
            if (pkList.contains(taskIdTmp)) {
                continue;
            }
            if (taskIdTmp instanceof Long) {
                pkList.add(taskIdTmp);
                // The cached task id is a string, so the node's Long id is compared through
                // toString; only this task gets a history row.
                if (taskId.equals(taskIdTmp.toString())) {
                    keys = insertTaskHistoryAndStateChangeHis((Long) taskIdTmp,
                            Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue()));

                }
            }
        }
        QFilter qFilter = new QFilter("id", "in", pkList);
        // Every collected task id, the current one included, is removed from the active task
        // table.
        DeleteServiceHelper.delete("task_task", new QFilter[]{qFilter});
        return keys;
    }

    /**
     * Pass for the older submit path; it always returns true once the checkpoint check passes,
     * even though the bill-side audit runs asynchronously.
     */
    private boolean auditPass0() {
        IFormView assistView = getCurAssistViewByPgCache();
        if(!ArtiCheckPointUtil.isArtiCheckPointSelected(getView(), assistView.getModel())) {
            return false;
        }
        // 清空决策项
        getPageCache().put("decisionitem", null);

        // Embedded bills receive an audit message through the iframe; other bills are audited
        // directly through auditHandle.
        if (isEmbedBill()) {
            embedBillAudit();
        } else {
            nextBillAudit();
        }
        return true;
    }

    private void cancelPause() {
        // The task is read from the active table; a missing task or a state outside the four pause
        // states refuses the action.
        DynamicObject curTask = getSelectRowData();
        List<String> pauseStates =
                Arrays.asList(TaskStateEnum.PAUSE.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                        TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue());
        if (curTask == null || !pauseStates.contains(curTask.getString("state"))) {
            getView().showTipNotification(ResManager.loadKDString("只有“暂挂”状态的任务可取消暂挂。", "TaskApprevalPlugin_11",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        long taskId = getCacheTaskIDLong();
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("taskId", taskId);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        String erpNumber = getErpNumberAndCacheBindNum();
        IFormView subView = getSubViewByPageCachePgIDPro();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);
        
		// Only KDCC bills run a bill operation for cancel pause, with operation code "5"; other
		// ERPs send no bill operation.
		if ("KDCC".equalsIgnoreCase(erpNumber)) {
			Map.Entry<Boolean, String> isInvokeBillOpMap = isInvokeBillOp("5",false);
			paramMap.put("billOpr", isInvokeBillOpMap.getKey());
			paramMap.put("billOpKey", isInvokeBillOpMap.getValue());
		} else {
			paramMap.put("billOpr", false);
			paramMap.put("billOpKey", "");
		}

        // An accepted bill-operation warning is forwarded once and then removed after use.
        String ignoreWarnStr = getPageCache().get("key_billOp_ingoreWarn");
        if (StringUtils.isNotEmpty(ignoreWarnStr)) {
            paramMap.put("ignoreWarn", ignoreWarnStr);
            // 任务操作过后，移除这个缓存
            getPageCache().remove("key_billOp_ingoreWarn");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "taskApproveByCancelPend", new Object[]{paramMap});
        String success = (String) resultMap.get("success");
        if ("true".equals(success)) {
        	//刷新信息
        	List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setOperatingRecordTop5(curTask.getString("billid"));
        	IFormView assistView = getCurAssistViewByPgCache();
        	 Map<String, Object> params = new HashMap<String, Object>(1);
             params.put("isPC", "true");
             ((ApprovalRecord) assistView.getControl("pauserecordap"))
            .setParameters(params);
        	((ApprovalRecord) assistView.getControl("pauserecordap"))
        	.setArData(approvalRecordGroups);

            // 保存评审信息
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(), "3");

            // The form returns to pass and the cached state to waiting for audit, then the layout
            // is reapplied so the pause-only fields disappear.
            getModel().setValue("operationgroupfield", "1");
            getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48",
                    "ssc-task-formplugin", new Object[0]));
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), getView(), getModel(),
                    true);
            // All four voucher buttons are enabled again once the task is back in audit.
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                    VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                    VoucherBtnEnum.DELETE_VOUCHER.getValue());
            getView().setEnable(Boolean.TRUE, allShow.toArray(new String[] {}));
            getView().updateView("flexpanelap");
        } else if ("false".equals(success)) {
            // A failure first tries to show the bill operation's own result, then falls back to
            // the service message by type.
            boolean hasShow = showBillOpResult(subView, resultMap);
            if (!hasShow) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
                if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    getView().showErrorNotification(msg);
                }
            }
        }
    }

    // 保存审批操作
    private void saveApproveop() {
        // Writes the current approval operation onto the task row; the task must still exist in
        // the active table.
        QFilter toDisfilter = new QFilter("id", "=", Long.parseLong(getPageCache().get("taskid")));
        DynamicObject taskObjs = BusinessDataServiceHelper.loadSingle("task_task", "approveop",
                new QFilter[]{toDisfilter});
        taskObjs.set("approveop", getModel().getValue("operationgroupfield"));
        SaveServiceHelper.save(new DynamicObject[] {taskObjs});
    }

    /**
     * 取消退扫
     */
    private void cancelRescan() {
        Long taskId = getCacheTaskIDLong();
        // Only a task in the rescan state can cancel its rescan.
        String state = getSelectRowDataState();
        if (!TaskStateEnum.RESCAN.getValue().equals(state)) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只有退扫状态的任务可取消退扫。", "TaskApprevalPlugin_12",
                            "ssc-task-formplugin", new Object[0]));
            return;
        }
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        // The image mapping of the bill gives the image number the image service needs; without it
        // nothing is changed.
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // 没有影像映射记录
        if (imageInfoInside == null) {
            getView().showTipNotification(ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        // For KDCC bills the bill operation for code "6" runs first; a result of 0 means it failed
        // and its result was already shown, while -1 and 1 both continue.
        int billOprSuccess = billOprByBeforeTask("6");
        if (billOprSuccess == 0) {
            return;
        }

        // A single space is stored as opinion, so the state change and task message carry no real
        // text.
        String opinion = " ";

        // 流程附言使用最新填写的内部处理意见
        String innermsg = (String) getModel().getValue("innermsg");

        try {
            String imageNumber = imageInfoInside.getImageNo();
            log.info("调用取消退扫接口参数--imagenumber：" + imageNumber + "\tbillid:" + billid);
            // Cancelling the rescan uses operation code "20" in the image service, the state
            // change record and updateTaskMsg; in insertStateChangeFUT code "20" records RESCAN to
            // TO_BE_AUDIT.
            SscImageServiceHelper.cancelrescan(imageNumber, billid, "20");

            // 记录状态变更，操作类型为取消退扫（20）
            insertStateChange(opinion, null, "20");

            // 更新影像映射中的影像总流程状态
            SscImageServiceUtil.updateAccountByImageNumber(imageNumber, "2");

            // 更新任务处理意见及流程附言
            updateTaskMsg(opinion, innermsg, "20");

            // 保存评审信息
            TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,
                                                            getCurAssistModelByPgCache(), "6");

            // As in cancelPause, the form and cached state return to pass and waiting for audit,
            // and the operation is saved on the task row.
            getModel().setValue("operationgroupfield", "1");
            saveApproveop();

            // 取消退扫成功后按钮恢复
            getView().showSuccessNotification(ResManager.loadKDString("取消退扫成功", "TaskApprevalPlugin_15",
                    "ssc-task-formplugin", new Object[0]));
            getPageCache().put("state", TaskStateEnum.TO_BE_AUDIT.getValue());
            setApproveInfoVisible(getPageCache().get("state"), getPageCache().get("pooltype"), getView(), getModel(),
                    true);
            List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                    VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                    VoucherBtnEnum.DELETE_VOUCHER.getValue());
            getView().setEnable(Boolean.TRUE, allShow.toArray(new String[] {}));
            getView().updateView("flexpanelap");
        } catch (Exception e) {
            // Any failure in the chain is logged and shown with the exception message; steps
            // already done are not undone.
            log.error("取消退扫出错：" + e.getMessage(), e);
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("取消退扫出错：%s", "TaskApprevalPlugin_16", "ssc-task-formplugin", new Object[0]),
                    e.getMessage()));
        }
    }

    /**
     * 退扫
     */
    private boolean rescan() {
        // 校验待处理状态
        String state = getSelectRowDataState();
        // Rescan is allowed only while the task waits for audit or image re-upload.
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                    "TaskApprevalPlugin_17", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // 没有影像映射记录
        if (imageInfoInside == null) {
            getView().showTipNotification(ResManager.loadKDString("单据无影像映射记录。", "TaskApprevalPlugin_18",
                    "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String opinion = (String) getModel().getValue("opinion");
        String innermsg = (String) getModel().getValue("innermsg");
        String rescanOpinion = (String) getModel().getValue("rescanopinion");
        // The opinion is expected non-null; when it is empty the rescan reason is used as opinion.
        if (opinion.isEmpty()) {
            opinion = rescanOpinion;
        }

        try {
            // The image must be in state "2" or "4" before it can be sent back for rescan; other
            // states ask for an upload first.
            if (!"2".equals(imageInfoInside.getImageState()) && !"4".equals(imageInfoInside.getImageState())) {
                getView().showErrorNotification(ResManager.loadKDString("单据无影像，请先上传影像。",
                        "TaskApprevalPlugin_20", "ssc-task-formplugin", new Object[0]));
                return false;
            } else {
                // For KDCC bills the bill operation for code "4" runs first; a result of 0 stops
                // the rescan.
                int billOprSuccess = billOprByBeforeTask("4");
                if (billOprSuccess == 0) {
                    return false;
                }

                // 调用影像退扫接口
                log.info("调用退回重扫接口参数：\tbillid:" + billid);
                // Order matters: the image service is told first, then the state change record
                // (code "5", TO_BE_AUDIT to RESCAN), the image account state "3" and the scan
                // record.
                SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, rescanOpinion);

                // 记录状态变更，操作类型为退扫（5）
                insertStateChange(rescanOpinion, null, "5");

                // 更新影像映射中的影像总流程状态
                SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");

                SscImageServiceUtil.updateImageScanIntoRescan(imageInfoInside.getImageNo());
                // The task form is saved without a bill operation; updateTaskMsg runs after it, so
                // the RESCAN state and opinion it writes are the last written by this method.
                doSave(false);

                // 更新任务处理意见及流程附言
                updateTaskMsg(opinion, innermsg, "5");
                // 退扫成功
                getView().showSuccessNotification(ResManager.loadKDString("退回重扫成功",
                        "TaskApprevalPlugin_21", "ssc-task-formplugin", new Object[0]));
                // 关闭窗口
                getView().close();
            }
        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                    "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                    e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
            return false;
        }
        return true;
    }

    // 打回并退扫
    private boolean returnboth() {
        // Rejects and sends the image back for rescan; when the bill has no usable image the
        // rescan part is skipped and only the rejection runs.
        boolean isCanRescan = true;

        // 校验待处理状态
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以退扫。",
                    "TaskApprevalPlugin_17", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // 没有影像映射记录
        if (imageInfoInside == null) {
            log.info("无影像记录" + billid);
            // A bill without an image mapping is still rejected, only without rescanning.
            isCanRescan = false;
        }
        String opinion = (String) getModel().getValue("opinion");// 外部处理意见
        String innermsg = (String) getModel().getValue("innermsg");// 内部处理意见

        // 处理意见为空时默认为“退回重扫”
        if (opinion.isEmpty()) {
            opinion = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin", new Object[0]);
        }
        if (innermsg.isEmpty()) {
            innermsg = ResManager.loadKDString("退回重扫", "TaskApprevalPlugin_19", "ssc-task-formplugin", new Object[0]);
        }

        try {
            // 如果存在影像但是没有影像数则不进行退扫操作
            if (isCanRescan && !"2".equals(imageInfoInside.getImageState())
                    && !"4".equals(imageInfoInside.getImageState())) {
                log.info("单据无影像，请先上传影像" + billid);
                isCanRescan = false;
            }

            log.info("调用退回重扫接口参数:" + billid);
            // 保存评审信息之前先获取决策项
            String taskId = getPageCache().get("taskid");
            List<Long> taskIds = Collections.singletonList(Long.valueOf(taskId));
            // Linked decision items are looked up under the repulse key, while the decision flow
            // itself below runs under "bd_nopass".
            List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId("bar_repulse_mytask", taskIds);
            // 保存评审信息
            ArtiCheckPointUtil.saveArtiCheckPointInfo(null, getPageCache().get("taskid"), getModel(), null, false,
                    null, null);
            // 有决策项的进入决策项流程
            if (relationList != null && relationList.size() != 0) {
                // With linked decision items the rescan and rejection are left to
                // processDecisionItemData, which also needs to know whether a rescan is possible.
                processDecisionItemData("bd_nopass", isCanRescan);
                getPageCache().put("hasDecision", "true");
            } else {
                // 清除决策项标记
                getPageCache().put("hasDecision", null);

                // 不存在影像的不用走退回重扫逻辑
                if (isCanRescan) {
                    String returnReason = (String) getModel().getValue("withdrawal");
                    // The withdrawal reason text, not the opinion, is sent to the image service as
                    // the rescan reason.
                    SscImageServiceHelper.rescan(imageInfoInside.getImageNo(), billid, returnReason);

                    // 记录状态变更，操作类型为退扫（5）
                    insertStateChange(opinion, innermsg, "5");

                    // 更新影像映射中的影像总流程状态
                    SscImageServiceUtil.updateAccountByImageNumber(imageInfoInside.getImageNo(), "3");

                    // 更新任务处理意见及流程附言
                    updateTaskMsg(opinion, innermsg, "5");
                }
                List<Long> withdrawals =
                        SerializationUtils.fromJsonStringToList(getPageCache().get("withdrawal"), Long.class);
                if (isEmbedBill()) {
                    embedBillNoPassHandle(withdrawals);
                } else {
                    // With no decision item the rejection is sent with decision id 0.
                    nextBillNoPassHandle(0L, withdrawals);
                }
            }

        } catch (Exception e) {
            log.error("退扫出错：" + e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("退扫出错。出错原因：“%s”。",
                    "TaskApprevalPlugin_22", "ssc-task-formplugin", new Object[0]),
                    e.getMessage() + "\n" + ExceptionUtil.getStackTrace(e)));
            return false;
        }
        return true;
    }

    /**
     * Runs a rejection through the chosen decision item: for decision "4" it first sends the image
     * back for rescan, then rejects the bill through the iframe or auditHandle.
     */
    private void processDecisionItemData(String operationKey, boolean isCanRescan) {
        // 审批的时候
        String billid = getPageCache().get("billID");
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billid);
        ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
        // The chosen decision item id is cached as a string before anything else, so auditHandle
        // can send it even if a later step fails.
        long itemId = getModel().getDataEntity().getLong("curdecisionitem_id");
        String opinion = (String) this.getModel().getValue("opinion");
        String innermsg = (String) this.getModel().getValue("innermsg");
        // The decision value comes from the page cache written by doSubmit, not from the form
        // field.
        String decisionitem = getPageCache().get("decisionitem");
        String returnReason = (String) getModel().getValue("withdrawal");
        ArrayList<Long> withdrawals = (ArrayList) SerializationUtils.fromJsonStringToList(this.getPageCache().get("withdrawal"), Long.class);
        getPageCache().put("ssc_decisionitem_id", String.valueOf(itemId));
        if ("bd_nopass".equalsIgnoreCase(operationKey)) { // 审批拒绝
            // The rescan part runs only for decision "4" and when the caller confirmed an image is
            // available; a missing mapping or a rescan error stops before the rejection is sent.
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
            // For keys other than "bd_nopass" nothing runs beyond caching the decision item id.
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
        // Pauses the task: checks its state, runs the KDCC bill operation, changes the task state
        // with the reasons, saves the form and closes the page.
        List<Long> selectedRowIds = getSelectedRowIDs();
        String state = getSelectRowDataState();
        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。", "TaskApprevalPlugin_23", "ssc-task-formplugin",
                            new Object[0]));
            // Marking submitResult "false" stops doSubmit from moving to the next task after a
            // refused pause.
            getView().getPageCache().put("submitResult", "false");
            return false;
        }

        // Bill operation code "3" is used for pause; 0 means the failure was already shown.
        int billOprSuccess = billOprByBeforeTask("3");
        if (billOprSuccess == 0) {
            return false;
        }

        // The pause reason text and inner message travel in the extend map; the state change
        // itself is done by TaskPauseOrCancel.
        processPauseOrCancel(selectedRowIds, true);
        doSave(false);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin", new Object[0]));
        this.getView().close();
        return true;
    }

    private List<Long> getSelectedRowIDs() {
        List<Long> selectedRowIds = new ArrayList<>();
        // The approval page always works on exactly one task, so the selection is the cached task
        // id alone.
        long taskId = getCacheTaskIDLong();
        selectedRowIds.add(taskId);
        return selectedRowIds;
    }

    private long getCacheTaskIDLong() {
        String taskID = getPageCache().get("taskid");
        // Parses the task id cached by afterCreateNewData; a missing id throws
        // NumberFormatException.
        return Long.parseLong(taskID);
    }

    private String getSelectRowDataState() {
        long taskId = getCacheTaskIDLong();
        // The state is always read fresh from the active task table, not from the page cache, so
        // changes by other users are seen.
        DynamicObject curTask = BusinessDataServiceHelper.loadSingle(taskId, "task_task",
                "id,billtype,oprt,billid,pooltype,state,subject,tasktypeid,personid");
        return curTask.getString("state");
    }

    private DynamicObject getSelectRowData() {
        long taskId = getCacheTaskIDLong();
        // Returns null when the task has left the active table; cancelPause treats that as not
        // paused.
        return BusinessDataServiceHelper.loadSingle(taskId, "task_task", "id,billid,state");
    }

    /**
     * 修复数据
     */
    private void fixData() {
        // Data repair only supports bills shown as forms; embedded bills get a tip.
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
        // The "fixdata" flag tells updateStateAndRecord that this pass is a repair run.
        map.put("fixdata", "true");
        map.put("erpNumber", this.getErpNumberAndCacheBindNum());
        map.put("personid", this.getPageCache().get("personid"));
        map.put("state", (String) this.getView().getFormShowParameter().getCustomParam("state"));
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        DynamicObject billData = getSubViewBilldata();
        // The repair reuses the pass update with the bill data of the sub view, the task context
        // map and both views.
        TaskApprevalUtil.updateStateAndRecord("bar_pass", billData, map, this.getView(), this.getModel(), subView);
    }

    /**
     * 显示任务传阅界面
     */
    private void showCirculationPage() {
        HashMap<String, Object> customParams = new HashMap<>();
        // The circulation page receives the workflow assignment id under the name "taskid".
        customParams.put("taskid", Long.parseLong(getPageCache().get("assignId")));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "ssc-task-formplugin", new Object[0]));
        para.setCustomParams(customParams);

        // The number of people the task was sent to comes back to closedCallBack under
        // "showCirculationPage".
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
        getView().showForm(para);
    }

    /**
     * 需要控制审批意见必录的按钮
     */
    private boolean autoPressMsgCheck(String key) {
        // indexOf matches when the key occurs anywhere inside this comma-joined list; for those
        // keys an opinion that is null or only whitespace blocks the action.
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
     * Saves the task form and then the checkpoint results; returns true only when both succeed,
     * and always records the save metric.
     */
    private boolean doSave(boolean billOpr) {
        long start = System.currentTimeMillis();
        boolean saveResult = false;
        try {
            Long taskId = getCacheTaskIDLong();
            if (isEmbedBill()) {
                // The embedded save is a message posted to the iframe; its outcome is not awaited,
                // so the checkpoint save below runs right after.
                embedBillSave();

            } else {
                boolean saveSuccess = notEmbedBillSave(billOpr);
                if (!saveSuccess) {
                    return false;
                }

            }
            // Checkpoint results are saved with no operation code; a reply with success "false" is
            // shown by message type and makes the save fail.
            Map<String, Object> resultMap = TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, getCurAssistModelByPgCache(), null);
            String success = (String) resultMap.get("success");
            if ("false".equals(success)) {
                String msg = (String) resultMap.get("msg");
                String msgType = (String) resultMap.get("msgType");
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
            // The finally block records the metric with the task id and whether the save
            // succeeded, on every path including early returns.
            Map<String, String> labels = new HashMap<>(2);
            labels.put("taskId", getPageCache().get("taskid"));
            labels.put("success", String.valueOf(saveResult));
            ObserveReporter.record("ssc", null, "ssc_saveTaskApprove", new Date(), labels, 1L, System.currentTimeMillis() - start);
        }
    }

    private void embedBillSave() {
        IFrame iframe = (IFrame) getControl("iframeap");
        // The iframe message names the action and this page id; "*" lets any origin receive it.
        IFrameMessage msg = new IFrameMessage("kdcc_bill_save", "*", getView().getPageId());
        iframe.postMessage(msg);
    }

    private boolean notEmbedBillSave(boolean billOpr) {
        long taskId = Long.parseLong(this.getPageCache().get("taskid"));
        String opinion = (String) this.getModel().getValue("opinion");
        String approveOp = (String) this.getModel().getValue("operationgroupfield");
        // The opinion is cached under the key for the current operation, so switching operations
        // and back restores it.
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
            // The withdrawal reason ids come from the JSON list cached by closedCallBack; without
            // one an empty list is sent.
            withdrawalIdList = SerializationUtils.fromJsonStringToList(withdrawalId, Long.class);
        }

        DynamicObjectCollection pendingopinions = (DynamicObjectCollection) this.getModel().getValue("pendingopinions");
        // Each pending reason row's base data object gives one reason id.
        List<Long> pendingOpinionList = pendingopinions.stream().map(p -> p.getDynamicObject("fbasedataid"))
                .map(p -> (Long) p.getPkValue()).collect(Collectors.toList());

        String pendingopinion = (String) this.getModel().getValue("pendingopinion");

        String rescanOpinion = (String) this.getModel().getValue("rescanopinion");

        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("taskId", taskId);
        long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);
        // For pause ("3") the opinion and attachments are not sent, because pause uses its own
        // reasons instead.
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
        paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
        IFormView subView = getSubViewByPageCachePgID();
        String subPageId = subView.getPageId();
        String appId = subView.getServiceAppId(subPageId);
        paramMap.put("subPageId", subPageId);
        paramMap.put("appId", appId);

        // Only a save that allows a bill operation asks for the configured save operation,
        // operation code "7" with the save flag set.
        if (billOpr) {
            Map.Entry<Boolean, String> isInvokeBillOpMap = isInvokeBillOp("7", true);
            paramMap.put("billOpr", isInvokeBillOpMap.getKey());
            paramMap.put("billOpKey", isInvokeBillOpMap.getValue());
        } else {
            paramMap.put("billOpr", false);
            paramMap.put("billOpKey", "");
        }
        String ignoreWarnStr = this.getPageCache().get("key_billOp_ingoreWarn");
        // The ignore-warning flag is consumed only when a bill operation can run, so a save
        // without one leaves it for the next call.
        if (billOpr && StringUtils.isNotEmpty(ignoreWarnStr)) {
            paramMap.put("ignoreWarn", ignoreWarnStr);
            this.getPageCache().remove("key_billOp_ingoreWarn");
        }
        // The save runs as the task service operation "taskApproveBySave"; success is reported as
        // the string "true" or "false".
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task",
                "ITaskService", "taskApproveBySave", new Object[]{paramMap});
        String success = (String) resultMap.get("success");
        if ("false".equals(success)) {
            // On failure the bill operation's own result is shown first, then the service message
            // by type.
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
        // The bill sub page id was cached by openNextBillView; getViewNoPlugin looks up the open
        // view with that id.
        return this.getView().getViewNoPlugin(getPageCache().get("pageID"));
    }

    /**
     * Same lookup as getSubViewByPageCachePgID, but a missing view throws a business exception
     * with code "500" asking the user to retry, instead of returning null.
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
        // The data entity of the bill page is passed with true, asking for the full entity.
        return subView.getModel().getDataEntity(true);
    }

    /**
     * 查看流程图
     */
    private void viewflowchart() {
        // Embedded bills get a workflow chart URL from the ERP facade; other bills use the
        // platform or EAS chart.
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

    private void openUrlByNewWindow(String url) {
        IFormView parentView = this.getView();
        IFormView subView = getSubViewByPageCachePgID();
        // The page's own view opens the URL; the sub view is used only when no page view is
        // available.
        if (parentView == null) {
            subView.openUrl(url);
        } else {
            parentView.openUrl(url);
        }
    }

    private String getEmbWFCharUrl() {
        // The pool type may come under either of two parameters; the completed pool means the task
        // is historic and the chart is read from history.
        String pooltype = (String) this.getView().getFormShowParameter().getCustomParam("pooltype");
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
        // The facade builds the chart URL from the task id and the history flag.
        String url = taskFacade.getEmbedWFUrl(getCacheTaskIDLong(), isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getEmbWFCharUrl end");
        return url;
    }

    @SuppressWarnings("deprecation")
    private void openNoEmbBillFlowChart() {
        DynamicObject billData = getSubViewBilldata();
        IFormView subView = getSubViewByPageCachePgID();
        // For EAS the chart helper works through the bill sub view and bill id; other ERPs show
        // the platform workflow chart for the bill's id.
        if (getErpNumberAndCacheBindNum().equalsIgnoreCase("EAS")) {
            ViewFlowchartUtil.viewFlowchart(log, subView, getPageCache().get("billID"), this.getView());
        } else {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billData.get("id"));
        }
    }

    private boolean isEmbedBill() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing "isembed" parameter means a form-based bill.
        return formShowParameter.getCustomParam("isembed") == null ? Boolean.FALSE
                : (Boolean) formShowParameter.getCustomParam("isembed");
    }

    private void processPauseOrCancel(List<Long> selectedRowIds, boolean isPending) {
        TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
        Map<String, Object> extendMap = new HashMap<>();
        if (isPending) {
            // Only pause sends the pause reason as message; the inner message is always sent.
            extendMap.put("message", getModel().getValue("pendingopinion"));
        }
        extendMap.put("innermsg", getModel().getValue("innermsg"));
        taskPauseOrCancel.changeTaskState(selectedRowIds, extendMap, isPending);
    }

    public String getErpNumberAndCacheBindNum() {
        // The lower-case ERP number is computed once per page and cached; later calls return the
        // cached value.
        String erpNumber = getPageCache().get("erpNumber");
        if (getPageCache().get("erpNumber") != null) {
            return erpNumber;
        }
        String billtypeidStr = getPageCache().get("billtypeid");
        long billtypeid = Long.parseLong(billtypeidStr);
        ORM orm = ORM.create();
        // The task bill row gives both the external ERP number and the bound bill number; the
        // latter is cached for getBindBillById.
        DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number,bindbill.number",
                new QFilter[]{new QFilter("id", "=", billtypeid)});
        erpNumber = (String) billType.get("externalerp.number");
        String bindbillNumber = (String) billType.get("bindbill.number");
        // The ERP number is stored in lower case, for example "KDCC" becomes "kdcc", which is why
        // callers compare with equalsIgnoreCase.
        getPageCache().put("erpNumber", erpNumber.toLowerCase());
        getPageCache().put("bindbillNumber", bindbillNumber);
        return erpNumber.toLowerCase();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs the setup once per page: later calls find billID in the page cache and skip it.
        if (this.getPageCache().get("billID") == null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billID = (String) formShowParameter.getCustomParam("billid");
            String imageNumber = (String) formShowParameter.getCustomParam("imageNumber");
            String metadatatType = (String) formShowParameter.getCustomParam("billnumber");
            String billNumber = (String) formShowParameter.getCustomParam("sourcebillnumber");
            String bindform = (String) formShowParameter.getCustomParam("bindform");
            String approveop = (String) formShowParameter.getCustomParam("approveop");// 操作组（同意、拒绝……）

            // A given bindform is opened as is and the bill type is locked; otherwise the bill
            // number from the parameters is the form to open.
            boolean disableBillType = false;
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
            // Concatenating with "" turns a missing sscid into the text "null".
            String sscid = formShowParameter.getCustomParam("sscid") + "";
            String unpassreasondata = (String) formShowParameter.getCustomParam("unpassreasondata");
            String sourcePageId = (String) formShowParameter.getCustomParam("sourcePageId");// 源页面id

            this.getPageCache().put("state", state);
            this.getPageCache().put("billID", billID);
            this.getPageCache().put("metadatatType", metadatatType);
            this.getPageCache().put("bindform", bindform);
            this.getPageCache().put("taskid", taskid.toString());
            this.getPageCache().put("billtypeid", billtypeid.toString());
            this.getPageCache().put("tasktypeid", tasktypeid.toString());
            this.getPageCache().put("imageNumber", imageNumber);
            this.getPageCache().put("sscid", sscid);
            this.getPageCache().put("pooltype", pooltype);
            this.getPageCache().put("pooltype-mytask", pooltype_mytask);
            // The handler is read from history for historic tasks and from the active table
            // otherwise; a missing row caches a null person.
            DynamicObject handler = QueryServiceHelper.queryOne(isHisTask() ? "task_taskhistory" : "task_task", "personid", new QFilter[]{new QFilter("id", "=", taskid)});
            this.getPageCache().put("personid", handler == null ? null : handler.getString("personid"));
            // Earlier not-pass reason ids are preloaded as the withdrawal choice only when
            // present, while the pending and rescan entries are always written, possibly null.
            if (StringUtils.isNotEmpty(unpassreasondata)) {
                this.getPageCache().put("withdrawal", unpassreasondata);
            }
            this.getPageCache().put("pending", unpassreasondata);
            this.getPageCache().put("rescan", unpassreasondata);
            this.getPageCache().put("sourcePageId", sourcePageId);

            // Order matters from here: the audit buttons and decision combo come first, then the
            // helper view, because setApproveInfoVisible called by setApproveopVisibleAndEnable
            // needs the helper view that switchApprovePageMode opens.
            setEmbedViewVisible();

            setAuditButtonVisble(formShowParameter, state, pooltype);

            // 根据配置项判断什么形式的创建页面

            ApprovePageModeEnum approvePageMode = TaskApproveUtil.getApprovePageMode(Long.parseLong(sscid));
            switchApprovePageMode(approvePageMode);

            setApproveopVisibleAndEnable(approveop, formShowParameter, state, pooltype, taskid);
            // The bill toolbar also caches the workflow assignment id, which circulation and
            // add-sign use later.
            setBillToolbar(billtypeid, tasktypeid);

            // When the bill cannot be opened, for example because it was deleted, setup stops and
            // the opinion, attachments and image are not loaded.
            boolean flag = openBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, isembed, billNumber, disableBillType);
            if (!flag) {
                return;
            }
            setApprovalHandleMsg(formShowParameter);
            initAttachments(taskid, pooltype);

            // 询价单特殊处理
            if ("dhc_inquirybill".equals(metadatatType)) {
                // The inquiry bill's special layout runs after the bill page is open, since it
                // enables a field on that page.
                initViewOfDhcInquirybill();
            }

            // 查询任务所属共享中心，自动打开影像
            QFilter qFilter = new QFilter("id", "=", taskid);
            // The shared service center used for the image switch is read from the task, first
            // active then historic; with no row the image is not opened.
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
            if (StringUtils.isNotEmpty(myTaskPoolType)) {
                fromMyTask = true;
            }
            autoOpenImage(billID, billType, sscId, billtypeid, fromMyTask);
            // Tasks opened from my-task pool "1" put a mutex entry for the current user;
            // beforeClosed removes it.
            if ("1".equals(pooltype_mytask)) {
                String pk = String.valueOf(RequestContext.get().getCurrUserId());
                MutexCacheHelper.putMutexCache(pk, taskid.toString());
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Start time for the page-open metric, recorded in the finally block even when binding
        // fails.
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
        // Opening from my task is told apart by a non-empty "pooltype-mytask" parameter; other
        // entries only view the task.
        if (StringUtils.isNotEmpty((CharSequence) formShowParameter.getCustomParam("pooltype-mytask"))) {
            isFromMytask = true;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Values are set first, then the operation from the state, then the layout, because the
        // layout reads the operation value.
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
        // Rebuilds the decision item combo from its metadata items, keeping only visible and
        // allowed items.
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
        // A preset decision "4" that cannot be shown any more falls back to "2".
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
        // Values passed by the opener are restored into the form; blank values are skipped for
        // operation, decision and reason text.
        if (StringUtils.isNotBlank(approveop)) {
            model.setValue("operationgroupfield", approveop);
        }
        if (StringUtils.isNotBlank(decisionitem)) {
            model.setValue("decisionitem", decisionitem);
            // For decisions "2" and "4" the chosen decision item and its rejection node are
            // reloaded from the task row, historic or active.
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
        model.setValue("pendingopinion", pendingopinion);
        if (pendingopinions != null && !pendingopinions.isEmpty()) {
            // The opener passes pending reasons as maps whose "fbasedataid" entry holds an "id";
            // those ids fill the multi-select field.
            Object[] fbasedataids = pendingopinions.stream().map(p -> (Map<String, Object>) p.get("fbasedataid")).map(p -> p.get("id")).toArray();
            model.setValue("pendingopinions", fbasedataids);
        }
        model.setValue("rescanopinion", rescanopinion);
    }

    /**
     * Restores the rejection node shown for a stored decision item from the workflow's reject
     * nodes and the latest approval records.
     */
    private void loadHisDecisionRejection(DynamicObject taskDynObj) {
        Long workFlowId = taskDynObj.getLong("assignid");
        Long decisionId = taskDynObj.getLong("decisionitemnew.id");
        // Decision id 0 means no decision item was stored, so there is nothing to restore.
        if (decisionId == 0) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem","id,decisionvalue");
        String decisionValue = dynamicObject.getString("decisionvalue");
        String billId = taskDynObj.getString("billid");
        String itemId = taskDynObj.getString("itemid");
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                // Only the reject node whose item id equals the task's stored item id is used; if
                // none matches, the field stays as it is.
                if (itemId == null || !itemId.equals(wfRejectNodesModel.getItemId())) {
                    continue;
                }
                // 初始化打回节点
                initDecisionRejection(itemId, billId, wfRejectNodesModel);
                return;
            }
        } else {
            // With no reject nodes the approval records alone fill the field.
            initDecisionRejection(itemId, billId, null);
        }
    }

    /**
     * The state and pool arguments are not used; the four-argument overload reads both from the
     * page cache and queries linked decision items itself.
     */
    private void setApproveInfoVisible(String state, String pooltype, IFormView view, IDataModel model, boolean isFromMytask) {
        setApproveInfoVisible(view, model, isFromMytask, null);
    }

    /**
     * 设置同意提交拒绝操作信息的可视化
     */
    private void setApproveInfoVisible(IFormView view, IDataModel model, boolean isFromMytask, List<Long> relationIds) {
        // Sets which approval fields are visible and enabled for the cached task state and the
        // current operation, and pushes the checkpoint panel state to the helper page. The helper
        // view must exist.
        String state = view.getPageCache().get("state");
        String poolType = view.getPageCache().get("pooltype");
        IFormView assistView = getCurAssistViewByPgCache();
        // 默认隐藏待确认面板
        view.setVisible(Boolean.FALSE, new String[]{"flex_confirmed"});
        String operation = (String) model.getValue("operationgroupfield");
        // A task in rescan or pause ignores the operation value and only shows the reason of that
        // state read-only, plus the matching cancel button.
        if (TaskStateEnum.RESCAN.getValue().equals(state)) {// 重新扫描
            view.setVisible(Boolean.FALSE, new String[]{"operation", "opinion", "decisionitem", "withdrawal", "innermsg", "pendingopinion", "pendingopinions", "rescanopinion", "selectbreakrule", "selectsubscorerule", "save", "submit", "submitandnext", "cancelpending", "curdecisionitem", "attachment", "decisionrejection", "flex_importconfirmreason"});
            view.setEnable(Boolean.FALSE, new String[]{"rescanopinion"});
            view.setVisible(Boolean.TRUE, new String[]{"rescanopinion"});
            // Cancel rescan is offered only when the page was opened from my task.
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
            Long sscId = NumberUtils.toLong(getPageCache().get("sscid"), 0);
            // The import-confirmation-reason button depends on the operation and the shared
            // service center; a missing id becomes 0.
            getView().setVisible(importHandler.shouldShowImportButton(operation, sscId), "flex_importconfirmreason");
            // 校验点面板可用
            assistView.setEnable(Boolean.TRUE, new String[]{"checkpointpanelap"});
            String approvePageMode = this.getPageCache().get("curMode");
            if (ApprovePageModeEnum.TAB_MODE.getValue().equals(approvePageMode)) {
                // In tab mode the confirmed-checkpoints panel appears unless the checkpoint panel
                // is hidden for this task.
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
            // The decision combo value must be non-null here; decisions "2" and "4" may need a
            // decision item.
            String decisionItem = model.getValue("decisionitem").toString();
            boolean isRejectOrRescan = StringUtils.equals("2", decisionItem) || StringUtils.equals("4", decisionItem);
            // For completed tasks the decision item shows only when one was stored; for open tasks
            // it shows when not-pass has linked decision items, queried here when the caller
            // passed none.
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                isShowDecisionItem = isRejectOrRescan && model.getValue("curdecisionitem") != null;
            } else {
                if (isRejectOrRescan) {
                    // 未传入关联决策项时查询
                    if (CollectionUtils.isEmpty(relationIds)) {
                        relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", Collections.singletonList(Long.parseLong(taskId)));
                    }
                    isShowDecisionItem = !CollectionUtils.isEmpty(relationIds);
                }
            }
            getView().setVisible(isShowDecisionItem, "curdecisionitem");
            getView().setVisible(Boolean.FALSE, new String[]{"decisionrejection"});
            // The rejection node field shows whenever a decision item is set, even when the item
            // field itself is hidden.
            if (model.getValue("curdecisionitem") != null) {
                getView().setVisible(Boolean.TRUE, new String[]{"decisionrejection"});
            }

            // The must-input flag follows the decision item's visibility, as in propertyChanged.
            this.getPageCache().put("isMustInput", isShowDecisionItem ? IS_MUSTINPUT : IS_NOT_MUSTINPUT);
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
        // Outside my task, and for completed tasks, the page is read-only: buttons and attachments
        // are hidden and the operation area is disabled.
        if (!isFromMytask
                || TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            view.setVisible(Boolean.FALSE, new String[]{"buttongroup", "attachment", "flex_importconfirmreason"});
            view.setEnable(Boolean.FALSE, new String[]{"operation", "flexpanelap20", "nexttask"});
        }
        // The helper page's enable changes are sent to the client in this response.
        this.getView().sendFormAction(assistView);
    }

    /**
     * 该方案是否挂了分数规则
     */
    private void setSubScoreRuleVisiable(IFormView view) {
        // The sub-score rule field shows only when credit control is on for the task (active or
        // historic) and the bill has defect-pass rules; an unknown control setting counts as on.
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
        // A passed or failed task always shows its final operation; otherwise the operation passed
        // by the opener applies, and rescan or pause without one hide the operation field.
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

    private void setBillToolbar(Long billTypeId, Long tasktypeid) {
        // Each configured bill button fills one of ten fixed toolbar slots; slots after the
        // configured count are hidden, for example 3 buttons hide "billbar4" to "billbar10".
        Map<String, Map<String, Object>> needShowButtonAps = BillAttributeControlUtil.getNeedShowButtonAps(billTypeId, tasktypeid);
        int needShowButtonSize = needShowButtonAps.size();
        for (int i = needShowButtonSize + 1; i <= 10; i++) {
            getView().setVisible(Boolean.FALSE, new String[]{"billbar" + i});
        }

        boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
        if (!displayImage) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_image"});
        }
        int index = 1;
        for (Map.Entry<String, Map<String, Object>> entry : needShowButtonAps.entrySet()) {
            String key = entry.getKey();
            // For the inquiry bill, historic tasks hide "addknowledge" and open tasks hide
            // "viewknowledge"; a hidden entry still uses up its slot, so the next button moves one
            // slot on.
            if (isDhcInquirybill()) {
                if (isHisTask()) {
                    if ("addknowledge".equals(key)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"billbar" + index});
                        index++;
                        continue;
                    }
                } else {
                    if ("viewknowledge".equals(key)) {
                        getView().setVisible(Boolean.FALSE, new String[]{"billbar" + index});
                        index++;
                        continue;
                    }
                    // From the admin entry "addknowledge" stays visible but disabled.
                    if(isFromAdmin()&&"addknowledge".equals(key)){
                        getView().setEnable(false,new String[]{"billbar" + index});
                    }
                }
            }
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            Map<String, Object> value = entry.getValue();
            Map<String, Object> btnInfoMap = BillAttributeControlUtil.getBtnInfoMap(billNumber);
            String ctrlApNumber = value.get("ctrlapnumber").toString();
            String ctrlApName = "";
            // The caption from the bill's button metadata is preferred; the configured name is the
            // fallback when it is blank.
            Map<String, String> infoMap = (Map<String, String>) btnInfoMap.get(ctrlApNumber);
            if (!CollectionUtils.isEmpty(infoMap)) {
                ctrlApName = infoMap.get("ctrlapname");
            }
            if (StringUtils.isBlank(ctrlApName)) {
                ctrlApName = value.get("ctrlapname").toString();
            }
            // Names are dotted paths; the caption is the last part and the toolbar key the first
            // part of the number, for example "tbmain.bar_audit" caches the toolbar "tbmain".
            String[] ctrlapnames = ctrlApName.split("\\.");
            String[] ctrlapnumbers = ctrlApNumber.split("\\.");
            HashMap<String, Object> map = new HashMap<String, Object>();
            IPageCache pageCache = getPageCache();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ctrlapnames[ctrlapnames.length - 1]);
            map.put("text", localeString);
            this.getView().updateControlMetadata("billbar" + index, map);
            // The three cached values are what doBillOpetator reads when the slot is clicked.
            pageCache.put("billbar" + index + "_key", key);
            pageCache.put("billbar" + index + "_number", value.get("opkey") == null ? "" : value.get("opkey").toString());
            pageCache.put("billbar" + index + "_toolbar", ctrlapnumbers[0]);
            // At most ten buttons are placed; further configured buttons are dropped.
            if (++index > 10) {
                break;
            }
        }

        QFilter qFilter = new QFilter("id", "=", Long.valueOf(getPageCache().get("taskid")));
        DynamicObject dynamicObject = null;
        String entityName = null;
        if (isHisTask()) {
            dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[]{qFilter});
            entityName = "task_taskhistory";
        } else {
            dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[]{qFilter});
            entityName = "task_task";
        }
        // The task row must exist; an empty assignment id means no workflow task, so circulation
        // is hidden and add-sign visibility is left unchanged.
        if (StringUtils.isEmpty((String) dynamicObject.get("assignid"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
            return;
        }
        Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
        getPageCache().put("assignId", assignId.toString());
        TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);
        // A live workflow task keeps a JSON control string; its "circulate" value is cached for
        // openAssignPage, and anything but "true" hides circulation.
        if (task != null && StringUtils.isNotBlank(task.getControl())) {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(task.getControl(), Map.class);
            String circulate = (String) map.get("circulate");
            getPageCache().put("isCirculate", circulate);
            if (!Boolean.parseBoolean(circulate)) {
                getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
            }

        }
        // A historic task no longer found in the live workflow falls back to the historic task
        // instance's control text.
        if (task == null && entityName.equals("task_taskhistory")) {
            DynamicObject[] control = BusinessDataServiceHelper.load("wf_hitaskinst", "control",
                    new QFilter[]{new QFilter("id", "=", assignId)});
            String circulate = null;
            for (DynamicObject controlValue : control) {
                circulate = (String) controlValue.get("control");
            }
            if (!StringUtils.isEmpty(circulate)) {
                // read the "circulate" flag out of the historic task's control JSON
                String circulateResult = "false";
                // The regex takes the quoted value after "circulate"; for example
                // {"circulate":"true"} keeps the button, while a missing key leaves "false" and
                // hides it. The last loaded row's control is used.
                String regex = "\"circulate\":\"(.*?)\"";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(circulate);
                if (matcher.find()) {
                    circulateResult = matcher.group(1);
                }
                if (circulateResult.equals("false")) {
                    getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
                }
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
            }

        }
        // Add-sign shows only for bill types under the workflow model and when the workflow task
        // allows it.
        if (TaskApproveFormUtil.isWorkFlowModel(billTypeId) && TaskApproveFormUtil.canAddSign(assignId)) {
            getView().setVisible(Boolean.TRUE, new String[]{"btnaddsign"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"btnaddsign"});
        }
    }

    private void setEmbedViewVisible() {
        if (!isEmbedBill()) {
            getView().setVisible(false, new String[]{"iframeap"});
        }
    }

    /**
     * Embedded bills are opened in the iframe and always count as opened; form-based bills may
     * fail the existence checks.
     */
    private boolean openBillView(String billID, String bindform, Long taskid, String bizdata, String state,
                                 String pooltype, String pooltype_mytask, boolean isembed, String billNumber, boolean disableBillType) {
        if (isembed) {
            openEmbedView(billID);
            return true;
        }
        return openNextBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, billNumber, disableBillType);
    }

    private void openEmbedView(String billID) {
        // For embedded bills the load flag is set to "false" at once, so clicks are not blocked by
        // the load guard.
        getPageCache().put("SSC_FORM_ISLOAD", "false");
        String taskID = getPageCache().get("taskid");
        boolean isHis = isHisTask();
        String extUrl = getExtUrl(billID, taskID, isHis);
        IFrame frame = (IFrame) this.getControl("iframeap");
        frame.setSrc(extUrl);
    }

    private String getExtUrl(String billID, String taskID, boolean isHis) {
        TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl billID : " + billID + "; taskID: " + taskID + "; isHis:" + isHis);
        // The facade builds the embedded bill URL from the bill id, task id and history flag.
        String extUrl = taskFacade.getEmbedViewUrl(billID, taskID, isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl end");
        return extUrl;
    }

    private DynamicObject getExtparam() {
        String taskID = getPageCache().get("taskid");
        boolean isHis = isHisTask();
        return getExtParamByTKID(taskID, isHis);
    }

    public DynamicObject getExtParamByTKID(String taskID, boolean isHis) {
        // Extension parameters live in separate tables for active and historic tasks; the first
        // row for the task is returned, or null when there is none.
        String extParamEntityName = "task_ext_param";
        if (isHis) {
            extParamEntityName = "taskhis_ext_param";
        }
        QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
        DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName, "extparam_tag,isstoredindb", new QFilter[]{extParamFilter});
        if (extParamArrays.length < 1) {
            return null;
        }
        return extParamArrays[0];
    }

    private boolean openNextBillView(String billID, String bindform, Long taskid, String bizdata, String state,
                                     String pooltype, String pooltypeMT, String billNumber, boolean disableBillType) {
        // A blank bill id means the bill cannot be opened; the message names the source bill
        // number.
        if (StringUtils.isBlank(billID)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
                    "MytaskListPlugin_59", "ssc-task-formplugin", billNumber));
            return false;
        }
        // For KDCC bills the bill must still exist in its entity, otherwise the same message is
        // shown.
        if ("KDCC".equalsIgnoreCase(getErpNumberAndCacheBindNum())) {
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(billID));
            boolean exists = QueryServiceHelper.exists(getPageCache().get("metadatatType"), new QFilter[]{idFilter});
            if (!exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
                        "MytaskListPlugin_59", "ssc-task-formplugin", billNumber));
                return false;
            }
        }

        BillShowParameter parameter = new BillShowParameter();
        // Business data is passed with the form only when the external bill data is not already
        // stored in the database.
        if (bizdata != null && !isExtBillStoreInDB(taskid)) {
            parameter.getCustomParams().put("bizdata", bizdata);
        }
        parameter.setPkId(billID);
        parameter.setFormId(bindform);
        parameter.getOpenStyle().setTargetKey("billcontainer");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);

        // Without a my-task pool the bill opens read-only; from my task it opens editable in
        // submit status.
        if (pooltypeMT == null) {
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setBillStatus(BillOperationStatus.SUBMIT);
        }
        parameter.setCustomParam("taskID", taskid.toString());
        parameter.setCustomParam("billID", billID);
        parameter.setCustomParam("sscId", getPageCache().get("sscid"));
        parameter.setCustomParam("pooltype", pooltype);
        parameter.setCustomParam("pooltype-mytask", pooltypeMT);
        parameter.setCustomParam("isIgnoreLicense", Boolean.TRUE);
        parameter.setCustomParam("disableBillType", disableBillType);

        Long billTypeId = NumberUtils.toLong(getPageCache().get("billtypeid"), 0);
        Long taskTypeId = NumberUtils.toLong(getPageCache().get("tasktypeid"), 0);
        // The bill attribute configuration for the bill type and task type tells the bill page
        // which fields the approver may change.
        String billAttributeConfig = BillAttributeControlUtil.getBillAttributeConfig(billTypeId, taskTypeId);

        if (StringUtils.isNotBlank(billAttributeConfig)) {
            parameter.setCustomParam("ssc_billAttributeConfig", billAttributeConfig);
        }

        // A passed or failed task always opens the bill read-only; otherwise the modifiable field
        // list goes to the bill page.
        boolean isLock = isOperLocked(state, pooltype);
        if (isLock) {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
        } else {
            parameter.setCustomParam("Trip_card_hiding_and_modification_settings", "ssc");
            List<String> filedList = getModifiableFields(billAttributeConfig);
            parameter.setCustomParam("ModifiableFields", filedList);
        }

        parameter.setHasRight(true);

        // Three extension plugins are attached to the bill page to apply the display settings,
        // field attribute control and save checks.
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin");
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.SscSaveValidatorPlugin");

        // The load flag is set to "true" before the bill form opens; the sub page id is cached
        // afterwards for later lookups.
        getPageCache().put("SSC_FORM_ISLOAD", "true");
        getView().showForm(parameter);
        getPageCache().put("pageID", parameter.getPageId());
        return true;
    }

    private List<String> getModifiableFields(String billAttributeConfigJson) {
        List<String> fieldList = new ArrayList<>(16);
        if (StringUtils.isBlank(billAttributeConfigJson)) {
            log.info("getModifiableFields return. billAttributeConfigJson is empty.");
            return fieldList;
        }
        // The configuration is a JSON list of field entries; those with "modify" true give their
        // field numbers. For example
        // [{"ctrlapnumber":"amount","modify":true},{"ctrlapnumber":"remark","modify":false}] gives
        // ["amount"].
        List<Map<String, Object>> selectedValue = SerializationUtils.fromJsonStringToList(billAttributeConfigJson, Map.class);
        selectedValue = selectedValue.stream().filter((stringObjectMap) -> {
            return (Boolean) stringObjectMap.get("modify");
        }).collect(Collectors.toList());

        for (Map<String, Object> ctrlApInfo : selectedValue) {
            fieldList.add(ctrlApInfo.get("ctrlapnumber").toString());
        }
        return fieldList;
    }

    private boolean isExtBillStoreInDB(Long taskid) {
        // KDCC bills never read the stored flag; other ERPs use the flag of the task's extension
        // parameter row, false when none exists.
        if (this.getErpNumberAndCacheBindNum().equalsIgnoreCase("kdcc")) {
            return false;
        }
        DynamicObject extParam = getExtparam();
        if (extParam == null) {
            return false;
        }
        return extParam.getBoolean("isstoredindb");
    }

    private void setAuditButtonVisble(FormShowParameter formShowParameter, String state, String pooltype) {
        Object valueoffrom = formShowParameter.getCustomParam("from");
        Object taskTypeid = formShowParameter.getCustomParam("tasktypeid");
        Object billTypeId = formShowParameter.getCustomParam("billtypeid");
        // Data repair appears only for the admin entry on the processing pool; voucher generation
        // is hidden whenever any entry source is given.
        if (!"admin".equals(valueoffrom)
                || !TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
            getView().setVisible(false, new String[]{"fixdata"});
        }
        if (valueoffrom != null) {
            getView().setVisible(false, new String[]{"genvoucher"});
        }

        // Passed or failed tasks have every approval button and text field disabled.
        boolean isLock = isOperLocked(state, pooltype);
        if (isLock) {
            getView().setEnable(
                    Boolean.FALSE,
                    new String[]{"nexttask", "bar_pass", "bd_nopass",
                            "bar_repulse", "bar_rescan", "bar_cancelrescan",
                            "bar_pending", "bar_cancelpause", "opinion",
                            "innermsg", "save", "genvoucher", "bar_return",
                            "bar_returnboth"});
        }
        String taskid = formShowParameter.getCustomParam("taskid") + "";

        QFilter qFilter = new QFilter("id", "=", NumberUtils.toLong(taskid, -1));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "source", new QFilter[]{qFilter});

        if (dynamicObject == null) {
            return;
        }
        Object source = dynamicObject.get("source");
        // Returning to the specialist flow (decision "3") is offered unless the task source is "1"
        // or "2"; for source "5" it depends on the task bill child configuration.
        Set<String> notParSet = new HashSet<>(Arrays.asList("1", "2"));
        boolean processRet = true;
        if (null != source && notParSet.contains(source.toString())) {
            processRet = false;
        } else if (null != source && StringUtils.equals(source.toString(), "5")) {
            String entityName = "task_taskbill";
            String selectFields = "id,entryentity.childpkid as childpkid";
            QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
            QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", taskTypeid);
            DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields,
                    new QFilter[]{billTypeFilter, taskTypeFilter});
            // When the child configuration cannot be found the decision combo is left unfiltered,
            // since setDecisionItem is not reached.
            if (dynObjCol == null) {
                return;
            }

            Long childpkid = dynObjCol.getLong("childpkid");
            QFilter filter = new QFilter("id", "=", childpkid);
            DynamicObject dyo =
                    QueryServiceHelper.queryOne("task_taskbill_child", "taskoriginal", new QFilter[]{filter});
            if (dyo == null) {
                return;
            }

            Object taskoriginal = dyo.get("taskoriginal");
            // Source "5" keeps the return option only when the child's task origin is "2" or
            // empty.
            if (null != taskoriginal && !StringUtils.equals(taskoriginal.toString(), "2")) {
                processRet = false;
            }
        }

        setDecisionItem(processRet);
    }

    private void setApprovalHandleMsg(FormShowParameter formShowParameter) {
        String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");
        String operation = (String) getModel().getValue("operationgroupfield");
        // When the opener gave no opinion, the preset opinion for pass or not pass is loaded for
        // the task.
        if (StringUtils.isBlank(apprevalmessage)) {
            String taskId = getPageCache().get("taskid");
            if ("1".equals(operation)) {
                apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), true);
            } else if ("2".equals(operation)) {
                apprevalmessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), false);
            }
        }
        String innermsg = (String) formShowParameter.getCustomParam("innermsg");
        IDataModel dataModel = getModel();
        dataModel.setValue("opinion", apprevalmessage);
        dataModel.setValue("innermsg", innermsg);

        // The opinion is cached under the operation's key, so the layout code can restore it when
        // switching operations.
        if ("1".equals(operation)) {
            getPageCache().put("apprevalmessage_success", apprevalmessage);
        } else if ("2".equals(operation)) {
            getPageCache().put("apprevalmessage_fail", apprevalmessage);
        }
    }

    private boolean isHisTask() {
        // Historic tasks are opened with a positive sourcetaskid, the id of the task they came
        // from.
        Object sourcetaskid = getView().getFormShowParameter().getCustomParam("sourcetaskid");
        return sourcetaskid != null && Long.parseLong(sourcetaskid.toString()) > 0;
    }

    /**
     * Only the passed and not-passed states lock the task; the pool type is not used.
     */
    private boolean isOperLocked(String state, String pooltype) {

        boolean isLock = false;
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
                || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            isLock = true;
        }
        return isLock;
    }

    private void viewphoto() {
        if (isEmbedBill()) {
            embedViewPhoto();
        } else {
            notembedViewPhoto();
        }
    }

    private void embedViewPhoto() {
        viewPhotoBase();
    }

    private void notembedViewPhoto() {
        viewPhotoBase();
    }

    private void viewPhotoBase() {
        String imageNumber = getPageCache().get("imageNumber");
        String billId = getPageCache().get("billID");
        String billtype = getPageCache().get("metadatatType");
        Object valueoffrom = getView().getFormShowParameter().getCustomParam("from");
        String state = getPageCache().get("state");
        String pooltype = getPageCache().get("pooltype");
        String pooltype_mytask = getPageCache().get("pooltype-mytask");
        // The my-task pool value is used when no general pool type was passed.
        if (pooltype == null) {
            pooltype = pooltype_mytask;
        }

        String isEdit;
        if (valueoffrom != null) {
            isEdit = "0";
        } else {
            // Images can be edited only when the page was not opened from another entry, the state
            // is "1" or "7" and the pool is "1"; for example state "7" in pool "2" opens images
            // read-only.
            if (state != null && pooltype != null && (state.equals("1") || state.equals("7")) && pooltype.equals("1")) {
                isEdit = "1";
            } else {
                isEdit = "0";
            }
        }
        SscImageServiceHelper.viewphoto(imageNumber, billId, billtype, getView(), isEdit);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Each close callback id belongs to one dialog opened by this plugin.
        if ("chooseOpinion".equals(closedCallBackEvent.getActionId())) {
            final Object rtnData = closedCallBackEvent.getReturnData();
            if (rtnData instanceof ListSelectedRowCollection) {
                final ListSelectedRowCollection rtnCollection = (ListSelectedRowCollection) rtnData;
                // Selected templates are loaded and joined into one text, which replaces the
                // opinion and is cached for the current operation.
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
            // The withdrawal list can return either a row collection or a map with
            // "withdrawalids"; both give an id list that becomes the reason text and the cached
            // JSON ids.
            final Object returnData = closedCallBackEvent.getReturnData();
            final WithdrawalSelectorUtil withdrawalSelectorUtil = new WithdrawalSelectorUtil();
            String withdrawal;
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
            this.getPageCache().put("withdrawal", SerializationUtils.toJsonString(withdrawalids));
        } else if ("reRescan".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The rescan dialog returns a map with "rescanids"; the ids give the reason text and
            // are cached for preselection.
            final Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            final List<Long> rescanids = (List<Long>) ret.get("rescanids");
            final RescanSelectorUtil rescanSelectorUtil = new RescanSelectorUtil();
            final String rescan = rescanSelectorUtil.transformRescan(rescanids);
            this.getModel().setValue("rescanopinion", rescan);
            this.getPageCache().put("rescan", SerializationUtils.toJsonString(rescanids));
        } else if ("reDecisionRejection".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The rejection node dialog returns JSON with the node's item id, cached for
            // auditHandle and the service, and its display name shown in the field.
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
                // The returned value is the count of people the task was circulated to, inserted
                // into the success message.
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "ssc-task-formplugin", new Object[0]), returnData));
            }
        } else if ("call_back_add_sign".equals(closedCallBackEvent.getActionId())) {
            final Map<String, Object> ret = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (ret != null) {
                final String addSignType = (String) ret.get("addsigntype");
                // Only a reported success of add-sign type "1" closes the page and tells the
                // parent page.
                if ("addsignsucces".equals(ret.get("addsignsucces")) && "1".equals(addSignType)) {
                   this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("加签成功。", "TaskApproveFormPlugin_20", "ssc-task-formplugin", new Object[0]));
                    this.getView().close();
                }
            }
        }
    }

    private String getOpinions(final ListSelectedRowCollection rtnCollection) {
        final StringBuilder opinionBuilder = new StringBuilder();
        // Only Long primary keys are used to look up the chosen templates.
        final List<Long> pkidList = new ArrayList<Long>(rtnCollection.size());
        for (ListSelectedRow row : rtnCollection) {
            Object pkValue = row.getPrimaryKeyValue();
            if(pkValue instanceof Long) {
                pkidList.add((Long) pkValue);
            }
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkidList)};
        String selectField = "opinions";
        DynamicObjectCollection opinionCollection = QueryServiceHelper.query("task_appropinions", selectField, qFilters);
        int opSize = opinionCollection.size();
        // Several opinions are numbered and joined with line breaks, for example "1. A\n2. B"; a
        // single opinion is used without a number.
        if (opSize > 1) {
            int i = 1;
            for (final DynamicObject dyo : opinionCollection) {
                final Object opinionTmp = dyo.get("opinions");
                if (opinionTmp instanceof String) {
                    opinionBuilder.append(i).append(". ");
                    opinionBuilder.append((String) opinionTmp);
                    // No line break follows the last counted row.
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

    public void nextBillNoPassHandle(final long decisionItemId, final List<Long> withdrawalids) {
        // The decision item id is cached so auditHandle can send it with the rejection of the bill
        // page.
        this.getPageCache().put("ssc_decisionitem_id", String.valueOf(decisionItemId));
        this.saveUnpassReason(withdrawalids);
        DynamicObject billData = getSubViewBilldata();
        this.auditHandle("bd_nopass", billData);
    }

    private void saveUnpassReason(final List<Long> pkList) {
        WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
        long taskid = Long.parseLong(getPageCache().get("taskid"));
        //删除当前节点打回原因的历史记录
        utils.deleteTaskWithdrawalUnpassById(taskid);
        utils.saveTaskWithdrawalUnpass(pkList, taskid);
        utils.saveTaskUnpass(pkList, taskid);
    }

    private String getBindBillById() {
        return this.getPageCache().get("bindbillNumber");

    }

    private void updateTaskMsg(final String opinion, final String msg, final String operation) {
        final Long taskid = Long.valueOf(this.getPageCache().get("taskid"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(taskid, "task_task", "id,state,apprevalmessage,innerMsg");
        // Operation "5" puts the task into the rescan state; every other code, "20" included,
        // returns it to waiting for audit.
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

    public void insertStateChangeFUT(final String rescanmsg, final String innermsg, final String operation, final Long taskid) {
        // The task must still be in the active table; its bill type, task type and bill id are
        // copied to the state change record.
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
        // Only codes "5" (TO_BE_AUDIT to RESCAN) and "20" (RESCAN to TO_BE_AUDIT) record old and
        // new states; other codes leave both empty.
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
        // Events of the attachment and custom controls are ignored here.
        final List<String> keys = Arrays.asList("attachment_custom_ctrl", "customcontrolap");
        for (final String key : keys) {
            if (key.equalsIgnoreCase(e.getKey())) {
                return;
            }
        }
        try {
            //子页面调用父页面上的业务处理逻辑(自定义控件触发的审核操作事件)
            if (!StringUtils.isEmpty(e.getEventArgs())) {
                // The embedded bill sends JSON whose "content" names the action: audit passes the
                // task, not-pass and repulse both reject it.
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
            // Errors from these events are only logged, since they do not come from a user action
            // on this page.
            log.error("kd.ssc.task.formplugin.TaskApproveFormPlugin.customEvent", ex);
        }
    }

    private void embedBillNoPassHandle() {
        // Rejection from the embedded bill passes no bill data, because the bill lives in the
        // iframe.
        this.auditHandle("bd_nopass", null);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        final String callBackId = m.getCallBackId();
        final MessageBoxResult callBackRes = m.getResult();
        // "passReminder" continues the pass after a Yes, by iframe message or directly for form
        // bills.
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
            // "submited" continues the pass after the voucher confirmation: embedded bills go
            // through auditPass0, other bills through the signing check and taskApproveSubmit.
            if (callBackRes == MessageBoxResult.Yes || callBackRes == MessageBoxResult.OK) {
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
            // "callBackId_billOp" continues after the bill operation warning by replaying the
            // cached button with warnings ignored.
            if (callBackRes == MessageBoxResult.Yes || callBackRes == MessageBoxResult.OK) {
                this.confirmAction4BillOpWarn();
            }
        }
         else if ("nopass".equals(callBackId)) {
            // "nopass" repeats the not-pass decision switch of doSubmit after the voucher
            // confirmation, then moves to the next task under the same conditions, using the
            // cached isNext.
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
                if (curtask == null) {
                    QFilter idFilter = new QFilter("sourcetaskid", "=", Long.valueOf(taskId));
                    curtask = BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectProperties, new QFilter[] { idFilter });
                }
                String sourcePageId = getView().getPageCache().get("sourcePageId");
                TaskApprevalHelper.getNextTask(curtask, this.getView(), poolType, poolTask, sourcePageId);
            }
        } else if (!"schemaResultShow".equals(callBackId) && "idi_batch_confirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(callBackRes)) {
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
        // The message carries the action key and this page id; "*" lets any origin receive it.
        final IFrame frame = (IFrame) (Object) this.getControl("iframeap");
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
        // The bill data is read from the form-based bill page; this method is only called for
        // non-embedded bills.
        DynamicObject billData = subView.getModel().getDataEntity(true);
        //问题回复字段非空校验
        String formName = billData.getDataEntityType().getName();
        // The inquiry bill needs a question reply before it can pass; its decision item ("5" or
        // "6") is cached again because auditPass0 cleared it.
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
        // Packs the cached task context and the form values into a string map for the shared
        // approval operation helper.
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
        map.put("tasktypeid", this.getView().getFormShowParameter().getCustomParam("tasktypeid").toString());
        map.put("decisionitem", this.getPageCache().get("decisionitem"));
        map.put("decisionitemid", this.getPageCache().get("ssc_decisionitem_id"));
        map.put("itemId", this.getPageCache().get("nodeItemId"));
        this.putCreditSubScoreParams(key, map);
        final IFormView subView = this.getSubViewByPageCachePgID();
        final String formId = this.getView().getFormShowParameter().getFormId();
        // The flag is true only for the "task_approval_spilt1" form.
        if ("task_approval_spilt1".equals(formId)) {
            flag = true;
        }
        //审核操作
        TaskApprevalUtil.doApproveOperation(key, billData, map, this.getView(), this.getModel(), subView, flag);
    }

    private void putCreditSubScoreParams(final String key, final Map<String, String> map) {
        switch (key) {
            // Pass adds the selected sub-score rules as a JSON id list; not pass adds the cached
            // withdrawal reason ids.
            case "bar_pass": {
                //保存本次选择的信用子分类
                final DynamicObjectCollection breakRules = (DynamicObjectCollection) this.getModel().getValue("selectsubscorerule");
                final List<Long> breaskRuleIds = new ArrayList<Long>();
                for (final DynamicObject dynObj : breakRules) {
                    breaskRuleIds.add(dynObj.getLong("fbasedataid_id"));
                }
                if (breaskRuleIds.size() > 0) {
                    map.put("subscorerule", SerializationUtils.toJsonString(breaskRuleIds));
                }
                break;
            }
            case "bd_nopass": {
                map.put("withdrawalids", this.getPageCache().get("withdrawal"));
                break;
            }
            default:
            	break;
        }
    }

	/**
	 * Copies the task into a history row with the given state and the current form's opinion and
	 * reasons, then links its state change history; returns the saved rows.
	 */
	private Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state) {
		QFilter fiterTaskId = new QFilter("id", "=", taskId);
		String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag,billid,billlongid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime,sysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info," +
				"consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime,pausewaittime";
		// The task row must still exist in the active table.
		DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields, new QFilter[] { fiterTaskId });

		DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
		historyTask.set("sourcetaskid", Long.valueOf(taskId));
		historyTask.set("state", Integer.valueOf(state));
		historyTask.set("billnumber", taskData.get("billnumber"));
		historyTask.set("subject", taskData.get("subject"));
		historyTask.set("innermsg", getModel().getValue("innermsg"));
		String opinion = getModel().getValue("opinion").toString();
		// The opinion is cut to 2000 characters, for example a 2500-character text keeps its first
		// 2000.
		historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
		historyTask.set("decisionitem", "3");
		// The reason text is set twice; the later line wins and keeps the task's stored reason
		// when the form's reason is empty.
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
		// The history row goes into pool 2 with decision item "3".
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
		historyTask.set("unpassreasondesc", StringUtils.isNotEmpty((String) getModel().getValue("withdrawal")) ? getModel().getValue("withdrawal") : taskData.get("unpassreasondesc"));
		historyTask.set("imagenumber", taskData.get("imagenumber"));
		historyTask.set("iscalculated", "0");
		historyTask.set("assignid", taskData.get("assignid"));
		historyTask.set("orglongnumber", taskData.get("orglongnumber"));
		Long userGroupId = taskData.getLong("usergroup_id");
		// The work group is worked out from the task's user group.
		Long workgroupId = DataHelper.getWorkgroupId(Long.valueOf(userGroupId));
		historyTask.set("workgroup", workgroupId);

		CalRemainingTime cal = new CalRemainingTime();
		// Working-calendar times are computed without database writes; with no result the time
		// fields stay empty.
		Map<Long, RemainingTimeInfo> calCompletedTimeNoDB = cal
				.calCompletedTimeNoDB(Collections.singletonList(Long.valueOf(taskId)));
		RemainingTimeInfo remainingTimeInfo = calCompletedTimeNoDB.get(Long.valueOf(taskId));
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
		// The state change is written only when the save returned a row, linking the old task id
		// to the new history id.
		if (result.length > 0) {
			DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
			TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"),
					((DynamicObject) result[0]).getLong("id"), stateChange, true);
		}
		return result;
	}

	private String getBillNo() {
		String entityName = "task_task";
		if (isHisTask()) {
			entityName = "task_taskhistory";
		}
		long taskId = getCacheTaskIDLong();
		// Reads the bound bill number of the task's bill type, from history for historic tasks; an
		// empty string when the task is missing.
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
		// Asks the credit service for defect-pass sub-score rules of the bound bill; none or null
		// means the bill has no such rules.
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
		// The inquiry bill lets the approver type the question reply on the bill page itself.
		subView.setEnable(Boolean.TRUE, new String[] { "questionreply" });
		inquiryOperationVisible();
		// The opinion and sub-score fields are hidden and the opinion is cleared and made
		// optional, because the reply replaces the opinion.
		view.setVisible(Boolean.FALSE, new String[] { "selectsubscorerule", "opinion" });
		model.setValue("opinion", "");
		FieldEdit opinionEdit = (FieldEdit) getControl("opinion");
		opinionEdit.setMustInput(false);
		String operation = (String) model.getValue("operationgroupfield");
		// Blank, not-pass or rescan operations are forced to pass, since the inquiry bill only
		// uses pass.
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
			// Only decision items "5" and "6" are kept, and the combo becomes mandatory.
			if (("5".equals(value)) || ("6".equals(value))) {
				ComboItem citem = new ComboItem();
				citem.setValue(value);
				citem.setCaption(name);
				list.add(citem);
			}

		}

		ComboEdit com = (ComboEdit) getControl("decisionitem");
		com.setComboItems(list);
		com.setMustInput(true);

		String decisionItemVal = (String) getModel().getValue("decisionitem");
		// A blank decision or one other than "5" or "6" is reset to "5".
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
		String taskId = getPageCache().get("taskid");
		// 得到默认意见
		String approvalMessage = TaskApprevalPluginUtil.processDefaultOpinion(Long.parseLong(taskId), isPassed);
		// 审批意见是否已被填写，没有填写则设置内容
		Object opinion = getModel().getValue("opinion");
		// A preset opinion never overwrites text the user already typed.
		if (ObjectUtils.isEmpty(opinion)) {
			getModel().setValue("opinion", approvalMessage);
		}
	}


	/**
	 * 处理驳回决策
	 */
	private void openDecisionRejectionDialog() {
		// The dialog receives the task id, the decision value of the chosen item and the current
		// node item id; the choice returns under "reDecisionRejection".
		String taskId = getPageCache().get("taskid");
		String decisionValue = getDecisionValue();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_decisionrejection");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCloseCallBack(new CloseCallBack(this, "reDecisionRejection"));
		para.setCustomParam("taskId", taskId);
		para.setCustomParam("decisionValue", decisionValue);
		para.setCustomParam("nodeItemId", getPageCache().get("nodeItemId"));
		getView().showForm(para);
	}

	private String getDecisionValue() {
		// Returns the decision value of the chosen decision item, or null when none is chosen.
		DynamicObject curDecisionItem = (DynamicObject) getModel().getValue("curdecisionitem");
		String decisionValue = null;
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
		// Uses the active task row; the first reject node of the workflow for the chosen decision
		// becomes the default.
		DynamicObject taskDynObj = BusinessDataServiceHelper.loadSingle(taskId, "task_task",
				"billid,assignid,itemid");
		String billId = taskDynObj.getString("billid");
		Long workFlowId = taskDynObj.getLong("assignid");
		String decisionValue = getDecisionValue();
		List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
		if (!CollectionUtils.isEmpty(rejectNodeList)) {
			WFRejectNodesModel wfRejectNodesModel = rejectNodeList.get(0);
			this.initDecisionRejection(wfRejectNodesModel.getItemId(), billId, wfRejectNodesModel);
		} else {
			// Without reject nodes the field and the cached node item id are cleared.
			getModel().setValue("decisionrejection", "");
			getPageCache().put("nodeItemId", null);
		}
	}

	/**
	 *  初始化驳回信息
	 */
	private void initDecisionRejection(String itemId, String billId, WFRejectNodesModel wfRejectNodesModel) {
		// The latest approval record of the node is preferred, shown as "activity-assignee" with
		// the record's activity id cached; for example activity "Review" and an assignee give
		// "Review-<assignee>".
		Map<String, ApprovalRecordItem> latestApprovalRecordMap = WorkflowApproveRecordHelper.getLatestApprovalRecordMap(billId);
		ApprovalRecordItem approvalRecordItem = latestApprovalRecordMap.get(itemId);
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
		// Pages opened from my-task pool "1" remove the mutex entry for the task that
		// afterCreateNewData put.
		if ("1".equals(this.getPageCache().get("pooltype-mytask"))) {
			String taskid = this.getPageCache().get("taskid");
			MutexCacheHelper.containsMutexCache(taskid);
			MutexCacheHelper.removeMutexCache(this.getPageCache().get("taskid"));
		}
	}

	/**
	 *  设置操作按钮可见性
	 */
	private void unfoldOperation(boolean unfold) {
		// Folding hides the pending and rescan operations and swaps the fold and unfold labels.
		getView().setVisible(Boolean.valueOf(unfold), new String[] { "op_pending", "op_rescan" });
		getView().setVisible(Boolean.valueOf(unfold), new String[] { "foldapproveop" });
		getView().setVisible(Boolean.valueOf(!unfold), new String[] { "unfoldapproveop" });
		FormShowParameter showParameter = getView().getFormShowParameter();
		Long billTypeId = (Long) showParameter.getCustomParam("billtypeid");
		// Rescan stays hidden when the bill type does not show images, and the inquiry bill always
		// hides not-pass and rescan.
		boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
		if (!displayImage) {
			getView().setVisible(Boolean.valueOf(false), new String[] { "op_rescan" });
		}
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
        // Checkpoint results are saved with the operation code before the credit scores are
        // computed.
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
	    // Pause and rescan also save the task form without a bill operation before saving
	    // checkpoint results.
	    notEmbedBillSave(false);
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId,getCurAssistModelByPgCache(),operation);
    }

    /**
     * Same credit parameters as the key-based overload, but chosen by operation code: "1" gives
     * sub-score rule ids as JSON, "2" the cached withdrawal reason ids.
     */
    private HashMap<String, String> putCreditSubScoreParams(String operation) {
        HashMap<String, String> creditMap = new HashMap<String, String>();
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
			
			// The pending reason F7 is limited to configured ids, to the task's shared service
			// center and to reasons whose hidden flag is "0".
			Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();
			String taskid = getPageCache().get("taskid");
			Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(
					Collections.singletonList(Long.valueOf(taskid)));
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason", billInfo.get("sscid").get(0));
			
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
        // Returns -1 when no bill operation applies, 0 when it failed and its result was already
        // shown, and 1 otherwise; only KDCC bills run an operation.
        String erpNumber = getErpNumberAndCacheBindNum();
        if("KDCC".equalsIgnoreCase(erpNumber)) {
            // 处理KDCC的业务数据：保存业务数据，并根据返回结果展示
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("origin", ApproveOriginEnum.FORM.getValue());
            IFormView subView = getSubViewByPageCachePgIDPro();
            String subPageId = subView.getPageId();
            // When no operation is configured, or it is a standard save with nothing changed, no
            // operation runs and -1 is returned.
            Map.Entry<Boolean, String> isInvokeBillOpMap = isInvokeBillOp(operation, false);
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
                getPageCache().remove("key_billOp_ingoreWarn");
            }
            Map<String, Object> billOpResultMap = BillOperationHelper.saveKDCCBillData(paramMap, taskBillId, taskTypeId,
                    operation);
            // 转化成统一的, null:成功&失败留页
            Map<String, Object> failureResult = BillOperationHelper.tranServiceResultMap(billOpResultMap);
            if (failureResult != null) {
                boolean hasShow = showBillOpResult(subView, failureResult);
                if (hasShow) {
                    return 0;
                }
            }
        }
        return 1;
    }

    private void autoOpenImage(String billId, String billType, Long sscId, Long taskTypeId, boolean fromMyTask) {
        // Images open on their own only for tasks opened from my task, when the shared service
        // center's "autoopenimage" switch is on.
        if (!fromMyTask) {
            return;
        }
        boolean autoOpenImageSwitch = TeamLeaderApi.getBooleanParam("autoopenimage", sscId, false);
        log.info(sscId + "自动打开双屏影像参数值为：" + autoOpenImageSwitch);
        if (autoOpenImageSwitch) {
            boolean taskBillOpenImage = false;
            // The image flag is read from the task bill row whose id is the value passed in, the
            // bill type id in afterCreateNewData.
            DynamicObject taskBillDyn =  QueryServiceHelper.queryOne("task_taskbill", "isuseimage",
                    new QFilter[]{new QFilter("id", "=", taskTypeId)});
            if (taskBillDyn != null) {
                taskBillOpenImage = taskBillDyn.getBoolean("isuseimage");
            }
            if (taskBillOpenImage) {
                try {
                    // A failure to open the image is shown as an error but does not stop the page
                    // setup.
                    SscImageServiceHelper.autoOpenImage(billId, getView(), billType);
                } catch (Exception ex) {
                    getView().showErrorNotification(ex.getMessage());
                }
            }
        }
    }

    private boolean showBillOpResult(IFormView subView, Map<String, Object> resultMap) {
        boolean hasShow = false;
        // Shows a failed bill operation to the user; returns true when something was shown, false
        // when there is no sub view, no result or a successful result.
        if (subView == null) {
            return hasShow;
        }
        OperationResult opResult = (OperationResult) resultMap.get("billOpResult");
        if (opResult == null || opResult.isSuccess()) {
            return hasShow;
        }
        boolean billActionResult = false;
        List<Object> actionResult = (List<Object>) resultMap.get("billActionResult");
        // The first confirm, form or notification action among the bill's client actions is the
        // one shown.
        if (!CollectionUtils.isEmpty(actionResult)) {
            for (Object actionResultObj : actionResult) {
                if (!(actionResultObj instanceof Map)) {
                    continue;
                }
                // a：动作，p：参数，b：按钮
                if ("showConfirm".equals(((Map<String, Object>) actionResultObj).get("a"))) {
                    // A confirm listener is stored in the page cache under the platform's naming,
                    // and the dialog id is rewritten, so the answer comes back as
                    // "callBackId_billOp".
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId_billOp", this.getClass().getTypeName());
                    getPageCache().put(ConfirmCallBackListener.class.getSimpleName() + "." + "callBackId_billOp",
                            SerializationUtils.toJsonString(confirmCallBacks));
                    ((Map<String, Object>) ((List<Object>) ((Map<String, Object>) actionResultObj).get("p")).get(0)).put("id", "callBackId_billOp");
                    billActionResult = true;
                    // 只弹出第一个
                    break;
                }
                if ("showForm".equals(((Map<String, Object>) actionResultObj).get("a"))) {
                    // A form action gets this page as parent, so the form opens over the approval
                    // page.
                    billActionResult = true;
                    ((Map<String, Object>) ((List<Object>) ((Map<String, Object>) actionResultObj).get("p")).get(0)).put("parentPageId", getView().getPageId());
                    // 只弹出第一个
                    break;
                }
                if ("ShowNotificationMsg".equals(((Map<String, Object>) actionResultObj).get("a"))) {
                    billActionResult = true;
                    // 只弹出第一个
                    break;
                }
            }
            // 交由前端弹出单据操作结果
            if (billActionResult) {
                // The bill's actions are sent to the client for this page.
                Map<String, Object> arg = new HashMap<>(3);
                arg.put("pageId", getView().getPageId());
                arg.put("actions", actionResult);
                getView().getService(IClientViewProxy.class)
                        .addAction("sendDynamicFormAction", arg, "confirmOperationResult");
                hasShow = true;
            }
        }
        // With no such action the operation result is shown on the bill page and its actions are
        // pushed to the client.
        if (!billActionResult) {
            subView.showOperationResult(opResult);
            getView().sendFormAction(subView);
            hasShow = true;
        }
        return hasShow;
    }

    private void changeApproveTabVisible(boolean isShow) {
        // Shows or hides the approval split container and its button panel together.
        getView().setVisible(Boolean.valueOf(isShow), new String[] { "auditsplitcontainer" });
        getView().setVisible(Boolean.valueOf(isShow), new String[] { "flexpanelap4" });
    }

    /**
     * @description 根据当前展示模式打开小助手
     * @param approvePageMode
     */
    private void switchApprovePageMode(ApprovePageModeEnum approvePageMode) {
        // Opens the helper page in the configured mode and records the mode under "curMode"; a
        // null mode leaves the layout as it is and records no mode.
        if (approvePageMode == null) {
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String billId = (String)formShowParameter.getCustomParam("billid");
        String billNumber = (String) formShowParameter.getCustomParam("billnumber");
        Long taskId = (Long)formShowParameter.getCustomParam("taskid");
        Long billTypeId = (Long)formShowParameter.getCustomParam("billtypeid");
        Long taskTypeId = (Long)formShowParameter.getCustomParam("tasktypeid");
        String poolType = (String) formShowParameter.getCustomParam("pooltype");
        String poolTypeMyTask = (String) formShowParameter.getCustomParam("pooltype-mytask");
        Object sourceObj = formShowParameter.getCustomParam("sourcetaskid");
        Long sourceTaskId = 0L;
        if (sourceObj != null) {
            sourceTaskId = Long.valueOf(sourceObj.toString());
        }
        String from = (String)formShowParameter.getCustomParam("from");
        boolean isHist = isHisTask();

        // Resident mode hides the tabs and opens the helper in the split panel, once per page,
        // caching its page id under "residentPageID".
        if (ApprovePageModeEnum.RESIDENT_MODE == approvePageMode) {
            getView().setVisible(Boolean.FALSE, new String[]{"tabmode"});
            getView().setVisible(Boolean.FALSE, new String[]{"flex_confirmed"});
            SplitContainer auditContainer = (SplitContainer) getControl("auditsplitcontainer");
            auditContainer.hidePanel(SplitDirection.up, false);
            IFormView assistView = getAssistViewByPgCache("residentPageID");
            if (assistView == null) {
                FormShowParameter showParameter = TaskApproveUtil.openApproveAssistView("splitpanelap2", billId, billNumber, taskId, billTypeId,
                        taskTypeId, poolType, poolTypeMyTask, sourceTaskId, isHist, from);
                getView().showForm(showParameter);
                getPageCache().put("residentPageID", showParameter.getPageId());
            }
            getView().getPageCache().put("curMode", approvePageMode.getValue());
        } else if (ApprovePageModeEnum.TAB_MODE == approvePageMode) {
            SplitContainer auditContainer = (SplitContainer) getControl("auditsplitcontainer");
            auditContainer.hidePanel(SplitDirection.up, true);
            getView().setVisible(Boolean.TRUE, new String[]{"tabmode"});
            IFormView assistView = getAssistViewByPgCache("tabmodePageID");
            if (assistView == null) {
                FormShowParameter showParameter = TaskApproveUtil.openApproveAssistView("tabmode_assist", billId, billNumber, taskId, billTypeId,
                        taskTypeId, poolType, poolTypeMyTask, sourceTaskId, isHist, from);
                getView().showForm(showParameter);
                getPageCache().put("tabmodePageID", showParameter.getPageId());
            }
            String operation = (String) getModel().getValue("operationgroupfield");
            // For pass in tab mode the confirmed-checkpoints panel shows unless the checkpoint
            // panel is hidden.
            if ("1".equals(operation)) {
                boolean isHide = getIsHideCheckPoint();
                if(!isHide){
                    getView().setVisible(Boolean.TRUE, new String[] { "flex_confirmed" });
                }
            }
            getView().getPageCache().put("curMode", approvePageMode.getValue());
        }
        getView().updateView("splitpanelap2");
    }

    private boolean getIsHideCheckPoint() {

        // The result is cached as "true" or "false" under "hide-checkpointpanelap", so the records
        // are queried at most once per page.
        String isHideKey = "hide-" + "checkpointpanelap";
        String isHide = getView().getPageCache().get(isHideKey);
        if(StringUtils.isNotEmpty(isHide)){
            return "true".equals(isHide);
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String billId = (String)formShowParameter.getCustomParam("billid");
        Long taskid = (Long)formShowParameter.getCustomParam("taskid");
        Long billTypeId = (Long)formShowParameter.getCustomParam("billtypeid");
        Long tasktypeid = (Long)formShowParameter.getCustomParam("tasktypeid");
        String pooltype = (String) formShowParameter.getCustomParam("pooltype");
        QFilter filter = new QFilter("taskid", "=", String.valueOf(taskid));
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord",
                "articheckpoint as articheckpointid,articheckpoint.name as articheckpointname, iscontented as articheckpointselected", new QFilter[] {filter});
        if(articheckpointrecords == null || articheckpointrecords.size() == 0){
            //完成任务加载不出记录，隐藏质检表
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
                getPageCache().put(isHideKey, "true");
                return true;
            }
            articheckpointrecords = ArtiCheckPointUtil.getArtiCheckPointByBillTypeId(billTypeId, String.valueOf(tasktypeid), billId);
            if(articheckpointrecords == null){
                getPageCache().put(isHideKey, "true");
                return true;
            }
        }
        // The label shows how many checkpoints are not yet ticked; for example 4 records with 1
        // ticked show 3.
        int itemCount = 0;
        for(DynamicObject recordDo : articheckpointrecords){
            boolean selected = recordDo.getBoolean("articheckpointselected");
            if(!selected){
                itemCount = itemCount+1;
            }
        }
        setCheckPointItemCount(itemCount);
        getPageCache().put(isHideKey, "false");
        return false;
    }

    private void setCheckPointItemCount(int itemCount){
        Label label = (Label) getView().getControl("itemcount");
        String item = ResManager.loadKDString("项", "TaskApproveFormPlugin_18", "ssc-task-formplugin",
                new Object[0]);
        // The count is followed by a localized unit text.
        label.setText(itemCount + item);
    }

    private IFormView getCurAssistViewByPgCache() {
        // The cached mode picks the helper page id; an unknown or missing mode falls back to the
        // resident id.
        String approvePageMode = getPageCache().get("curMode");
        String cacheKey = "residentPageID";
        if (ApprovePageModeEnum.RESIDENT_MODE.getValue().equals(approvePageMode)) {
            cacheKey = "residentPageID";
        } else if (ApprovePageModeEnum.TAB_MODE.getValue().equals(approvePageMode)) {
            cacheKey = "tabmodePageID";
        }
        return getAssistViewByPgCache(cacheKey);
    }

    private IFormView getAssistViewByPgCache(String cacheKey) {
        String assistPageID = getPageCache().get(cacheKey);
        // Returns the open helper view with that cached page id, or whatever the lookup gives when
        // none is cached.
        return getView().getViewNoPlugin(assistPageID);
    }

    private IDataModel getCurAssistModelByPgCache() {
        // Null-safe wrapper: returns null when the helper view is not open.
        IFormView assistView = getCurAssistViewByPgCache();
        if (assistView != null) {
            return assistView.getModel();
        }
        return null;
    }

    private void confirmAction4BillOpWarn() {
        IPageCache pageCache = getPageCache();
        // The cached button is removed and the ignore-warning flag set before replaying, so the
        // replayed action skips the warning once.
        String clickKey = pageCache.get("key_clickKey");
        pageCache.remove("key_clickKey");
        pageCache.put("key_billOp_ingoreWarn", String.valueOf(true));
        if (StringUtils.isEmpty(clickKey)) {
            return;
        }
        //保存
        if ("save".equals(clickKey)) {
            boolean success = doSave(true);
            if (success) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "TaskApproveFormPlugin_15", "ssc-task-formplugin",
                        new Object[0]));
            }
        }
        //提交
        else if ("submit".equals(clickKey)) {
            if (isEmbedBill()) {
                this.doSubmit(false);
            } else {
                this.doSubmitNew(false);
            }
        }
        //提交并下一条
        else if ("submitandnext".equals(clickKey)) {
            if (isEmbedBill()) {
                this.doSubmit(true);
            } else {
                this.doSubmitNew(true);
            }
        }
        //取消挂起
        else if ("cancelpending".equals(clickKey)) {
            cancelPause();
        }
        //取消重扫
        else if ("cancelrescan".equals(clickKey)) {
            cancelRescan();
        }
    }

    private Map<Long, ILocaleString> getAttachmentInfosAndSave(String attFieldKey) {
        DynamicObjectCollection attColl = (DynamicObjectCollection)this.getModel().getValue(attFieldKey);
        // No attachments give an empty map and nothing is saved.
        if(CollectionUtils.isEmpty(attColl)) return new HashMap<>(0);
        // A linked map keeps the attachment order; an attachment without its base data object gets
        // an empty name.
        Map<Long, ILocaleString> attInfos = new LinkedHashMap<>(attColl.size());
        for(DynamicObject dynObj : attColl){
            Long attId = dynObj.getLong("fbasedataid_id");
            DynamicObject dynObj_ = (DynamicObject)dynObj.get("fbasedataid");
            attInfos.put(attId, dynObj_ != null ? dynObj_.getLocaleString("name") : new LocaleString());
        }
        // The page's temporary attachments are saved before their ids and names are sent on.
        AttachmentFieldServiceHelper.saveTempAttachments(getView().getPageId());
        return attInfos;
    }

    private void initAttachments(Long taskId, String poolType) {
        // Attachments of the latest operation-26 state change are loaded into the field; none
        // leaves it empty.
        List<Long> attIds = getAttachmentIdsFromStateChange(taskId, poolType);
        if(!CollectionUtils.isEmpty(attIds)) {
            this.getModel().setValue("attachment", attIds.toArray());
        }
    }

    /**
     * 从任务最新一条操作为 26 的状态变更记录中加载附件数据。
     * @param taskId 任务单ID
     * @param poolType 任务所在的池子类型
     * @return 附件IDs
     */
    private List<Long> getAttachmentIdsFromStateChange(Long taskId, String poolType) {
        QFilter taskIdFil = new QFilter("jobid", "=", taskId);
        QFilter opFil = new QFilter("operation", "=", "26");
        String entityName = "task_statechange";
        // Completed tasks keep their state changes in the history table.
        if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            entityName = "task_statechangehis";
        }
        List<Long> ret = new ArrayList<>(8);
        // Only the newest matching record is loaded, ordered by change time descending with a
        // limit of 1, and each entry row gives one attachment id.
        DynamicObject[] tscArr = BusinessDataServiceHelper.load(
                entityName,
                "jobid, entry.attid",
                new QFilter[] {taskIdFil, opFil},
                "changetime desc",
                1);
        if(tscArr != null && tscArr.length > 0) {
            DynamicObject tscDyo = tscArr[0];
            DynamicObjectCollection enties = tscDyo.getDynamicObjectCollection("entry");
            enties.forEach(e -> ret.add(e.getLong("attid")));
        }
        return ret;
    }

    /**
     * 判断是否需要执行单据操作
     *      1、查询单据的标准操作
     *      2、判断本次操作是否需要执行单据操作
     */
    private Map.Entry<Boolean, String> isInvokeBillOp(String operation, boolean isSave) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long taskBillId = (Long) customParams.get("billtypeid");
        Long taskTypeId = (Long) customParams.get("tasktypeid");
        // 1、查询单据的标准操作
        String billOpKey = TaskApprevalUtil.getOriginBillOp(taskBillId, taskTypeId, operation, isSave);
        // No configured operation gives (false, "") and no bill operation runs.
        if (StringUtils.isEmpty(billOpKey)) {
            log.info("isInvokeBillOp()#1, 未读取到任务审批调用源单操作配置，不执行单据操作。 taskId = {}, billNumber = {}",
                    getCacheTaskIDLong(), customParams.get("billnumber"));
            return new AbstractMap.SimpleEntry<>(Boolean.FALSE, "");
        }
        boolean isStandSave = "save".equalsIgnoreCase(billOpKey);
        // A standard "save" runs only when the bill data changed; otherwise (false, "save") is
        // returned so the caller skips it.
        if (isStandSave && !getSubViewByPageCachePgIDPro().getModel().getDataChanged()) {
            log.info("isInvokeBillOp()#2, 单据标准save操作，且单据数据未修改不调用该操作。 taskId = {}, billNumber = {}",
                    getCacheTaskIDLong(), customParams.get("billnumber"));
            return new AbstractMap.SimpleEntry<>(Boolean.FALSE, billOpKey);
        }
        // Any other configured operation runs: (true, key).
        return new AbstractMap.SimpleEntry<>(Boolean.TRUE, billOpKey);
    }
}
