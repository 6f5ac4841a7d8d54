package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEvent;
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
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.BillAttributeControlUtil;
import kd.ssc.task.formplugin.util.TaskApproveFormUtil;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Form plugin behind the task approval page: it fills the configurable bill toolbar, opens the
 * bill either in an embedded iframe or as a form in "billcontainer", and sets which audit buttons
 * are shown or enabled.
 */
public class TaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener, SignCallbackLisenter {
    private static final Log log = LogFactory.getLog(TaskApproveFormPlugin.class);

    /**
     * The toolbar has exactly ten fixed slots, billbar1 to billbar10. Configured buttons fill them
     * in map order. After that, the circulation and add-sign buttons are shown or hidden for the
     * task's workflow assignment.
     */
    private void setBillToolbar(Long billTypeId, Long tasktypeid) {
        Map<String, Map<String, Object>> needShowButtonAps = BillAttributeControlUtil.getNeedShowButtonAps(billTypeId, tasktypeid);
        int needShowButtonSize = needShowButtonAps.size();
        // Unused slots are hidden. For example, 3 configured buttons hides billbar4 to billbar10.
        // With 10 or more buttons this loop hides nothing.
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
            // For this bill kind the knowledge buttons still use up a slot: the slot is hidden and
            // the index advances, so the buttons after it do not move into that slot.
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
                    // Tasks opened from admin keep the add-knowledge button labelled but disabled.
                    // This branch falls through to the labelling below.
                    if(isFromAdmin()&&"addknowledge".equals(key)){
                        getView().setEnable(false,new String[]{"billbar" + index});
                    }
                }
            }
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            Map<String, Object> value = entry.getValue();
            Map<String, Object> btnInfoMap = BillAttributeControlUtil.getBtnInfoMap(billNumber);
            // Every configured button must carry "ctrlapnumber". A name from the bill-specific
            // info map wins, and the configured "ctrlapname" is used only when that name is blank.
            String ctrlApNumber = value.get("ctrlapnumber").toString();
            String ctrlApName = "";
            Map<String, String> infoMap = (Map<String, String>) btnInfoMap.get(ctrlApNumber);
            if (!CollectionUtils.isEmpty(infoMap)) {
                ctrlApName = infoMap.get("ctrlapname");
            }
            if (StringUtils.isBlank(ctrlApName)) {
                ctrlApName = value.get("ctrlapname").toString();
            }
            // Names and numbers are dot-separated paths. The label is the last segment of the name
            // and the cached toolbar key is the first segment of the number. For example, name
            // "main.Approve" gives the label "Approve", and number "tbmain.bar_pass" caches
            // "tbmain".
            String[] ctrlapnames = ctrlApName.split("\\.");
            String[] ctrlapnumbers = ctrlApNumber.split("\\.");
            HashMap<String, Object> map = new HashMap<String, Object>();
            IPageCache pageCache = getPageCache();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(ctrlapnames[ctrlapnames.length - 1]);
            map.put("text", localeString);
            this.getView().updateControlMetadata("billbar" + index, map);
            // These three cache entries let a later click on slot N be traced back to its button
            // key, operation key and toolbar. A missing opkey is stored as an empty string.
            pageCache.put("billbar" + index + "_key", key);
            pageCache.put("billbar" + index + "_number", value.get("opkey") == null ? "" : value.get("opkey").toString());
            pageCache.put("billbar" + index + "_toolbar", ctrlapnumbers[0]);
            // Pre-increment: the loop stops once slot 10 has been filled.
            if (++index > 10) {
                break;
            }
        }

        // The cached "taskid" must parse as a long. History tasks are looked up in
        // task_taskhistory, running ones in task_task.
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
        // An empty assignid means the task has no workflow assignment. Circulation is hidden and
        // the method returns before the add-sign button is touched.
        if (StringUtils.isEmpty((String) dynamicObject.get("assignid"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
            return;
        }
        Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
        getPageCache().put("assignId", assignId.toString());
        TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);
        if (task != null && StringUtils.isNotBlank(task.getControl())) {
            // The control JSON holds "circulate" as a string. Any value other than "true"
            // (case-insensitive) hides circulation.
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(task.getControl(), Map.class);
            String circulate = (String) map.get("circulate");
            getPageCache().put("isCirculate", circulate);
            if (!Boolean.parseBoolean(circulate)) {
                getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
            }

        }
        // Runs when the workflow engine returns no task for a history task. The historic task
        // instance row supplies the control text instead. If several rows match, the last one read
        // wins.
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
                // Only a quoted string value is picked up. If the flag is absent the result stays
                // "false" and circulation is hidden. Only the exact text "false" hides here, so
                // "FALSE" leaves the button visible, unlike the parseBoolean check above.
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
        // Add-sign is visible only when the bill type uses the workflow model and the assignment
        // allows adding a signer.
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
     * Embedded bills go into the iframe and always report success. Any other bill is opened as a
     * form in the container.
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
        // "false" records that no bill form page was opened in the container. The form path sets
        // it to "true".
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
        String extUrl = taskFacade.getEmbedViewUrl(billID, taskID, isHis);
        log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl end");
        return extUrl;
    }

    private DynamicObject getExtparam() {
        String taskID = getPageCache().get("taskid");
        boolean isHis = isHisTask();
        return getExtParamByTKID(taskID, isHis);
    }

    /**
     * taskID must parse as a long. Returns the first matching ext-param row, or null when there is
     * none.
     */
    public DynamicObject getExtParamByTKID(String taskID, boolean isHis) {
        String extParamEntityName = "task_ext_param";
        if (isHis) {
            extParamEntityName = "taskhis_ext_param";
        }
        QFilter extParamFilter = new QFilter("taskid", "=", Long.valueOf(taskID));
        DynamicObject[] extParamArrays = BusinessDataServiceHelper.load(extParamEntityName, "extparam_tag,isstoredindb", new QFilter[]{extParamFilter});
        if (extParamArrays.length < 1) {
            return null;
        }
        DynamicObject extParam = extParamArrays[0];
        return extParam;
    }

    /**
     * Returns false and shows a notification when the bill id is blank or, for KDCC, when no row
     * with that id exists in the cached metadata type.
     */
    private boolean openNextBillView(String billID, String bindform, Long taskid, String bizdata, String state,
                                     String pooltype, String pooltypeMT, String billNumber, boolean disableBillType) {
        if (StringUtils.isBlank(billID)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编号 %s 的单据可能已被删除，无法进行审核。请联系管理员和提单人处理。",
                    "MytaskListPlugin_59", "ssc-task-formplugin", billNumber));
            return false;
        }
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
        // bizdata is passed in the show parameters only when the external bill is not already
        // stored in the database.
        if (bizdata != null && !isExtBillStoreInDB(taskid)) {
            parameter.getCustomParams().put("bizdata", bizdata);
        }
        parameter.setPkId(billID);
        parameter.setFormId(bindform);
        parameter.getOpenStyle().setTargetKey("billcontainer");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);

        // Without a my-task pool type the bill opens read-only; otherwise it opens editable in
        // submit status. A locked state below overrides both to view.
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

        // Missing or non-numeric cache values become 0.
        Long billTypeId = NumberUtils.toLong(getPageCache().get("billtypeid"), 0);
        Long taskTypeId = NumberUtils.toLong(getPageCache().get("tasktypeid"), 0);
        String billAttributeConfig = BillAttributeControlUtil.getBillAttributeConfig(billTypeId, taskTypeId);

        if (StringUtils.isNotBlank(billAttributeConfig)) {
            parameter.setCustomParam("ssc_billAttributeConfig", billAttributeConfig);
        }

        boolean isLock = isOperLocked(state, pooltype);
        if (isLock) {
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
        } else {
            // Only unlocked tasks receive the list of fields the configuration marks as
            // modifiable.
            parameter.setCustomParam("Trip_card_hiding_and_modification_settings", "ssc");
            List<String> filedList = getModifiableFields(billAttributeConfig);
            parameter.setCustomParam("ModifiableFields", filedList);
        }

        parameter.setHasRight(true);

        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillFormShowCustomerPlugin");
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.BillAttributeControlFormPlugin");
        parameter.addCustPlugin("kd.bos.ext.ssc.plugin.SscSaveValidatorPlugin");

        getPageCache().put("SSC_FORM_ISLOAD", "true");
        getView().showForm(parameter);
        // The page id is cached after showForm so later calls can reach the opened bill page.
        getPageCache().put("pageID", parameter.getPageId());
        return true;
    }

    /**
     * The config is a JSON array and every entry must carry a Boolean "modify". For example,
     * [{"ctrlapnumber":"amount","modify":true},{"ctrlapnumber":"remark","modify":false}] yields
     * ["amount"]. A blank config yields an empty list.
     */
    private List<String> getModifiableFields(String billAttributeConfigJson) {
        List<String> fieldList = new ArrayList<>(16);
        if (StringUtils.isBlank(billAttributeConfigJson)) {
            log.info("getModifiableFields return. billAttributeConfigJson is empty.");
            return fieldList;
        }
        List<Map<String, Object>> selectedValue = SerializationUtils.fromJsonStringToList(billAttributeConfigJson, Map.class);
        selectedValue = selectedValue.stream().filter((stringObjectMap) -> {
            return (Boolean) stringObjectMap.get("modify");
        }).collect(Collectors.toList());

        for (Map<String, Object> ctrlApInfo : selectedValue) {
            fieldList.add(ctrlApInfo.get("ctrlapnumber").toString());
        }
        return fieldList;
    }

    /**
     * KDCC never counts as stored in the database, and a missing ext-param row counts as not
     * stored.
     */
    private boolean isExtBillStoreInDB(Long taskid) {
        if (this.getErpNumberAndCacheBindNum().equalsIgnoreCase("kdcc")) {
            return false;
        }
        DynamicObject extParam = getExtparam();
        if (extParam == null) {
            return false;
        }
        return extParam.getBoolean("isstoredindb");
    }

    /**
     * fixdata stays visible only for "admin" callers on the processing pool. genvoucher is hidden
     * whenever any "from" value is passed. A passed or not-passed state disables the audit
     * actions.
     */
    private void setAuditButtonVisble(FormShowParameter formShowParameter, String state, String pooltype) {
        Object valueoffrom = formShowParameter.getCustomParam("from");
        Object taskTypeid = formShowParameter.getCustomParam("tasktypeid");
        Object billTypeId = formShowParameter.getCustomParam("billtypeid");
        if (!"admin".equals(valueoffrom)
                || !TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
            getView().setVisible(false, new String[]{"fixdata"});
        }
        if (valueoffrom != null) {
            getView().setVisible(false, new String[]{"genvoucher"});
        }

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

        // A non-numeric taskid becomes -1, so no row is found and the decision item is left
        // unchanged.
        QFilter qFilter = new QFilter("id", "=", NumberUtils.toLong(taskid, -1));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", "source", new QFilter[]{qFilter});

        if (dynamicObject == null) {
            return;
        }
        Object source = dynamicObject.get("source");
        // Source "1" or "2" turns the decision item off. For source "5", the decision item stays
        // on only when the child config's taskoriginal is "2" or null. All other sources leave it
        // on. Missing config rows return without calling setDecisionItem.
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
            if (null != taskoriginal && !StringUtils.equals(taskoriginal.toString(), "2")) {
                processRet = false;
            }
        }

        setDecisionItem(processRet);
    }

    /**
     * Operation "1" takes the passing default opinion and "2" the failing one, unless a message
     * was passed in. Each is cached under its own key.
     */
    private void setApprovalHandleMsg(FormShowParameter formShowParameter) {
        String apprevalmessage = (String) formShowParameter.getCustomParam("apprevalmessage");
        String operation = (String) getModel().getValue("operationgroupfield");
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

        if ("1".equals(operation)) {
            getPageCache().put("apprevalmessage_success", apprevalmessage);
        } else if ("2".equals(operation)) {
            getPageCache().put("apprevalmessage_fail", apprevalmessage);
        }
    }

    /**
     * Only a positive sourcetaskid marks a history task. The value must parse as a long.
     */
    private boolean isHisTask() {
        Object sourcetaskid = getView().getFormShowParameter().getCustomParam("sourcetaskid");
        boolean isHist = (sourcetaskid != null && Long.parseLong(sourcetaskid.toString()) > 0);
        return isHist;
    }

    /**
     * Locked only when the state is audit passed or audit not passed.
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
        // The my-task pool type is used when no pool type is cached.
        if (pooltype == null) {
            pooltype = pooltype_mytask;
        }

        // Images are editable ("1") only when no "from" value is passed, the state is "1" or "7",
        // and the pool type is "1".
        String isEdit;
        if (valueoffrom != null) {
            isEdit = "0";
        } else {
            if (state != null && pooltype != null && (state.equals("1") || state.equals("7")) && pooltype.equals("1")) {
                isEdit = "1";
            } else {
                isEdit = "0";
            }
        }
        SscImageServiceHelper.viewphoto(imageNumber, billId, billtype, getView(), isEdit);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent arg0) {

    }


}
