/*
 * Form plugin for a shared-centre parameter form. Before binding, it looks up the centre type from
 * the "orgid" parameter and shows it read-only. For HR centres it disables the parameter panels
 * and shows an error. When the app parameter "save" runs, it cancels unless autostar is greater
 * than reasonstar.
 */
package kd.ssc.task.formplugin.config;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.dto.AppParamMsgTip;
import kd.bos.form.plugin.param.dto.AppParamValidInfo;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.eventSend.util.DutyManageDataHelper;

public class SscParamEditPlugin extends AbstractFormPlugin {

	/**
	 * Field that shows the centre type. It is filled from the lookup below and disabled at the end
	 * of beforeBindData.
	 */
	private static final String SSC_BUSINESS_TYPE_NEW = "sscbusinesstypenew";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object sscId = formShowParameter.getCustomParam("orgid");
		// The instanceof check skips both a missing and a non-numeric orgid. The type field is
		// then left unset but is still disabled.
		if (sscId instanceof Number) {
			String sscType = DutyManageDataHelper.getSSCType(((Number) sscId).longValue());
			getModel().setValue(SSC_BUSINESS_TYPE_NEW, sscType);
			// For an HR-type centre all four panels are disabled, and the user is told to maintain
			// these parameters under the matching shared task centre app.
			if (SSCTypeEnum.HR.getValue().equals(sscType)) {
				getView().setEnable(Boolean.FALSE, "flexpanelap1", "flexpanelap4", "flexpanelap", "flexpanelap2");
				getView().showErrorNotification(
						ResManager.loadKDString("所选共享中心类型与当前应用不符，请前往对应的共享任务中心应用下维护。", "SscParamEditPlugin_1",
								"ssc-task-formplugin", new Object[] {}));
			}
		}
		// This runs outside the if, so the type field is never editable, whatever orgid holds.
		getView().setEnable(Boolean.FALSE, SSC_BUSINESS_TYPE_NEW);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Donothing) {
			Donothing source = (Donothing) args.getSource();
			// If the "paramvalid" variable is absent, opKey stays empty and the star check below
			// is skipped.
			String opKey = "";
			if (source.getOption().containsVariable("paramvalid")) {
				String jsonStr = source.getOption().getVariableValue("paramvalid");
				AppParamValidInfo appParamValidInfo = SerializationUtils.fromJsonString(jsonStr,
						AppParamValidInfo.class);
				opKey = appParamValidInfo.getItemKey();
			}
			if ("save".equals(opKey)) {
				int autoStar = Integer.parseInt(getModel().getValue("autostar").toString());
				int reasonStar = Integer.parseInt(getModel().getValue("reasonstar").toString());
				// Autostar must be strictly greater. Autostar 3 with reasonstar 3 gives 3 <= 3, so
				// the save is cancelled. Autostar 4 with reasonstar 3 passes.
				if (autoStar <= reasonStar) {
					args.setCancel(true);
					AppParamMsgTip appParamMsgTip = new AppParamMsgTip(AppParamMsgTip.MessageType.Error,
							ResManager.loadKDString("参数“系统自动评价结果”需大于“不满意愿意必填”。", "SscParamEditPlugin_2",
									"ssc-task-formplugin", new Object[] {}),
							null, null);
					// The error tip is passed as a JSON string, because setCancelMessage takes
					// text.
					String msgJson = SerializationUtils.toJsonString(appParamMsgTip);
					args.setCancelMessage(msgJson);
				}
			}
		}
	}
}
