/*
 * Runs a trial calculation of one performance indicator for a single assessment object and date
 * range, showing the result in "actualvalue". The indicator id and default organization come from
 * custom parameters of the opening form, and "baseData_item" limits which assessment-object types
 * appear in the combo. The F7 selectors for organization and assessment object are filtered by the
 * indicator's control scope or by the chosen organization. Pressing btnok runs trial, which checks
 * the inputs, stretches the end date to the end of its day and hands everything to
 * ComputeOverride4Trial.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.task.business.achieve.helper.QueryDataHelper;
import kd.ssc.task.business.achieve.indicator.ComputeOverride4Trial;

/**
 * 类描述：绩效指标试算表单插件
 */
public class AchieveTrialFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		BasedataEdit assessObj = (BasedataEdit) this.getControl("assessobj");
		assessObj.addBeforeF7SelectListener(this);
		BasedataEdit orgField = (BasedataEdit) this.getControl("orgfield");
		orgField.addBeforeF7SelectListener(this);
		this.addClickListeners("btnok");
	}

	@Override
	public void beforeBindData(EventObject e) {
		IDataModel model = getModel();
		FormShowParameter fsp = this.getView().getFormShowParameter();

		// 设置日期控件允许的最大日期为当前时间
		DateRangeEdit headFieldEdit = (DateRangeEdit) this.getView().getControl("assessrange");
		// The assessment range cannot be set later than the moment the form loads.
		headFieldEdit.setMaxDate(new Date());

		// Without the "baseData_item" parameter, the type combo keeps all its items and neither
		// the type nor the organization gets a default.
		String itemStr = (String) fsp.getCustomParam("baseData_item");
		if (StringUtils.isEmpty (itemStr)) {
			return;
		}

		List<String> customItems = Arrays.asList (itemStr.split(","));

		// 考核对象类型的下拉项
		ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit)this.getControl("assessobjtype");
		ItemClassTypeProp prop = (ItemClassTypeProp) selectDimTypeFields.getProperty();
		List<ValueMapItem> comboItems = prop.getComboItems();
		List<ComboItem> items = new ArrayList<>(3);
		// Keeps the property's own item order, filtered to the listed values; e.g.
		// "bos_user,task_workgroup" leaves only those two types. At least one listed value must
		// match, since the first kept item becomes the default.
		for(ValueMapItem valueMapItem : comboItems){
			String value = valueMapItem.getValue();
			if(customItems.contains(value)){
				ComboItem item = new ComboItem();
				item.setValue(value);
				item.setCaption(valueMapItem.getName());
				items.add(item);
			}
		}
		selectDimTypeFields.setComboItems(items);

		// 下拉项设置默认值
		String defValue = items.get(0).getValue();
		model.setValue("assessobjtype", defValue);
		// The organization defaults to the "mainOrg" parameter, or 0 when it is absent, which the
		// checks below treat as no organization.
		model.setValue("orgfield", this.getDefOrgId());
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		BasedataEdit baseData = (BasedataEdit)beforeF7SelectEvent.getSource();
		String key = baseData.getKey();
		Long indicatorId = getIndicatorId();
		ListShowParameter lsp = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> listFilters = lsp.getListFilterParameter().getQFilters();
		if("assessobj".equals(key)){
			doAssessObjBeforeF7(beforeF7SelectEvent, indicatorId, lsp, listFilters);
		}else if("orgfield".equals(key)){
			// 限定组织是指标控制组织
			Set<Long> orgIds = QueryDataHelper.queryIndicatorCtrlOrgSet(indicatorId);
			// Organization choices are limited to the indicator's control organizations; a null
			// set adds no limit.
			if(orgIds != null){
				QFilter listFilter = new QFilter("id", "in", orgIds);
				listFilters.add(listFilter);
			}
		}
	}

	private void doAssessObjBeforeF7(BeforeF7SelectEvent beforeF7SelectEvent, Long indicatorId, ListShowParameter lsp,
			List<QFilter> listFilters) {
		IDataModel model = getModel();
		String assessObjType =(String) model.getValue("assessobjtype");
		Long orgId = (Long) model.getValue("orgfield_id");

		// Both null and 0 mean no organization has been chosen.
		boolean sscIsEmpty = (orgId == null || orgId == 0);

		// Users and work groups come from the indicator's control scope when no organization is
		// chosen, otherwise from the chosen shared-service center; for users the filter is added
		// even if the set is null, for work groups a null set adds no filter.
		if("bos_user".equals(assessObjType)){ // 人员
			lsp.setF7Style(3);
			Set<Long> userIds;
			if(sscIsEmpty){
				// 未选择业务单元，限定人员是指标控制组织的人员
				userIds = QueryDataHelper.queryIndicatorCtrlUserSet(indicatorId);
			}else{
				// 所选共享中心下的人员
				userIds = QueryDataHelper.querySSCUsers(orgId);
			}
			QFilter listFilter = new QFilter("id", "in", userIds);
			listFilters.add(listFilter);
		}else if("task_workgroup".equals(assessObjType)){// 工作组
			Set<Long> workgroupIds;
			if(sscIsEmpty){
				// 未选择业务单元，限定工作组是指标控制组织的工作组
				workgroupIds = QueryDataHelper.queryIndicatorCtrlWorkgroupSet(indicatorId);
			}else{
				// 所选共享中心下的工作组
				workgroupIds = QueryDataHelper.queryWorkgroupBySSC(orgId);
			}
			if(workgroupIds == null) return;
			QFilter listFilter = new QFilter("id", "in", workgroupIds);
			listFilters.add(listFilter);
		}else if("task_usergroup".equals(assessObjType)){// 人员组
			// User groups need an organization, which is passed to the selection form as custom
			// parameters in place of an id filter; types not handled here, such as organizations,
			// get no extra filter.
			if(sscIsEmpty){
				this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心。", "AchieveTrialFormPlugin_2", "ssc-task-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			}else{
				FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
				showParameter.getCustomParams().put("sscId", orgId.toString());
				showParameter.getCustomParams().put("groupOwnCtl", false);
				showParameter.getCustomParams().put("includeClassify", true);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("btnok".equals(key))
			this.trial();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = getModel();
		// Only the first change in the set is looked at.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		String changeProperty = e.getProperty().getName();

		// Assessment-object choices depend on the organization, so a new non-empty organization
		// clears the old object; clearing the organization keeps it.
		if ("orgfield".equals(changeProperty) && !ObjectUtils.isEmpty(newValue)) {
			// 切换业务单元时清空考核对象
			model.setValue("assessobj", null);
		}
	}

	/*
	 * 默认业务组织
	 */
	private long getDefOrgId() {

		FormShowParameter fsp = this.getView().getFormShowParameter();
		String mainOrg = (String)fsp.getCustomParam("mainOrg");
		if(StringUtils.isEmpty(mainOrg)){
			return 0l;
		}
		// A non-numeric "mainOrg" makes parseLong throw NumberFormatException.
		return Long.parseLong(mainOrg);
	}
	/**
	 * 获取绩效指标ID
	 */
	private long getIndicatorId() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String indicator = (String)fsp.getCustomParam("indicator");
		if(StringUtils.isEmpty(indicator)){
			return 0l;
		}
		return Long.parseLong(indicator);
	}

	private void trial(){
		IDataModel model = getModel();
		IFormView view = getView();

		AssessTypeEnum assessObjType = this.getAssessType();
		// An unknown type, a missing object or organization, or a missing date ends the trial
		// silently with no message.
		if(assessObjType == null) return;

		Long sscId = (Long) model.getValue("orgfield_id");
		Long assessObjId;
		boolean sscIsEmpty = (sscId == null || sscId == 0);

		Long mainOrgId;
		// For an organization assessment the object is the organization itself and no main
		// organization is passed; for other types the organization, if any, becomes the main
		// organization.
		if(AssessTypeEnum.SSC_ORG == assessObjType){
			if(sscIsEmpty) return;
			mainOrgId = null;
			assessObjId = sscId;
		}else{
			DynamicObject assessObj = (DynamicObject) model.getValue("assessobj");
			if(assessObj == null) return;

			mainOrgId = sscIsEmpty ? null : sscId;
			assessObjId = assessObj.getLong("id");
		}


		Date startDate = (Date) model.getValue("startdate");
		Date endDate = (Date) model.getValue("enddate");
		if(startDate == null || endDate == null) return;

		// 结束日期取当天的23:59:59，使当天的数据都计入
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endDate);
		// Hour, minute and second are moved to 23:59:59 of the same day, so an end date at
		// midnight still counts that whole day.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		endDate = calendar.getTime();

		try{
			ComputeOverride4Trial actualCompute = new ComputeOverride4Trial(mainOrgId, this.getIndicatorId(), startDate, endDate);
			Map<Long, BigDecimal> indicatorActualValue = actualCompute.batchComputeIndicatorActualValue(assessObjType.getValue(), Collections.singleton(assessObjId));
			// The result is looked up by the single object id; if the map has no entry for it,
			// "actualvalue" is set to null.
			model.setValue("actualvalue",indicatorActualValue.get(assessObjId));

			view.showSuccessNotification(ResManager.loadKDString("指标试算成功。", "AchieveTrialFormPlugin_1", "ssc-task-formplugin", new Object[0]));
		}catch(Exception ex){
			// Any failure in the calculation is shown as a message holding the exception text
			// instead of being thrown on.
			view.showMessage(ResManager.loadKDString("指标试算出错", "AchieveTrialFormPlugin_0", "ssc-task-formplugin", new Object[0]), ex.getMessage(), MessageTypes.Default);
		}
	}

	private AssessTypeEnum getAssessType() {
		String entityType = (String)getModel().getValue("assessobjtype");
		AssessTypeEnum result;
		// Maps the stored combo value to the assessment type; any other value gives null, which
		// trial treats as nothing to compute.
		switch (entityType) {
			case "bos_org" :
				result = AssessTypeEnum.SSC_ORG;
				break;
			case "bos_user" :
				result = AssessTypeEnum.USER;
				break;
			case "task_workgroup" :
				result = AssessTypeEnum.WORK_GROUP;
				break;
			case "task_usergroup" :
				result = AssessTypeEnum.USER_GROUP;
				break;
			default :
				result = null;
				break;
		}
		return result;
	}
}
