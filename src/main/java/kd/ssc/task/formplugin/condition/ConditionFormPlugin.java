/*
 * Backs the condition bill form. On load and on copy, the stored condition JSON in
 * conditionjson_tag is rendered into readable text in conditionshow. Clicking conditionshow opens
 * the ssc_condition_edit modal with that JSON, and the modal's return data writes the description
 * and JSON back. Clearing conditionshow clears both stored condition fields, so the text and the
 * data stay together.
 */
package kd.ssc.task.formplugin.condition;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.ssc.task.business.condition.ConditionFilterHelper;

/**
 * 功能: 条件引用-表单Form实现<br>
 */
public class ConditionFormPlugin extends AbstractBillPlugIn {

	/**
	 * Action id that ties the edit modal's close callback to the handling in closedCallBack.
	 */
	private static final String CB_CONDITION_EDIT = "condition_edit";

	@Override
	public void registerListener(EventObject e) {

		addClickListeners(new String[] { "conditionshow" });
	}

	@Override
	public void afterLoadData(EventObject e) {

		this.initData();
		// initData writes conditionshow, which would otherwise mark a freshly loaded bill as
		// modified.
		getModel().setDataChanged(false);

		String enable = (String)getModel().getValue("enable");
		// 禁用的数据 详情页不可编辑
		if ("0".equals(enable)) {
			// An enable value of "0" locks the content panel, so disabled conditions are read-only
			// in the detail view.
			this.getView().setEnable(Boolean.FALSE, "conentpanel");
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		// 复制新增
		this.initData();
	}

	private void initData() {

		IDataModel model = this.getModel();
        String conditionJsonTag = (String)model.getValue("conditionjson_tag");

        // With no stored JSON, nothing is rebuilt and conditionshow keeps its value; otherwise the
        // JSON is parsed as a FilterCondition and rendered to text against the field entity type
        // from ConditionFilterHelper.
        if (StringUtils.isNotEmpty(conditionJsonTag)) {
            FilterCondition filterCondition =
                SerializationUtils.fromJsonString(conditionJsonTag, FilterCondition.class);
            MainEntityType entityType = ConditionFilterHelper.buildConFieldEntityType();
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition, false);
            filterBuilder.buildFilter(false);
            model.setValue("conditionshow", filterBuilder.getFilterString());
        }
	}

	@Override
	public void afterBindData(EventObject e) {

        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (opStatus.equals(OperationStatus.EDIT)) {
            // 编号字段不允许编辑
            this.getView().setEnable(Boolean.FALSE, "number");
        }
	}

	@Override
	public void click(EventObject evt) {

		String key = ((Control)evt.getSource()).getKey();
		if ("conditionshow".equals(key)) {
			this.showConditionForm();
		}
	}

	private void showConditionForm() {

		IDataModel model = this.getModel();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("ssc_condition_edit");
		formShowParameter.setCustomParam("conditionJson", model.getValue("conditionjson_tag"));

		Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
		// Only a saved bill has a positive primary key, so a new bill opens the editor without
		// conditionId.
		if (pkValue > 0) {
			formShowParameter.setCustomParam("conditionId", pkValue);
		}

		CloseCallBack closeCallBack = new CloseCallBack(this, CB_CONDITION_EDIT);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Null return data, such as when the modal closes without returning anything, leaves the
		// bill unchanged.
		if (returnData == null) {
			return;
		}

		if (CB_CONDITION_EDIT.equals(actionId)) {
			Map<String, Object> map = (Map<String, Object>)returnData;
			String conditionDesc = (String)map.get("desc");
			String conditionJson = (String)map.get("conditionJson");
			// The description goes into both conditionshow and conditionjson, and the raw JSON
			// goes into conditionjson_tag.
			this.getModel().setValue("conditionshow", conditionDesc);
			this.getModel().setValue("conditionjson", conditionDesc);
			this.getModel().setValue("conditionjson_tag", conditionJson);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		IDataModel dataModel = this.getModel();
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is inspected.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();

		// 条件描述置空时，条件数据也置空
		if ("conditionshow".equals(propName) && StringUtils.isEmpty((String)newValue)) {
			dataModel.setValue("conditionjson", null);
			dataModel.setValue("conditionjson_tag", null);
        }
	}
}
