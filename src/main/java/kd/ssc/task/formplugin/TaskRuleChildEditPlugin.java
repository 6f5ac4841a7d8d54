/*
 * Edits one child rule of a task rule inside a parent view, whose model supplies the bound bill,
 * its name and number, the shared-service center, the external system and the "createtaskmodel"
 * value. Lifecycle events seed defaults (afterCreateNewData), re-apply locks (afterLoadData) and
 * adjust visibility and combo items (afterBindData). click checks the parent state and then opens
 * a helper form; each form carries a CloseCallBack action id, and closedCallBack uses that id to
 * write the returned data into fields. propertyChanged sends each field change to a handler that
 * validates it or clears dependent fields, and many of them report on the parent view followed by
 * sendFormAction. The page cache carries state between these events: the ssc id, the clicked
 * bill-op row, the field tree, the function XML and a priority snapshot.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.function.SscFunctionTypes;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.business.helper.TaskMultiLangHelper;
import kd.ssc.task.common.OperationUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.formplugin.util.TaskApproveFormUtil;
import kd.ssc.task.util.SSCBosUtil;

/**
 * 任务规则子规则录入界面
 */
public class TaskRuleChildEditPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener,
    AfterF7SelectListener,BeforeQuickAddNewListener {
    /**
     * Logger used by showBillAttrConfig when it is called without an entity number.
     */
    public static final Log log = LogFactory.getLog(TaskRuleChildEditPlugin.class);
	/**
	 * Page-cache key for the serialized field tree of the bound entity, so showConditionForm
	 * builds the tree once per page and reuses it on later openings.
	 */
	private static final String CACHEKEY_FIELD_NODES = "fieldnodes";
    /**
     * Per-instance flag so the "configure priority first" tip in timelineChanged appears once;
     * nothing in this class sets it back to true.
     */
    private boolean neverShowSetPriorityTipsFlag = true;
    /**
     * Page-cache key for the child ssc id; afterBindData writes it, showSmartAuditSetting parses
     * it with Long.valueOf, and beforeQuickAddNew reads the same literal "sscId".
     */
    private static final String SSC_ID = "sscId";
    /**
     * Used three ways: as the display field key, as the click control key, and as the
     * closed-callback action id of the smart-audit form.
     */
    private static final String SMARTAUDIT_SETTING = "smartauditsetting";
    /**
     * Field that holds the saved smart-audit config; closedCallBack stores the returned id in it,
     * and showSmartAuditSetting reads it back as a DynamicObject to pass configId.
     */
    private static final String SMARTAUDIT_SETTING_ID = "smartauditsettingid";

    @Override
    public void initialize() {
        // Registers this plugin as the listener on its own controls, so button clicks go to
        // click(), toolbar items go to itemClick(), and F7 and quick-add events go to the
        // overrides below.
        super.initialize();

        // Button clicks on these text fields reach click(), where the control key picks which
        // helper form opens.
        TextEdit tasksubject = getControl("tasksubject");
        tasksubject.addButtonClickListener(this);
        TextEdit billAttConf = (TextEdit) getControl("billattriconfig");
        billAttConf.addButtonClickListener(this);
        TextEdit billoprt = (TextEdit) getControl("taskoprt");
        billoprt.addButtonClickListener(this);
        TextEdit executeoprt = (TextEdit) getControl("executeoprt");
        executeoprt.addButtonClickListener(this);
        TextEdit reverseoprt = (TextEdit) getControl("reverseoprt");
        reverseoprt.addButtonClickListener(this);

        TextEdit priEdit = getControl("priorityrule");
        priEdit.addButtonClickListener(this);
        TextEdit checkConditionEdit = getControl("checkcondition");
        checkConditionEdit.addButtonClickListener(this);
        // Toolbar clicks from both bars reach itemClick, which only acts on "advconbaritemap13".
        addItemClickListeners("advcontoolbarap");
        addItemClickListeners("advcontoolbarap3");

        // Before-F7 listeners let beforeF7Select add list filters per field, scoped mostly to the
        // child ssc id.
        BasedataEdit tasktype = (BasedataEdit) this.getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);
        BasedataEdit datainsightschema = (BasedataEdit) this.getControl("datainsightschema");
        datainsightschema.addBeforeF7SelectListener(this);
        BasedataEdit articheckpointconfig = (BasedataEdit) this.getControl("articheckpointconfig");
        articheckpointconfig.addBeforeF7SelectListener(this);
        BasedataEdit artiCheck = (BasedataEdit) this.getControl("articheck");
        artiCheck.addBeforeF7SelectListener(this);
        // priority takes all three hooks: beforeF7Select caches the priority names already used,
        // afterF7Select warns about duplicates, and beforeQuickAddNew passes the ssc id to the
        // quick-add form.
        BasedataEdit priority = (BasedataEdit) this.getControl("priority");
        priority.addBeforeF7SelectListener(this);
        priority.addAfterF7SelectListener(this);
        priority.addBeforeQuickAddNewListener(this);
        BasedataEdit preTask = (BasedataEdit) this.getControl("pretasks");
        preTask.addBeforeF7SelectListener(this);
        BasedataEdit bindform=(BasedataEdit)this.getControl("bindform");
        bindform.addBeforeF7SelectListener(this);

		// Button on the bill-operation entry opens the operation config form for the current row
		// of entryentitybillop.
		TextEdit operationConfig = (TextEdit) getControl("srcoperation_desc");
		operationConfig.addButtonClickListener(this);

        // 可跳转到智能审核配置界面
        TextEdit smartAuditSetting = (TextEdit) getControl("smartauditsetting");
        smartAuditSetting.addButtonClickListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView thisView = this.getView();
        IDataModel model = getModel();
        IDataModel parentModel = thisView.getParentView().getModel();
        // Stores the current taskoprt under "oldTaskoprt" in the parent view's page cache;
        // taskOprtNumberChanged also writes to that parent cache, while taskOprtChanged writes to
        // this view's own cache.
        IPageCache iterC = thisView.getParentView().getService(IPageCache.class);
        iterC.put("oldTaskoprt", (String) model.getValue("taskoprt"));
        DynamicObject bindbill = (DynamicObject) parentModel.getValue("bindbill");
        // The subject text shown is rebuilt from the stored tasksubjectid and the bound bill
        // number through the language helper; if the parent has no bound bill, the field is left
        // as loaded.
        if(bindbill!=null){
        	model.setValue("tasksubject", TaskMultiLangHelper.getTaskSubjectRemarkByMulLang((Long)model.getValue("tasksubjectid"), bindbill.getString("number")));
        }
        FormShowParameter parameter = thisView.getFormShowParameter();
        // The "itemControl" custom param: true disables tasktype and fieldsetpanelap1, false
        // enables them, and an absent or non-Boolean value leaves both as they are.
        Object itemControl = parameter.getCustomParams().get("itemControl");
        if (itemControl instanceof Boolean) {
            Boolean control = (Boolean)itemControl;
            if(control){
                viewControl(thisView);
            }else{
                viewNotControl(thisView);
            }
        }
        // Only when createtaskmodel equals "0" does nexttasks stay visible; the same flag decides
        // which item setTaskOriCombo drops from taskoriginal.
        String createTaskModel = (String)parentModel.getValue("createtaskmodel");
        boolean sscCreateTaskModel = "0".equals(createTaskModel);
        if (!sscCreateTaskModel) {
            thisView.setVisible(Boolean.FALSE,new String[]{"nexttasks"});
        }
        setTaskOriCombo(sscCreateTaskModel);
        // flexpanelap8 is shown only when childssc is set and its ssc type is not HR; the ssc id
        // is cached here for showSmartAuditSetting and the quick-add form.
        DynamicObject childssc = (DynamicObject)this.getModel().getValue("childssc");
        if (childssc != null) {
            this.getPageCache().put(SSC_ID,childssc.getString("id"));
            String sscType = DutyManageDataHelper.getSSCType(childssc.getLong("id"));
            if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                thisView.setVisible(Boolean.FALSE,new String[] {"flexpanelap8"});
            } else {
                thisView.setVisible(Boolean.TRUE,new String[] {"flexpanelap8"});
            }
        } else {
            thisView.setVisible(Boolean.FALSE,new String[] {"flexpanelap8"});
        }
    }

    @Override
    public void click(EventObject evt) {
        // Every click first checks the parent's bound bill, name and number; no helper form opens
        // until all three are filled in.
        super.click(evt);
        IDataModel model = getModel();
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        IDataModel parentModel = getView().getParentView().getModel();
        DynamicObject bindbill = (DynamicObject)parentModel.getValue("bindbill");
        // Concatenating with "" turns a null name into the text "null", which is why the check
        // below tests for that literal as well as for empty.
        String entityName = parentModel.getValue("name") + "";
        String number = parentModel.getValue("number") + "";
        if (bindbill == null) {
        	// The tip is raised on the parent view, and sendFormAction pushes the parent's pending
        	// actions so the message is delivered while handling this view's event.
        	getView().getParentView().showTipNotification(
                ResManager.loadKDString("请录入来源单据。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
        	getView().sendFormAction(getView().getParentView());
        	return;
        }
        if (StringUtils.isEmpty(entityName) || "null".equals(entityName)) {
        	getView().getParentView().showTipNotification(
                ResManager.loadKDString("业务单据名称未录入。", "TaskRuleChildEditPlugin_12", "ssc-task-formplugin"));
        	getView().sendFormAction(getView().getParentView());
        	return;
        }

        if (StringUtils.isEmpty(number) || "null".equals(number)) {
            getView().getParentView().showTipNotification(
                    ResManager.loadKDString("请录入编号。", "TaskRuleChildEditPlugin_21", "ssc-task-formplugin"));
            getView().sendFormAction(getView().getParentView());
            return;
        }
            String entityNumber = bindbill.getString("number");
            // The four operation keys share one chooser, and each key is reused as its callback
            // action id, which closedCallBack maps back to that key's name and number fields.
            if ("taskoprt".equals(key) || "executeoprt".equals(key) || "reverseoprt".equals(key)||"imagenumgenoprt".equals(key)) {
                getBilloperation(key, entityNumber);
            } else if ("tasksubject".equals(key)) {
                // A bound entity number made of a single space is treated as no entity; any other
                // value opens the form.
                if (!" ".equals(entityNumber)) {
                    getTaskSubject(entityNumber, entityName, model);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("没有绑定单据或业务单据没有录入名称。",
                        "TaskRuleChildEditPlugin_1", "ssc-task-formplugin"));
                }
            } else if ("priorityrule".equals(key)) {
                if (!" ".equals(entityNumber)) {
                    showConditionForm(entityNumber);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("没有绑定单据或业务单据没有录入名称。",
                        "TaskRuleChildEditPlugin_1", "ssc-task-formplugin"));
                }
            } else if ("billattriconfig".equals(key)) {
                // The attribute config targets the chosen bindform if there is one, otherwise the
                // parent's bound bill; the srcoperation_desc branch uses the same fallback.
                DynamicObject bindForm = (DynamicObject)getModel().getValue("bindform");
                String temp = bindForm == null ? entityNumber : bindForm.getString("number");
                showBillAttrConfig(temp);
            } else if ("srcoperation_desc".equals(key)) {
                DynamicObject bindForm = (DynamicObject)getModel().getValue("bindform");
                String temp = bindForm == null ? entityNumber : bindForm.getString("number");
				// The current row is cached because the config form returns later in
				// closedCallBack, which must write into the row that was current when the form was
				// opened.
				int index = getModel().getEntryCurrentRowIndex("entryentitybillop");
				getPageCache().put("billConfigRowIndex", String.valueOf(index));
                showBillOperationConfig(temp);
            } else if ("checkcondition".equals(key)) {
                if (StringUtils.isNotEmpty(entityNumber)) {
                    // Edits the condition of the current articheck row; its stored JSON is passed
                    // in so the filter form opens with it, and the result returns under action id
                    // "articheckrule".
                    int index = getModel().getEntryCurrentRowIndex("entryentityarticheck");
                    getBillFilter(entityNumber, getModel().getValue("checkconditionjson_tag", index),
                        "taskarticheck", "articheckrule",
                        ResManager.loadKDString("业务单据人工检查项条件", "TaskRuleChildEditPlugin_20",
                            "ssc-task-formplugin"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("没有绑定单据或业务单据没有录入名称。",
                        "TaskRuleChildEditPlugin_1", "ssc-task-formplugin"));
                }
            } else if(SMARTAUDIT_SETTING.equals(key)){
                // 打开智能审核配置界面
                showSmartAuditSetting();
            }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only "advconbaritemap13" is handled; it deletes selected rows of entryentitylevel
        // through OperationUtil.
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = getModel();

        if ("advconbaritemap13".equals(key)) {
            OperationUtil.deleteEntry("entryentitylevel", model, this.getView());
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data means the child form closed without a result, so the method returns at
        // once and updateCache is skipped as well.
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        // The return data is cast according to the action id: four ids return Map<String,String>
        // applied further down, some are written inline, and any other id is expected to return a
        // list of maps.
        if (e.getActionId() != null) {
            IDataModel model = getModel();
            // Row indexes are read when the form closes, so the results land in whichever filter
            // or articheck row is current at that moment.
            int currentRowfilter = this.getModel().getEntryCurrentRowIndex("entryentityfilter");
            this.getModel().getEntryCurrentRowIndex("entryentitylevel");
            int currentArtiChecklevel = this.getModel().getEntryCurrentRowIndex("entryentityarticheck");
            Map<String, String> ret = null;
            List<Map<String, Object>> retnumber = null;
            if ("propertyTree".equalsIgnoreCase(e.getActionId()) || "sourcefieldnametree".equalsIgnoreCase(e.getActionId())
                || "articheckrule".equalsIgnoreCase(e.getActionId()) || "bar_save".equalsIgnoreCase(e.getActionId())) {
                ret = (Map<String, String>)returnData;
            } else if ("billattriconfig".equals(e.getActionId())) {
                ret = (Map<String, String>)returnData;
                model.setValue("billattriconfig", ret.get("showvalue"));
                model.setValue("billattriconfigjson_tag", ret.get("jsonvalue"));
            } else if ("billoperationconfig".equalsIgnoreCase(e.getActionId())) {
				Map<String, String> opData = (Map<String, String>)returnData;
				// Reads the row index that click cached before opening the operation config form;
				// parseInt throws if that cache entry is absent.
				int rowIndex = Integer.parseInt(this.getPageCache().get("billConfigRowIndex"));
				this.getModel().setValue("srcoperation_key", opData.get("opKey"), rowIndex);
				// Display text is "key-name": for example, opKey "save" and opName "Save" give
				// "save-Save", the same pattern as the seeded "save-保存" rows.
				this.getModel().setValue("srcoperation_desc", opData.get("opKey") + "-" + opData.get("opName"), rowIndex);
            } else if ("priorityrule".equalsIgnoreCase(e.getActionId())) {
                receiveFilter((String)returnData);
            } else if (SMARTAUDIT_SETTING.equals(e.getActionId())) {
                // 智能审核设置页面返回处理
                Map<String, Object> returnMap = (Map<String, Object>)returnData;
                Object saveValueObj = returnMap.get("saveValue");
                // saveValue may be a number or a string; null or empty becomes 0, and a value of 0
                // or less leaves both smart-audit fields unchanged.
                Long saveValue = (saveValueObj != null && !saveValueObj.toString().isEmpty())
                    ? Long.parseLong(saveValueObj.toString()) : 0L;
                if (saveValue > 0) {
                    model.setValue(SMARTAUDIT_SETTING_ID, saveValue);
                    // 设置显示值
                    String showValue = returnMap.get("showValue") != null
                        ? returnMap.get("showValue").toString() : "";
                    model.setValue(SMARTAUDIT_SETTING, showValue);
                }
            } else {
                // Covers taskoprt, executeoprt, reverseoprt and imagenumgenoprt; only the first
                // map in the returned list is used below.
                retnumber = (List<Map<String, Object>>)returnData;
            }

            // An empty map writes nothing; for "bar_save" the subject form's number goes to the
            // display field and its id goes to tasksubjectid.
            if (ret != null && ret.size() > 0) {
                if ("propertyTree".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("fieldname", ret.get("alias"), currentRowfilter);
                    model.setValue("fieldnumber", ret.get("key"), currentRowfilter);
                } else if ("bar_save".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("tasksubject", ret.get("number"));
                    model.setValue("tasksubjectid", ret.get("id"));
                } else if ("articheckrule".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("checkcondition", ret.get("filter"), currentArtiChecklevel);
                    model.setValue("checkconditionjson_tag", ret.get("filterCondition"), currentArtiChecklevel);
                }
            } else if (retnumber != null && retnumber.size() > 0) {
                // The operation name fills the visible field and the operation number fills its
                // paired "...number" field, both taken from the first selected row.
                if ("taskoprt".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("taskoprt", retnumber.get(0).get("operationname"));
                    model.setValue("taskoprtnumber", retnumber.get(0).get("operationnumber"));
                } else if ("executeoprt".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("executeoprt", retnumber.get(0).get("operationname"));
                    model.setValue("executeoprtnumber", retnumber.get(0).get("operationnumber"));
                } else if ("reverseoprt".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("reverseoprt", retnumber.get(0).get("operationname"));
                    model.setValue("reverseoprtnumber", retnumber.get(0).get("operationnumber"));
                }else if ("imagenumgenoprt".equalsIgnoreCase(e.getActionId())) {
                    model.setValue("imagenumgenoprt", retnumber.get(0).get("operationname"));
                    model.setValue("imagenumgenoprtnumber", retnumber.get(0).get("operationnumber"));
                }
            }

        }
        // Runs after any non-null return, including action ids that matched no branch.
        this.getModel().updateCache();
    }

    /**
     * A blank JSON clears both the JSON and the display text of the current priority row;
     * otherwise the JSON is stored and the text comes from the condition description, or from
     * getExprTran when the description is blank.
     */
    private void receiveFilter(String filterJson) {
        int row = this.getModel().getEntryCurrentRowIndex("entryentitylevel");
        if (StringUtils.isBlank(filterJson)) {
            this.getModel().setValue("priorityrulejson", "", row);
            this.getModel().setValue("priorityrule", "", row);
        } else {
            CRCondition filterObj = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
            this.getModel().setValue("priorityrulejson", filterJson, row);
            String dsp = filterObj.getDescription().toString();
            if (StringUtils.isBlank(dsp)) {
                dsp = filterObj.getExprTran();
            }
            this.getModel().setValue("priorityrule", dsp, row);
        }
    }

    /**
     * Opens the priority condition form for the current priority row, passing the existing JSON,
     * the field tree of the bound entity, the ssc function types and a fixed field key.
     */
    private void showConditionForm(String entityNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_condition");
        int row = this.getModel().getEntryCurrentRowIndex("entryentitylevel");
        String conditionJson = (String)this.getModel().getValue("priorityrulejson", row);
        showParameter.getCustomParams().put("formula", conditionJson);
        // 传入子规则所绑定业务对象，根据该对象值初始化左侧字段树
        showParameter.getCustomParams().put("entitynumber", entityNumber);

        // The cache key does not include the entity number, so a tree built once is reused for the
        // rest of the page's life.
        String fieldNodes = this.getPageCache().get(CACHEKEY_FIELD_NODES);

        if (StringUtils.isEmpty(fieldNodes)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);

            PropTreeBuildOption propTreeBuildOption = new PropTreeBuildOption();
            // The tree includes physical fields only, so the condition form cannot offer
            // non-stored properties.
            propTreeBuildOption.setOnlyPhysicsField(true);

            TreeNode rootNode = FormTreeBuilder
                .buildDynamicPropertyTree(mainType, propTreeBuildOption);
            fieldNodes = SerializationUtils.toJsonString(rootNode);

            this.getPageCache().put(CACHEKEY_FIELD_NODES, fieldNodes);
        }
        showParameter.getCustomParams().put("treenodes", fieldNodes);

        // The ssc function type list is serialized to XML once and cached under "functiontypes"
        // for later openings.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isEmpty(funcsXML)) {
            FunctionTypes functionTypes = SscFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);

        showParameter.getCustomParams().put("fieldKey", "task_taskbill_taskPriority");

        // The modal result comes back under "priorityrule" as a JSON string, which closedCallBack
        // passes to receiveFilter.
        showParameter.setCloseCallBack(new CloseCallBack(this, "priorityrule"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the task subject bill; it opens in edit mode on the stored subject when tasksubjectid
     * is non-zero, otherwise as a new bill, and returns a number and id under "bar_save".
     */
    private void getTaskSubject(String entryNumber, String entryName, IDataModel model) {
        // 选择自定义Form
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("task_tasksubject");
        // A value equal to a single space skips edit mode; otherwise the value is cast to Long and
        // 0 also means no existing subject.
        if (!model.getValue("tasksubjectid").equals(" ")) {
            Long tasksubjectid = (Long)model.getValue("tasksubjectid");
            if (tasksubjectid.longValue() != 0) {
                showParameter.setPkId(tasksubjectid);
                showParameter.setStatus(OperationStatus.EDIT);
            }
        }
        showParameter.setCustomParam("entryName", entryName);
        showParameter.setCustomParam("entryNumber", entryNumber);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bar_save");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取业务对象的过滤条件
     */
    private void getBillFilter(String taskBill, Object ruleJson, String fromWhere, String closeCallBackKey,String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_taskbillfilter");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        if(StringUtils.isNotEmpty(caption)){
            showParameter.setCaption(caption);
        }
        showParameter.setCustomParam("taskBill", taskBill);
        showParameter.setCustomParam("json", ruleJson);
        showParameter.setCustomParam("fromWhere", fromWhere);
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取单据操作
     */
    private void getBilloperation(String operation, String entityKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_operationlist");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        // entityKey comes from the bound bill number; "null" (in any case) or a single space means
        // no entity, and an entity with no operations gets the "metadata not saved" message
        // instead.
        if (!entityKey.equalsIgnoreCase("null") && !entityKey.equalsIgnoreCase(" ")) {
            List<Map<String, Object>> alist = EntityMetadataCache.getDataEntityOperate(entityKey);
            if (alist.size() != 0) {
                showParameter.setCustomParam("entityKey", entityKey);
                CloseCallBack closeCallBack = null;
                // click only passes these four keys, and each one becomes the action id that
                // closedCallBack checks.
                if (operation.equals("taskoprt")) {
                    closeCallBack = new CloseCallBack(this, "taskoprt");
                } else if (operation.equals("executeoprt")) {
                    closeCallBack = new CloseCallBack(this, "executeoprt");
                } else if (operation.equals("reverseoprt")) {
                    closeCallBack = new CloseCallBack(this, "reverseoprt");
                }else if (operation.equals("imagenumgenoprt")) {
                    closeCallBack = new CloseCallBack(this, "imagenumgenoprt");
                }
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
            } else {
	            getView().showMessage(ResManager.loadKDString("单据元数据未保存。", "TaskRuleChildEditPlugin_4", "ssc-task-formplugin"));
            }
        } else {
            getView().showMessage(ResManager.loadKDString("此单据不存在实体，请手工录入。", "TaskRuleChildEditPlugin_3", "ssc-task-formplugin"));
        }

    }

	/**
	 * Modal form listing the entity's operations; the chosen opKey and opName come back under
	 * "billoperationconfig" and go into the row cached by click.
	 */
	private void showBillOperationConfig(String entityNumber) {
		FormShowParameter showParam = new FormShowParameter();
		showParam.setFormId("task_billoperationconfig");
		showParam.setCustomParam("entityNumber", entityNumber);
		showParam.setHasRight(true);
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		showParam.setCloseCallBack(new CloseCallBack(this, "billoperationconfig"));
		this.getView().showForm(showParam);
	}

    /**
     * 打开智能审核配置界面
     */
    private void showSmartAuditSetting() {
        IDataModel parentModel = getView().getParentView().getModel();
        // 获取自定义业务类型id
        Long billTypeId = (Long) parentModel.getValue("id");
        String billTypeNumber = (String) parentModel.getValue("number");

        // 获取任务类型id
        Long taskTypeId = null;
        String taskTypeNumber = "";
        Object taskTypeObj = this.getModel().getValue("tasktype");
        if (taskTypeObj instanceof DynamicObject) {
            DynamicObject taskTypeDo = (DynamicObject) taskTypeObj;
            taskTypeId = taskTypeDo.getLong("id");
            taskTypeNumber = taskTypeDo.getString("number");
        }

        // With no task type selected the suffix is empty, so a parent number "X" gives itemId
        // "X_".
        String itemId = billTypeNumber + "_"+taskTypeNumber;
        Map<String, String> sscTaskBillConfig = new HashMap<>(8);
        // configId is sent only when the id field holds a loaded config; otherwise the map
        // serializes to an empty JSON object.
        Object sscTaskBillConfigDo = this.getModel().getValue(SMARTAUDIT_SETTING_ID);
        if (sscTaskBillConfigDo instanceof DynamicObject) {
            Long configId = ((DynamicObject) sscTaskBillConfigDo).getLong("id");
            sscTaskBillConfig.put("configId", configId.toString());
        }
        // 获取sscId
        Long sscId = Long.valueOf(this.getPageCache().get(SSC_ID));

        // 构建审批决策选项列表（同意、驳回）
        List<Map<String, String>> decisionOptions = buildDecisionOptions(sscId, billTypeId, taskTypeId);

        // 构建参数
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("idi_autoapprove_setting");
        showParam.setCustomParam("source", "sscTaskBill");
        showParam.setCustomParam("itemId", itemId);
        showParam.setCustomParam("sscTaskBillConfig", JSON.toJSONString(sscTaskBillConfig));
        showParam.setCustomParam("decisionOptions", JSON.toJSONString(decisionOptions));
        showParam.setHasRight(true);
        showParam.setShowTitle(true);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(new CloseCallBack(this, SMARTAUDIT_SETTING));
        this.getView().showForm(showParam);
    }

    /**
     * 构建审批决策选项列表
     * @param billTypeId 单据类型id，用于查询决策项
     * @param taskTypeId 任务类型id，用于查询决策项
     */
    private List<Map<String, String>> buildDecisionOptions(Long sscId,Long billTypeId, Long taskTypeId) {
        List<Map<String, String>> decisionOptions = new ArrayList<>();

        // 同意
        String decisionItem = ResManager.loadKDString("同意", "TaskRuleChildEditPlugin_22",
                "ssc-task-formplugin");
        decisionOptions.add(buildDecisionOption("Consent", decisionItem, "approve"));

        // 驳回
        if (billTypeId != null && taskTypeId != null) {
            // Looks up decision item ids for this bill type, task type and ssc; if none are found,
            // the default reject option is used.
            List<Long> decisionItemIds = TaskApproveFormUtil.queryDecisionItemIds(billTypeId, taskTypeId, sscId);
            if (!decisionItemIds.isEmpty()) {
                DynamicObject[] decisionItems = BusinessDataServiceHelper.load("task_decisionitem",
                    "id,name,decisionvalue", new QFilter[] {new QFilter("id", "in", decisionItemIds)});
                // Every configured item maps to audit type "rejectToAllAuditNode", with its
                // decisionvalue as the value and its name as the label.
                for (DynamicObject item : decisionItems) {
                    decisionOptions.add(buildDecisionOption(item.getString("decisionvalue"), item.getString("name"),
                        "rejectToAllAuditNode"));
                }
            } else {
                this.addDefaultRejectOption(decisionOptions);
            }
        } else {
            this.addDefaultRejectOption(decisionOptions);
        }
        return decisionOptions;
    }
    
    /**
     * 添加默认驳回选项
     */
    private void addDefaultRejectOption(List<Map<String, String>> decisionOptions) {
        String decisionItem = ResManager.loadKDString("驳回至已选节点", "TaskRuleChildEditPlugin_23",
                "ssc-task-formplugin");
        decisionOptions.add(buildDecisionOption("Reject", decisionItem, "rejectToAllAuditNode"));
    }

    /**
     * 构建决策选项
     */
    private Map<String, String> buildDecisionOption(String decisionValue, String decisionItem, String auditType) {
        Map<String, String> option = new HashMap<>(4);
        option.put("decisionValue", decisionValue);
        option.put("decisionItem", decisionItem);
        option.put("auditType", auditType);
        return option;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView parentView = getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        IDataModel model = getModel();
        // Only the first entry of the change set is read, so the new value, old value and row
        // index all come from one changed row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIdx = changeData.getRowIndex();
        String propName = e.getProperty().getName();
        if ("tasktype".equals(propName)) {
            taskTypeChanged(parentView, parentModel, oldValue, newValue);
        } else if ("timeliness".equals(propName)) {
            timelineChanged(parentView, newValue, oldValue, rowIdx);
        } else if ("warningtime".equals(propName)) {
            warningTimeChanged(parentView, model, newValue, oldValue, rowIdx);
        } else if ("taskoprt".equals(propName)) {
            taskOprtChanged(newValue);
        } else if ("taskoprtnumber".equals(propName)) {
            taskOprtNumberChanged(newValue);
        } else if ("executeoprt".equals(propName)) {
            executeOprtChanged(newValue);
        } else if ("reverseoprt".equals(propName)) {
            reverseOprtChanged(newValue);
        } else if ("billattriconfig".equals(propName)) {
            billAttriConfigChanged(model, newValue);
        } else if ("taskoriginal".equals(propName)) {
            taskOriChanged(model, newValue);
        } else if ("tasksubject".equals(propName)) {
            taskSubjectChanged(newValue);
        } else if ("bindform".equals(propName)) {
            bindFormChanged(model, newValue);
        } else if ("priority".equals(propName)) {
            priorityChanged(newValue, rowIdx);
        } else if ("priorityrule".equalsIgnoreCase(propName)) {
            priorityRuleChanged(newValue, rowIdx);
        } else if ("priorityrulejson".equalsIgnoreCase(propName)) {
            priorityRuleJsonChanged(newValue, rowIdx);
        } else if ("srcoperation_desc".equals(propName)) {
            srcOperationDescChanged(newValue, rowIdx);
        } else if ("checkcondition".equalsIgnoreCase(propName)) {
            // Clearing the check condition text also clears its JSON on the same articheck row.
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue("checkconditionjson_tag", "", rowIdx);
            }
        } else if (SMARTAUDIT_SETTING.equals(propName)) {
            // 清除智能审核设置
            this.smartAuditSettingChanged(model, newValue);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);		
        IDataModel parentModel = getView().getParentView().getModel();
        DynamicObject sscenter = (DynamicObject)parentModel.getValue("ssccenter");
        IDataModel model = getModel();
        // The parent's createtaskmodel is copied before the ssc check, so a new rule records it
        // even when no ssc is available.
        setParentCreateTaskModel(parentModel, model);
        model.setValue("childssc", sscenter);
        // Without an ssc the user is asked to switch ssc, and no default rows or values are
        // created.
        if (sscenter == null) {
        	getView().getParentView().showConfirm(ResManager.loadKDString("该用户在当前共享中心下无新增权限，请切换共享中心。",
                    "TaskRuleChildEditPlugin_17", "ssc-task-formplugin"),MessageBoxOptions.OK);
           return;
        }
        this.getPageCache().put("createOrg", sscenter.getString("id"));
        // Creates two priority rows: row 0 with priority 1 and timeliness 4, and row 1 marked
        // default with priority 2 and timeliness 48. Each priority is set before its timeliness
        // because priorityChanged clears that row's timeliness.
        model.batchCreateNewEntryRow("entryentitylevel",2);
        model.setValue("priority", 1, 0);
        model.setValue("timeliness", 4, 0);
        model.setValue("isdefault", Boolean.TRUE, 1);
        model.setValue("priority", 2, 1);
        model.setValue("timeliness", 48, 1);
        // Default workload values: taskcount 1000 and taskhour 4.
        model.setValue("taskcount", 1000);
        model.setValue("taskhour", 4);
		// The bill-operation rows are seeded only when the entry is empty: two rows with
		// ssc_auditop "1" and "7", both with source operation "save".
		int billOpRowCount = this.getModel().getEntryRowCount("entryentitybillop");
        if(billOpRowCount == 0){
			model.batchCreateNewEntryRow("entryentitybillop", 2);
			model.setValue("ssc_auditop", "1", 0);
			model.setValue("ssc_auditop", "7", 1);
			model.setValue("srcoperation_desc", ResManager.loadKDString("save-保存", "TaskRuleChildEditPlugin_19",
	                "ssc-task-formplugin"), 0);
			model.setValue("srcoperation_desc", ResManager.loadKDString("save-保存", "TaskRuleChildEditPlugin_19",
	                "ssc-task-formplugin"), 1);
			model.setValue("srcoperation_key", "save", 0);
			model.setValue("srcoperation_key", "save", 1);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Re-copies the parent's createtaskmodel, so a loaded rule reflects the parent's current
        // value.
        setParentCreateTaskModel(getView().getParentView().getModel(), getModel());

        // Enable states are not saved, so rows that already hold a priority rule JSON get
        // isdefault locked again here, matching priorityRuleJsonChanged.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentitylevel");
        if(entryEntity != null && !entryEntity.isEmpty()){
            for(int i=0;i<entryEntity.size();i++){
                String conditionJson = (String)this.getModel().getValue("priorityrulejson", i);
                if(StringUtils.isNotEmpty(conditionJson)){
                    getView().setEnable(Boolean.FALSE,i,new String[]{"isdefault"});
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation is identified by the class name of its source; only the platform Save
        // operation is handled.
        String operate = args.getSource().getClass().getName();
        if("kd.bos.entity.operate.Save".equalsIgnoreCase(operate)) {
            IDataModel model = getModel();
            String taskoriginal = model.getValue("taskoriginal") == null ? null : model.getValue("taskoriginal").toString();
            // When taskoriginal is "0", the task, execute and reverse operation names and numbers
            // are all cleared before saving.
            if("0".equalsIgnoreCase(taskoriginal)){
                model.setValue("taskoprt", null);
                model.setValue("taskoprtnumber", null);
                model.setValue("executeoprt", null);
                model.setValue("executeoprtnumber", null);
                model.setValue("reverseoprt", null);
                model.setValue("reverseoprtnumber", null);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Adds list filters by F7 field key; the child ssc id is read before branching, so
        // childssc must be set for any of these fields.
        BasedataEdit edit = (BasedataEdit)e.getSource();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        DynamicObject childssc = (DynamicObject)this.getModel().getValue("childssc");
        Long sscId = childssc.getLong("id");
        if ("tasktype".equals(edit.getKey())) {
            // Task types are limited to this ssc, qualityjudge not "1", a non-blank tasklevel when
            // the parent's createtaskmodel is "1", and for non-HR ssc types also excluding
            // HANDLE_TASK.
            qFilters.add(new QFilter("orgfield", "=", sscId));
            qFilters.add(new QFilter("qualityjudge", "!=", "1"));
            String createTaskModel = (String)this.getView().getParentView().getModel().getValue("createtaskmodel");
            if ("1".equals(createTaskModel)) {
                qFilters.add(new QFilter("tasklevel", "!=", " "));
            }
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            if (!SSCTypeEnum.HR.getValue().equals(sscType)) {
                qFilters.add(new QFilter("qualityjudge", "!=", TaskPropertyEnum.HANDLE_TASK.getValue()));
            }
        } else if ("priority".equals(edit.getKey())) {
            // Snapshots the priority names already used as a list string, for example "[P1, P2]",
            // which afterF7Select checks the selection against.
            List<String> containsPriority = this.getContainsPriorityList();
            this.getPageCache().put("taskrulechild_priority", containsPriority.toString());
        } else if ("datainsightschema".equals(edit.getKey())) {
            Object billObj = this.getView().getParentView().getModel().getValue("bindbill");
            if (billObj == null) {
                getView().getParentView().showTipNotification(
                    ResManager.loadKDString("请录入来源单据。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
                getView().sendFormAction(getView().getParentView());
                e.setCancel(true);
                return;
            }
            String billNumber = ((DynamicObject)billObj).getString("number");
            // Data insight schemas are limited to those whose source entity is the parent's bound
            // bill.
            QFilter qFilter = new QFilter("sourceentitynumber.number", "in", Collections.singletonList(billNumber));
            qFilters.add(qFilter);
        } else if ("articheckpointconfig".equals(edit.getKey())) {
            QFilter qFilter = new QFilter("createorg", "=", sscId);
            // Manual check point configs are limited to those created by this ssc.
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("articheck".equalsIgnoreCase(edit.getKey())) {
            QFilter qFilter = new QFilter("createorg", "=", sscId);
            // Collects the articheck ids already in the entry and excludes them, so the same check
            // cannot be picked twice.
            Set<Object> set = new HashSet<>(16);
            DynamicObjectCollection entryDyoCol = this.getModel().getEntryEntity("entryentityarticheck");
            if (entryDyoCol != null && !entryDyoCol.isEmpty()) {
                for (DynamicObject dyo : entryDyoCol) {
                    set.add(dyo.get("articheck_id"));
                }
            }
            if (!set.isEmpty()) {
                qFilter.and("id", "not in", set);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);

        } else if ("pretasks".equals(edit.getKey())) {
            // 前置任务除去本身
            List<Long> taskTypeIds = getAllTaskTypeIdFormParentView();
            QFilter qFilter = new QFilter("id", "in", taskTypeIds);
            qFilters.add(qFilter);
        }else if("bindform".equals(edit.getKey())){

            DynamicObject billObj=(DynamicObject)this.getView().getParentView().getModel().getValue("bindbill");
            if (billObj == null) {
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("请录入来源单据。", "TaskRuleChildEditPlugin_11", "ssc-task-formplugin"));
                getView().sendFormAction(getView().getParentView());
                e.setCancel(true);
                return;
            }

            DynamicObject externalERP=(DynamicObject)this.getView().getParentView().getModel().getValue("externalerp");
            if (externalERP == null) {
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("请录入所属系统。", "TaskRuleChildEditPlugin_18", "ssc-task-formplugin"));
                getView().sendFormAction(getView().getParentView());
                e.setCancel(true);
                return;
            }
            // bindform requires both a bound bill and an external system; the list then shows only
            // bill or base form models, narrowed further by setEntityFilter.
            this.setEntityFilter(showParameter, billObj, externalERP);
            QFilter typeFilter=new QFilter("modeltype","in", Arrays.asList("BillFormModel","BaseFormModel"));
            qFilters.add(typeFilter);
            showParameter.setCaption(ResManager.loadKDString("业务对象列表", "TaskRuleEditPlugin_4", "ssc-task-formplugin"));
        }
    }

    /**
     * The "ruleBindFormFilterEntitySupportErp" parameter holds comma-separated system numbers; for
     * example, value "A,B" with external system "B" turns the filter on. When it is on, the list
     * is limited to entities sharing the bill's table alias or number, plus the form designs built
     * on them.
     */
    private void setEntityFilter(ListShowParameter showParameter, DynamicObject billObj, DynamicObject externalERP){
        QFilter filter = new QFilter("paramname", "=", "ruleBindFormFilterEntitySupportErp");
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol",
                "paramvalue", filter.toArray());
        boolean supportErp = false;
        String paramValue;
        if (null != dy && null !=  (paramValue = dy.getString("paramvalue")) ) {
             supportErp = Arrays.stream(paramValue.split(",")).anyMatch(p->p.equals(externalERP.getString("number")));
        }
        if(supportErp){
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billObj.getString("number"));
            String tableName = entityType.getAlias();
            Set<String> entityMainIds = new HashSet<>(16);
            if(StringUtils.isNotEmpty(tableName)){
                entityMainIds.addAll(SSCBosUtil.queryEntityByTable(tableName));
            }
            entityMainIds.addAll(SSCBosUtil.queryFormDesignByNumber(Collections.singletonList(billObj.getString("number"))));
            // If no related entities are found, no id filter is set and the type filter alone
            // applies.
            if(!entityMainIds.isEmpty()){
                entityMainIds.addAll(SSCBosUtil.queryFormDesignByEntity(entityMainIds));
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",entityMainIds.toArray()));

            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // Only priority registers this listener, and its snapshot is cached in beforeF7Select; an
        // empty snapshot means there is nothing to compare.
        String containsPriority = this.getPageCache().get("taskrulechild_priority");
        if (StringUtils.isEmpty(containsPriority)) {
            return;
        }
        IDataModel model = getModel();
        ListSelectedRowCollection listSelectedRows = e.getListSelectedRowCollection();
        for (ListSelectedRow row : listSelectedRows) {
            // Rows with primary key 0 are skipped.
            if ((Long)row.getPrimaryKeyValue() == 0) {
                continue;
            }
            DynamicObject priorityObj = (DynamicObject)model.getValue("priority", model.getEntryCurrentRowIndex("entryentitylevel"));
            // The current row's priority name is matched with String.contains against the snapshot
            // text, so "P1" is found in "[P1, P2]" and the parent gets a duplicate tip.
            if (containsPriority.contains(priorityObj.getString("name"))) {
                IFormView parentView = this.getView().getParentView();
                parentView.showTipNotification(ResManager.loadKDString("相同级别的优先级记录被重复添加，请删除。",
                    "TaskRuleChildEditPlugin_10", "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Collects the distinct priority names across entryentitylevel in row order; rows without a
     * priority are ignored.
     */
    private List<String> getContainsPriorityList() {
        IDataModel model = getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("entryentitylevel");
        List<String> priorityList = new ArrayList<>(2);
        for (DynamicObject entry : entrys) {
            DynamicObject priorityObject = entry.getDynamicObject("priority");
            if (priorityObject != null) {
                String priority = priorityObject.getString("name");
                if (!priorityList.contains(priority)) {
                    priorityList.add(priority);
                }
            }
        }
        return priorityList;
    }

    /**
     * 展示单据属性配置界面
     */
    private void showBillAttrConfig(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            log.error("异常：showBillAttrConfig()接收的entityNumber为" + entityNumber);
            return;
        }
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_billattributeconfig");
        showParam.setCustomParam("entityNumber", entityNumber);
        showParam.setCustomParam("jsonvalue", this.getModel().getValue("billattriconfigjson_tag"));
        showParam.setHasRight(true);
        showParam.setShowTitle(true);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(new CloseCallBack(this, "billattriconfig"));
        this.getView().showForm(showParam);
    }

    /**
     * 获取父界面中除当前任务类型外的其他任务类型
     */
    private List<Long> getAllTaskTypeIdFormParentView() {
        List<Long> taskTypeIdList = new ArrayList<>(2);
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObjectCollection entrys = parentModel.getEntryEntity("entryentity");
        for (DynamicObject taskConfig : entrys) {
            Object taskTypeIdTmp = taskConfig.get("tasktype");
            if (taskTypeIdTmp instanceof DynamicObject) {
                Long taskTypeId = ((DynamicObject)taskTypeIdTmp).getLong("id");
                if (!taskTypeIdList.contains(taskTypeId)) {
                    taskTypeIdList.add(taskTypeId);
                }
            }
        }
        Object curTaskTypeTmp = this.getModel().getValue("tasktype");
        if (curTaskTypeTmp instanceof DynamicObject) {
            Long curTaskTypeId = ((DynamicObject)curTaskTypeTmp).getLong("id");
            // curTaskTypeId is a Long, so this calls List.remove(Object) and removes the value,
            // not an index.
            taskTypeIdList.remove(curTaskTypeId);
        }
        return taskTypeIdList;
    }

    /**
     * 任务类型主表和子表双向链接
     */
    private void taskTypeChanged(IFormView parentView, IDataModel parentModel, Object oldValue, Object newValue) {
        DynamicObject propValue = (DynamicObject)(newValue);
        int parentEntryIndex = Integer.parseInt(getView().getFormShowParameter().getCustomParam("parentEntryIndex").toString());
        if (propValue == null) {
            return;
        }
        // 双向反写
        parentModel.setValue("tasktype", propValue, parentEntryIndex);
        // Sends the parent's pending actions and refreshes its entry grid, so the new type shows
        // there at once.
        this.getView().sendFormAction(parentView);
        parentView.updateView("entryentity");

        // 清空智能审核字段（oldValue为null表示新增操作，此时字段本就为空无需清空）
        if(oldValue != null) {
            this.getModel().setValue(SMARTAUDIT_SETTING, null);
            this.getModel().setValue(SMARTAUDIT_SETTING_ID, null);
        }
    }

    /**
     * Checks a timeliness entry against priority order, keeping lower priority values with shorter
     * limits. For example, with rows (priority 1, 4) and (priority 2, 48), entering 2 on the
     * priority 2 row is reverted because 2 < 4, and entering 50 on the priority 1 row is reverted
     * because 50 > 48.
     */
    private void timelineChanged(IFormView parentView, Object newValue, Object oldValue, int rowIdx) {
        IDataModel model = getModel();
        int countLevel = model.getEntryRowCount("entryentitylevel");
        DynamicObject priorityCurrent = (DynamicObject)model.getValue("priority", rowIdx);
        if (priorityCurrent == null) {
            // Without a priority the timeliness is forced to 0, and the tip is shown only the
            // first time.
            this.getModel().setValue("timeliness", 0, rowIdx);
            // 首次添加弹一次
            if(neverShowSetPriorityTipsFlag){
                neverShowSetPriorityTipsFlag = false;
                parentView.showTipNotification(
                        ResManager.loadKDString("请先配置优先级。", "TaskRuleChildEditPlugin_16",
                                "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
            }
            return;
        }
        int priorityCurrentValue = (Integer)priorityCurrent.get("priority");
        // A new value of 0 or less ends the check early, so no further rule is applied to it.
        if (newValue != null) {
            BigDecimal newTimeliness = (BigDecimal)newValue;
            if (newTimeliness.compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }
        }
        if (newValue != null) {
            BigDecimal timelinessCurrent = (BigDecimal)newValue;
            if (timelinessCurrent.intValue() < 0) {
                parentView.showTipNotification(
                    ResManager.loadKDString("时效不能为负数。", "TaskRuleChildEditPlugin_13", "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
                model.setValue("timeliness", oldValue, rowIdx);
                return;
            }
            BigDecimal warntime = (BigDecimal)model.getValue("warningtime", rowIdx);
            // Timeliness may not be shorter than the same row's warning time; a violation reverts
            // to the old value.
            if (timelinessCurrent.compareTo(warntime) < 0) {
                parentView.showTipNotification(ResManager.loadKDString("时效（小时）不能小于预警时间（小时）。",
                    "TaskRuleChildEditPlugin_15", "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
                model.setValue("timeliness", oldValue, rowIdx);
                return;
            }
            for (int i = 0; i < countLevel; i++) {
                if (rowIdx == i) {
                    continue;
                }
                DynamicObject priority = (DynamicObject)model.getValue("priority", i);
                // If another row has no priority yet, the comparison against the remaining rows
                // stops and the value is kept.
                if (priority == null) {
                    return;
                }
                BigDecimal timeliness = (BigDecimal)model.getValue("timeliness", i);
                int priorityValue = (Integer)priority.get("priority");
                if (priorityCurrentValue > priorityValue) {
                    if (timelinessCurrent.intValue() < timeliness.intValue()) {
                        parentView.showTipNotification(ResManager.loadKDString("此优先级比较低，录入的时效太短不合理。",
                            "TaskRuleChildEditPlugin_6", "ssc-task-formplugin"));
                        this.getView().sendFormAction(parentView);
                        model.setValue("timeliness", oldValue, rowIdx);
                        return;
                    }
                } else if (priorityCurrentValue < priorityValue) {
                    // Rows with higher priority values are only compared when their own timeliness
                    // is positive, so an unset or zero limit there imposes no ceiling.
                    if (timeliness.compareTo(BigDecimal.ZERO) > 0) {
                        if (timelinessCurrent.intValue() > timeliness.intValue()) {
                            parentView.showTipNotification(ResManager.loadKDString("此优先级比较高，录入的时效太长不合理。",
                                "TaskRuleChildEditPlugin_7", "ssc-task-formplugin"));
                            this.getView().sendFormAction(parentView);
                            model.setValue("timeliness", oldValue, rowIdx);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * A warning time greater than the row's timeliness is reverted inside beginInit/endInit, so
     * the revert does not raise another property change.
     */
    private void warningTimeChanged(IFormView parentView, IDataModel model, Object newValue, Object oldValue, int rowIdx) {
        if (newValue != null) {
            BigDecimal warnTime = (BigDecimal)newValue;
            BigDecimal timeliness = (BigDecimal)model.getValue("timeliness", rowIdx);
            if (warnTime.compareTo(timeliness) > 0) {
                model.beginInit();
                model.setValue("warningtime", oldValue, rowIdx);
                model.endInit();
                parentView.showTipNotification(ResManager.loadKDString("预警时间（小时）不能大于时效（小时）。",
                    "TaskRuleChildEditPlugin_14", "ssc-task-formplugin"));
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Records the new operation in this view's cache, with "1" standing in for blank, and clears
     * the operation number when the name is emptied.
     */
    private void taskOprtChanged(Object newValue) {
        IPageCache pageCache = getView().getService(IPageCache.class);
        String taskoprt = (String)newValue;
        if (StringUtils.isBlank(taskoprt)) {
            taskoprt = "1";
        }
        pageCache.put("newTaskoprt", taskoprt);
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("taskoprtnumber", "");
        }
    }

    private void taskOprtNumberChanged(Object newValue) {
        // This one writes to the parent view's cache, unlike taskOprtChanged, again with "1" for
        // blank.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String taskoprtNumber = (String)newValue;
        if (StringUtils.isBlank(taskoprtNumber)) {
            taskoprtNumber = "1";
        }
        pageCache.put("newTaskoprtnumber", taskoprtNumber);
    }

    /**
     * Emptying the execute operation name also empties its number.
     */
    private void executeOprtChanged(Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("executeoprtnumber", "");
        }
    }

    /**
     * Emptying the reverse operation name also empties its number.
     */
    private void reverseOprtChanged(Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("reverseoprtnumber", "");
        }
    }

    /**
     * 清空值时同时清空billattriconfigjson和billattriconfigjson_tag
     */
    private void billAttriConfigChanged(IDataModel model, Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            model.beginInit();
            model.setValue("billattriconfigjson", null);
            model.setValue("billattriconfigjson_tag", null);
            model.endInit();
        }
    }

    /**
     * Any change clears pretasks; value "3" also sets issame to false without raising events and
     * refreshes that control.
     */
    private void taskOriChanged(IDataModel model, Object newValue) {
        model.setValue("pretasks", null);
        if ("3".equals(newValue)) {
            model.beginInit();
            model.setValue("issame", false);
            model.endInit();
            this.getView().updateView("issame");
        }
    }

    /**
     * 任务主题清空时重置任务主题id
     */
    private void taskSubjectChanged(Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("tasksubjectid", 0);
        }
    }

    /**
     * 绑定单据发生变化时，页签[单据设置]清空相关属性及分录
     */
    private void bindFormChanged(IDataModel model, Object newValue) {
        model.beginInit();
        model.setValue("billattriconfig", null);
        model.setValue("billattriconfigjson", null);
        model.setValue("billattriconfigjson_tag", null);
        model.setValue("billoperationconfig", null);
        model.endInit();
        this.getModel().deleteEntryData("entryentitybillop");
        this.getView().updateView("billattriconfig");
    }

    /**
     * Choosing a priority clears the row's timeliness so it has to be entered again under the new
     * priority; clearing the priority leaves the timeliness as it is.
     */
    private void priorityChanged(Object newValue, int rowIdx) {
        DynamicObject tasklevel = (DynamicObject)newValue;
        if (tasklevel == null) {
            return;
        }
        this.getModel().setValue("timeliness", null, rowIdx);
    }

    /**
     * Emptying the rule text also empties its JSON, which in turn unlocks isdefault through
     * priorityRuleJsonChanged.
     */
    private void priorityRuleChanged(Object newValue, int rowIdx) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("priorityrulejson", "", rowIdx);
        }
    }

    /**
     * 优先级有规则时，isdefault设置为0
     */
    private void priorityRuleJsonChanged(Object newValue, int rowIdx) {
        if (newValue != null && !StringUtils.isEmpty(newValue.toString())) {
            this.getModel().setValue("isdefault", "0", rowIdx);
            getView().setEnable(Boolean.FALSE,rowIdx,new String[]{"isdefault"});
        }else{
            getView().setEnable(Boolean.TRUE,rowIdx,new String[]{"isdefault"});
        }
    }

	/**
	 * Emptying the operation description also clears its operation key on the same row.
	 */
	private void srcOperationDescChanged(Object newValue, int rowIdx) {
		String newSrcOp = (String) newValue;
		if(StringUtils.isBlank(newSrcOp)) {
			this.getModel().setValue("srcoperation_key", null, rowIdx);
		}
	}

    /**
     * 清空智能审核设置
     *
     * @param model     数据模型
     * @param newValue  新的字段值
     */
    private void smartAuditSettingChanged(IDataModel model, Object newValue) {
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            model.beginInit();
            model.setValue(SMARTAUDIT_SETTING, null);
            model.setValue(SMARTAUDIT_SETTING_ID, null);
            model.endInit();
        }
    }

    /**
     * 控制控件
     */
    private void viewControl(IFormView view) {
        this.itemControl(Boolean.FALSE,view);
    }

    /**
     * 控制控件
     */
    private void viewNotControl(IFormView view) {
        this.itemControl(Boolean.TRUE,view);
    }

    /**
     * 控制控件
     */
    private void itemControl(Boolean enable,IFormView view) {
        view.setEnable(enable, new String[] {"tasktype"});
        view.setEnable(enable, new String[] {"fieldsetpanelap1"});
    }

    /**
     * The quick-add form opened from the priority F7 receives the ssc id cached in afterBindData.
     */
    @Override public void beforeQuickAddNew(BeforeQuickAddNewEvent e) {
        BasedataEdit basedataEdit = (BasedataEdit)e.getSource();
        String fieldKey = basedataEdit.getFieldKey();
        if("priority".equals(fieldKey)){
            e.getShowParameter().setCustomParam("sscId",this.getPageCache().get("sscId"));
        }
    }

    /**
     * Rebuilds the taskoriginal combo from its metadata, dropping "3" when the flag is true and
     * "2" otherwise. For example, items "1", "2", "3" with the flag true leave "1" and "2"; each
     * kept item keeps its caption and visibility.
     */
    private void setTaskOriCombo(boolean sscCreateTaskModel) {
        ComboEdit taskoriComboEdit = (ComboEdit)getView().getControl("taskoriginal");
        ComboProp taskOriComboProp = (ComboProp)getModel().getProperty("taskoriginal");
        List<ValueMapItem> vmItems = taskOriComboProp.getComboItems();
        List<ComboItem> cbItems = new ArrayList<>(vmItems.size());
        for (ValueMapItem vmItem : vmItems) {
            if(sscCreateTaskModel ? "3".equals(vmItem.getValue()) : "2".equals(vmItem.getValue())){
                continue;
            }
            ComboItem cbItem = new ComboItem();
            cbItem.setValue(vmItem.getValue());
            cbItem.setCaption(vmItem.getName());
            cbItem.setItemVisible(vmItem.isItemVisible());
            cbItems.add(cbItem);
        }
        taskoriComboEdit.setComboItems(cbItems);
    }

    /**
     * Copies the parent's createtaskmodel into this rule's parentcreatetaskmodel, so the value is
     * stored with the child record.
     */
    private void setParentCreateTaskModel(IDataModel parentModel, IDataModel dataModel) {
        String createTaskModel = (String)parentModel.getValue("createtaskmodel");
        dataModel.setValue("parentcreatetaskmodel", createTaskModel);
    }
}
