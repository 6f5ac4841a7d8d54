/*
 * Drives the AI smart panel for shared-service tasks. After binding, it resolves the task type and
 * bill type, either from a history task when a sample library id is given or from the show
 * parameters. It then looks up the insight schemes for that pair; with none it hides the panel's
 * tabs, otherwise it loads the bill and sends it with the schemes. The protected overrides feed
 * the base panel: whether to refresh, whether the task is an approval or inquiry task, which task
 * id to adjust, and the custom parameters, including needAiTips.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.data.idi.formplugin.AISmartPanelPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.util.SSCBosUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 智能面板插件
 */
public class TaskSmartPanelPlugin extends AISmartPanelPlugin{

	private static final Log logger = LogFactory.getLog(TaskSmartPanelPlugin.class);
	public static final String CACHE_IDI_STATUS = "CACHE_IDI_STATUS";
	public static final String CACHE_IDI_PASS = "CACHE_IDI_PASS";

	public void afterBindData(EventObject e) {
		try{
			this.getPageCache().put("schemescene", "wfforpc");
			logger.info("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Info: 进入智能洞察接口插件");
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// Concatenating with "" turns a missing billid into the text "null" rather than null.
			String billId = formShowParameter.getCustomParam("billid")+"";
			String billNumber = (String) formShowParameter.getCustomParam("billnumber");
			logger.info(String.format("kd.ssc.task.formplugin.TaskSmartPanelPlugin#单据信息: billId=%s, billNumber=%s", billId, billNumber));
			Object libId = formShowParameter.getCustomParam("sampraryLibId");

			long taskTypeId = 0 ;
			long billTypeId = 0;
			// A libId that is non-numeric parses to 0 and so takes the else branch, like a missing
			// one.
			if(libId != null && NumberUtils.toLong(libId.toString()) != 0){
				// 通过sourceTask获取历史任务数据
				Object sourceTaskId = formShowParameter.getCustomParam("sourcetaskid");
				// A missing sourcetaskid becomes "null", parses to 0, and queries history id 0.
				long hisTaskId = NumberUtils.toLong(sourceTaskId+"");
				QFilter qFilter=new QFilter("id", "=", hisTaskId);
				DynamicObject hisTask  = QueryServiceHelper.queryOne("task_taskhistory", "billtype,tasktypeid", qFilter.toArray());
				// When no history row is found, both ids stay 0 and are passed on as 0 to the
				// scheme lookup.
				if(hisTask != null){
					taskTypeId = NumberUtils.toLong(hisTask.get("tasktypeid")+"");
					billTypeId = NumberUtils.toLong(hisTask.get("billtype")+"");
				}
			}else {
				taskTypeId = NumberUtils.toLong(formShowParameter.getCustomParam("tasktypeid")+"");
				billTypeId = NumberUtils.toLong(formShowParameter.getCustomParam("billtypeid")+"");

			}
			List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);

			// A null or empty scheme list hides both the tab and the smart-audit flex. The
			// "hide-smartaudit" flag is written to the view's page cache, and the method returns
			// without loading the bill.
			if (idiSchemaList == null || idiSchemaList.isEmpty()){
				// 隐藏 小K智能分析 页签
				this.getView().setVisible(Boolean.FALSE, "tabpageap_advappscheme");
				this.getView().getPageCache().put("hide-smartaudit", "true");
				this.getView().setVisible(Boolean.FALSE, "flex_smartaudit");
				logger.info(String.format("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Error: 未设置小K洞察方案，隐藏页签,taskId:%s,libId%s,taskType:%s,billType:%s",formShowParameter.getCustomParam("taskid"),libId,taskTypeId,billTypeId));
				return;
			}
			// The primary-key field name is passed as the selected-properties list, so the loaded
			// bill carries only that field.
			String pkName = EntityMetadataCache.getDataEntityType(billNumber).getPrimaryKey().getName();
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billNumber, pkName);
			sendInvoke(bill, idiSchemaList);
		}catch (Exception ex){
			logger.error("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Error: 获取智能检查项数据错误", ex);
		}
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// After the base handling runs, flex_idi is hidden unless the page cache's "checked" value
		// is exactly "idi".
		String checked = this.getPageCache().get("checked");
		if(!"idi".equals(checked)){
			this.getView().setVisible(Boolean.FALSE,"flex_idi");
		}
	}

	public String getBillPageId(){
		String chidldPageId = null;
		// Without a parent view the page id is null.
		IFormView parentView = this.getView().getParentView();
		if (parentView != null){
			chidldPageId = parentView.getPageCache().get("pageID");
		}
		logger.info("task_approve child pageid : " + chidldPageId);
		return chidldPageId;
	}

	protected boolean needRefreshBtn() {
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String poolType = (String) showParam.getCustomParam("pooltype");
		// Only a completed pool suppresses the refresh button; a null or other pool type keeps it.
		if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)){
			return false;
		}
		return true;
	}

	protected String getAdjustTaskId() {
		return achieveSSCSpecialTaskId();
	}

	protected String getAdjustSource() {
		return "1";
	}

	/**
	 * The task counts as an approval task when its id matches, in either task_taskhistory or
	 * task_task, a row whose task type's qualityjudge is approve or inquiry.
	 */
	protected boolean isApproval() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object taskIdObj = formShowParameter.getCustomParam("taskid");

		long taskId = NumberUtils.toLong(taskIdObj+"");
		QFilter idFilter = new QFilter("id", "=", taskId);
		QFilter qualityjudgeFilter = new QFilter("tasktypeid.qualityjudge", "in", new String[]{TaskPropertyEnum.APPROVETASK.getValue(), TaskPropertyEnum.INQUIRY_TASK.getValue()
		});

		return QueryServiceHelper.exists("task_taskhistory", new QFilter[]{idFilter, qualityjudgeFilter})
				|| QueryServiceHelper.exists("task_task", new QFilter[]{idFilter, qualityjudgeFilter});

	}


	protected boolean isSSCTask() {
		return true;
	}

	/**
	 * For a history task with an approve or inquiry type this returns its sourcetaskid, and for an
	 * active task its own id. When a history row exists but its type does not match, null is
	 * returned without checking task_task.
	 */
	protected String achieveSSCSpecialTaskId() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object taskIdObj = formShowParameter.getCustomParam("taskid");

		long taskId = NumberUtils.toLong(taskIdObj+"");
		QFilter idFilter = new QFilter("id", "=", taskId);
		DynamicObject hisTask  = QueryServiceHelper.queryOne("task_taskhistory", "sourcetaskid,tasktypeid.qualityjudge", new QFilter[]{idFilter});
		if (hisTask != null){
			String qualityjudge = hisTask.getString("tasktypeid.qualityjudge");
			if(TaskPropertyEnum.APPROVETASK.getValue().equals(qualityjudge)
					|| TaskPropertyEnum.INQUIRY_TASK.getValue().equals(qualityjudge)){
				return String.valueOf(hisTask.getLong("sourcetaskid"));
			}
		}else{
			DynamicObject task  = QueryServiceHelper.queryOne("task_task", "tasktypeid.qualityjudge", new QFilter[]{idFilter});
			if (task == null){
				return null;
			}
			String qualityjudge = task.getString("tasktypeid.qualityjudge");

			if(TaskPropertyEnum.APPROVETASK.getValue().equals(qualityjudge)
					|| TaskPropertyEnum.INQUIRY_TASK.getValue().equals(qualityjudge)){
				return String.valueOf(taskId);
			}
		}
		return null;
	}

	@Override
	protected Map<String,Object> achieveCustomParamMap(){
		Map<String, Object> paramMap = super.achieveCustomParamMap();
		String needAIAttachmentResult = SSCBosUtil.getCtrlParam("smartApprovalNeedAIAttachmentResult");
		// Boolean.parseBoolean is true only for "true" in any case; a null or other value gives
		// false, which makes needAiTips true.
		boolean isNeedAIAttachmentResult = Boolean.parseBoolean(needAIAttachmentResult);
		paramMap.put("needAiTips", !isNeedAIAttachmentResult);
		return paramMap;
	}

}
