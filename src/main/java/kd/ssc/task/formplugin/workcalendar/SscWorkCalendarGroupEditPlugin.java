/*
 * Handles the toolbar of a work-calendar screen for user groups, on top of
 * SscWorkCalendarBasePlugin, which supplies the current organization, group, year and calendar
 * loading. Before the form opens, preOpenForm cancels it when the current user has no permitted
 * shared service center for this menu. Batch setting and multiplexing each open a modal dialog
 * carrying creator, center and group ids; both use the "bar_batchset" close callback, so a dialog
 * that returns "refreshData" makes the calendar reload for the model's year and re-mark the
 * selected date. Saving writes personalized data and then reloads the current year.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.ssc.task.formplugin.util.SscUtil;

public class SscWorkCalendarGroupEditPlugin extends SscWorkCalendarBasePlugin implements IConfirmCallBack {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "donothing_batchset":
                // 缺少组织或用户组时提示
                String org = getCurrentOrgId().trim();
                String group = getCurrentGroup().trim();
                if (StringUtils.isEmpty(org)) {
                    getView().showErrorNotification(ResManager.loadKDString("缺少数据权限，请联系管理员添加。", "SscWorkCalendarGroupEditPlugin_0",
                            "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(group)) {
                    getView().showErrorNotification(ResManager.loadKDString("用户组为空，请检查数据权限。", "SscWorkCalendarGroupEditPlugin_1",
                            "ssc-task-formplugin", new Object[0]));
                    return;
                }
                // This action id is shared with the multiplex dialog, so closedCallBack refreshes
                // after either one.
                CloseCallBack closeCallBack = new CloseCallBack(this, "bar_batchset");
                showForm("group_workcalendarsetting", null, closeCallBack, ShowType.Modal);
                break;
            case "donothing_save":
                savePersonalizedData();
                // Reloading after the save redraws the calendar for the current year from what was
                // just stored.
                loadBaseWorkCalendar(getCurrentYear());
                break;
            case "multiplex":
                CloseCallBack multiplexCallBack = new CloseCallBack(this, "bar_batchset");
                showForm("ssc_calendar_multiplex", null, multiplexCallBack, ShowType.Modal);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("bar_batchset".equals(closedCallBackEvent.getActionId())) {
            // Concatenating with "" turns a null return into the text "null", which never equals
            // "refreshData", so closing without data leaves the calendar untouched.
            String returnData = closedCallBackEvent.getReturnData() + "";
            if (returnData.trim().equals("refreshData")) {
                String year = getModel().getValue("year") + "";
                String selecteddate = getModel().getValue("selecteddate") + "";
                // Both the year and the selected date must be non-blank; the year must also parse
                // as an int, or Integer.parseInt throws.
                if (!StringUtils.isEmpty(selecteddate.trim()) && !StringUtils.isEmpty(year.trim())) {
                    loadBaseWorkCalendar(Integer.parseInt(year));
                    markWorkCalendar(selecteddate);
                    // The single-day settings control is redrawn after the date is re-marked so it
                    // shows the reloaded values.
                    getView().updateView("singledayset");
                }
            }
        }
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        // The map holds the form id and is also set as the custom parameters, then gains the
        // creator id (current user id parsed to long), the center id and, when present, the group
        // id; the params argument is not read.
        Map<String, Object> map = new HashMap<>();
        map.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(map);
        map.put("creatorid", Long.parseLong(RequestContext.get().getUserId()));
        map.put("ssccenterid", getCurrentOrgId());
        String groupId = getCurrentGroup();
        if (groupId != null) {
            map.put("groupId", groupId);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        getView().showForm(showParameter);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "ssc_workcalendar_group",
                e.getFormShowParameter().getAppId());
        // Opening is cancelled only when the user has no permitted center at all for
        // "ssc_workcalendar_group" in this app.
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "SscWorkCalendarGroupEditPlugin_3",
                    "ssc-task-formplugin", new Object[0]));
        }
    }
}
