/*
 * Maintains the operations defined for one bill type in an entry grid and lets the user pick each
 * operation from a modal list. The bill type id and entity key come from custom parameters read
 * during initialize, with defaults of 1 and "task_billtype", so both are set before any data or
 * click event uses them. On creation, the stored operations for that bill type are loaded into
 * entry rows, and new or picked rows are stamped with the same bill type id.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public class OperationDefinitionPlugin extends AbstractBillPlugIn implements ClickListener {
    /**
     * The bill type whose operations are edited; it filters the stored records and is written into
     * every row.
     */
    private int billtypeid;

    /**
     * The entity passed to the operation picker; the literal text "null" makes the plugin show a
     * message instead of opening the picker.
     */
    private String entityKey = null;

    @Override
    public void initialize() {
        super.initialize();
        TextEdit edit = this.getControl("operationnumber");
        // 为该字段的按钮添加点击事件
        edit.addButtonClickListener(this);
        getParam();
    }

    private void getParam() {
        if (this.getView().getFormShowParameter().getCustomParam("billtypeid") != null) {
            // The custom parameter is cast to Integer, so a value of another type raises
            // ClassCastException.
            billtypeid = (Integer) this.getView().getFormShowParameter().getCustomParam("billtypeid");
        } else {
            billtypeid = 1;
        }
        if (this.getView().getFormShowParameter().getCustomParam("entityKey") != null) {
            entityKey = (String) this.getView().getFormShowParameter().getCustomParam("entityKey");
        } else {
            entityKey = "task_billtype";
        }

    }

    @Override
    public void click(final EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // 列表字段为edittext的时候支持单独点击回调处理
        if (key.equalsIgnoreCase("operationnumber")) {
            getBilloperation();
        }
    }

    // 弹出操作选择列表
    private void getBilloperation() {
        Map<String, Object> para = new HashMap<String, Object>(); // 创建map，用于存储
        para.put("formId", "task_operationlist"); // 相关参数信息，然后传递。
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para); // 创建新的窗口，静态方法包含参数信息
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A bill type without an entity is marked by the text "null", and in that case the user
        // types the operation by hand instead of picking it.
        if (entityKey.equalsIgnoreCase("null")) {
            this.getView().showMessage(
                    ResManager.loadKDString("此单据不存在实体,请手工录入。",
                            "OperationDefinitionPlugin_0", "ssc-task-formplugin", new Object[0]));
        } else {
            showParameter.setCustomParam("entityKey", entityKey);
            CloseCallBack closeCallBack = new CloseCallBack(this, "operationnumber"); // 参数为（本表单对象，回调标识信息）
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter); // 显示窗口
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The picked operation's number and name fill the current entry row, and the bill type id
        // is stamped on that same row as a string.
        if ("operationnumber".equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            Map<String, String> ret = (Map<String, String>) e.getReturnData();
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");/// 获取当前单据的index（即行数）
            IDataModel model = this.getModel();
            model.setValue("operationnumber", ret.get("operationnumber"), currentRowIndex);
            model.setValue("operationname", ret.get("operationname"), currentRowIndex);
            model.setValue("billtypeid", String.valueOf(billtypeid), currentRowIndex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection col = getData(billtypeid);
        // Each stored record gets its own row, in query order. Its "entryid" is written into the
        // row's first property, set by index 0, so the row takes the stored entry's id instead of
        // a new one.
        if (col.size() != 0) {
            for (int i = 0; i < col.size(); i++) {
                dataModel.createNewEntryRow("entryentity");
                DynamicObjectCollection collection = (DynamicObjectCollection) dataModel.getDataEntity().get("entryentity");
                // 此处要将表id的赋值
                collection.get(i).set(0, col.get(i).getItem("entryid"));
                dataModel.setValue("operationnumber", col.get(i).getItem("operationnumber"), i);
                dataModel.setValue("operationname", col.get(i).getItem("operationname"), i);
                dataModel.setValue("billtypeid", col.get(i).getItem("billtypeid"), i);
            }
        } else {

            // With no stored operations, one blank row is created with only the bill type filled
            // in.
            int rowindex = dataModel.createNewEntryRow("entryentity");
            dataModel.setValue("billtypeid", Integer.valueOf(billtypeid), rowindex);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryName = e.getEntryProp().getName();
        // Rows that the user adds later receive the bill type id at once, matching the loaded and
        // picked rows.
        if ("entryentity".equalsIgnoreCase(entryName)) {
            IDataModel model = this.getModel();
            model.setValue("billtypeid", String.valueOf(billtypeid), e.getInsertRow());
        }
    }

    private DynamicObjectCollection getData(final int param) {
        DynamicObjectCollection collection1 = null;
        ORM orm = ORM.create();
        // Records are filtered by bill type id. The data set is converted to "task_operation"
        // objects and then closed by try-with-resources.
        QFilter filter = new QFilter("billtypeid", "=", param);
        QFilter[] filters = {filter};
        try (DataSet dataset = orm
                .queryDataSet("operation",
                "task_operationbase", "operationnumber,operationname,billtypeid,id,entryid",
                filters)) {
            collection1 = ORMUtil.toDynamicObjectCollection(dataset,
                    "task_operation");
        }

        return collection1;
    }
}
