/*
 * Drives the quality check scheme edit page: it registers listeners on fields, grids and buttons,
 * narrows basedata pickers to the selected shared service center, and keeps dependent fields
 * consistent as values change. Sampling conditions for each business bill row in taskbillentry are
 * edited in a non-modal filter form. The row index cached by entryRowClick is read back by the
 * click, close-callback and confirm-callback handlers, so a row must be clicked before its
 * condition field. Before that form opens, the credit application object from
 * QualityCheckCreditHelper is compared with the row's saved credit condition, and a Yes/No confirm
 * may come first. The task status combo is rebuilt from the task type's qualityjudge and the
 * center's type, and schemes holding a single legacy bill are moved into the entry and saved when
 * opened.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.business.quality.credit.CreditFilterCondition;
import kd.ssc.task.business.quality.credit.QualityCheckCreditHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.TaskPropertyEnum;

/**
 * 质检方案新增编辑界面表单插件
 *
 */
public class QualityCheckSchemePlugin extends AbstractFormPlugin implements ClickListener,BeforeF7SelectListener,
        BeforeQuickAddNewListener,RowClickEventListener, ItemClickListener{

    private static final Log logger = LogFactory.getLog(QualityCheckSchemePlugin.class);

    /**
     * Callback ids that let confirmCallBack tell the application-object-changed box from the
     * credit-settings-missing box.
     */
    private static final String CONFIRM_APP_OBJ_CHANGE = "confirmAppObjChange";
    private static final String CONFIRM_CREDIT_ARGS_CHANGE = "confirmCreditArgsChange";
    private static final String TASK_STATUS = "taskstatus";
    /**
     * Filled in initialize and used by most handlers below, so those handlers assume initialize
     * has already run.
     */
    private IDataModel model;
    private IFormView view;

    @Override
    public void initialize() {
        super.initialize();
        this.model = getModel();
        this.view = getView();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnselect opens the scheme-level task filter form through click.
        Button btn = (Button)this.view.getControl("btnselect");
        btn.addClickListener(this);

        // Each basedata field registered here goes to beforeF7Select, which chooses its list
        // filter by control key.
        BasedataEdit qualitychecktasktype = (BasedataEdit)getControl("qualitychecktasktype");
        qualitychecktasktype.addBeforeF7SelectListener(this);

        BasedataEdit tasktype=(BasedataEdit)getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);

        BasedataEdit taskbill=(BasedataEdit)getControl("multaskbill");
        taskbill.addBeforeF7SelectListener(this);

        BasedataEdit selectedorg=(BasedataEdit)getControl("selectedorg");
        selectedorg.addBeforeF7SelectListener(this);

        // cpname also gets a quick-add listener so that beforeQuickAddNew can open its quick-add
        // form as a modal dialog.
        BasedataEdit cpname=(BasedataEdit)getControl("cpname");
        cpname.addBeforeF7SelectListener(this);
        cpname.addBeforeQuickAddNewListener(this);
        
        // Clicking the condition text field opens the filter form for the current bill row instead
        // of allowing free typing.
        TextEdit condition = (TextEdit)getView().getControl("condition");
        condition.addClickListener(this);
        
        //分录相关
        AbstractGrid taskBill = (AbstractGrid)getView().getControl("taskbillentry");
        // Row clicks store the current row index, and the condition click and callbacks read it
        // from the page cache.
        taskBill.addRowClickListener(this);
        
        // Toolbar item clicks reach beforeItemClick, which enforces the 100-row limit on new bill
        // rows.
        Toolbar taskBillToorBar = (Toolbar)getView().getControl("taskbilltoolbar");
        taskBillToorBar.addItemClickListener(this);

        MainOrgEdit ssccenter=(MainOrgEdit)getControl("ssccenter");
        ssccenter.addBeforeF7SelectListener(this);
        // closetip is handled in click, where it hides the tipflex panel.
        this.addClickListeners("closetip");
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied scheme first drops a task type that is no longer valid for its center, then
        // reuses the new-data setup.
        super.afterCopyData(e);
        IDataModel model = getModel();
        Long sscId = getSscId();
        checkTaskInfoExist(model, sscId);
        afterCreateNewData(e);
    }

    private void checkTaskInfoExist(IDataModel model, Long sscId) {
        QFilter taskTypeFilter = getTaskTypeFilter(sscId);
        long taskTypeId = ((DynamicObject)model.getValue("tasktype")).getLong("id");
        // The task type must still exist as an enabled, non-quality-judge type of the same center.
        // If the query finds no match, the field is cleared.
        QFilter idFilter = new QFilter("id", "=", taskTypeId);
        QFilter statusFilter = new QFilter("enable", "=", '1');
        boolean exists = QueryServiceHelper.exists("task_tasktype", new QFilter[]{taskTypeFilter, idFilter, statusFilter});
        if(!exists){
            model.setValue("tasktype", null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Syncs disrule with isautoprocess so a new or copied record starts consistent.
        handleDisRule();
        OperationStatus opStatus = view.getFormShowParameter().getStatus();

        // In edit mode the number and center are locked, and a scheme that still holds a single
        // legacy bill is moved into the entry.
        if(opStatus.equals(OperationStatus.EDIT)){
            view.setEnable(Boolean.FALSE, "number", "ssccenter");
            mulTaskBill();
        }
        // A copy opens as ADDNEW with the iscopy custom parameter; its number becomes editable and
        // it goes through the same legacy migration.
        if(opStatus.equals(OperationStatus.ADDNEW)){
            if(Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy"))){
                view.setEnable(Boolean.TRUE,"number");
                mulTaskBill();
            }
        }

        String enable = model.getValue("enable") == null ? null : model.getValue("enable").toString();
        // For a disabled scheme the save and save-and-new buttons are hidden.
        if(EnableStatusEnum.Diable.getValue().equals(enable)){
            view.setVisible(Boolean.FALSE,"bar_save","saveandnew");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Boolean iscopy = (Boolean)getView().getFormShowParameter().getCustomParam("iscopy");

        // When copying, checkpoint rows whose checkpoint is disabled are removed through the
        // iterator so that the collection can be changed during the loop. Rows with no checkpoint
        // are kept.
        if(iscopy != null && iscopy){
            DynamicObjectCollection cpentry = getModel().getEntryEntity("cpentry");
            Iterator<DynamicObject> iterator = cpentry.iterator();
            while(iterator.hasNext()){
                DynamicObject next = iterator.next();
                DynamicObject cpname = next.getDynamicObject("cpname");

                if(cpname != null && !Boolean.TRUE.equals(cpname.getBoolean("enable"))){
                    iterator.remove();
                }
            }

            DynamicObject qualityCheckTaskType = (DynamicObject)getModel().getValue("qualitychecktasktype");
            // A disabled quality check task type is not carried into the copy.
            if(qualityCheckTaskType != null && !qualityCheckTaskType.getBoolean("enable")){
                getModel().setValue("qualitychecktasktype",null);
            }
            getView().updateView("cpentry");
        }
        Long sscId = getSscId();
        // The status combo is rebuilt whenever a task type is set. The default is applied only
        // when no status is stored yet, so an existing choice is kept.
        DynamicObject taskType = (DynamicObject)model.getValue("tasktype");
        if (taskType != null) {
            String taskProperty = taskType.getString("qualityjudge");
            String taskStatus = (String)model.getValue(TASK_STATUS);
            Boolean isResetDefault = StringUtils.isEmpty(taskStatus);
            // 初始化任务状态下拉框
            String defaultValue = setTaskStatusCombo(sscId, taskProperty, isResetDefault);

            OperationStatus opStatus = getView().getFormShowParameter().getStatus();
            // In edit mode, a stored scheme with no status gets the computed default written
            // straight to the database. Only id, number, name and taskstatus are loaded, so the
            // record is updated without the user saving. For example, an approval-type task in a
            // non-HR center writes the AUDIT_PASSED value.
            if(opStatus.equals(OperationStatus.EDIT) && isResetDefault && StringUtils.isNotEmpty(defaultValue)){
                Long pkId = (Long)getModel().getDataEntity().getPkValue();
                DynamicObject schemeDo = BusinessDataServiceHelper.loadSingle(pkId, "task_qualitycheckscheme", "id,number,name,taskstatus");
                schemeDo.set(TASK_STATUS, defaultValue);
                SaveServiceHelper.update(schemeDo);
                logger.info("质检方案升级成功 id = {}, taskstatus = {}", pkId, defaultValue);
            }
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event) {
        // Only the cpname quick-add is changed, and it is forced to open as a modal dialog; other
        // keys keep their default show type.
        BasedataEdit baseData = (BasedataEdit)event.getSource();

        String key = baseData.getKey();

        FormShowParameter showParameter = event.getShowParameter();
        if("cpname".equals(key)){
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // Only taskbillentry clicks are recorded. The row is kept as a string, and the readers
        // parse it with Integer.parseInt, so they depend on this having run first.
        if("taskbillentry".equals(entryGrid.getEntryKey())){
            getPageCache().put("taskbillentry#rowindex", evt.getRow()+"");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnselect".equals(key)) {
            // The current scheme-level filter json is passed in so that the filter form can show
            // the existing condition.
            showTaskFilterF7Form(this.model.getValue("taskbillcondiontionjson") + "");
        }else if ("condition".equals(key)) {
            int rowIndex = Integer.parseInt(getPageCache().get("taskbillentry#rowindex"));
            DynamicObject billType = (DynamicObject)model.getValue("multaskbill",rowIndex);

            // isValidTaskBill both checks the row's bill and puts the bound bill's number and name
            // into the page cache. showBillFilterF7Form reads those entries next, so this call
            // must come first.
            boolean isValid = isValidTaskBill(billType);
            if (!isValid) {
                return;
            }
            String conditionjson = model.getValue("conditionjson",rowIndex) + "";
            // A missing credit condition becomes an empty string, which the app-object checks
            // treat as no credit condition.
            String creditJson = model.getValue("creditjson_tag",rowIndex) == null ? "" : model.getValue("creditjson_tag",rowIndex) + "";
            showBillFilterF7Form(conditionjson, creditJson);
        }else if("closetip".equals(key)){
            getView().setVisible(false, "tipflex");
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String key = edit.getKey();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // sscId is 0 when no center is chosen, so the filters below then match id 0.
        Long sscId = getSscId();

        if ("ssccenter".equals(key)) {
            String appId = getView().getFormShowParameter().getAppId();

            QFilter hrTypeFilter = new QFilter("sscbusinesstype", "=", SSCTypeEnum.HR.getValue());
            // Collects the organisation of every duty-management record whose business type is HR.
            DynamicObjectCollection hrSscList = QueryServiceHelper.query("ssc_dutymanage", "sscorg", hrTypeFilter.toArray());
            List<Long> hrSscIdList = new ArrayList<Long>();
            for (DynamicObject ssc : hrSscList) {
                hrSscIdList.add(ssc.getLong("sscorg"));
            }

            // HSTC、HSOM应用只能选择HR共享中心，其余应用不能选择HR共享中心
            if (AppTypeEnum.HSTC.getValue().equals(appId) || AppTypeEnum.HSOM.getValue().equals(appId)) {
                // If no HR center exists, no filter is added and every center is listed for any
                // application.
                if (!hrSscIdList.isEmpty()) {
                    QFilter qFilter = new QFilter("id", "in", hrSscIdList);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            } else {
                if (!hrSscIdList.isEmpty()) {
                    QFilter qFilter = new QFilter("id", "not in", hrSscIdList);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            }

            // The ssccenter case returns here so that none of the center-based filters below apply
            // to it.
            return;
        }
        if("tasktype".equals(key)){
            // The tasktype filter is added to the existing list filters, while most branches below
            // replace the filter with setFilter.
            QFilter sscFilter = new QFilter("orgfield", "=",sscId);
            showParameter.getListFilterParameter().getQFilters().add(sscFilter);
        }else if("qualitychecktasktype".equals(key)){
            // The quality check task type picker lists only types of this center whose
            // qualityjudge is 1.
            QFilter sscFilter = new QFilter("orgfield", "=",sscId);
            QFilter qualityJudgeFilter = new QFilter("qualityjudge", "=", "1");
            QFilter filter=sscFilter.and(qualityJudgeFilter);
            showParameter.getListFilterParameter().setFilter(filter);
        }else if("taskbill".equals(key)){
            QFilter sscFilter = new QFilter("ssccenter", "=",sscId);
            showParameter.getListFilterParameter().setFilter(sscFilter);
        }else if("selectedorg".equals(key)){
            // Organisations are limited to those delegated to the center, using a filter built by
            // CommonFilterUtil under a page-cache key, and they are shown in the org tree list
            // form with the center id passed as a parameter.
            QFilter sscFilter =  CommonFilterUtil.getDeputeOrgOfSSCCenterFilter2(getPageCache(),"qualityCheckScheme_selectOrg",sscId);
            showParameter.getListFilterParameter().setFilter(sscFilter);
            showParameter.setFormId("ssc_orgtreelistf7");
            showParameter.setCustomParam("ServiceAppId","ssc");
            showParameter.setCustomParam("sscId",sscId.toString());

        }else if("cpname".equals(key)){
            // Checkpoints already chosen in other rows are excluded so that the picker offers each
            // checkpoint at most once per scheme. Rows with no checkpoint are skipped.
            DynamicObjectCollection cpEntry = model.getEntryEntity("cpentry");
            List<Long> cpList = new ArrayList<>();
            for(DynamicObject obj : cpEntry){
                DynamicObject cp = obj.getDynamicObject("cpname");
                // 跳过检查点为空的分录，避免空指针
                if(cp != null) {
                    cpList.add((Long)cp.getPkValue());
                }
            }
            QFilter filter = new QFilter("id", "not in", cpList);
            filter.and(new QFilter("ssccenter", "=", sscId));
            showParameter.getListFilterParameter().setFilter(filter);
        }  else if("multaskbill".equals(key)){
            // The multaskbill picker gets a filter list containing only the center condition,
            // replacing any earlier list.
            List<QFilter> filters = new ArrayList<>(4);
            filters.add( new QFilter("ssccenter", "=", sscId));
            showParameter.getListFilterParameter().setQFilters(filters);
        }
    }

	private QFilter getTaskTypeFilter(Long sscId) {
		// Matches task types of the center that are not quality-judge types, with qualityjudge
		// either 0 or null.
		QFilter sscFilter = new QFilter("orgfield", "=",sscId);
        QFilter filterType1 =  new QFilter("qualityjudge", "=", "0");
        QFilter filterType2 = new QFilter("qualityjudge", "is null", "");
        return sscFilter.and(filterType1.or(filterType2));
	}

    private Long getSscId() {
		Object ssccenter = model.getValue("ssccenter");
		// Returns 0 rather than null when no center is set, so callers can build filters and call
		// toString without a null check.
		Long sscId = 0L;
		if(ssccenter != null){
			DynamicObject dySSCCenter=(DynamicObject) ssccenter;
		    sscId = (Long) dySSCCenter.getLong("id");
		}
		return sscId;
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] data = e.getChangeSet();
        // Only the first change entry is used; its row index targets entry rows and is ignored for
        // header fields.
        Object newValue=data[0].getNewValue();
        Object oldValue=data[0].getOldValue();
        int index = data[0].getRowIndex();

        if("multaskbill".equalsIgnoreCase(name)) {
            // A new bill on a row makes that row's display condition, filter json and credit json
            // stale, so all three are cleared.
            model.setValue("condition", null, index);
            model.setValue("conditionjson", null, index);
            model.setValue("creditjson_tag", null, index);
        }else if ("cpname".equalsIgnoreCase(name) && newValue != null) {
        	// cpnumber is set inside beginInit/endInit so the update does not raise its own change
        	// event. The view is then refreshed to show it.
        	model.beginInit();
        	DynamicObject checkingPoint = (DynamicObject) newValue;
        	String cpnumber = checkingPoint.getString("number");
        	model.setValue("cpnumber", cpnumber, index);
        	model.endInit();
        	view.updateView();
		}else if("isautoprocess".equalsIgnoreCase(name)){
            handleDisRule();
        }else if("taskduration".equalsIgnoreCase(name)){
            taskDurationChanged(newValue,oldValue);
        }else if("warningtime".equalsIgnoreCase(name)){
            warningTimeChanged(newValue,oldValue);
        }else if("condition".equals(name)){
        	// Clearing the condition text also clears the row's filter json and credit json so
        	// that they cannot stay without a visible condition.
        	if(newValue == null || StringUtils.isEmpty(newValue + "")) {
        		model.setValue("conditionjson", null, index);
                model.setValue("creditjson_tag", null, index);
        	}
        }else if ("startdate".equals(name)|| "enddate".equals(name)){
            restrictDate(name);
        }else if("tasktype".equals(name)){
            // Choosing a task type always resets the status to the new default, unlike
            // afterBindData, which keeps a stored status.
            Long sscId = getSscId();
            DynamicObject taskType = (DynamicObject)model.getValue("tasktype");
            if (taskType != null) {
                String taskProperty = taskType.getString("qualityjudge");
                setTaskStatusCombo(sscId, taskProperty, true);
            }
        }
    }

	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if(e.getReturnData() != null){
            // billSelect results apply to the cached row. An empty map means the user cleared the
            // filter, so the row's three condition fields are emptied.
            if("billSelect".equals(e.getActionId())){
                int rowIndex = Integer.parseInt(getPageCache().get("taskbillentry#rowindex"));
                Map<String,String> ret =  (Map<String, String>) e.getReturnData();
                if(ret.size() == 0){
                    model.setValue("condition", null, rowIndex);
                    model.setValue("conditionjson", null, rowIndex);
                    model.setValue("creditjson_tag", null, rowIndex);
                    return;
                }
                String filter = ret.get("filter");
                String filterJson = ret.get("filterCondition");
                String creditFilter = ret.get("creditFilter");
                String creditFilterCondition = ret.get("creditFilterCondition");

                // The display text is built as (filter), the localized "and", then (credit). With
                // filter a and credit b it becomes (a)and(b). With only a, the trailing connector
                // is removed, leaving (a). With only b, the connector is empty and the text is
                // (b).
                StringBuffer sbFilter = new StringBuffer();
                String operateLogic = "";
                if (StringUtils.isNotEmpty(filter)) {
                    sbFilter.append('(');
                    sbFilter.append(filter);
                    sbFilter.append(')');

                    operateLogic = ResManager.loadKDString("并且", "DisRuleFormPlugin_4", "ssc-task-formplugin");
                    sbFilter.append(operateLogic);
                }
                if (StringUtils.isNotEmpty(creditFilter)) {
                    sbFilter.append('(');
                    sbFilter.append(creditFilter);
                    sbFilter.append(')');
                } else {
                    // When filter is empty, operateLogic is empty and lastIndexOf returns the
                    // buffer length. That is 0 for an empty buffer, so nothing is deleted.
                    int startIndex = sbFilter.lastIndexOf(operateLogic);
                    if (startIndex > 0) {
                        sbFilter = sbFilter.delete(startIndex, sbFilter.length());
                    }
                }
                model.setValue("condition", sbFilter.toString(), rowIndex);
                model.setValue("conditionjson",filterJson,rowIndex);
                model.setValue("creditjson_tag", creditFilterCondition, rowIndex);
            }else if ("taskSelect".equals(e.getActionId())) {
                // taskSelect results set the scheme-level task condition, and an empty map clears
                // it.
                Map<String, String> ret = (Map<String, String>) e.getReturnData();
                if (ret.size() == 0) {
                    model.setValue("taskbillcondiontion", null);
                    model.setValue("taskbillcondiontionjson", null);
                    return;
                }
                String filter = ret.get("filter");
                String filterJson = ret.get("filterCondition");
                model.setValue("taskbillcondiontion", filter);
                model.setValue("taskbillcondiontionjson", filterJson);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // More than 99 rows means 100 already exist, so adding a 101st row is cancelled with a
        // tip.
        if(evt.getItemKey().equals("newbillrow")
                && model.getEntryEntity("taskbillentry").size() > 99){
            this.view.showTipNotification(ResManager.loadKDString("单个质检方案抽检业务单据数量上限为100。", "QualityCheckSchemePlugin_11", "ssc-task-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * 对于复杂类型的数据，旧数据迁移，在编辑界面保存一次
     */
    private void mulTaskBill() {

        // Migration runs only while the entry is empty. Once the entry has a row, later opens skip
        // it.
        if(model.getEntryEntity("taskbillentry").size() > 0){
            return;
        }

        logger.info("多选业务单据，编辑该质检方案时先保存，兼容旧数据" + model.getDataEntity().getPkValue());

        DynamicObject taskBill = (DynamicObject)model.getValue("taskbill");

        if(taskBill == null){
            logger.info("该质检方案引用的业务单据已经被删除，" + model.getDataEntity().getPkValue());
            return;
        }

        String condition = model.getValue("taskbillcondiontion") == null ? "" : model.getValue("taskbillcondiontion") + "";
        String conditionJson = model.getValue("taskbillcondiontionjson") == null ? "" : model.getValue("taskbillcondiontionjson") + "";

        // The legacy single bill, percentage and sample number become row 0 of the entry.
        model.batchCreateNewEntryRow("taskbillentry",1);
        model.setValue("multaskbill", taskBill.getPkValue(), 0);
        model.setValue("scale", model.getValue("percentage"), 0);
        model.setValue("samplesize", model.getValue("samplenum"), 0);

        if(StringUtils.isNotEmpty(condition) && StringUtils.isNotEmpty(conditionJson)){

            // The legacy combined json keeps the bill part and task part under separate keys. The
            // four branches below cover each pairing of empty and non-empty parts.
            Map<String, String> filterConditionMap = SerializationUtils.fromJsonString(conditionJson, Map.class);
            String taskFilterJson = filterConditionMap.get("taskparamfiler");
            String billFilterJson = filterConditionMap.get("billparamfiler");

            // With neither part present, the display text is copied to the row unchanged, and the
            // scheme-level task condition is cleared.
            if(StringUtils.isEmpty(billFilterJson) && StringUtils.isEmpty(taskFilterJson)){
                model.setValue("conditionjson",billFilterJson,0);
                model.setValue("condition",condition,0);

                model.setValue("taskbillcondiontion",null);
                model.setValue("taskbillcondiontionjson",null);
            }

            // A bill-only condition moves to the row, with every parenthesis removed from its
            // display text.
            if(StringUtils.isNotEmpty(billFilterJson) && StringUtils.isBlank(taskFilterJson)){
                model.setValue("conditionjson",billFilterJson,0);
                model.setValue("condition",condition.replaceAll("\\(","").replaceAll("\\)",""),0);

                model.setValue("taskbillcondiontionjson",null);
                model.setValue("taskbillcondiontion",null);
            }

            // A task-only condition stays at scheme level with its parentheses removed, and the
            // row gets no condition.
            if(StringUtils.isEmpty(billFilterJson) && StringUtils.isNotEmpty(taskFilterJson)){
                model.setValue("conditionjson",null,0);
                model.setValue("condition",null,0);

                model.setValue("taskbillcondiontionjson", taskFilterJson);
                model.setValue("taskbillcondiontion", condition.replaceAll("\\(","").replaceAll("\\)",""));
            }

            if(StringUtils.isNotEmpty(billFilterJson) && StringUtils.isNotEmpty(taskFilterJson)){
                model.setValue("conditionjson",billFilterJson,0);
                model.setValue("taskbillcondiontionjson", taskFilterJson);

                String and = ResManager.loadKDString("并且", "QualityCheckSchemePlugin_9", "ssc-task-formplugin");
                String or = ResManager.loadKDString("或者", "QualityCheckSchemePlugin_10", "ssc-task-formplugin");

                String splitTextAnd = ")" + and + "(";
                String splitTextOr = ")" + or + "(";

                String splitTextAnd2 = "\\)" + and + "\\(";
                String splitTextOr2 = "\\)" + or + "\\(";

                // The combined text is split on a closing parenthesis, the connector and an
                // opening parenthesis. For example, (x)and(y) splits into (x and y), and stripping
                // the leftover brackets gives x for the row and y for the scheme. If neither
                // connector is found, the display texts are left as they were.
                if(condition.contains(splitTextAnd)){
                    String billCondition = condition.split(splitTextAnd2)[0];
                    String taskCondition = condition.split(splitTextAnd2)[1];
                    model.setValue("condition", billCondition.replaceAll("\\(",""), 0);
                    model.setValue("taskbillcondiontion", taskCondition.replaceAll("\\)",""));
                }else if(condition.contains(splitTextOr)){
                    String billCondition = condition.split(splitTextOr2)[0];
                    String taskCondition = condition.split(splitTextOr2)[1];
                    model.setValue("condition", billCondition.replaceAll("\\(",""), 0);
                    model.setValue("taskbillcondiontion", taskCondition.replaceAll("\\)",""));
                }
            }

        }
        // The grid is refreshed and the whole data entity is saved, so the migration persists even
        // if the user closes without saving.
        getView().updateView("taskbillentry");
        // 后台保存至DB
        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
    }

    /**
     * 根据是否自动处理判断自动处理标志是否可修改、取值
     */
    private void handleDisRule(){
        String isautoprocess = (String) model.getValue("isautoprocess");
        // "1" forces disrule to 1 and keeps it editable. "0" forces it to 0 and locks it. Any
        // other value, including null, sets 0 and leaves it editable.
        if("1".equalsIgnoreCase(isautoprocess)){
            model.setValue("disrule","1");
            view.setEnable(true,"disrule");
        }else if("0".equalsIgnoreCase(isautoprocess)) {
            model.setValue("disrule","0");
            view.setEnable(false,"disrule");
        }else{
            model.setValue("disrule","0");
            view.setEnable(true,"disrule");
        }
    }

    /**
     * 展示业务单据的过滤器组件控件
     * @param conditionjson 过滤器json
     * @param creditJson 报账信用条件json
     */
    private void showBillFilterF7Form(String conditionjson, String creditJson){
        IPageCache pageCache = this.getView().getPageCache();
        // These cache entries were written by isValidTaskBill during the preceding condition
        // click.
        String taskBillNum = pageCache.get("taskBillNum");
        String taskBillName = pageCache.get("taskBillName");
        String appObj = QualityCheckCreditHelper.queryAppObjNum(taskBillNum);
        // 判断是否有设置应用对象以及应用对象是否有变化
        if (StringUtils.isEmpty(appObj)) {
            // 应用对象为空，表示找不到报账信用配置或者，报账信用设置已删除
            if (StringUtils.isNotEmpty(creditJson)) {
                // 提示报账信用设置删除的提示
                showCreditArgsChangeForm(taskBillName);
                return ;
            }
        } else {
            // 应用对象不为空
            boolean isChange = checkAppObjChange(appObj, creditJson);
            if (isChange) {
                // 应用对象发生了变更
                showAppObjChangeForm(appObj, taskBillNum, taskBillName);
                return ;
            }
        }
        // Reaching here means either there is no credit configuration and no saved credit
        // condition, or the application object matches. appObj may be empty and is passed on as
        // is.
        openBillFilterF7Form(conditionjson, creditJson, taskBillNum, appObj);
    }

    /**
     * 弹出当报账信用配置设置删除的提示框
     *
     * @param taskBillName 业务单据名称
     */
    private void showCreditArgsChangeForm(String taskBillName) {
        // A Yes answer is handled in confirmCallBack, which reopens the form with the credit
        // condition dropped. A No answer leaves the row unchanged.
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_CREDIT_ARGS_CHANGE, this);
        getView().showConfirm(
                String.format(
                        ResManager.loadKDString("检测到%s未配置可用的信用参数，打开抽检参数条件页面将自动删除报账信用条件，请问继续打开吗?",
                                "QualityCheckSchemePlugin_14", "ssc-task-formplugin"),
                        taskBillName),
                MessageBoxOptions.YesNo, confirmCallBack);
    }

    /**
     * 打开业务单据的抽检参数条件过滤面板
     * @param json 过滤器json
     */
    private void openBillFilterF7Form(String json, String creditJson, String taskBillNum, String appObj) {
        FormShowParameter showParameter = new FormShowParameter();
        // The same form serves bill and task filters; isBill true makes it the bill variant, with
        // the bill number and application object passed as well.
        showParameter.setFormId("task_qualitycheckscalef7");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam("isBill", true);
        showParameter.setCustomParam("taskBill", taskBillNum);

        // The center id is passed only when a center is selected.
        Object ssc = getModel().getValue("ssccenter");
        if(ssc != null){
            DynamicObject sscDy = (DynamicObject)ssc;
            showParameter.setCustomParam("ssc", sscDy.getLong("id"));
        }
        showParameter.setCustomParam("json",json);
        // On close, closedCallBack writes the result to the row index cached in the page cache.
        CloseCallBack closeCallBack = new CloseCallBack(this, "billSelect");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParam("appObj", appObj);
        showParameter.setCustomParam("creditJson", creditJson);
        showParameter.setCaption(ResManager.loadKDString("抽检参数条件", "QualityCheckSchemePlugin_12", "ssc-task-formplugin"));
        this.view.showForm(showParameter);
    }

    /**
     * 删除报账设置时的再次确认回调函数
     *
     * @param event 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The Yes answers are treated alike: the filter form reopens with the row's existing bill
        // json and an empty credit json, so the credit condition is dropped.
        if (CONFIRM_APP_OBJ_CHANGE.equals(event.getCallBackId())) {
            // 当应用对象变化时，确认回调函数
            if (event.getResult() == MessageBoxResult.Yes) {
                // 点击是，删除信用条件参数
                IPageCache pageCache = this.getView().getPageCache();
                String taskBillNum = pageCache.get("taskBillNum");
                // This value was cached by showAppObjChangeForm, because the callback carries only
                // the user's answer.
                String appObj = pageCache.get("appObj");
                int rowIndex = Integer.parseInt(getPageCache().get("taskbillentry#rowindex"));
                String json = model.getValue("conditionjson",rowIndex) + "";
                openBillFilterF7Form(json, "", taskBillNum, appObj);
            }
        } else if (CONFIRM_CREDIT_ARGS_CHANGE.equals(event.getCallBackId())) {
            // 报账信用设置删除时，确认回调函数
            if (event.getResult() == MessageBoxResult.Yes) {
                // 点击是，删除信用条件参数
                IPageCache pageCache = this.getView().getPageCache();
                String taskBillNum = pageCache.get("taskBillNum");
                // There is no usable credit configuration, so no application object is passed.
                String appObj = "";
                int rowIndex = Integer.parseInt(getPageCache().get("taskbillentry#rowindex"));
                String json = model.getValue("conditionjson",rowIndex) + "";
                openBillFilterF7Form(json, "", taskBillNum, appObj);
            }
        }
    }

    /**
     * 展示任务的过滤器组件控件
     * @param json 过滤器json
     */
    private void showTaskFilterF7Form(String json){
        FormShowParameter showParameter = new FormShowParameter();
        // isBill false opens the task variant with no bill or application object. Its result comes
        // back as taskSelect.
        showParameter.setFormId("task_qualitycheckscalef7");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam("isBill", false);
        Object ssc = getModel().getValue("ssccenter");
        if(ssc != null){
            DynamicObject sscDy = (DynamicObject)ssc;
            showParameter.setCustomParam("ssc", sscDy.getLong("id"));
        }
        showParameter.setCustomParam("json",json);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskSelect");
        showParameter.setCloseCallBack(closeCallBack);
        this.view.showForm(showParameter);
    }

    /**
     * 判断应用对象和报账条件中的应用对象是否不一致
     */
    private boolean checkAppObjChange(String appObj, String creditJson) {
        // With no saved credit condition there is nothing to conflict with, so it counts as
        // unchanged.
        if (StringUtils.isEmpty(creditJson)) {
            return Boolean.FALSE;
        }

        // The saved application object is compared with the configured one. A null saved value
        // counts as a change, because appObj is non-empty on this path.
        CreditFilterCondition condition = SerializationUtils.fromJsonString(creditJson, CreditFilterCondition.class);
        String conditionAppObj = condition.getAppObj();
        if (appObj.equals(conditionAppObj)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 弹出应用对象发生变更的提示框
     *
     * @param appObj 新的应用对象
     * @param taskBillNum 业务单据编号
     * @param taskBillName 业务单据名称
     */
    private void showAppObjChangeForm(String appObj, String taskBillNum, String taskBillName) {
        IPageCache pageCache = this.getView().getPageCache();
        // The new application object is cached so that confirmCallBack can pass it to the filter
        // form after a Yes.
        pageCache.put("appObj", appObj);
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_APP_OBJ_CHANGE, this);
        String appObjName = QualityCheckCreditHelper.queryAppObjName(taskBillNum, appObj);
        getView().showConfirm(
                String.format(
                        ResManager.loadKDString("检测到%1$s的信用参数的应用对象是%2$s，与配置的报账信用条件不同，打开抽检参数条件页面将自动删除报账信用条件，请问继续打开吗?",
                                "QualityCheckSchemePlugin_13", "ssc-task-formplugin"),
                        taskBillName, appObjName),
                MessageBoxOptions.YesNo, confirmCallBack);
    }

    /**
     * 判断单据是否有效，有效时将绑定单据的编号和名称放入页面缓存
     */
    private boolean isValidTaskBill(DynamicObject billType) {
        if (billType == null) {
            view.showTipNotification(ResManager.loadKDString("请您先选择业务单据类型。", "QualityCheckSchemePlugin_0",
                    "ssc-task-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        // The full task_taskbill record is loaded because only it carries the bindbill reference
        // whose number and name are needed.
        DynamicObject billTypeFull = BusinessDataServiceHelper.loadSingle(billType.getPkValue(), "task_taskbill");
        DynamicObject bindBill = (DynamicObject) billTypeFull.get("bindbill");
        if (bindBill == null) {
            view.showTipNotification(ResManager.loadKDString("未找到该业务单据绑定的单据，请确认该业务单据绑定的单据是否存在。",
                    "QualityCheckSchemePlugin_1", "ssc-task-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        IPageCache pageCache = getView().getPageCache();
        pageCache.put("taskBillNum", bindBill.getString("number"));
        pageCache.put("taskBillName", bindBill.getString("name"));
        return Boolean.TRUE;
    }

    private void taskDurationChanged(Object newValue, Object oldValue){
        if(newValue == null){
            return;
        }
        Integer newVal = (Integer)newValue;
        Integer warnTime = (Integer)model.getValue("warningtime");
        String tipInfo = null;
        // A non-positive duration is rejected. Otherwise it must not be below the warning time;
        // for example, with warningtime 4, a new duration of 3 is rejected.
        if(newVal <= 0){
            tipInfo = ResManager.loadKDString("任务期限（小时）应大于0。", "QualityCheckSchemePlugin_2", "ssc-task-formplugin", new Object[0]);
        }else if(0<newVal&&newVal<warnTime){
            tipInfo = ResManager.loadKDString("任务期限（小时）应大于预警时间。", "QualityCheckSchemePlugin_3", "ssc-task-formplugin", new Object[0]);
        }

        if(StringUtils.isNotEmpty(tipInfo)){
            // The old value is restored inside beginInit/endInit so that the revert does not fire
            // propertyChanged and loop back here.
            model.beginInit();
            model.setValue("taskduration", oldValue);
            model.endInit();
            view.showTipNotification(tipInfo);
        }
    }

    private void warningTimeChanged(Object newValue, Object oldValue){
        if(newValue == null){
            return;
        }
        Integer newVal = (Integer)newValue;
        Integer taskDuration = (Integer)model.getValue("taskduration");

        String tipInfo = null;
        // A duration that is null or 0 rejects any warning time and asks for the duration first.
        if(taskDuration != null && taskDuration != 0){
            if(newVal < 0){
                tipInfo = ResManager.loadKDString("预警时间（小时）不能小于0。", "QualityCheckSchemePlugin_5", "ssc-task-formplugin");
            }else if(0 < newVal && newVal > taskDuration){
                tipInfo = ResManager.loadKDString("预警时间（小时）不能大于任务期限时长。", "QualityCheckSchemePlugin_6", "ssc-task-formplugin");
            }
        }else{
            tipInfo = ResManager.loadKDString("请先录入任务期限（小时）。", "QualityCheckSchemePlugin_4", "ssc-task-formplugin");
        }

        if(StringUtils.isNotEmpty(tipInfo)){
            model.beginInit();
            model.setValue("warningtime", oldValue);
            model.endInit();
            view.showTipNotification(tipInfo);
        }
    }

    /**
     * 对生效日期与失效日期进行限制，日期选择相差一年。
     */
    private void  restrictDate( String changedDateTag){
        // A new start date limits the end picker to the range from the start to the same day one
        // year later. An end date beyond that is pulled back to the limit.
        if ("startdate".equals(changedDateTag)){
            Date minDate = (Date) this.getModel().getValue("startdate");
            if (minDate==null){
                return;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(minDate);
            cal.add(Calendar.YEAR, 1);
            Date maxDate = cal.getTime();
            DateEdit endDateEdit = this.getView().getControl("enddate");
            endDateEdit.setMinDate(minDate);
            endDateEdit.setMaxDate(maxDate);
            Date endDate = (Date) this.getModel().getValue("enddate");
            if (endDate !=null&&endDate.after(maxDate)){
                // This setValue is outside beginInit, so it can trigger the enddate branch through
                // propertyChanged, which then resets the start picker's range from the new end.
                this.getModel().setValue("enddate",maxDate);
            }
        } else {
            // A new end date limits the start picker to the range from one year earlier up to the
            // end date. A start date before that is moved up to the lower limit.
            Date maxDate = (Date) this.getModel().getValue("enddate");
            if (maxDate==null){
                return;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(maxDate);
            cal.add(Calendar.YEAR, -1);
            Date minDate = cal.getTime();
            DateEdit startDateEdit = this.getView().getControl("startdate");
            startDateEdit.setMinDate(minDate);
            startDateEdit.setMaxDate(maxDate);
            Date startDate = (Date) this.getModel().getValue("startdate");
            if (startDate!=null&&startDate.before(minDate)){
                this.getModel().setValue("startdate",minDate);
            }
        }

    }

    private String setTaskStatusCombo(Long sscId, String taskProperty, Boolean isResetDefault) {
        // The center type decides whether the HR approval variant applies.
        String sscType = DutyManageDataHelper.getSSCType(sscId);
        String defaultValue = "";
        // With an empty task property the combo is left as is and an empty default is returned.
        if (StringUtils.isNotEmpty(taskProperty)) {
            //处理任务状态下拉值
            ComboProp comboProp = (ComboProp) getModel().getProperty(TASK_STATUS);
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            List<ComboItem> list = new ArrayList<>();

            // For HR approval tasks only PROCESSED is hidden, and the default is AUDIT_PASSED.
            if (SSCTypeEnum.HR.getValue().equals(sscType) && TaskPropertyEnum.APPROVETASK.getValue().equals(taskProperty)) {
                // HR审批类任务，排除已处理状态
                for (ValueMapItem comboItem : comboItems) {
                    String value = comboItem.getValue();
                    LocaleString name = comboItem.getName();
                    if (!TaskStateEnum.PROCESSED.getValue().equals(value)
                            ) {
                        ComboItem citem = new ComboItem();
                        citem.setValue(value);
                        citem.setCaption(name);
                        list.add(citem);
                    }
                }
                defaultValue = TaskStateEnum.AUDIT_PASSED.getValue();
            } else if (TaskPropertyEnum.APPROVETASK.getValue().equals(taskProperty)) {
                for (ValueMapItem comboItem : comboItems) {
                    String value = comboItem.getValue();
                    LocaleString name = comboItem.getName();
                    if (!TaskStateEnum.PROCESSED.getValue().equals(value)
                            && !TaskStateEnum.TERMINATED.getValue().equals(value)) {
                        ComboItem citem = new ComboItem();
                        citem.setValue(value);
                        citem.setCaption(name);
                        list.add(citem);
                    }
                }
                defaultValue = TaskStateEnum.AUDIT_PASSED.getValue();
            } else if (TaskPropertyEnum.HANDLE_TASK.getValue().equals(taskProperty)) {
                for (ValueMapItem comboItem : comboItems) {
                    String value = comboItem.getValue();
                    LocaleString name = comboItem.getName();
                    if (!TaskStateEnum.AUDIT_PASSED.getValue().equals(value)
                            && !TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(value)) {
                        ComboItem citem = new ComboItem();
                        citem.setValue(value);
                        citem.setCaption(name);
                        list.add(citem);
                    }
                }
                defaultValue = TaskStateEnum.PROCESSED.getValue();
            } else if (TaskPropertyEnum.INQUIRY_TASK.getValue().equals(taskProperty)) {
                for (ValueMapItem comboItem : comboItems) {
                    String value = comboItem.getValue();
                    LocaleString name = comboItem.getName();
                    if (!TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(value)
                            && !TaskStateEnum.PROCESSED.getValue().equals(value)
                            && !TaskStateEnum.TERMINATED.getValue().equals(value)) {
                        ComboItem citem = new ComboItem();
                        citem.setValue(value);
                        citem.setCaption(name);
                        list.add(citem);
                    }
                }
                defaultValue = TaskStateEnum.AUDIT_PASSED.getValue();
            }

            ComboEdit comboPropCtl = (ComboEdit)this.getControl(TASK_STATUS);
            // The filtered options replace those of this form's control, starting from the
            // property's full item list.
            comboPropCtl.setComboItems(list);
            if (isResetDefault) {
                // When isResetDefault is true, the default is written even when it is an empty
                // string.
                getModel().setValue(TASK_STATUS, defaultValue);
            }
        }

        return defaultValue;
    }


}
