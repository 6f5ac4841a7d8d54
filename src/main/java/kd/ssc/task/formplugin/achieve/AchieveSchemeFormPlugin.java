/*
 * Runs the edit form for a performance scheme. It limits base-data pickers to the current shared
 * service center, keeps each indicator row in line with the indicator picked in it, and checks and
 * stamps the scheme before save or submit. afterBindData combines the enable flag, the submitted
 * status, any existing evaluation report and a permission check into one flag; that flag decides
 * whether initEntry applies per-row field locking. propertyChanged and setEntryStyle copy type,
 * unit and category from the chosen indicator into the row and enable or disable fields by scoring
 * method. beforeDoOperation and afterDoOperation guard save, submit and unaudit and toggle the
 * toolbars, and afterCopyData clears rows whose indicator is gone or disabled.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.enums.achieve.ScoreComputeTypeEnum;
import kd.ssc.task.business.achieve.helper.QueryDataHelper;

/**
 * 绩效方案
 *
 */
public class AchieveSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys of the base-data fields whose F7 list is forced to single selection in beforeF7Select;
     * registerListener also loops over it to attach the listener. It is static, so every instance
     * shares the one set filled by the static block.
     */
    private static Set<String> singleSelect;

    static {
        singleSelect = new HashSet<>(8);
        singleSelect.addAll(Arrays.asList("poachieveid", "pounitid"));
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单选的绩效目标和计量单位注册F7选择监听
        for (String tag : singleSelect) {
            BasedataEdit basedataEdit = this.getControl(tag);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit userids = this.getControl("userids");
        userids.addBeforeF7SelectListener(this);
        //工作组和用户组的控件
        BasedataEdit workgroups = this.getControl("workgroups");
        workgroups.addBeforeF7SelectListener(this);
        BasedataEdit userGroup = this.getControl("usergroup");
        userGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        IDataModel model = getModel();
        // The show status picks the branch: EDIT and ADDNEW run the toolbar checks, and any other
        // status skips both blocks, leaving entryCanModify true.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        boolean entryCanModify = true;
        if (OperationStatus.EDIT.equals(status) || OperationStatus.ADDNEW.equals(status)) {
            //如果是禁用或已提交状态，隐藏保存、提交按钮
            entryCanModify = initTbMainView(view, entryCanModify);
        }
        // In EDIT status the permission result is assigned over the flag from initTbMainView, so
        // from here on it alone decides whether initEntry applies row styles.
        if (OperationStatus.EDIT.equals(status)) {
            //检查权限并设置按钮和控件状态
            entryCanModify = checkPermissionAndSetStyle();
            //检查考核对象类型，如果不是工作组的，就隐藏‘工作组’下拉选项
            String assessObject = (String) model.getValue("assessobject");
            // The work-group option is hidden only when the saved value is something else, so a
            // scheme already set to work group still shows its value, while other schemes cannot
            // switch to it.
            boolean isWorkGroup = false;
            if (AssessTypeEnum.WORK_GROUP.getValue().equals(assessObject)) {
                isWorkGroup = true;
            }
            if (!isWorkGroup) {
                //隐藏工作组选项
                this.initAssessObjectCombo(AssessTypeEnum.WORK_GROUP.getValue());
            }
        } else if (status.equals(OperationStatus.ADDNEW)) {
            //隐藏工作组选项
            this.initAssessObjectCombo(AssessTypeEnum.WORK_GROUP.getValue());
        }
        // Runs for every status, so row categories are refreshed even when rows are not styled.
        initEntry(entryCanModify);
    }

    /**
     * Three independent checks, each of which can only turn the flag to false: enable "0" hides
     * save and submit, status "C" hides save, disables submit and hides the row toolbar, and an
     * existing evaluation report does the same as "C".
     */
    private boolean initTbMainView(IFormView view, boolean entryCanModify) {
        if ("0".equals(getModel().getValue("enable"))) {
            view.setVisible(false, new String[]{"bar_save", "bar_submit"});
            entryCanModify = false;
        }
        if ("C".equals(getModel().getValue("status"))) {
            this.setHideOrShow(false);
            view.setVisible(false, new String[]{"bar_save"});
            view.setEnable(false, new String[]{"bar_submit"});
            entryCanModify = false;
        }
        //如果找到绩效报告，则不允许进行编辑
        QFilter filter = new QFilter("assessplanid", "=", getModel().getDataEntity().getPkValue());
        DynamicObject obj = QueryServiceHelper.queryOne("ssc_achieveevalute", "id", new QFilter[]{filter});
        if (obj != null) {
            this.setHideOrShow(false);
            view.setVisible(false, new String[]{"bar_save"});
            view.setEnable(false, new String[]{"bar_submit"});
            entryCanModify = false;
        }
        return entryCanModify;
    }

    /**
     * For each row with an indicator, copies the indicator's group into potargetclassify and
     * applies setEntryStyle only when editing is allowed; empty rows and rows without an indicator
     * are skipped.
     */
    private void initEntry(boolean entryCanModify) {
        DynamicObjectCollection entryentity_po = getModel().getEntryEntity("entryentity_po");
        if (entryentity_po != null && entryentity_po.size() > 0) {
            for (int i = 0; i < entryentity_po.size(); i++) {
                DynamicObject entry = entryentity_po.get(i);
                if (entry == null) {
                    continue;
                }
                DynamicObject achieveTarget = entry.getDynamicObject("poachieveid");
                if (achieveTarget == null) {
                    continue;
                }
                DynamicObject group = achieveTarget.getDynamicObject("group");
                if (group != null) {
                    getModel().setValue("potargetclassify", group, i);
                }
                if (entryCanModify) {
                    setEntryStyle(achieveTarget, i);
                }
            }
            // The category values are derived, not user edits, so the dirty flag is reset to keep
            // the form from counting as changed; this is reached only when at least one row
            // exists.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 设置考核对象类型下拉列表
     *
     * @param excValue 排除的选项值
     */
    private void initAssessObjectCombo(String excValue) {
        // Builds a new item list from the property's combo items minus excValue and hands it to
        // the assessobject control, so only the choices shown in the dropdown change.
        ComboProp comboProp = (ComboProp) getModel().getProperty("assessobject");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList<>();
        for (ValueMapItem comboItem : comboItems) {
            //过滤掉不需要展示的下拉选项
            String value = comboItem.getValue();
            LocaleString name = comboItem.getName();
            if (!value.equals(excValue)) {
                ComboItem item = new ComboItem();
                item.setValue(value);
                item.setCaption(name);
                list.add(item);
            }
        }
        ComboEdit comboPropCtl = this.getControl("assessobject");
        comboPropCtl.setComboItems(list);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        String propertyName = e.getProperty().getName();
        DynamicObject newTarget = null;
        // Only the first change-set entry is read, and its row index is the row whose fields are
        // filled below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int index = 0;
        if ("poachieveid".equals(propertyName)) {
            // 选中一个考核项后，设置该考核项的类型；并设置部分不可用字段
            newTarget = (DynamicObject) newValue;
            index = e.getChangeSet()[0].getRowIndex();
            // Clearing a row's indicator returns at once, so that row's type, unit, category and
            // styles stay as they were.
            if (newTarget == null) {
                return;
            }
            DynamicObject dynamicObject = newTarget.getDynamicObject("unitid");
            String targetType = newTarget.getString("targettype");
            // Type, unit and category are copied from the chosen indicator into the same row so
            // the row matches the indicator.
            model.setValue("potargettype", targetType, index);
            model.setValue("pounitid", dynamicObject, index);
            DynamicObject classify = newTarget.getDynamicObject("group");
            model.setValue("potargetclassify", classify, index);
            //清除之前的样式限制
            clearOldEntryStyle(index);
            //设置新的数据样式限制
            setEntryStyle(newTarget, index);
        } else if ("assessobject".equals(propertyName)) {
            //清空考核项
            if (!ObjectUtils.isEmpty(newValue)) {
                // Rows are removed whenever a non-empty assessment object is chosen, because
                // indicators offered in beforeF7Select are filtered by that object and old rows
                // might not match it.
                model.deleteEntryData("entryentity_po");
            }
        }
    }

    private void clearOldEntryStyle(int index) {
        getView().setEnable(true, index, new String[]{"pounitid", "postandard", "potarget"});
        getModel().setValue("potarget", null, index);
    }

    /**
     * Locks row fields by scoring method: RATIO disables postandard; DIRECT sets potarget to 100
     * and disables postandard and potarget, and with target type "1" also clears and disables the
     * unit. Other scoring methods leave the fields as they are.
     */
    private void setEntryStyle(DynamicObject achieveTarget, int index) {
        String targetType = achieveTarget.getString("targettype");
        String scoringmethod = achieveTarget.getString("scoringmethod");

        if (ScoreComputeTypeEnum.RATIO.getValue().equals(scoringmethod)) {
            getView().setEnable(false, index, new String[]{"postandard"});
        } else if (ScoreComputeTypeEnum.DIRECT.getValue().equals(scoringmethod)) {
            getModel().setValue("potarget", new BigDecimal(100), index);
            getView().setEnable(false, index, new String[]{"postandard", "potarget"});
            if ("1".equals(targetType)) {
                getModel().setValue("pounitid", null, index);
                getView().setEnable(false, index, new String[]{"pounitid"});
            }
        }
        // Runs after the scoring branch, so with target type "0" the unit is re-enabled even when
        // DIRECT scoring locked other fields.
        if ("0".equals(targetType)) {
            getView().setEnable(true, index, new String[]{"pounitid"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = getModel();
        Object source = args.getSource();
        // Only save and submit with their usual operate keys are checked; the order is weights
        // first, then assessment type, then the selected objects, and the first failure cancels
        // the operation.
        if (source instanceof Save && "save".equals(((Save) source).getOperateKey())
                || (source instanceof Submit && "submit".equals(((Submit) source).getOperateKey()))) {
            boolean result = validate(model);
            if (!result) {
                getView().showErrorNotification(ResManager.loadKDString("绩效参数中所有指标权重之和应为100%。",
                        "AchieveSchemeFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Null when the assessment object is empty or matches no enum value, which cancels the
            // operation with a prompt.
            AssessTypeEnum assessType = AssessTypeEnum.getAssessTypeByValue((String) model.getValue("assessobject"));
            if (assessType == null) {
                getView().showErrorNotification(ResManager.loadKDString("请选择考核对象类型。",
                        "AchieveSchemeFormPlugin_4", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String assessName = null;
            String errorMsg = "";
            // Each object type reads its own multi-select field; for the shared service center
            // type the name comes from sscid instead, and no empty message is set.
            switch (assessType) {
                case USER:
                    assessName = getAssessName("userids");
                    if (assessName == null) {
                        errorMsg = ResManager.loadKDString("员工不能为空。",
                                "AchieveSchemeFormPlugin_2", "ssc-task-formplugin", new Object[0]);
                    }
                    break;
                case WORK_GROUP:
                    assessName = getAssessName("workgroups");
                    if (assessName == null) {
                        errorMsg = ResManager.loadKDString("“工作组”不能为空。",
                                "AchieveSchemeFormPlugin_8", "ssc-task-formplugin", new Object[0]);
                    }
                    break;
                case USER_GROUP:
                    assessName = getAssessName("usergroup");
                    if (assessName == null) {
                        errorMsg = ResManager.loadKDString("“用户组”不能为空。",
                                "AchieveSchemeFormPlugin_9", "ssc-task-formplugin", new Object[0]);
                    }
                    break;
                case SSC_ORG:
                    assessName = ((DynamicObject) model.getValue("sscid")).getString("name");
                    break;
            }
            // assessname is written, and the rows are sorted, only once every check has passed,
            // before the operation saves, so the stored order is the sorted one.
            if (assessName != null) {
                model.setValue("assessname", assessName);
                setEntryOrder();
            } else {
                this.getView().showErrorNotification(errorMsg);
                args.setCancel(true);
            }
        } else if (source instanceof UnAudit && "unaudit".equals(((UnAudit) source).getOperateKey())) {
            //如果已经生成了绩效报告，则不允许撤销方案
            QFilter filter = new QFilter("assessplanid", "=", getModel().getDataEntity().getPkValue());
            DynamicObject obj = QueryServiceHelper.queryOne("ssc_achieveevalute", "id", new QFilter[]{filter});
            if (obj != null) {
                getView().showErrorNotification(ResManager.loadKDString("已生成绩效报告的方案不能撤销。",
                        "AchieveSchemeFormPlugin_7", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 指标顺序按照指标分类排序
     */
    private void setEntryOrder() {
        // Sorts rows by the primary key of their indicator's category, ascending, in the manner of
        // a bubble sort: n passes compare rows j and j+1 and move row j down when its category id
        // is larger.
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity_po");
        for (int i = 0; i < entry.size(); i++) {
            for (int j = 0; j < entry.size() - 1; j++) {
                // A row with no indicator or no category throws in the chained getters; the
                // exception is caught, so that pair is left in place and sorting goes on.
                try {
                    Long pkValue1 = (Long) entry.get(j).getDynamicObject("poachieveid").getDynamicObject("group").getPkValue();
                    Long pkValue2 = (Long) entry.get(j + 1).getDynamicObject("poachieveid").getDynamicObject("group").getPkValue();
                    if (pkValue1.compareTo(pkValue2) > 0) {
                        getModel().moveEntryRowDown("entryentity_po", j);
                    }
                } catch (Exception e) {
                    boolean jIsNull = entry.get(j) == null;
                    boolean jPIsNull = entry.get(j + 1) == null;
                    if (!jIsNull && !jPIsNull) {
                        boolean jAchieveIsNull = entry.get(j).getDynamicObject("poachieveid") == null;
                        boolean jPAchieveIsNull = entry.get(j + 1).getDynamicObject("poachieveid") == null;
                    }
                }
            }
        }
        // Refreshes the grid once after all moves so the client shows the new order.
        getView().updateView("entryentity_po");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = getView();
        String source = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // submit reapplies row styles whether or not it succeeded, and locks save, submit and the
        // row toolbar only on success; save and unaudit unlock them and reapply styles only on
        // success.
        switch (source) {
            case "submit":
                if (operationResult.isSuccess()) {
                    view.setVisible(false, new String[]{"bar_save"});
                    view.setEnable(false, new String[]{"bar_submit"});
                    this.setHideOrShow(false);
                }
                //刷新分录样式
                setEntryStyleAfterDoOperation();
                break;
            case "save":
            case "unaudit":
                if (operationResult.isSuccess()) {
                    view.setVisible(true, new String[]{"bar_save"});
                    view.setEnable(true, new String[]{"bar_submit"});
                    this.setHideOrShow(true);
                    setEntryStyleAfterDoOperation();
                }
                break;
        }
    }

    /**
     * Reapplies setEntryStyle to every row that has an indicator, without checking the permission
     * or submitted status that initEntry takes into account.
     */
    private void setEntryStyleAfterDoOperation() {
        DynamicObjectCollection entryentity_po = getModel().getEntryEntity("entryentity_po");
        if (entryentity_po != null && entryentity_po.size() > 0) {
            for (int i = 0; i < entryentity_po.size(); i++) {
                DynamicObject entry = entryentity_po.get(i);
                if (entry == null) {
                    continue;
                }
                DynamicObject achieveTarget = entry.getDynamicObject("poachieveid");
                if (achieveTarget == null) {
                    continue;
                }
                setEntryStyle(achieveTarget, i);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The center id read here drives all filters below, so a scheme with sscid set is expected
        // before any picker opens.
        long sscid = ((DynamicObject) getModel().getValue("sscid")).getLong("id");
        // Each registered field opens a list form, so the show parameter is cast to
        // ListShowParameter for its tree and list filters.
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        if (singleSelect.contains(name)) {
            showParam.setMultiSelect(false);
        }
        // Tree filters limit the category tree on the left of the picker; list filters limit the
        // rows in the grid.
        List<QFilter> treeQFilters = showParam.getTreeFilterParameter().getQFilters();
        List<QFilter> listFilters = showParam.getListFilterParameter().getQFilters();

        QFilter listFilter = null;
        switch (name) {
            case "poachieveid":
                IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
                //考核项分类
                QFilter useOrgFilter = baseDataService.getBaseDataFilter("ssc_achieveclassify", sscid);
                QFilter groupFilter = null;
                //当前共享中心可用且已启用的指标所属分类
                QFilter achieveUseOrgFilter = baseDataService.getBaseDataFilter("ssc_achievetarget", sscid);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                DynamicObjectCollection collection = QueryServiceHelper.query("ssc_achievetarget", "group", new QFilter[]{enableFilter, achieveUseOrgFilter});
                if (collection != null && collection.size() > 0) {
                    Set<Long> group = collection.stream().map(dynamicObject -> dynamicObject.getLong("group")).collect(Collectors.toSet());
                    groupFilter = new QFilter("id", "in", group);
                }
                if (groupFilter != null) {
                    useOrgFilter.or(groupFilter);
                }
                //合并，考核项分类根据“适用组织”限制
                treeQFilters.add(useOrgFilter);
                // 限制已选的绩效目标不再重复选取
                DynamicObjectCollection entryentity_po = getModel().getEntryEntity("entryentity_po");
                // Ids of indicators already used in rows are excluded so one indicator appears
                // only once in a scheme; rows with no indicator are skipped, and the filter is
                // added only when at least one id was found.
                if (entryentity_po != null && entryentity_po.size() > 0) {
                    List<Long> selectedAchieveId = new ArrayList<>(entryentity_po.size());
                    for (int i = 0; i < entryentity_po.size(); i++) {
                        DynamicObject entry = entryentity_po.get(i);
                        DynamicObject achieve = entry.getDynamicObject("poachieveid");
                        if (achieve != null) {
                            long achieveId = entry.getDynamicObject("poachieveid").getLong("id");
                            selectedAchieveId.add(achieveId);
                        }
                    }
                    if (selectedAchieveId.size() > 0) {
                        listFilters.add(new QFilter("id", "not in", selectedAchieveId));
                    }
                }
                // 目标类型限制为0或1
                listFilters.add(new QFilter("targettype", "in", Arrays.asList("0", "1")));
                //根据考核对象过滤对应指标
                String type = (String) getModel().getValue("assessobject");
                if (StringUtils.isNotEmpty(type)) {
                    // Matches the chosen assessment object type against the indicator's own
                    // assessobject field with ftlike; when no type is chosen, no such filter is
                    // added.
                    QFilter filter = new QFilter("assessobject", "ftlike", type);
                    listFilters.add(filter);
                }
                break;
            case "userids":
                showParam.setF7Style(3);
                // 员工获取当前SSC下的所有用户
                Set<Long> userIds = QueryDataHelper.querySSCUsers(sscid);
                listFilter = new QFilter("id", "in", userIds);
                listFilters.add(listFilter);
                break;
            case "workgroups":
                //查询当前共享中心的工作组
                Set<Long> workgroupIds = QueryDataHelper.queryWorkgroupBySSC(sscid);
                QFilter idFilter = new QFilter("id", "in", workgroupIds);
                listFilters.add(idFilter);

                break;
            case "usergroup":
                //用户组按当前共享中心选取
                FormShowParameter showParameter = evt.getFormShowParameter();
                showParameter.getCustomParams().put("sscId", String.valueOf(sscid));
                showParameter.getCustomParams().put("groupOwnCtl", false);
                showParameter.getCustomParams().put("includeClassify", true);

                break;
        }
    }

    /**
     * A copied scheme may carry indicators that were since disabled or deleted; their ids are
     * collected, and if there are none the rows are left untouched.
     */
    @Override
    public void afterCopyData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Set<Long> achieveTargetIds = this.getAchieveTargetIds(model);
        if (CollectionUtils.isEmpty(achieveTargetIds)) {
            return;
        }
        setEntryAchieveTarget(model, achieveTargetIds);
    }

    /**
     * Loads the referenced indicators from cache by id, then for each row whose indicator is
     * missing from the result or has enable "0", clears the indicator, type, unit and category
     * fields together.
     */
    private void setEntryAchieveTarget(IDataModel model, Set<Long> achieveTargetIds) {
        QFilter qFilter = new QFilter("id", "in", achieveTargetIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("ssc_achievetarget", qFilter.toArray());
        DynamicObjectCollection entityPO = model.getEntryEntity("entryentity_po");
        for (int i = 0; i < entityPO.size(); i++) {
            DynamicObject dynamicObject = entityPO.get(i);
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            DynamicObject achieveTarget = dynamicObject.getDynamicObject("poachieveid");
            if (Objects.isNull(achieveTarget)) {
                continue;
            }
            long id = achieveTarget.getLong("id");
            DynamicObject object = dynamicObjectMap.get(id);
            if (Objects.isNull(object) || "0".equals(object.getString("enable"))) {
                //找不到绩效目标或绩效目标是禁用状态
                model.setValue("poachieveid", null, i);
                model.setValue("potargettype", null, i);
                model.setValue("pounitid", null, i);
                model.setValue("potargetclassify", null, i);
            }
        }
    }

    /**
     * Gathers indicator ids from all rows into a set, so an id used in several rows is loaded
     * once; rows without an indicator add nothing.
     */
    private Set<Long> getAchieveTargetIds(IDataModel model) {
        Set<Long> achievetargetIds = new HashSet<>(8);
        DynamicObjectCollection entityPO = model.getEntryEntity("entryentity_po");
        for (DynamicObject dy : entityPO) {
            DynamicObject dynamicObject = dy.getDynamicObject("poachieveid");
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            achievetargetIds.add(dynamicObject.getLong("id"));
        }
        return achievetargetIds;
    }

    /**
     * Joins the names of the selected base-data entries, each followed by ';', so two entries A
     * and B give "A;B;". An empty or missing selection returns null, which callers read as "not
     * filled".
     */
    private String getAssessName(String fieldKey) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection objects = (DynamicObjectCollection) getModel().getValue(fieldKey);
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        objects.forEach(o -> sb.append(o.getDynamicObject("fbasedataid").getString("name")).append(';'));
        return sb.toString();
    }

    /**
     * Passes only when the summed row weights equal exactly 100: 30, 30 and 40 pass, 50 and 40
     * (total 90) fail, and a scheme with no rows sums to 0 and fails.
     */
    private boolean validate(IDataModel model) {
        int percentage = countPercent(model, "entryentity_po", "poweight");
        if (percentage != 100) {
            return false;
        }
        return true;
    }

    /**
     * Adds up each row's weight as an int; an empty or missing entry gives 0.
     */
    private int countPercent(IDataModel model, String entryEntityTag, String weightTag) {
        int percent = 0;
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryEntityTag);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return percent;
        }
        for (DynamicObject entity : entryEntity) {
            percent += entity.getInt(weightTag);
        }
        return percent;
    }

    /**
     * Shows or hides the row toolbar container advcontoolbarap.
     */
    public void setHideOrShow(Boolean b) {
        IFormView view = this.getView();
        view.setVisible(b, new String[]{"advcontoolbarap"});
    }


    /**
     * 如果有权限，则设置样式为可编辑，如果没有权限，则设置样式为禁止编辑
     */
    private boolean checkPermissionAndSetStyle() {
        // Checks the current user's permission on ssc_achievescheme in the scheme's service
        // center; when sscid is empty no check runs and the method returns true.
        String appId = getView().getFormShowParameter().getAppId();
        Long userId = RequestContext.get().getCurrUserId();
        //获取服务中心
        DynamicObject createOrg = (DynamicObject) getModel().getValue("sscid");
        if (createOrg != null) {
            Long sscId = createOrg.getLong("id");
            int hasPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12", appId, "ssc_achievescheme", "0AQ3YJ2LET+U");
            // Any result other than 1 is treated as no permission: save and submit are hidden,
            // header fields and row buttons are disabled, every row's fields are locked, and false
            // is returned so initEntry skips row styles.
            if (hasPermission != 1) {
                //隐藏保存和提交按钮
                getView().setVisible(false, new String[]{"bar_save", "bar_submit"});
                //禁用表头相关的控件
                getView().setEnable(false, "name", "number", "sscid", "assessperiod", "assessobject", "userids",
                        "description", "po_add", "po_del", "po_up", "po_down");
                //禁用表体相关控件
                int rowCount = getModel().getEntryRowCount("entryentity_po");
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        getView().setEnable(false, i, "poachieveid",
                                "potargettype", "pounitid",
                                "postandard", "potarget", "poweight", "podescription");
                    }
                }
                return false;
            }
        }
        return true;
    }

}
