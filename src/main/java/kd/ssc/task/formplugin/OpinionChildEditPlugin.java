/*
 * Pre-fills and edits the "dimensionentry" rows of an opinion child record, using the "tasktype"
 * and "billtype" custom parameters the form was opened with. On new data, afterCreateNewData calls
 * createNewEntryData, which queries task_dealopinions_child rows matching both values through
 * getEntryInfo and copies them into entry rows through initEntryDefaultData. Clicking
 * influencefactor runs getBindBillTree, which reads the bill bound to the bill type through
 * getBillTypeBindBill and opens task_proptree modally with a close callback. closedCallBack then
 * writes the returned key and alias into the current entry row, so the click and the callback are
 * tied by the action id "getBindBillTree".
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Acts as a bill plugin and as its own click listener, so the influencefactor control reports
 * clicks back to click().
 */
public class OpinionChildEditPlugin extends AbstractBillPlugIn implements ClickListener {

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration click() is never called for influencefactor and the property
        // tree cannot be opened.
        this.addClickListeners("influencefactor");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // The key is compared ignoring case, and clicks from any other control fall through with
        // no effect.
        if (key.equalsIgnoreCase("influencefactor")) {
            getBindBillTree();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel dataModel = getModel();
        // Defaults are filled when the record is created, so a new record starts with the copied
        // rows rather than an empty entry.
        this.createNewEntryData(dataModel);
    }

    /**
     * 新增默认行数据： 所属类型、单据类型、纬度、基准评判意见
     *
     * @param dataModel 数据模型
     */
    protected void createNewEntryData(IDataModel dataModel) {

        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Both values are cast to String and are used as query filter values and written to the
        // header fields; a missing parameter becomes null in both places.
        String tasktype = (String) customParams.get("tasktype");//所属类型
        String billtype = (String) customParams.get("billtype");//单据类型

        // Rows are created in one batch before any value is set, because initEntryDefaultData
        // writes by row index; for example 3 returned rows give entry rows 0, 1 and 2.
        DynamicObjectCollection entryInfo = this.getEntryInfo(tasktype, billtype);
        //如果有默认数据
        if (entryInfo.size() >= 1) {
            //设置分录默认行数
            dataModel.batchCreateNewEntryRow("dimensionentry", entryInfo.size());
            this.initEntryDefaultData(dataModel, entryInfo, tasktype, billtype);
        }
    }

    /**
     * 获取分录默认数据
     *
     * @param tasktype 所属类型
     * @param billtype 单据类型
     * @return 分录默认数据
     */
    private DynamicObjectCollection getEntryInfo(String tasktype, String billtype) {

        ORM orm = ORM.create();
        QFilter tasktypeFilter = new QFilter("tasktype", "=", tasktype);
        QFilter billtypeFilter = new QFilter("billtype", "=", billtype);
        // The aliases become the column names of the plain collection, which is why
        // initEntryDefaultData reads "distimsions" and "dealopinion" by those names.
        String selectFields = "id,dimensionentry.id entryid,dimensionentry.distimsions distimsions," +
                "dimensionentry.dealopinion dealopinion,influencefactor";
        // The dataset is closed by try-with-resources once it has been converted, so callers only
        // get the plain collection.
        try (DataSet dataset = orm.queryDataSet("tk.CoefficientsChildEditPlugin.getEntryInfo", "task_dealopinions_child", selectFields,
                new QFilter[]{tasktypeFilter, billtypeFilter})) {
            //返回dynamicObjectCollection类型，而不是dataset类型
            return orm.toPlainDynamicObjectCollection(dataset);
        }
    }


    /**
     * 初始化分录默认数据
     *
     * @param dataModel  数据模型
     * @param entryInfo  分录默认数据
     * @param tasktype   所属类型
     * @param billtype   单据类型
     */
    protected void initEntryDefaultData(IDataModel dataModel, DynamicObjectCollection entryInfo, String tasktype,
                                        String billtype) {

        // Source row i fills entry row i; the header tasktype and billtype are written again on
        // each pass with the same values.
        for (int i = 0; i < entryInfo.size(); i++) {

            DynamicObject entryInfoOne = entryInfo.get(i);
            dataModel.setValue("tasktype", tasktype);
            dataModel.setValue("billtype", billtype);
            dataModel.setValue("distimsions", entryInfoOne.getString("distimsions"), i);
            dataModel.setValue("dealopinion", entryInfoOne.getString("dealopinion"), i);
        }
    }

    /**
     * Opens the property tree of the bill bound to the current bill type, or shows a message when
     * the bound bill number or name is missing.
     */
    private void getBindBillTree() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String billtype = (String) customParams.get("billtype");
        ArrayList<HashMap> billInfo = getBillTypeBindBill(billtype);
        // Only the first row of the lookup is used.
        HashMap billInfoRow = billInfo.get(0);
        String entityKey = (String) billInfoRow.get("bindnumber");
        String entityName = (String) billInfoRow.get("bindname");

        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("task_billtypeconditons");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        //非空判断 - 如果是空 则不显示第二个弹窗
        if (entityKey != null && !entityKey.equalsIgnoreCase(" ") && !entityKey.equalsIgnoreCase("null")) {
            // Reached only when the bind number is non-null and is neither a single space nor the
            // text "null" in any case; a null name then stops with a message and no form is shown.
            if (entityName == null) {
                this.getView().showMessage(ResManager.loadKDString("请先录入名称。", "OpinionChildEditPlugin_1", "ssc-task-formplugin", new Object[0]));
            } else {
                // The form id is replaced here, so task_proptree is the form actually shown,
                // receiving entityKey and entityName as custom parameters.
                billShowParameter.setFormId("task_proptree");
                billShowParameter.setCustomParam("entityKey", entityKey);
                billShowParameter.setCustomParam("entityName", entityName);
                CloseCallBack closeCallBack = null;
                // This action id must match the check in closedCallBack, or the returned values
                // are never written.
                closeCallBack = new CloseCallBack(this, "getBindBillTree");
                billShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(billShowParameter);
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("请选择要绑定的单据。", "OpinionChildEditPlugin_0", "ssc-task-formplugin",
                    new Object[0]));
        }
    }

    /**
     * Builds one map per returned row with the string keys bindid, bindnumber and bindname.
     */
    private ArrayList<HashMap> getBillTypeBindBill(String billtype) {
        ArrayList<HashMap> dataList = new ArrayList<HashMap>();

        ORM orm = ORM.create();
        QFilter f = new QFilter("id", "=", billtype);
        String selectFields = "id,bindbill.id bindid,bindbill.number bindnumber,bindbill.name bindname";

        try (DataSet dataset = orm.queryDataSet("tk.InputCoeficientsEditPlugin.getBillTypeBindBill", "task_taskbill", selectFields,
                new QFilter[]{f})) {
            for (Row row : dataset) {
                // The capacity of 8 covers the three keys put into each map.
                HashMap<String,String> dataMap = new HashMap<String, String>(8); // 初始值个数
                dataMap.put("bindid", row.getString("bindid"));
                dataMap.put("bindnumber", row.getString("bindnumber"));
                dataMap.put("bindname", row.getString("bindname"));
                dataList.add(dataMap);
            }

        }

        return dataList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IDataModel model = this.getModel();

        // Callbacks with another action id, or closing the tree without return data, leave the
        // model unchanged.
        if ("getBindBillTree".equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            Map<String, String> ret = (Map<String, String>) e.getReturnData();
            // The values go into the current row of dimensionentry.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dimensionentry");
            // The tree's "key" goes to bindbillnumber and its "alias" replaces distimsions in the
            // same row.
            model.setValue("bindbillnumber", ret.get("key"), currentRowIndex);
            model.setValue("distimsions", ret.get("alias"), currentRowIndex);

        }
    }

}
