/*
 * Backs a popup that edits a fixed set of field properties and hands them back to the form that
 * opened it. When new data is created, the JSON string passed in the "fieldValue" custom parameter
 * is unpacked into the model, one value per entry of BillManageConstant.FIELD_PROPERTIES. Clicking
 * OK validates the length, merges the edited values back into that same JSON and returns it to the
 * parent before closing the popup.
 */
package kd.ssc.task.formplugin.workbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.ssc.workbill.constant.BillManageConstant;

public class TextFieldPopFormPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        // Registering the OK button here is what routes its clicks to click below.
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        FormShowParameter param = getView().getFormShowParameter();
        String fieldJson = (String)param.getCustomParam("fieldValue");
        // With no incoming JSON the fields keep the values the model was created with.
        if (StringUtils.isEmpty(fieldJson)){
            return;
        }
        JSONObject jsonObject = JSON.parseObject(fieldJson);
        for (Object[] properties : BillManageConstant.FIELD_PROPERTIES) {
            // The first element of each FIELD_PROPERTIES entry serves as both the JSON key and the
            // model field key; a key missing from the JSON passes null for that field.
            model.setValue((String)properties[0], jsonObject.get(properties[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        // Lower-casing with an English locale lets the comparison with "btnok" ignore case without
        // depending on the server locale.
        String key = ((Control)evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        if(BTN_OK.equals(key)){
            returnData();
        }
    }

    /**
     * 将数据返回给父页面
     */
    private void returnData() {
        if (checkFieldProperties()) {
            return;
        }
        IDataModel model = getModel();
        FormShowParameter param = getView().getFormShowParameter();
        String fieldJson = (String)param.getCustomParam("fieldValue");
        // Starting from the parent's JSON rather than an empty object keeps any keys outside
        // FIELD_PROPERTIES, so they go back unchanged.
        JSONObject jsonObject = StringUtils.isEmpty(fieldJson) ? new JSONObject() : JSON.parseObject(fieldJson);

        DynamicObject dataEntity = model.getDataEntity();
        for (Object[] properties : BillManageConstant.FIELD_PROPERTIES) {
            jsonObject.put((String)properties[0], dataEntity.get((String)properties[0]));
        }
        getView().returnDataToParent(jsonObject);
        getView().close();
    }

    /**
     * 校验字段长度
     * @return 出错返回true
     */
    private boolean checkFieldProperties(){
        boolean bError = false;
        int textLength = getModel().getDataEntity().getInt("maxLength");
        // Only a value below 1 is rejected here, for example 0; on error the popup stays open and
        // nothing is returned.
        if(textLength < 1){
            getView().showErrorNotification(
                    ResManager.loadKDString("“长度”不在1至2000范围内，请重新输入。","WorkBillDefineFormPlugin_11",
                            "ssc-task-formplugin", new Object[0]));
            bError = true;
        }
        return bError;
    }
}
