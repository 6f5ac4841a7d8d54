package kd.ssc.task.formplugin;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.ssc.enums.ApprovePageModeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;
import kd.ssc.task.image.SscImageServiceHelper;

/**
 * Approval page plugin. The page cache holds its state between requests: assist page ids, current
 * mode, the check point hide flag and the pending clicked button.
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener,
        BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * Runs only for tasks opened from my tasks. Both the ssc-level "autoopenimage" switch (default
     * false) and the task bill's isuseimage flag must be true.
     */
    private void autoOpenImage(String billId, String billType, Long sscId, Long taskTypeId, boolean fromMyTask) {
        if (!fromMyTask) {
            return;
        }
        boolean autoOpenImageSwitch = TeamLeaderApi.getBooleanParam("autoopenimage", sscId, false);
        log.info(sscId + "自动打开双屏影像参数值为：" + autoOpenImageSwitch);
        if (autoOpenImageSwitch) {
            boolean taskBillOpenImage = false;
            // No task_taskbill row for this task type counts as images turned off.
            DynamicObject taskBillDyn =  QueryServiceHelper.queryOne("task_taskbill", "isuseimage",
                    new QFilter[]{new QFilter("id", "=", taskTypeId)});
            if (taskBillDyn != null) {
                taskBillOpenImage = taskBillDyn.getBoolean("isuseimage");
            }
            if (taskBillOpenImage) {
                try {
                    SscImageServiceHelper.autoOpenImage(billId, getView(), billType);
                } catch (Exception ex) {
                    getView().showErrorNotification(ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns true only when a result was shown. A null subView, a null result or a successful
     * result shows nothing and returns false.
     */
    private boolean showBillOpResult(IFormView subView, Map<String, Object> resultMap) {
        boolean hasShow = false;
        if (subView == null) {
            return hasShow;
        }
        OperationResult opResult = (OperationResult) resultMap.get("billOpResult");
        if (opResult == null || opResult.isSuccess()) {
            return hasShow;
        }
        boolean billActionResult = false;
        List<Object> actionResult = (List<Object>) resultMap.get("billActionResult");
        if (!CollectionUtils.isEmpty(actionResult)) {
            for (Object actionResultObj : actionResult) {
                if (!(actionResultObj instanceof Map)) {
                    continue;
                }
                // a：动作，p：参数，b：按钮
                if ("showConfirm".equals(((Map<String, Object>) actionResultObj).get("a"))) {
                    // The listener is stored under "ConfirmCallBackListener.callBackId_billOp".
                    // Its id is written into the first parameter of the confirm action, so the
                    // dialog and the stored listener share the same callback id.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId_billOp", this.getClass().getTypeName());
                    getPageCache().put(ConfirmCallBackListener.class.getSimpleName() + "." + "callBackId_billOp",
                            SerializationUtils.toJsonString(confirmCallBacks));
                    ((Map<String, Object>) ((List<Object>) ((Map<String, Object>) actionResultObj).get("p")).get(0)).put("id", "callBackId_billOp");
                    // Only the first showConfirm, showForm or ShowNotificationMsg action is
                    // patched. The loop stops there.
                    billActionResult = true;
                    // 只弹出第一个
                    break;
                }
                if ("showForm".equals(((Map<String, Object>) actionResultObj).get("a"))) {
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
                Map<String, Object> arg = new HashMap<>(3);
                arg.put("pageId", getView().getPageId());
                // The whole action list goes to the client, not just the matched entry. It
                // includes the entry patched above.
                arg.put("actions", actionResult);
                ((IClientViewProxy) getView().getService(IClientViewProxy.class))
                        .addAction("sendDynamicFormAction", arg, "confirmOperationResult");
                hasShow = true;
            }
        }
        // Fallback when the list is empty or holds none of the three actions. The result is shown
        // on the sub view, and that view's actions are pushed through this view.
        if (!billActionResult) {
            subView.showOperationResult(opResult);
            getView().sendFormAction(subView);
            hasShow = true;
        }
        return hasShow;
    }

    /**
     * The audit split container and flexpanelap4 are always shown or hidden together.
     */
    private void changeApproveTabVisible(boolean isShow) {
        getView().setVisible(Boolean.valueOf(isShow), new String[] { "auditsplitcontainer" });
        getView().setVisible(Boolean.valueOf(isShow), new String[] { "flexpanelap4" });
    }

    /**
     * @description 根据当前展示模式打开小助手
     * @param approvePageMode
     */
    private void switchApprovePageMode(ApprovePageModeEnum approvePageMode) {
        // A null mode changes nothing and skips the updateView below.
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
        Object sourceObj = formShowParameter.getCustomParam("sourcetaskid");
        // sourcetaskid defaults to 0 when absent. It is parsed through toString, so a Long or a
        // numeric String both work.
        Long sourceTaskId = 0L;
        if (sourceObj != null) {
            sourceTaskId = Long.valueOf(sourceObj.toString());
        }
        String from = (String)formShowParameter.getCustomParam("from");
        boolean isHist = isHisTask();

        // Resident mode hides the tab strip and the confirmed panel and opens the upper split
        // panel. The assist page opens only once, and its page id is cached under residentPageID
        // for reuse.
        if (ApprovePageModeEnum.RESIDENT_MODE == approvePageMode) {
            getView().setVisible(Boolean.FALSE, new String[]{"tabmode"});
            getView().setVisible(Boolean.FALSE, new String[]{"flex_confirmed"});
            SplitContainer auditContainer = (SplitContainer) getControl("auditsplitcontainer");
            auditContainer.hidePanel(SplitDirection.up, false);
            IFormView assistView = getAssistViewByPgCache("residentPageID");
            if (assistView == null) {
                FormShowParameter showParameter = TaskApproveUtil.openApproveAssistView("splitpanelap2", billId, billNumber, taskId, billTypeId,
                        taskTypeId, poolType, sourceTaskId, isHist, from);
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
                        taskTypeId, poolType, sourceTaskId, isHist, from);
                getView().showForm(showParameter);
                getPageCache().put("tabmodePageID", showParameter.getPageId());
            }
            String operation = (String) getModel().getValue("operationgroupfield");
            // The confirmed panel is shown only when operationgroupfield is "1" and check points
            // are not hidden.
            if ("1".equals(operation)) {
                boolean isHide = getIsHideCheckPoint();
                if(!isHide){
                    getView().setVisible(Boolean.TRUE, new String[] { "flex_confirmed" });
                }
            }
            // curMode tells getCurAssistViewByPgCache which cached page id to use.
            getView().getPageCache().put("curMode", approvePageMode.getValue());
        }
        getView().updateView("splitpanelap2");
    }

    /**
     * Computed once per page, then read back from the cache as "true" or "false". The item count
     * label is set only on the first computation.
     */
    private boolean getIsHideCheckPoint() {

        String isHideKey = "hide-" + "checkpointpanelap";
        String isHide = (String)getView().getPageCache().get(isHideKey);
        if(StringUtils.isNotEmpty(isHide)){
            return "true".equals(isHide);
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String billId = (String)formShowParameter.getCustomParam("billid");
        Long taskid = (Long)formShowParameter.getCustomParam("taskid");
        Long billTypeId = (Long)formShowParameter.getCustomParam("billtypeid");
        Long tasktypeid = (Long)formShowParameter.getCustomParam("tasktypeid");
        String pooltype = (String) formShowParameter.getCustomParam("pooltype");
        // taskid is compared as text, so a null taskid filters on the string "null".
        QFilter filter = new QFilter("taskid", "=", String.valueOf(taskid));
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord",
                "articheckpoint as articheckpointid,articheckpoint.name as articheckpointname, iscontented as articheckpointselected", new QFilter[] {filter});
        // With no records, completed tasks hide the panel. Other pools fall back to the
        // configuration for the bill type. A null result hides the panel, while an empty
        // collection shows it with a count of 0.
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
        int itemCount = 0;
        // Counts check points not marked iscontented. For example, 5 records with 2 contented give
        // a label of 3 followed by the unit text.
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
        label.setText(itemCount + item);
    }

    private IFormView getCurAssistViewByPgCache() {
        String approvePageMode = getPageCache().get("curMode");
        // A missing or unknown curMode falls back to the resident page id.
        String cacheKey = "residentPageID";
        if (ApprovePageModeEnum.RESIDENT_MODE.getValue().equals(approvePageMode)) {
            cacheKey = "residentPageID";
        } else if (ApprovePageModeEnum.TAB_MODE.getValue().equals(approvePageMode)) {
            cacheKey = "tabmodePageID";
        }
        return getAssistViewByPgCache(cacheKey);
    }

    private IFormView getAssistViewByPgCache(String cacheKey) {
        String assistPageID = (String) getPageCache().get(cacheKey);
        IFormView assistView = getView().getViewNoPlugin(assistPageID);
        return assistView;
    }

    private IDataModel getCurAssistModelByPgCache() {
        IFormView assistView = getCurAssistViewByPgCache();
        if (assistView != null) {
            return assistView.getModel();
        }
        return null;
    }

    /**
     * Replays the button saved in key_clickKey after the user accepts a bill operation warning.
     * The key is removed first, so a second confirm does nothing. key_billOp_ingoreWarn is set to
     * true before the replay, even when no button was saved.
     */
    private void confirmAction4BillOpWarn() {
        IPageCache pageCache = getPageCache();
        String clickKey = (String) pageCache.get("key_clickKey");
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
            // Embedded bills use doSubmit and others use doSubmitNew. The argument is true only
            // for submitandnext.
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

    /**
     * Maps attachment id to name in field order. A missing base data object maps to an empty
     * LocaleString. Temp attachments of this page are saved only when the field is non-empty.
     */
    private Map<Long, ILocaleString> getAttachmentInfosAndSave(String attFieldKey) {
        DynamicObjectCollection attColl = (DynamicObjectCollection)this.getModel().getValue(attFieldKey);
        if(CollectionUtils.isEmpty(attColl)) return new HashMap<>(0);
        Map<Long, ILocaleString> attInfos = new LinkedHashMap<>(attColl.size());
        for(DynamicObject dynObj : attColl){
            Long attId = dynObj.getLong("fbasedataid_id");
            DynamicObject dynObj_ = (DynamicObject)dynObj.get("fbasedataid");
            attInfos.put(attId, dynObj_ != null ? dynObj_.getLocaleString("name") : new LocaleString());
        }
        AttachmentFieldServiceHelper.saveTempAttachments(getView().getPageId());
        return attInfos;
    }

    private void initAttachments(Long taskId, String poolType) {
        List<Long> attIds = getAttachmentIdsFromStateChange(taskId, poolType);
        // With no ids found, the attachment field keeps its current value.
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
        // Completed tasks read the history entity and others read the live one.
        if(TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            entityName = "task_statechangehis";
        }
        List<Long> ret = new ArrayList<>(8);
        // Only the newest record by changetime is loaded. All of its entry attids are returned,
        // and no record gives an empty list.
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
        if (StringUtils.isEmpty(billOpKey)) {
            log.info("isInvokeBillOp()#1, 未读取到任务审批调用源单操作配置，不执行单据操作。 taskId = {}, billNumber = {}",
                    getCacheTaskIDLong(), customParams.get("billnumber"));
            return new AbstractMap.SimpleEntry<>(Boolean.FALSE, "");
        }
        // The match on "save" ignores case.
        boolean isStandSave = "save".equalsIgnoreCase(billOpKey);
        if (isStandSave && !getSubViewByPageCachePgIDPro().getModel().getDataChanged()) {
            log.info("isInvokeBillOp()#2, 单据标准save操作，且单据数据未修改不调用该操作。 taskId = {}, billNumber = {}",
                    getCacheTaskIDLong(), customParams.get("billnumber"));
            return new AbstractMap.SimpleEntry<>(Boolean.FALSE, billOpKey);
        }
        return new AbstractMap.SimpleEntry<>(Boolean.TRUE, billOpKey);
    }

}
