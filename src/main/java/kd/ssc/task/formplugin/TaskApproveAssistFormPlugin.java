/*
 * Backs an approval-assist panel that shows manual check points, approval records and
 * shared-operation records for one task's bill. afterCreateNewData fills the check-point card
 * entry and loads both record areas. afterBindData then builds anchor navigation from page-cache
 * hide flags and makes the panel read-only for admin or completed views. The row checkboxes and
 * the select-all box stay in step through propertyChanged, entryRowClick and checkBoxFieldChanged.
 * A one-shot "checkPass" page-cache flag stops a row click from toggling a checkbox that has just
 * been changed directly, and click handlers collapse or expand three sections or open a modal list
 * of the bill's state changes.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;

/**
 * @func 审批协助工作台界面
 */
public class TaskApproveAssistFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Key of the panel holding the check points: it is disabled in read-only views, refreshed
     * after every checkbox change and used as an anchor target.
     */
    private static final String FLE_CHECK_POINT = "checkpointpanelap";

    /**
     * 人工审核项-选择框
     */
    public static final String ENTITY_CHECK_POINT = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // afterBindData and setAuditRecord both cast the pauserecordap control to ApprovalRecord.
        ControlTypes.register(ApprovalRecord.class);
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject evt) {
        String poolTypeMyTask = (String) this.getView().getFormShowParameter().getCustomParam("pooltype-mytask");

        // Row clicks toggle checkboxes only when "pooltype-mytask" is present and not "2"; in any
        // other case only the checkbox itself changes the value.
        if (StringUtils.isNotEmpty(poolTypeMyTask) && !"2".equals(poolTypeMyTask)) {
            AbstractGrid taskBill = this.getView().getControl(ENTITY_CHECK_POINT);
            taskBill.addRowClickListener(this);
        }

        // All seven keys are handled in click().
        this.addClickListeners(new String[]{"collapsevector", "expandvector", "collapsevector1", "expandvector1", "collapsevector2", "expandvector2", "listshowlabel"});
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        //页面缓存中无 billID 时才初始化
        if (getPageCache().get("billID") == null) {
            final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            final String billId = (String) formShowParameter.getCustomParam("billid");
            final Long taskid = (Long) formShowParameter.getCustomParam("taskid");
            final Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
            final Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
            String pooltype = (String) formShowParameter.getCustomParam("pooltype");
            // The cast unboxes to a primitive, so isHist must be supplied or a
            // NullPointerException is thrown.
            final boolean isHist = (boolean) formShowParameter.getCustomParam("isHist");
            //设置审核点
            this.setArtiCheckPoint(taskid, billTypeId, pooltype, tasktypeid, billId);
            //设置审核记录
            this.setAuditRecord(taskid, billTypeId, isHist, billId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.intAnchorControl();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String fromPage = (String) showParam.getCustomParam("from");
        String pooltype = (String) showParam.getCustomParam("pooltype");
        // The check points are read-only when opened from the admin page or for a completed task
        // pool.
        if ("admin".equals(fromPage) || TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            this.getView().setEnable(false, new String[]{FLE_CHECK_POINT});
        }
        List<IApprovalRecordGroup> approvalRecordGroups = ((ApprovalRecord) this.getControl("pauserecordap")).getArData();
        // The link to the full state-change list is shown only when setAuditRecord loaded at least
        // one operation record into pauserecordap.
        if (CollectionUtils.isEmpty(approvalRecordGroups)) {
            this.getView().setVisible(false, new String[]{"listshowlabel"});
        } else {
            this.getView().setVisible(true, new String[]{"listshowlabel"});
        }
    }

    @Override
    public void entryRowClick(RowClickEvent event) {
        // Only clicks on the check-point card entry are handled.
        if (event.getSource() instanceof CardEntry && ((CardEntry) event.getSource()).getKey().equals(ENTITY_CHECK_POINT)) {
            //勾选框本身已触发变更时不再切换
            int row = event.getRow();
            IPageCache pageCache = getView().getPageCache();
            // After propertyChanged has just processed this row's checkbox, checkPass is "true"
            // and the click must not toggle it back. Otherwise the row is toggled in init mode,
            // the entry is refreshed and select-all is recomputed directly.
            if (!"true".equals(pageCache.get("checkPass"))) {
                IDataModel model = this.getModel();
                // The negation unboxes this value, so a null checkbox value throws.
                Boolean checkboxfieldValue = (Boolean) model.getValue("checkboxfield", row);
                model.beginInit();
                model.setValue("checkboxfield", !checkboxfieldValue, row);
                model.endInit();
                this.getView().updateView(ENTITY_CHECK_POINT);
                checkBoxFieldChanged(!checkboxfieldValue);
            }
            // The flag is cleared on both paths, so it only ever affects the row click that
            // follows.
            pageCache.remove("checkPass");
        }
    }

    @Override
    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String fieldKey = control.getKey();
        // Each collapse/expand pair hides or shows its section and swaps the two icons. The three
        // pairs are independent, so only the pair matching the clicked key acts.
        if ("collapsevector".equalsIgnoreCase(fieldKey)) {
            this.getView().setVisible(false, new String[]{"collapsevector", ENTITY_CHECK_POINT});
            this.getView().setVisible(true, new String[]{"expandvector"});
        } else if ("expandvector".equalsIgnoreCase(fieldKey)) {
            this.getView().setVisible(true, new String[]{"collapsevector", ENTITY_CHECK_POINT});
            this.getView().setVisible(false, new String[]{"expandvector"});
        }
        if ("collapsevector1".equalsIgnoreCase(fieldKey)) {
            this.getView().setVisible(false, new String[]{"collapsevector1", "approvalrecordtabpage"});
            this.getView().setVisible(true, new String[]{"expandvector1"});
        } else if ("expandvector1".equalsIgnoreCase(fieldKey)) {
            this.getView().setVisible(true, new String[]{"collapsevector1", "approvalrecordtabpage"});
            this.getView().setVisible(false, new String[]{"expandvector1"});
        }
        if ("collapsevector2".equalsIgnoreCase(fieldKey)) {
            this.getView().setVisible(false, new String[]{"collapsevector2", "pauserecordpanel"});
            this.getView().setVisible(true, new String[]{"expandvector2"});
        } else if ("expandvector2".equalsIgnoreCase(fieldKey)) {
            this.getView().setVisible(true, new String[]{"collapsevector2", "pauserecordpanel"});
            this.getView().setVisible(false, new String[]{"expandvector2"});
        }
        // Opens task_statechangesbybill as a modal, passing this form's "billid" parameter as
        // "billId".
        if ("listshowlabel".equals(fieldKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            final String billId = (String) formShowParameter.getCustomParam("billid");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_statechangesbybill");
            showParameter.setCustomParam("billId", billId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 选择框状态变更
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {

        String name = e.getProperty().getName();

        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read; for select-all its value is copied to every row.
        ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        if ("checkboxfield".equals(name)) {
            //标记本次勾选已处理，供行点击事件跳过切换
            getView().getPageCache().put("checkPass", "true");
            // Recomputes select-all from the new value.
            checkBoxFieldChanged((Boolean) newValue);
        } else if ("checkboxall".equalsIgnoreCase(name)) {
            //全选，设置条目全选
            int rowCnt = getModel().getEntryRowCount(ENTITY_CHECK_POINT);
            // The per-row writes are made in init mode, and the panel is refreshed explicitly
            // afterwards.
            getModel().beginInit();
            for (int i = 0; i < rowCnt; i++) {
                this.getModel().setValue("checkboxfield", newValue, i);
            }
            getModel().endInit();
            this.getView().updateView(FLE_CHECK_POINT);
        }
    }

    /**
     * 初始化锚点控件
     */
    private void intAnchorControl() {
        // Anchors are added in a fixed order: smart audit, big data and check points, each unless
        // its page-cache hide flag is exactly "true" (an absent flag keeps the item), followed
        // always by approval records and shared operation records.
        final AnchorControl anchorCtl = (AnchorControl) this.getView().getControl("anchorcontrolap");
        anchorCtl.setHighlight(true);
        final List<AnchorItems> anchorItems = new ArrayList<>();

        String hide1 = this.getView().getPageCache().get("hide-smartaudit");
        if (!"true".equals(hide1)) {
            String title1 = ResManager.loadKDString("智审建议", "TaskApproveAssistFormPlugin_1", "ssc-task-formplugin");
            anchorItems.add(new AnchorItems("flex_smartaudit", title1, new ArrayList<>()));
        }
        
        hide1 = this.getView().getPageCache().get("hide-bigdata");
        if (!"true".equals(hide1)) {
            String title1 = ResManager.loadKDString("大数据分析", "TaskApproveAssistFormPlugin_11", "ssc-task-formplugin");
            anchorItems.add(new AnchorItems("flex_bigdata", title1, new ArrayList<>()));
        }

        // setArtiCheckPoint sets this flag during afterCreateNewData, which runs before
        // afterBindData builds the anchors.
        String hide2 = this.getView().getPageCache().get("hide-checkpointpanelap");
        if (!"true".equals(hide2)) {
            String title2 = ResManager.loadKDString("人工检查项", "TaskApproveAssistFormPlugin_2", "ssc-task-formplugin");
            anchorItems.add(new AnchorItems(FLE_CHECK_POINT, title2, new ArrayList<>()));
        }

        String title3 = ResManager.loadKDString("审批记录", "TaskApproveAssistFormPlugin_3", "ssc-task-formplugin");
        anchorItems.add(new AnchorItems("flex_approval", title3, new ArrayList<>()));

        String title4 = ResManager.loadKDString("共享操作记录", "TaskApproveAssistFormPlugin_4", "ssc-task-formplugin");
        anchorItems.add(new AnchorItems("flex_pending", title4, new ArrayList<>()));

        anchorCtl.addItems(anchorItems);
    }

    /**
     * 设置审核点
     */
    private void setArtiCheckPoint(final Long taskid, final Long billTypeId, final String pooltype, final Long tasktypeid, final Object billId) {
        // 已存在审核点单据体数据
        final QFilter filter = new QFilter("taskid", "=", String.valueOf(taskid));
        // Check-point states already saved for this task take priority; iscontented holds the
        // saved checked state.
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord", "articheckpoint as articheckpointid,articheckpoint.name as articheckpointname,iscontented as articheckpointselected", new QFilter[]{filter});
        if (articheckpointrecords == null || articheckpointrecords.size() == 0) {
            // A completed task with nothing saved hides the panel instead of loading the
            // configured check points.
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
                getView().setVisible(false, new String[]{FLE_CHECK_POINT});
                //记录隐藏状态，供锚点控件使用
                getPageCache().put("hide-checkpointpanelap", "true");
                return;
            }
            // 审核点
            articheckpointrecords = ArtiCheckPointUtil.getArtiCheckPointByBillTypeId(billTypeId, String.valueOf(tasktypeid),
                    billId);
            //审核点为空,审核点区域不显示
            if (articheckpointrecords == null) {
                getView().setVisible(false, new String[]{FLE_CHECK_POINT});
                //记录隐藏状态，供锚点控件使用
                getPageCache().put("hide-checkpointpanelap", "true");
                return;
            }
        }
        // A non-null but empty collection still reaches this point: no rows are created, the panel
        // stays visible, and checkBoxFieldChanged(true) sets select-all to true because no row is
        // unchecked.
        final TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < articheckpointrecords.size(); i++) {
            final DynamicObject articheckpointrecord = articheckpointrecords.get(i);
            // Rows from the saved records and from the configured fallback are both read through
            // the aliases articheckpointid, articheckpointselected and articheckpointname.
            vs.set("articheckpointid", articheckpointrecord.getString("articheckpointid"), i);
            vs.set("checkboxfield", articheckpointrecord.getString("articheckpointselected"), i);
            vs.set("articheckpointname", articheckpointrecord.getString("articheckpointname"), i);
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        // Sets select-all from the states just loaded. For example, three rows with one unchecked
        // give false.
        checkBoxFieldChanged(true);
    }

    /**
     * Keeps select-all consistent with the rows. false clears it at once; true scans every row and
     * sets it only if all are checked, so rows [true, true, false] give false. The write happens
     * in init mode, and the panel is then refreshed.
     */
    private void checkBoxFieldChanged(Boolean checkBox) {
        //设置选择框状态变更
        this.getModel().beginInit();
        if (checkBox) {
            // 校验是否全勾选
            int rowCnt = getModel().getEntryRowCount(ENTITY_CHECK_POINT);
            boolean checkAll = true;
            for (int i = 0; i < rowCnt; i++) {
                // Unboxes each row value, so a null checkbox value throws.
                if (!(boolean) this.getModel().getValue("checkboxfield", i)) {
                    checkAll = false;
                    break;
                }
            }
            this.getModel().setValue("checkboxall", checkAll);
        } else {
            this.getModel().setValue("checkboxall", false);
        }
        this.getModel().endInit();
        this.getView().updateView(FLE_CHECK_POINT);
    }

    /**
     * 设置审核记录
     */
    private void setAuditRecord(final Long taskid, final Long billTypeId, final boolean isHist, String billId) {
        // Opens the approval-record form that TaskApproveUtil builds from the task, bill type and
        // history flag.
        FormShowParameter parameEdit = TaskApproveUtil.setAuditRecord(taskid, billTypeId, isHist);
        this.getView().showForm(parameEdit);
        // The bill's operation records go into pauserecordap, the control afterBindData checks
        // when deciding whether to show the state-change link.
        List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setOperatingRecordTop5(billId);
        Map<String, Object> params = new HashMap<>(1);
        params.put("isPC", "true");
        ((ApprovalRecord) this.getControl("pauserecordap")).setParameters(params);
        ((ApprovalRecord) this.getControl("pauserecordap")).setArData(approvalRecordGroups);
    }
}
