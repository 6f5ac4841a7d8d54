/*
 * Drives a yearly work-calendar form at three levels, shared center, user group and single
 * employee, and picks its behaviour from the name of the bound entity. Binding, refresh, year
 * buttons and center or group changes fill the center and group pickers, load the year's settings
 * into the calendar control, and then mark one day through markWorkCalendar, which copies that
 * day's stored settings into the date-type checkboxes and time fields. The page cache carries the
 * state that events share: the selected date, the selected user id, the calendar and date-entry
 * ids found for that day, and a "dateTypeChange" flag that stops the code's own checkbox writes
 * from re-entering propertyChanged. savePersonalizedData checks the panel through getPanelData,
 * then creates a calendar, inserts a date entry by SQL or updates the cached entry, and finally
 * publishes a WorkCalendarTaskMessage for each affected group or user.
 */
package kd.ssc.task.formplugin.workcalendar;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.common.workcalendar.WorkCalendarUtils;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 共享中心工作日历
 */
public class SscWorkCalendarBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(SscWorkCalendarBasePlugin.class);

    /**
     * Key of a custom form parameter read by selectSscID; when it carries a value, that value is
     * copied over the "sscId" parameter, so it takes precedence when the shared center is chosen.
     */
    private static final String IMICDIMENSION_BOS_ORG = "imicdimension_bos_org";

    /**
     * Nine positional placeholders, bound by the dateEntryParams arrays in newWorkCalendarEntry
     * and updateWorkCalendarUser; those arrays must list their values in exactly this column
     * order.
     */
    private static final String INSERT_DATE_ENTRY_SQL = "INSERT INTO t_tk_workcalendarentry (FENTRYID, FID, FSEQ, FSSCID, FUSERGROUPID, FUSERID, FDATE, FLEVEL, FDATETYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /*
    FDETAILID: 时间明细ID
    FENTRYID: 关联日期明细表
    FSEQ: 序号
    FTIMETYPE: 时间类型
    FBEGINTIMEAM: 上午开始时间
    FENDTIMEAM: 上午结束时间
    FBEGINTIMEPM: 下午开始时间
    FENDTIMEPM: 下午结束时间
    */
    private static final String INSERT_TIME_ENTRY_SQL = "INSERT INTO t_tk_workcalendartimentry (FDETAILID, FENTRYID, FSEQ, FTIMETYPE, FBEGINTIMEAM, FENDTIMEAM, FBEGINTIMEPM, FENDTIMEPM) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Highest sequence number among the date entries of one calendar. MAX returns a null value
     * when the calendar has no entries, and queryMaxDateEntrySeq maps that to 0, so the first
     * inserted entry gets sequence 1.
     */
    private static final String SEQ_SQL = "SELECT MAX(FSEQ) AS maxseq FROM t_tk_workcalendarentry WHERE FID = ?";

    /**
     * Clicks on the calendar control reach click() with the key "workcalendarap", and toolbar
     * items reach itemClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 上一年，下一年
        this.addClickListeners("preyear", "nextyear");
        // 日历控件
        WorkCalendar workCalendar = this.getView().getControl("workcalendarap");
        workCalendar.addClickListener(this);
        // 工具栏
        this.addItemClickListeners("toolbarap");
    }

    /**
     * The save button is wired on every form, but the F7 listener only on the group and employee
     * forms, because those are the only ones that carry the "usergroupnew" field that
     * beforeF7Select handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = this.getView().getControl("btn_save");
        btn.addClickListener(this);

        String entityName = getCurrentEntityName();
        if ("ssc_workcalendar_group".equals(entityName)
                || "ssc_workcalendar_employee".equals(entityName)) {
            BasedataEdit userGroupNew = (BasedataEdit) getControl("usergroupnew");
            userGroupNew.addBeforeF7SelectListener(this);
        }
    }

    /**
     * The query has no filter, so the form opens only if at least one "bos_org" record exists.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断当前有无行政组织，没有的话不允许打开工作日历
        if (!QueryServiceHelper.exists("bos_org", null)) {
            e.setCancelMessage(ResManager.loadKDString("\u5f53\u524d\u65e0\u884c\u653f\u7ec4\u7ec7\uff0c\u8bf7\u5148\u5728\u201c\u57fa\u7840\u670d\u52a1\u4e91\u201d\u521b\u5efa\u884c\u653f\u7ec4\u7ec7\u3002", "SscWorkCalendarBasePlugin_15", "ssc-task-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * setShareCenter has to run first, because getCurrentOrgId reads "ssccenter" and getSscToday
     * reads "orgfield", and setShareCenter fills both.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化共享中心
        this.setShareCenter();
        // 初始化年份
        if (StringUtils.isEmpty(getModel().getDataEntity().get("year") + "")) {
            setCurrentYear(Calendar.getInstance().get(Calendar.YEAR));
        }
        // setShareCenter writes an empty center when the user has access to none; in that case the
        // save, calendar panel and sync controls stay hidden and nothing else is loaded.
        String orgId = this.getCurrentOrgId();
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5171\u4eab\u4e2d\u5fc3\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_0", "ssc-task-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "btn_save", "workcalendpanel", "syncothergroup");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "btn_save", "workcalendpanel", "syncothergroup");

        // On the group and employee forms the group picker is filled before the calendar loads,
        // because loadBaseWorkCalendar and markWorkCalendar read the selected group. The employee
        // form also builds its user list first, so the cached uid exists when markWorkCalendar
        // reads it. The result of enableUserGroup decides whether initSingleSet leaves the day
        // editors enabled on the group form.
        switch (getCurrentEntityName()) {
            case "ssc_workcalendar_center":
                // 1、加载工作日历
                this.loadBaseWorkCalendar(this.getCurrentYear());
                this.initSingleSet(true);
                break;
            case "ssc_workcalendar_group":
                // 1、加载当前用户具有权限的用户组
                boolean enable = this.enableUserGroup(this.setGroup(orgId));
                // 2、加载工作日历
                this.loadBaseWorkCalendar(this.getCurrentYear());
                this.initSingleSet(enable);
                break;
            case "ssc_workcalendar_employee":
                // 1、加载当前用户具有权限的用户组
                boolean enableUserGroup = this.enableUserGroup(this.setGroup(orgId));
                // 2、加载用户
                this.setUserList();
                // 3、加载工作日历
                this.loadBaseWorkCalendar(this.getCurrentYear());
                this.initSingleSet(enableUserGroup);
                break;
            default:
                break;
        }

        this.getView().updateView("country");
        this.getView().updateView("timezone");
    }

    /**
     * The parameters are only added when a center is selected. "groupOwnCtl" is the negation of
     * the admin check: it is false for a user who holds the admin role for the work-calendar
     * scenario on this center and true for everyone else.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // The center combo holds its value as text, so a plain cast to String is enough.
        String sscId = (String) this.getModel().getValue("ssccenter");

        if ("usergroupnew".equalsIgnoreCase(name)) {
            FormShowParameter showParameter = event.getFormShowParameter();
            if (StringUtils.isNotEmpty(sscId)) {
                showParameter.getCustomParams().put("sscId", sscId);

                // 取出当前账号
                long currUserId = RequestContext.get().getCurrUserId();
                // 判断当前账号是否有总管理员权限
                boolean isSysAdminAndAllRight = TeamLeaderApi.isAdminRoleByControlScenario(sscId, currUserId,
                        ControlScenarioEnum.TASK_WORK_CALENDAR, "HXLFBW8ZGNH");
                showParameter.getCustomParams().put("groupOwnCtl", !isSysAdminAndAllRight);
            }
        }
    }

    /**
     * A refresh repeats the bind-time setup without rebuilding the center combo. On the center
     * form userGroup stays "", so enableUserGroup re-enables the buttons and returns true.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("bar_refresh")) {
            String userGroup = "";
            switch (getCurrentEntityName()) {
                case "ssc_workcalendar_group":
                    userGroup = this.setGroup(this.getCurrentOrgId());
                    break;
                case "ssc_workcalendar_employee":
                    userGroup = this.setGroup(this.getCurrentOrgId());
                    // 加载用户
                    this.resetUser();
                    break;
                default:
                    break;
            }
            boolean enable = this.enableUserGroup(userGroup);
            // 加载工作日历
            this.loadBaseWorkCalendar(this.getCurrentYear());
            this.initSingleSet(enable);

            this.getView().updateView("country");
            this.getView().updateView("timezone");
        }
    }

    /**
     * The next-year button is capped ten years ahead of the real current year. With current year
     * Y, showing Y+10 and pressing next gives Y+11, which is greater than maxYear Y+10, so a tip
     * is shown and nothing changes. The previous-year button has no lower bound. Year changes
     * reload the calendar but do not re-mark a day.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        int year = this.getCurrentYear();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int maxYear = thisYear + 10;
        switch (control.getKey()) {
            case "preyear":
                this.setCurrentYear(year - 1);
                // 更新工作日历
                this.loadBaseWorkCalendar(year - 1);
                break;
            case "nextyear":
                if (maxYear < year + 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5de5\u4f5c\u65e5\u5386\u4ec5\u652f\u6301\u8bbe\u7f6e10\u5e74\u5185\u6570\u636e\u3002", "SscWorkCalendarBasePlugin_18", "ssc-task-formplugin", new Object[0]));
                    break;
                }
                this.setCurrentYear(year + 1);
                // 更新工作日历
                this.loadBaseWorkCalendar(year + 1);
                break;
            case "btn_save":
                // The group and employee forms save through their "donothing_save" operation.
                if ("ssc_workcalendar_center".equals(getCurrentEntityName())) {
                    this.savePersonalizedData();
                }
                break;
            // On the employee form a day can only be picked while at least one user row exists.
            // Otherwise the first date the control reports is marked, after resetMarkType has
            // cleared the flags and times of the day shown before.
            case "workcalendarap":
                if (getCurrentEntityName().equals("ssc_workcalendar_employee")
                    && this.getModel().getEntryEntity("cardentry").isEmpty()) {
                    this.getView().showTipNotification(ResManager.
                            loadKDString("\u7528\u6237\u5217\u8868\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5207\u6362\u65e5\u671f\u3002", "SscWorkCalendarBasePlugin_20", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                // 标记当前选择日期
                WorkCalendar workCalendarAp = this.getControl("workcalendarap");
                List<String> dateList = workCalendarAp.getDateList();
                if (dateList.size() > 0) {
                    String selectDate = dateList.get(0);
                    this.resetMarkType();
                    this.markWorkCalendar(selectDate);
                }
                break;
            default:
        }
    }

    /**
     * The code's own setValue calls in resetMarkType, dateTypeChange and timeTypeChange fire this
     * event again. While the cached "dateTypeChange" flag equals "1", the date-type and time-type
     * cases stop at once, so those writes cannot recurse.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        Object dateTypeChange = getPageCache().get("dateTypeChange");
        Object orgId = getCurrentOrgId();
        switch (propName) {
            case "ssccenter":
                // Keeps "orgfield" on the same center as the combo, because getSscToday takes the
                // timezone from "orgfield".
                this.getModel().setValue("orgfield", orgId);
                // When the first group of the new center is disabled, the user list and calendar
                // are not reloaded; only the country and timezone fields are refreshed.
                if (this.enableUserGroup(this.setGroup(orgId))) {
                    // 加载用户,日期
                    this.resetUser();
                    this.loadBaseWorkCalendar(this.getCurrentYear());
                    this.initSingleSet(true);
                }

                this.getView().updateView("country");
                this.getView().updateView("timezone");
                break;
            case "usergroupnew": // 切换用户组时同步加载日历数据+设置当前日历明细
                String userGroup = this.getCurrentGroup();
                // Unlike the center change, a disabled group still reloads here; the false result
                // only makes initSingleSet disable the day editors on the group form.
                boolean enable = this.enableUserGroup(userGroup);
                // 先加载工作日历
                this.loadBaseWorkCalendar(this.getCurrentYear());
                // 再标记当前选择日期
                this.initSingleSet(enable);
                // 加载用户
                this.resetUser();
                break;
            case "restdate": // 休息日
            case "holiday": // 节假日
            case "workdate": // 工作日
            case "halfworkdate": // 半工作日
                // Each handler raises the guard flag before it acts and clears it afterwards, so
                // only a change made by the user leads to dateTypeChange.
                if (dateTypeChange != null && dateTypeChange.equals("1")) {
                    break;
                }
                this.putDateTypeChangeCache();
                this.dateTypeChange(propName);
                this.removeDateTypeChangeCache();
                break;
            case "am_time": // 上午
            case "pm_time": // 下午
                if (dateTypeChange != null && dateTypeChange.equals("1")) {
                    break;
                }
                this.putDateTypeChangeCache();
                this.timeTypeChange(propName);
                this.removeDateTypeChangeCache();
                break;
            // A change of the duty filter reloads the calendar and the marked day and rebuilds the
            // user list, which then shows only the people whose work status matches the filter.
            case "isduty": // 值班
                // 先加载工作日历
                this.loadBaseWorkCalendar(this.getCurrentYear());
                // 再标记当前选择日期
                this.initSingleSet(this.enableUserGroup(this.getCurrentGroup()));
                // 加载用户
                this.setUserList();
                break;
            default:
                break;
        }
    }

    /**
     * 加载工作日历(共享中心和用户组)
     */
    boolean loadBaseWorkCalendar(int year) {
        String orgId = this.getCurrentOrgId();
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5171\u4eab\u4e2d\u5fc3\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_0", "ssc-task-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "workcalendpanel");
            return false;
        }
        this.getView().setVisible(Boolean.TRUE, "workcalendpanel");
        Map<String, String> params = new HashMap<>(16);
        params.put("ssc", orgId);
        params.put("year", year + "");

        // 1、加载共享中心工作日历
        DynamicObjectCollection workCalendars = SscWorkCalendarLoadService.loadWorkCalendar(params);
        switch (getCurrentEntityName()) {
            case "ssc_workcalendar_group":
            case "ssc_workcalendar_employee":
                // 2、加载用户组工作日历
                String userGroup = this.getCurrentGroup();
                if (StringUtils.isNotEmpty(userGroup)) {
                    params.put("usergroup", userGroup);
                    workCalendars.addAll(SscWorkCalendarLoadService.loadWorkCalendar(params));
                }
                break;
            default:
                break;
        }

        // 解析工作日历数据
        List<Map<String, String>> datas = WorkCalendarUtils.parseWorkCalendarData(workCalendars);
        WorkCalendar workCalendar = this.getView().getControl("workcalendarap");
        workCalendar.setYear(year);
        workCalendar.setWorkDataList(datas);
        String today = getSscToday();
        workCalendar.setToday(today);
        workCalendar.setData();
        return true;
    }

    /**
     * Always marks the center's today, whatever date was selected before. Only on the group form
     * are the day editors switched on or off according to enable; on the other forms
     * markWorkCalendar alone decides editability.
     */
    void initSingleSet(boolean enable) {
        String today = getSscToday();
        // 选中当前日期
        this.markWorkCalendar(today);

        if (!getCurrentEntityName().equals("ssc_workcalendar_employee")) {
            this.getView().updateView("singledayset");
        }

        if (getCurrentEntityName().equals("ssc_workcalendar_group")) {
            if (enable) {
                this.getView().setEnable(Boolean.TRUE, "restdate", "am_time", "pm_time",
                        "workdate", "halfworkdate", "morning", "afternoon");
            } else {
                this.getView().setEnable(Boolean.FALSE, "restdate", "am_time", "pm_time",
                        "workdate", "halfworkdate", "morning", "afternoon");
            }
        }
    }

    /**
     * Only a checkbox being ticked acts; clearing one does nothing here. Each to... method first
     * clears every date type through resetMarkType and then sets its own, so the four checkboxes
     * behave as one exclusive choice.
     */
    void dateTypeChange(String propName) {
        boolean flag = (Boolean) (getModel().getValue(propName));
        if (!flag) {
            return;
        }

        switch (propName) {
            case "restdate": // 休息日
                this.toRestDate();
                break;
            case "holiday": // 节假日
                this.toHoliday();
                break;
            case "workdate": // 工作日
                this.toWorkDate();
                break;
            case "halfworkdate": // 半工作日
                this.toHalfWorkDate();
                break;
            default:
                break;
        }
    }

    /**
     * Morning and afternoon exclude each other: ticking one clears the other, shows only its time
     * panel and forces "halfworkdate" on, since both options only apply to half workdays.
     */
    void timeTypeChange(String propName) {
        switch (propName) {
            case "am_time": // 上午
                getModel().setValue("am_time", Boolean.TRUE);
                getModel().setValue("pm_time", null);
                this.getView().setVisible(Boolean.TRUE, "morning");
                this.getView().setVisible(Boolean.FALSE, "afternoon");
                getModel().setValue("halfworkdate", Boolean.TRUE);
                break;
            case "pm_time": // 下午
                getModel().setValue("am_time", null);
                getModel().setValue("pm_time", Boolean.TRUE);
                this.getView().setVisible(Boolean.FALSE, "morning");
                this.getView().setVisible(Boolean.TRUE, "afternoon");
                getModel().setValue("halfworkdate", Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    /**
     * 设置共享中心
     */
    void setShareCenter() {
        String entityName = getCurrentEntityName();
        String appId = getView().getFormShowParameter().getAppId();
        String cusAppId = (String) getView().getFormShowParameter().getCustomParam("cusAppId");
        if (StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        List<ComboItem> comboItems = WorkCalendarUtils.setShareCenter(entityName, appId);

        ComboEdit combo = this.getControl("ssccenter");
        if (comboItems.size() > 0) { // 有权限
            combo.setComboItems(comboItems);
            this.getModel().setValue("ssccenter", this.selectSscID(comboItems));
            getView().updateView("ssccenter");
        } else {
            this.getModel().setValue("ssccenter", "");
            combo.setComboItems(null);
        }
        this.getModel().setValue("orgfield", this.getCurrentOrgId());
        getView().updateView("orgfield");
    }

    /**
     * Precedence is the org-dimension parameter, then the "sscId" parameter, then the first item.
     * With items [A, B]: "sscId" = B returns B, while "sscId" = C, which is not in the list,
     * returns A. Callers only pass a list that is not empty. Copying the org dimension into
     * "sscId" also leaves that parameter changed for any later reads.
     */
    private String selectSscID(List<ComboItem> comboItems) {
        // 传入的组织维度优先作为共享中心
        String imicOrgId = (String) getView().getFormShowParameter().getCustomParam(IMICDIMENSION_BOS_ORG);
        if (StringUtils.isNotEmpty(imicOrgId)) {
            getView().getFormShowParameter().setCustomParam("sscId", imicOrgId);
        }

        // 传入的共享中心在可选列表中则选中，否则选中第一个
        String sscId = (String) getView().getFormShowParameter().getCustomParam("sscId");
        if (sscId == null) {
            return comboItems.get(0).getValue();
        }

        for (ComboItem comboItem : comboItems) {
            if (sscId.equals(comboItem.getValue())) {
                return sscId;
            }
        }

        return comboItems.get(0).getValue();
    }

    /**
     * 设置用户组
     */
    String setGroup(Object orgId) {
        String userGroup = "";
        if (getCurrentEntityName().equals("ssc_workcalendar_group")
            || getCurrentEntityName().equals("ssc_workcalendar_employee")) {
            // The request context holds the user id as text, so it is parsed here; a value that is
            // not numeric would throw NumberFormatException.
            Long userId = Long.parseLong(getCurrentUserId());
            IPageCache pageCache = getPageCache();

            List<ComboItem> comboItems = WorkCalendarUtils.setGroup(orgId, userId, pageCache);
            ComboEdit combo = this.getControl("usergroup");
            if (comboItems.size() > 0) { // 有权限
                userGroup = comboItems.get(0).getValue();
                combo.setComboItems(comboItems);
                // 选中第一个用户组
                this.getModel().setValue("usergroup", userGroup);
                this.getView().updateView("usergroup");
                // 选中第一个用户组
                this.getModel().setValue("usergroupnew", userGroup);
                this.getView().updateView("usergroupnew");
            } else {
                this.getModel().setValue("usergroup", userGroup);
                combo.setComboItems(null);
                this.getModel().setValue("usergroupnew", null);
            }
        }
        return userGroup;
    }

    /**
     * 设置用户列表-人员表格插件
     */
    void setUserList() {
        String orgId = getCurrentOrgId();
        String groupId = getCurrentGroup();
        IDataModel model = getModel();
        this.getView().setVisible(Boolean.TRUE, "btn_save", "syncothergroup");

        if (groupId == null || "".equals(groupId)) {
            this.getPageCache().put("uid", null);
            this.getView().showErrorNotification(ResManager.loadKDString("\u7528\u6237\u7ec4\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_1", "ssc-task-formplugin", new Object[0]));
            model.deleteEntryData("cardentry");
            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
            return;
        }

        String duty = (String) getModel().getValue("isduty");
        List<PersonInfo> personlist = SscWorkCalendarApi.getPersonWorkList(orgId, groupId);
        if (personlist == null || personlist.size() == 0) {
            model.deleteEntryData("cardentry");
            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
            this.userOffAndOverTimeBtn(Boolean.FALSE);
            // 清空选中
            this.resetMarkType();
            this.removeDateTypeChangeCache();
            WorkCalendarUtils.cleanEntryEntity(model);
            return;
        }
        if (personlist != null && personlist.size() > 0) {
            List<PersonInfo> work = new ArrayList<>();
            List<PersonInfo> unWork = new ArrayList<>();
            for (PersonInfo person : personlist) {
                boolean value = person.getWorkStatus();
                if (value) {
                    work.add(person);
                } else {
                    unWork.add(person);
                }
            }
            // "isduty" filters by work status: "1" keeps people whose status is true, "2" keeps
            // the rest, and any other value keeps everyone. For statuses [true, false, true], "2"
            // leaves one person. A uid is cached only when none is cached yet, so the current
            // selection survives reloads.
            switch (duty) {
                case "1":
                    if (getUidFromCache() == null && work.size() > 0) {
                        putUidToCache(work.get(0).getUid()); // 默认选中第一个用户
                    }
                    this.buildUserList(work);
                    break;
                case "2":
                    if (getUidFromCache() == null && unWork.size() > 0) {
                        putUidToCache(unWork.get(0).getUid()); // 默认选中第一个用户
                    }
                    this.buildUserList(unWork);
                    break;
                default:
                    if (getUidFromCache() == null && personlist.size() > 0) {
                        this.putUidToCache(personlist.get(0).getUid()); // 默认选中第一个用户
                    }
                    this.buildUserList(personlist);
                    break;
            }
        }
    }

    /**
     * Replaces all "cardentry" rows in one batch between beginInit and endInit; the three fields
     * added to the setter match the three values of each addRow call in order. The row selected
     * afterwards is the one whose uid equals the cached uid. When that uid is not in the list, row
     * 0 is selected and the cache is left unchanged.
     */
    void buildUserList(List<PersonInfo> personlist) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("cardentry"); // 删除分录
        if (personlist.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
            this.userOffAndOverTimeBtn(Boolean.FALSE);
            // 清空选中
            this.resetMarkType();
            this.removeDateTypeChangeCache();
            WorkCalendarUtils.cleanEntryEntity(model);
            return;
        }

        model.beginInit();
        TableValueSetter vs1 = new TableValueSetter();
        vs1.addField("userfield");
        vs1.addField("phone");
        vs1.addField("workflag");

        int curIndex = 0;
        String curUserId = getUidFromCache();
        for (int i = 0; i < personlist.size(); i++) {
            PersonInfo info = personlist.get(i);

            Long uid = info.getUid();
            if (uid.toString().equals(curUserId)) {
                curIndex = i; // 获取当前选中人员的行号
            }

            vs1.addRow(uid, info.getPhone(), info.getWorkStatus());
        }
        model.batchCreateNewEntryRow("cardentry", vs1);
        model.endInit();
        this.getView().updateView("cardentry");

        AbstractGrid cardentry = this.getControl("cardentry");
        cardentry.selectRows(curIndex);
    }

    /**
     * Keeps the model value, which getCurrentYear reads, and the visible label showing the same
     * year.
     */
    void setCurrentYear(int year) {
        this.getModel().setValue("year", year);
        // 设置年
        Label label = this.getControl("yearshow");
        label.setText(year + "");
    }

    /**
     * 标记显示工作日历
     */
    void markWorkCalendar(String date) {
        String orgId = this.getCurrentOrgId();
        if (StringUtils.isEmpty(orgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5171\u4eab\u4e2d\u5fc3\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_0", "ssc-task-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "workcalendpanel");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "workcalendpanel");

        // 选中日期
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date today = SDF.parse(getSscToday());
            Date selectDate = SDF.parse(date);
            IDataModel model = this.getModel();

            Map<String, String> params = new HashMap<>(16);
            params.put("ssc", orgId);
            params.put("date", date);
            // 缓存当前选择日期
            putSelectDateCache(date);
            // 移除缓存中的workCalendarId和dateEntryId
            removeWorkCalendarId();
            removeWorkDateEntryId();
            Label label = (Label) this.getView().getControl("datelabel");
            label.setText(date);
            this.getModel().setValue("selecteddate", date); // 选中事件添加设置日期
            // 显示操作面板
            this.getView().setVisible(Boolean.TRUE, "btn_save", "syncothergroup");
            switch (getCurrentEntityName()) {
                case "ssc_workcalendar_group":
                    String userGroup = this.getCurrentGroup();
                    if (StringUtils.isEmpty(userGroup)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u7528\u6237\u7ec4\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_1", "ssc-task-formplugin", new Object[0]));
                        this.resetMarkType();
                        this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                        return;
                    }

                    // When neither the group nor the center has a row for this day, a day that is
                    // today or later gets an error and saving is hidden. A past day falls through
                    // and ends up read-only below.
                    DynamicObjectCollection timeDatas = SscWorkCalendarLoadService.getCalendarTimeOfWorkTime(params);
                    if (timeDatas != null && timeDatas.size() > 0) {
                        this.setSingleDaySetOfGroup(timeDatas, userGroup);
                    } else {
                        this.resetMarkType();
                        if (selectDate.getTime() >= today.getTime()) {
                            this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u62e9\u7684\u65e5\u671f\u5728\u5171\u4eab\u4e2d\u5fc3\u5de5\u4f5c\u65e5\u5386\u4e2d\u672a\u8bbe\u7f6e\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8bbe\u7f6e\u3002", "SscWorkCalendarBasePlugin_2", "ssc-task-formplugin", new Object[0]));
                            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                            return;
                        }
                    }
                    break;
                case "ssc_workcalendar_center":
                    timeDatas = SscWorkCalendarLoadService.getCalendarTimeOfWorkTime(params);
                    this.setSingleDaySetOfSSC(timeDatas);
                    break;
                case "ssc_workcalendar_employee":
                    // The employee branch clears the detail entries first, then uses the group's
                    // row for the day, or the center's row when the group has none. Any
                    // employee-level row for the cached uid is then laid over that base.
                    WorkCalendarUtils.cleanEntryEntity(model);

                    userGroup = this.getCurrentGroup();
                    if (StringUtils.isEmpty(userGroup)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u7528\u6237\u7ec4\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_1", "ssc-task-formplugin", new Object[0]));
                        this.resetMarkType();
                        this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                        this.userOffAndOverTimeBtn(Boolean.FALSE);
                        return;
                    }
                    params.put("usergroup", userGroup);
                    List<Long> userIdList = SscWorkCalendarLoadService.getUserIdList(userGroup);
                    if (userIdList.size() <= 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u7528\u7684\u7528\u6237\uff0c\u8bf7\u68c0\u67e5\u7528\u6237\u7ec4\u8bbe\u7f6e\u3002","SscWorkCalendarBasePlugin_3","ssc-task-formplugin",new Object[0]));
                        this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                        this.userOffAndOverTimeBtn(Boolean.FALSE);
                        this.resetMarkType();
                        return;
                    }

                    // A null user list asks for rows that are not tied to particular users; the
                    // same call is repeated later with a one-element list for the selected user.
                    DynamicObjectCollection groupCols = SscWorkCalendarApi.getData(orgId, userGroup, selectDate, null);
                    if (groupCols.size() <= 0) {
                        DynamicObjectCollection sscCols = SscWorkCalendarApi.getData(orgId, null, selectDate, null);
                        if (sscCols.size() <= 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u62e9\u7684\u65e5\u671f\u5728\u5171\u4eab\u4e2d\u5fc3\u5de5\u4f5c\u65e5\u5386\u4e2d\u672a\u8bbe\u7f6e\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8bbe\u7f6e\u3002", "SscWorkCalendarBasePlugin_4", "ssc-task-formplugin", new Object[0]));
                            this.getView().setVisible(Boolean.FALSE, "btn_save", "syncothergroup");
                            this.userOffAndOverTimeBtn(Boolean.FALSE);
                            this.resetMarkType();
                            return;
                        } else {
                            this.setSingleDaySetOfSSC(sscCols);
                        }
                    } else {
                        this.setSingleDaySetOfGroup(groupCols, userGroup);
                    }

                    String uid = getUidFromCache();
                    if (StringUtils.isNotBlank(uid)) {
                        List<Long> list = new ArrayList<>(1);
                        list.add(Long.valueOf(uid));
                        DynamicObjectCollection userCols = SscWorkCalendarApi.getData(orgId, userGroup, selectDate, list);
                        if (userCols != null && userCols.size() > 0) {
                            WorkCalendarUtils.setSingleDaySetOfUser(userCols, date, userGroup, uid, model);
                        }
                    }
                    break;
                default:
                    break;
            }

            // 今天之前的日期不可编辑
            if (selectDate.getTime() < today.getTime()) {
                this.getView().setVisible(Boolean.FALSE, "savepanel");
                this.userOffAndOverTimeBtn(Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, "restdate", "holiday", "workdate",
                        "halfworkdate", "am_time", "pm_time", "morning", "afternoon");
            } else {
                this.getView().setVisible(Boolean.TRUE, "savepanel");
                this.userOffAndOverTimeBtn(Boolean.TRUE);
                this.getView().setEnable(Boolean.TRUE, "restdate", "holiday", "workdate",
                        "halfworkdate", "am_time", "pm_time", "morning", "afternoon");
            }
        } catch (ParseException e1) {
            log.info(e1.getMessage());
        } finally {
            // Runs on every exit, including the early returns and a date that fails to parse, so
            // the guard that resetMarkType raised is always removed.
            removeDateTypeChangeCache();
        }
    }


    /**
     * Prefers the row whose date entry has user group "0", that is, the center-level entry. With
     * rows for group "12" and group "0", the second is taken; when no such row exists the first
     * row is used. The ids of the chosen row are cached for saving.
     */
    void setSingleDaySetOfSSC(DynamicObjectCollection timeDatas) {
        if (timeDatas != null && timeDatas.size() > 0) {
            DynamicObject validData = timeDatas.get(0);
            for (DynamicObject timeData : timeDatas) {
                String usergroup = timeData.getString("dateentry.usergroup");
                if (usergroup.equals("0")) {
                    validData = timeData;
                    break;
                }
            }
            this.putWorkCalendarId(validData.getString("id"));
            this.putDateEntryId(validData.getString("dateentry.id"));
            this.markDataTime(validData);
        } else {
            this.resetMarkType();
        }
    }

    /**
     * setSingleDaySetOfGroup:设置用户组单日的显示.
     */
    void setSingleDaySetOfGroup(DynamicObjectCollection timeDatas, String userGroup) {
        DynamicObject validData = timeDatas.get(0);
        for (DynamicObject timeData : timeDatas) {
            String usergroup = timeData.getString("dateentry.usergroup");
            if (usergroup.equals(userGroup)) {
                validData = timeData;
                this.putDateEntryId(validData.getString("dateentry.id"));
                break;
            }
        }

        this.putWorkCalendarId(validData.getString("id"));
        // 加载用户组下单日设置
        this.markDataTime(validData);
    }

    /**
     * Runs while the guard flag raised by resetMarkType is still set, so the checkbox writes here
     * do not reach dateTypeChange. The stored date-type code is mapped through SscDateType, and
     * any other value leaves the day fully cleared. The flexible off-time section is shown or
     * hidden only on the employee form.
     */
    private void markDataTime(DynamicObject validData) {
        // 标记休息日/工作日
        this.resetMarkType();
        String dateType = validData.getString("dateentry.datetype");
        switch (SscDateType.getSscDateType(dateType)) {
            case WORKDATE: // 工作日
                this.getModel().setValue("workdate", Boolean.TRUE);
                this.getView().setVisible(Boolean.FALSE, "halfworkdaypanel");

                if ("ssc_workcalendar_employee".equals(this.getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.TRUE, "flexofftimeset");
                }

                this.markWorkTime(validData, ""); // 标识工作时间
                break;
            case RESTDATE: // 休息日
                this.getModel().setValue("restdate", Boolean.TRUE);
                this.getView().setVisible(Boolean.FALSE, "worktimepanel");

                if ("ssc_workcalendar_employee".equals(this.getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.FALSE, "flexofftimeset");
                }
                break;
            case HOLIDAY: // 节假日
                this.getModel().setValue("holiday", Boolean.TRUE);
                this.getView().setVisible(Boolean.FALSE, "worktimepanel");

                if ("ssc_workcalendar_employee".equals(this.getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.FALSE, "flexofftimeset");
                }
                break;
            case HALFWORKDATEAM: // 半工作日：上午
                this.getModel().setValue("halfworkdate", Boolean.TRUE);
                this.getModel().setValue("am_time", Boolean.TRUE); // 时间类型选择上午
                this.getView().setVisible(Boolean.FALSE, "afternoon");

                if ("ssc_workcalendar_employee".equals(this.getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.TRUE, "flexofftimeset");
                }

                // 标识半工作日（上午）时间
                this.markWorkTime(validData, "am");
                break;
            case HALFWORKDATEPM: // 半工作日：下午
                this.getModel().setValue("halfworkdate", Boolean.TRUE);
                this.getModel().setValue("pm_time", Boolean.TRUE); // 时间类型选择下午
                this.getView().setVisible(Boolean.FALSE, "morning");

                if ("ssc_workcalendar_employee".equals(this.getCurrentEntityName())) {
                    this.getView().setVisible(Boolean.TRUE, "flexofftimeset");
                }

                // 标识半工作日（下午）时间
                this.markWorkTime(validData, "pm");
                break;
            default:
                break;
        }
    }

    /**
     * 标记工作时间
     *
     * @param validData 接口获取的工作数据
     * @param timeType 时间类型(am 为上午,pm 为下午)
     */
    private void markWorkTime(DynamicObject validData, String timeType) {
        if (validData == null) {
            return;
        }
        switch (timeType) {
            case "am":
                // 上午
                String begintimeam = validData.getString("dateentry.timeentry.begintimeam");
                String endtimeam = validData.getString("dateentry.timeentry.endtimeam");
                if (StringUtils.isNotEmpty(begintimeam)) {
                    getModel().setValue("morning_starttime", SscWorkCalendarUtil.getTimeShow(begintimeam));
                }
                if (StringUtils.isNotEmpty(endtimeam)) {
                    getModel().setValue("morning_endtime", SscWorkCalendarUtil.getTimeShow(endtimeam));
                }
                break;
            case "pm":
                // 下午
                String begintimepm = validData.getString("dateentry.timeentry.begintimepm");
                String endtimepm = validData.getString("dateentry.timeentry.endtimepm");
                if (StringUtils.isNotEmpty(begintimepm)) {
                    getModel().setValue("afternoon_starttime", SscWorkCalendarUtil.getTimeShow(begintimepm));
                }
                if (StringUtils.isNotEmpty(endtimepm)) {
                    getModel().setValue("afternoon_endtime", SscWorkCalendarUtil.getTimeShow(endtimepm));
                }
                break;
            default:
                // 上午
                begintimeam = validData.getString("dateentry.timeentry.begintimeam");
                endtimeam = validData.getString("dateentry.timeentry.endtimeam");
                if (StringUtils.isNotEmpty(begintimeam)) {
                    getModel().setValue("morning_starttime", SscWorkCalendarUtil.getTimeShow(begintimeam));
                }
                if (StringUtils.isNotEmpty(endtimeam)) {
                    getModel().setValue("morning_endtime", SscWorkCalendarUtil.getTimeShow(endtimeam));
                }

                // 下午
                begintimepm = validData.getString("dateentry.timeentry.begintimepm");
                endtimepm = validData.getString("dateentry.timeentry.endtimepm");
                if (StringUtils.isNotEmpty(begintimepm)) {
                    getModel().setValue("afternoon_starttime", SscWorkCalendarUtil.getTimeShow(begintimepm));
                }
                if (StringUtils.isNotEmpty(endtimepm)) {
                    getModel().setValue("afternoon_endtime", SscWorkCalendarUtil.getTimeShow(endtimepm));
                }
                break;
        }
    }

    /**
     * 重置休息日/工作日/半天工作日/节假日/am/pm
     */
    void resetMarkType() {
        // Raises the guard flag so the null writes below do not run dateTypeChange or
        // timeTypeChange. This method never clears the flag. Callers remove it afterwards: the
        // finally block of markWorkCalendar, the propertyChanged branches and the empty user list.
        this.putDateTypeChangeCache();
        IDataModel model = this.getModel();
        model.setValue("restdate", null); // 休息日
        model.setValue("workdate", null); // 工作日
        model.setValue("halfworkdate", null); // 半天工作日
        model.setValue("holiday", null); // 节假日
        model.setValue("am_time", null); // 上午
        model.setValue("pm_time", null); // 下午

        model.setValue("morning_starttime", null); // 上午开始时间
        model.setValue("morning_endtime", null); // 上午结束时间
        model.setValue("afternoon_starttime", null); // 下午开始时间
        model.setValue("afternoon_endtime", null); // 下午结束时间
        // 显示上下午、工作时间及半工作日面板
        this.getView().setVisible(Boolean.TRUE, "morning", "afternoon", "worktimepanel", "halfworkdaypanel");
    }

    /**
     * 获取当前用户ID
     */
    String getCurrentUserId() {
        // Returns the id as text; setGroup parses it into a Long, and newWorkCalendar stores it as
        // creator and modifier.
        return RequestContext.get().getUserId();
    }

    /**
     * 保存数据
     */
    void savePersonalizedData() {
        // 获取面板数据
        Map<String, String> panelData = getPanelData();
        if (panelData == null) {
            return;
        }
        panelData.put("date", this.getPageCache().get("selectDate"));
        Date date;
        try {
            date = DateUtil.parse(this.getPageCache().get("selectDate"), "yyyy-MM-dd");
        } catch (ParseException e) {
            log.info(e.getMessage());
            return;
        }
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            String panelDataJson = CollectionUtils.isEmpty(panelData) ? "" : JSONObject.toJSONString(panelData);
            log.info("\u4fdd\u5b58\u5de5\u4f5c\u65e5\u5386\u5c55\u793a\u6570\u636e-\u4fdd\u5b58start: CurrentEntityName = {}, panelData = {}",
                    getCurrentEntityName(), panelDataJson);
            switch (getCurrentEntityName()) {
                case "ssc_workcalendar_center":
                    if (this.saveWorkCalenderSsc(panelData)) {
                        List<String> groups = SscWorkCalendarLoadService.getGroup(this.getCurrentOrgId());
                        groups.forEach(group -> {
                            WorkCalendarTaskMessage message = new WorkCalendarTaskMessage(this.getCurrentOrgId(), group,
                                    SscWorkCalendarLoadService.getUserIdList(group), date, date, "ssc");
                            pub.publish(message);
                        });
                    }
                    break;
                case "ssc_workcalendar_group":
                    if (this.saveWorkCalenderGroup(panelData)) {
                        WorkCalendarTaskMessage message = new WorkCalendarTaskMessage(this.getCurrentOrgId(), this.getCurrentGroup(),
                                SscWorkCalendarLoadService.getUserIdList(this.getCurrentGroup()), date, date, "usergroup");
                        pub.publish(message);
                    }
                    break;
                case "ssc_workcalendar_employee":
                    // The uid is read before saving and parsed only after a successful save, and
                    // saveWorkCalenderUser succeeds only when a uid is cached.
                    String uidStr = this.getUidFromCache();
                    if (this.saveWorkCalenderUser(panelData)) {
                        WorkCalendarTaskMessage message =
                                new WorkCalendarTaskMessage(this.getCurrentOrgId(), this.getCurrentGroup(), Collections.singletonList(Long.parseLong(uidStr)),
                                        date, date, "user");
                        pub.publish(message);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("kd.ssc.task.ssc_workcalendar_queue", e);
            // Rethrowing here compiles without a throws clause because the try block can only
            // throw unchecked exceptions; the error is logged first and then still reaches the
            // caller.
            throw e;
        } finally {
            pub.close();
        }
    }

    /**
     * 保存共享中心级工作日
     */
    boolean saveWorkCalenderSsc(Map<String, String> panelData) {
        String workCalendarId = this.getWorkCalendarId();
        if (StringUtils.isNotEmpty(workCalendarId)) {
            // 表示更新日期明细
            return updateWorkCalendar(this.getDateEntryId(), panelData);
        }
        return this.newWorkCalendar(panelData);
    }

    /**
     * 保存用户组级工作日
     */
    boolean saveWorkCalenderGroup(Map<String, String> panelData) {
        String workCalendarId = this.getWorkCalendarId();
        String dateEntryId = this.getDateEntryId();
        if (StringUtils.isNotEmpty(workCalendarId)) {
            // 有日期明细则更新，否则新增日期明细
            if (StringUtils.isNotEmpty(dateEntryId)) {
                return updateWorkCalendar(dateEntryId, panelData);
            } else {
                return newWorkCalendarEntry(workCalendarId, panelData);
            }
        } else {
            // 用户组级不新建日历
            this.getView().showErrorNotification(ResManager.loadKDString("\u6570\u636e\u6743\u9650\u4e0d\u8db3\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u6dfb\u52a0\u6743\u9650\u3002", "SscWorkCalendarBasePlugin_5", "ssc-task-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * 保存用户级工作日
     */
    boolean saveWorkCalenderUser(Map<String, String> panelData) {
        if (getUidFromCache() == null) {
            // 没有选择用户
            return false;
        }
        String workCalendarId = this.getWorkCalendarId();
        String dateEntryId = this.getDateEntryId();
        if (!(StringUtils.isEmpty(workCalendarId) || StringUtils.isEmpty(dateEntryId))) {
            boolean off = this.isvalidOffTime();
            boolean over = this.isvalidOverTime();
            if (off && over) {
                return this.updateWorkCalendarUser(workCalendarId, panelData);
            }
        }
        return false;
    }

    /**
     * Every leave row must lie wholly inside one working half. On a workday with morning
     * 09:00–12:00 and afternoon 13:00–18:00, a 10:00–11:00 row passes while 11:00–14:00 fits
     * neither half and fails. On a half workday only the chosen half counts. Rest days and
     * holidays are not checked. The first bad row shows a tip and ends the loop.
     */
    boolean isvalidOffTime() {
        IDataModel model = getModel();
        boolean flag = true;
        boolean workdate = (Boolean) model.getValue("workdate");
        boolean halfworkdate = (Boolean) model.getValue("halfworkdate");
        String amStart;
        String amEnd;
        String pmStart;
        String pmEnd;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("offtimeentryentity");

        // 校验每行请假时间是否在工作时间范围内
        if (entryEntity != null && entryEntity.size() > 0) {
            int rowIndex = 0;
            while (rowIndex < entryEntity.size()) {
                int currentOffBeginTime = (Integer) model.getValue("offtimestart", rowIndex); // 获取当前请假开始时间
                int currentOffEndTime = (Integer) model.getValue("offtimeend", rowIndex); // 获取当前请假结束时间

                if (workdate) {
                    // The model value is turned into display text and then back through the other
                    // getTimeShow overload, so the bounds are compared in the same form as the
                    // row's integer times.
                    amStart = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("morning_starttime"));
                    amEnd = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("morning_endtime"));
                    pmStart = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("afternoon_starttime"));
                    pmEnd = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("afternoon_endtime"));
                    if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amEnd)) {
                        flag = true;
                    } else {
                        if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5047\u65f6\u95f4\u5fc5\u987b\u5728\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_6", "ssc-task-formplugin", new Object[0]));
                            break;
                        }
                    }
                } else if (halfworkdate) {
                    boolean am = (Boolean) model.getValue("am_time");
                    boolean pm = (Boolean) model.getValue("pm_time");

                    if (am) {
                        amStart = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("morning_starttime"));
                        amEnd = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("morning_endtime"));

                        if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5047\u65f6\u95f4\u5fc5\u987b\u5728\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_6", "ssc-task-formplugin", new Object[0]));
                            break;
                        }
                    } else if (pm) {
                        pmStart = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("afternoon_starttime"));
                        pmEnd = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("afternoon_endtime"));

                        if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5047\u65f6\u95f4\u5fc5\u987b\u5728\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_6", "ssc-task-formplugin", new Object[0]));
                            break;
                        }
                    }
                }
                rowIndex++;
            }
        }
        return flag;
    }

    /**
     * Overtime must not overlap working time. On a workday a row passes when it ends by the
     * morning start, starts at or after the afternoon end, or lies wholly in the midday gap. With
     * 09:00–12:00 and 13:00–18:00, the rows 18:00–20:00 and 12:00–13:00 pass, while 17:00–19:00
     * fails. On a half workday it must lie outside the chosen half.
     */
    boolean isvalidOverTime() {
        IDataModel model = getModel();
        boolean flag = true;
        boolean workdate = (Boolean) model.getValue("workdate");
        boolean halfworkdate = (Boolean) model.getValue("halfworkdate");
        String amStart;
        String amEnd;
        String pmStart;
        String pmEnd;

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("overtimeentryentity");

        if (entryEntity != null && entryEntity.size() > 0) {
            int rowIndex = 0;
            while (rowIndex < entryEntity.size()) {
                int currentOffBeginTime = (Integer) model.getValue("overtimestart", rowIndex); // 获取当前加班开始时间
                int currentOffEndTime = (Integer) model.getValue("overtimeend", rowIndex); // 获取当前加班结束时间

                if (workdate) {
                    amStart = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("morning_starttime"));
                    amEnd = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("morning_endtime"));
                    pmStart = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("afternoon_starttime"));
                    pmEnd = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("afternoon_endtime"));

                    if (!(currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmEnd))) {
                        if (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amEnd) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmStart)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u52a0\u73ed\u65f6\u95f4\u5fc5\u987b\u5728\u975e\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_8", "ssc-task-formplugin", new Object[0]));
                            break;
                        }
                    } else {
                        flag = true;
                    }
                } else if (halfworkdate) {
                    boolean am = (Boolean) model.getValue("am_time");
                    boolean pm = (Boolean) model.getValue("pm_time");

                    if (am) {
                        amStart = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("morning_starttime"));
                        amEnd = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("morning_endtime"));

                        if (currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u52a0\u73ed\u65f6\u95f4\u5fc5\u987b\u5728\u975e\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_8", "ssc-task-formplugin", new Object[0]));
                            break;
                        }
                    } else if (pm) {
                        pmStart = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("afternoon_starttime"));
                        pmEnd = SscWorkCalendarUtil.getTimeShow((Integer) model.getValue("afternoon_endtime"));

                        if (currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmEnd)) {
                            flag = true;
                        } else {
                            flag = false;
                            this.getView().showTipNotification(ResManager.loadKDString("\u52a0\u73ed\u65f6\u95f4\u5fc5\u987b\u5728\u975e\u5de5\u4f5c\u65f6\u95f4\u8303\u56f4\u5185\u3002", "SscWorkCalendarUserEditPlugin_8", "ssc-task-formplugin", new Object[0]));
                            break;
                        }
                    }
                }
                rowIndex++;
            }
        }
        return flag;
    }

    /**
     * Builds a one-day calendar with one date entry and one working-time entry and saves all three
     * together. On success it caches the returned calendar id and the id of the saved entry whose
     * date and center match, so a second save of the same day updates instead of creating another
     * calendar. A date that fails to parse or an empty save result gives false.
     */
    boolean newWorkCalendar(Map<String, String> panelData) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = SDF.parse(panelData.get("date"));

            // 1、新建日历和日期明细集合
            DynamicObject workCalendar = this.newWorkCalendar(panelData, date);
            DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");

            // 2、添加天对象
            DynamicObject dateEntry = this.setDateEntry(panelData, date,
                    new DynamicObject(dateEntrys.getDynamicObjectType()));
            DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");

            // 3、设置天对象下时间
            DynamicObject timeEntry = this.setTimeEntry(panelData, new DynamicObject(timeEntrys.getDynamicObjectType()));
            timeEntrys.add(timeEntry);
            dateEntrys.add(dateEntry);
            Object[] result = SaveServiceHelper.save(new DynamicObject[]{workCalendar});
            if (result != null && result.length > 0) {
                DynamicObject dyn = (DynamicObject) result[0];
                // 保存成功获取WorkCalendarId
                this.putWorkCalendarId(dyn.getString("id"));
                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dyn.get("dateentry");
                for (DynamicObject entry : dynamicObjectCollection) {
                    if (date.equals(entry.getDate("date")) && this.getCurrentOrgId().equals(entry.getString("ssc"))) {
                        this.putDateEntryId(entry.getString("id"));
                        break;
                    }
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin", new Object[0]));
                return true;
            }
        } catch (ParseException e) {
            log.info(e.getMessage());
        }
        return false;
    }

    /**
     * Adds one entry to an existing calendar by direct SQL. Its sequence is the current maximum
     * plus one, for example 5 becomes 6, or 1 for an empty calendar. The center form leaves the
     * group null with user 0, the group form sets the group, and the employee form sets both group
     * and user. Times missing from panelData, as on rest days, are stored as a single space.
     */
    boolean newWorkCalendarEntry(String workCalendarId, Map<String, String> panelData) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = SDF.parse(panelData.get("date"));
        } catch (ParseException e) {
            log.info(e.getMessage());
            return false;
        }

        int dateEntrySeq = this.queryMaxDateEntrySeq(workCalendarId, "newWorkCalendarEntry_seq") + 1;

        long dateEntryId = DB.genLongId("t_tk_workcalendarentry");
        long timeEntryId = DB.genLongId("t_tk_workcalendartimentry");

        String sscId = this.getCurrentOrgId();

        String level = SscLevelType.SSCCENTER.getValue();
        Long userGroupId = null;
        Long userId = 0L;
        switch (getCurrentEntityName()) {
            case "ssc_workcalendar_group":
                userGroupId = NumberUtils.toLong(this.getCurrentGroup());
                level = SscLevelType.GROUP.getValue();
                break;
            case "ssc_workcalendar_center":
                level = SscLevelType.SSCCENTER.getValue();
                break;
            case "ssc_workcalendar_employee":
                userId = NumberUtils.toLong(this.getUidFromCache());
                userGroupId = NumberUtils.toLong(this.getCurrentGroup());
                level = SscLevelType.EMPLOYEE.getValue();
                break;
            default:
                break;
        }

        // 日期明细参数, 数组长度和 SQL 列数一致
        Object[] dateEntryParams = {
                dateEntryId,                                       // FENTRYID
                Long.parseLong(workCalendarId),                   // FID
                dateEntrySeq,                                     // FSEQ
                Long.parseLong(sscId),                            // FSSCID
                userGroupId,                                      // FUSERGROUPID
                userId,                                           // FUSERID
                date,                                             // FDATE
                level,                                            // FLEVEL
                panelData.get("datetype")                         // FDATETYPE
        };

        // 时间明细参数, 数组长度和 SQL 列数一致
        Object[] timeEntryParams = {
            timeEntryId,     // FDETAILID
            dateEntryId,     // FENTRYID
            1,               // FSEQ
            SscTimeType.WORKTIME.getValue(), // FTIMETYPE
            panelData.getOrDefault("morning_starttime", " "),      // FBEGINTIMEAM
            panelData.getOrDefault("morning_endtime", " "),      // FENDTIMEAM
            panelData.getOrDefault("afternoon_starttime", " "),      // FBEGINTIMEPM
            panelData.getOrDefault("afternoon_endtime", " ")       // FENDTIMEPM
        };

        // 执行插入操作
        try (TXHandle h = TX.requiresNew(this.getClass().getName() + "#newWorkCalendarEntry()")) {
            try {
                // 日期条目插入
                DB.execute(DBRoute.of("ssc"), INSERT_DATE_ENTRY_SQL, dateEntryParams);
                // 时间条目插入
                DB.execute(DBRoute.of("ssc"), INSERT_TIME_ENTRY_SQL, timeEntryParams);
            } catch (Throwable e1) {
                h.markRollback();
                log.error("newWorkCalendarEntry DB insert failed: {}", e1.getMessage(), e1);
                return false;
            }
        }

        // 缓存日期行ID
        this.putDateEntryId(String.valueOf(dateEntryId));

        // 显示成功通知
        this.getView().showSuccessNotification(
                ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002",
                        "SscWorkCalendarBasePlugin_6",
                        "ssc-task-formplugin",
                        new Object[0]));
        return true;
    }

    /**
     * The entry is loaded on its own, using the date-entry type of "ssc_workcalendarsetting", and
     * overwritten with the panel's center, level, date and type. The first time entry is reused,
     * or one is created when there are none. A missing entry returns false without any message.
     */
    boolean updateWorkCalendar(String dateEntryId, Map<String, String> panelData) {
        DynamicObject dateEntry;
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = SDF.parse(panelData.get("date"));
            // 1、获取日期明细对象，设置日期明细
            DynamicObjectType dateEntryType = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting")
                                                                       .getDynamicObjectCollection("dateentry")
                                                                       .getDynamicObjectType();
            dateEntry = BusinessDataServiceHelper.loadSingle(dateEntryId, dateEntryType);
            if (dateEntry == null) {
                return false;
            }
            dateEntry = setDateEntry(panelData, date, dateEntry);

            // 2、获取时间明细对象，设置时间
            DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
            DynamicObject timeEntry;
            if (timeEntrys.size() == 0) {
                timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
                timeEntrys.add(timeEntry);
            } else {
                timeEntry = timeEntrys.get(0);
            }

            // 设置时间条目的字段值
            timeEntry = setTimeEntry(panelData, timeEntry);

            // 3.保存
            Object[] result =
                    SaveServiceHelper.save(dateEntryType, new DynamicObject[] { dateEntry });
            if (result != null && result.length > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002",
                        "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin",
                        new Object[0]));
                return true;
            }
        } catch (ParseException e) {
            log.info(e.getMessage());
        }
        return false;
    }

    // 保存用户级请假/加班明细
    boolean updateWorkCalendarUser(String workCalendarId, Map<String, String> panelData) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = SDF.parse(panelData.get("date"));
        } catch (ParseException e) {
            log.info(e.getMessage());
            return false;
        }

        DynamicObjectCollection offtiemSetCols = this.getModel().getEntryEntity("offtimeentryentity");
        DynamicObjectCollection overtimeSetCols = this.getModel().getEntryEntity("overtimeentryentity");

        // 校验请假/加班时间是否为空
        if (!validateOffAndOvertimeEntries(offtiemSetCols, overtimeSetCols)) {
            return false;
        }

        // 序号:加1
        int dateEntrySeq = this.queryMaxDateEntrySeq(workCalendarId, "updateWorkCalendarUser_seq") + 1;

        String sscId = this.getCurrentOrgId();

        Long userGroupId = NumberUtils.toLong(this.getCurrentGroup());
        Long userId = NumberUtils.toLong(this.getUidFromCache());
        String level = SscLevelType.EMPLOYEE.getValue();
        String datetype = panelData.getOrDefault("datetype", " ");

        int offCount  = offtiemSetCols.size();
        int overCount = overtimeSetCols.size();
        int totalCount = offCount + overCount;

        // 1. 生成dateEntry主键
        long dateEntryId = DB.genLongId("t_tk_workcalendarentry");

        // Ids come in one block: the first offCount go to leave rows and the rest to overtime.
        // With 2 leave rows and 1 overtime row, ids[0] and ids[1] are leave and ids[2] is
        // overtime, which is why idxOver starts at offCount.
        long[] timeEntryIds = DB.genLongIds("t_tk_workcalendartimentry", totalCount);


        // 2. 准备 dateEntry 的参数
        Object[] dateEntryParam = new Object[] {
            dateEntryId,                    // FENTRYID
            Long.parseLong(workCalendarId), // FID
            dateEntrySeq,                   // FSEQ
            Long.parseLong(sscId),          // FSSCID
            userGroupId,                    // FUSERGROUPID
            userId,                         // FUSERID
            date,                           // FDATE
            level,                          // FLEVEL
            datetype                        // FDATETYPE
        };

        // 用来存放所有的 timeEntry 参数
        List<Object[]> timeEntryParamList = new ArrayList<>(totalCount);

        // 3. 先处理请假（OffTime）的 timeEntry
        int idxOff = 0;
        for (DynamicObject obj : offtiemSetCols) {
            int offStart = obj.getInt("offtimestart");
            int offEnd   = obj.getInt("offtimeend");
            String offtimestart = SscWorkCalendarUtil.getTimeShow(offStart);
            String offtimeend = SscWorkCalendarUtil.getTimeShow(offEnd);

            log.info("updateWorkCalendarUser: idxOff = {}\uff0c offtimestart={}, offtimeend={}", idxOff, offtimestart, offtimeend);
            // 从分配好的数组里取一个 ID
            long newTimeEntryId = timeEntryIds[idxOff];
            idxOff++;

            // Leave and overtime ranges go into the morning columns and the afternoon columns get
            // a single space; the time type tells the two kinds apart.
            Object[] timeEntryParam = new Object[] {
                newTimeEntryId,              // FDETAILID
                dateEntryId,                 // FENTRYID (外键绑定)
                1,                           // FSEQ
                SscTimeType.OFFTIME.getValue(), // FTIMETYPE
                offtimestart,                // FBEGINTIMEAM
                offtimeend,                  // FENDTIMEAM
                " ",                         // FBEGINTIMEPM
                " "                          // FENDTIMEPM
            };
            timeEntryParamList.add(timeEntryParam);
        }

        // 4. 再处理加班（OverTime）的 timeEntry
        int idxOver = offCount;
        for (DynamicObject obj : overtimeSetCols) {
            int overStart = obj.getInt("overtimestart");
            int overEnd   = obj.getInt("overtimeend");
            String overtimestart = SscWorkCalendarUtil.getTimeShow(overStart);
            String overtimeend = SscWorkCalendarUtil.getTimeShow(overEnd);

            log.info("updateWorkCalendarUser: idxOver = {}\uff0c overtimestart={}, overtimeend={}", idxOver, overtimestart, overtimeend);
            // 同理，继续取下一个 ID
            long newTimeEntryId = timeEntryIds[idxOver];
            idxOver++;

            Object[] timeEntryParam = new Object[] {
                newTimeEntryId,              // FDETAILID
                dateEntryId,                 // FENTRYID (外键绑定)
                1,                           // FSEQ
                SscTimeType.OVERTIME.getValue(), // FTIMETYPE
                overtimestart,               // FBEGINTIMEAM
                overtimeend,                 // FENDTIMEAM
                " ",                         // FBEGINTIMEPM
                " "                          // FENDTIMEPM
            };
            timeEntryParamList.add(timeEntryParam);
        }
        // Matches the cached center, group and user at employee level for this one day, because
        // the same date is passed as both bounds of the inclusive range.
        List<Object> needDelDateEntryIds = queryNeedDelEmpDateEntryIds(date, date);
        log.info("updateWorkCalendarUser before transaction: needDelDateEntryIds.size={}, timeEntryParamList.size={}", needDelDateEntryIds.size(), timeEntryParamList.size());
        // 5. 在事务中执行删除和插入操作
        try (TXHandle h = TX.requiresNew(this.getClass().getName() + "#updateWorkCalendarUser()")) {
            try {
                // 5.1 删除之前的请假/加班记录
                if (!CollectionUtils.isEmpty(needDelDateEntryIds)) {
                    this.deleteEmpOffOrOverWorkData(needDelDateEntryIds);
                }

                // 5.2 插入新的记录
                if (!CollectionUtils.isEmpty(timeEntryParamList)) {
                    // 插入 dateEntry
                    DB.execute(DBRoute.of("ssc"), INSERT_DATE_ENTRY_SQL, dateEntryParam);
                    DB.executeBatch(DBRoute.of("ssc"),
                        INSERT_TIME_ENTRY_SQL,
                        timeEntryParamList
                    );
                }
            } catch (Throwable e1) {
                h.markRollback();
                log.error("updateWorkCalendarUser DB insert failed: {}", e1.getMessage(), e1);
                return false;
            }
        }

        setUserList();
        this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002",
                "SscWorkCalendarBasePlugin_6",
                "ssc-task-formplugin",
                new Object[0]));
        return true;
    }

    /**
     * A time of -1 marks a row whose start or end was never chosen; the first such row shows a tip
     * and stops the save.
     */
    private boolean validateOffAndOvertimeEntries(DynamicObjectCollection offtiemSetCols,
        DynamicObjectCollection overtimeSetCols) {
        // 校验请假时间
        for (DynamicObject obj : offtiemSetCols) {
            if (obj.getInt("offtimestart") == -1 || obj.getInt("offtimeend") == -1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8bf7\u5047\u5f00\u59cb\u548c\u7ed3\u675f\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_16", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        }

        // 校验加班时间
        for (DynamicObject obj : overtimeSetCols) {
            if (obj.getInt("overtimestart") == -1 || obj.getInt("overtimeend") == -1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u52a0\u73ed\u7684\u5f00\u59cb\u548c\u7ed3\u675f\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_17", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * callerTag only makes the query name unique per caller. The DataSet is closed by
     * try-with-resources, and when there is no row or a null maximum the result is 0.
     */
    private int queryMaxDateEntrySeq(String workCalendarId, String callerTag) {
        int maxSeq = 0;
        // 1. 准备查询
        try (DataSet seqDs = DB.queryDataSet(
            this.getClass().getName() + "." + callerTag,
            DBRoute.of("ssc"),
            SEQ_SQL,
            new Object[]{ Long.parseLong(workCalendarId) }
        )) {
            // 2. 读取结果
            if (seqDs.hasNext()) {
                Row row = seqDs.next();
                Integer val = row.getInteger("maxseq");
                if (val != null) {
                    maxSeq = val;
                }
            }
        }
        return maxSeq;
    }

    /**
     * All four id values are parsed with Long.parseLong, so a center, group and uid must be set;
     * saveWorkCalenderUser checks the uid before this runs.
     */
    private List<Object> queryNeedDelEmpDateEntryIds(Date startDate, Date endDate) {
        QFilter[] filters = new QFilter[]{
            new QFilter("dateentry.ssc", "=", Long.parseLong(this.getCurrentOrgId())),
            new QFilter("dateentry.usergroup", "=", Long.parseLong(this.getCurrentGroup())),
            new QFilter("dateentry.user", "=", Long.parseLong(this.getUidFromCache())),
            new QFilter("dateentry.date", ">=", startDate),
            new QFilter("dateentry.date", "<=", endDate), // 包含起止日期
            new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue())
        };
        return QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id", filters).stream()
            .map(id -> id.get("dateentry.id")).collect(Collectors.toList());
    }

    /**
     * Deletes through the date-entry type of the calendar entity, so the entries are removed by
     * their own ids without loading the calendar that holds them.
     */
    private void deleteEmpOffOrOverWorkData(List<Object> dateEntryIds) {
        if (!CollectionUtils.isEmpty(dateEntryIds)) {
            DynamicObjectType dateEntryType = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting")
                .getDynamicObjectCollection("dateentry")
                .getDynamicObjectType();
            DeleteServiceHelper.delete(dateEntryType, dateEntryIds.toArray());
        }
    }

    /**
     * 新建日历:携带日期明细
     *
     * @return workCalendar
     */
    private DynamicObject newWorkCalendar(Map<String, String> panelData,
            Date selectDate) {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(selectDate);

        DynamicObject workCalendar = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting");
        // 设置状态和创建信息
        workCalendar.set("status", "A");
        workCalendar.set("modifier", this.getCurrentUserId());
        workCalendar.set("createtime", new Date());
        workCalendar.set("modifytime", new Date());
        workCalendar.set("creator", this.getCurrentUserId());
        workCalendar.set("enable", "1");
        // 设置共享中心属性
        workCalendar.set("ssccenter", this.getCurrentOrgId());
        // 设置有效期年月日
        workCalendar.set("expiringyearfrom", calendarDate.get(Calendar.YEAR));
        workCalendar.set("expiringyearto", calendarDate.get(Calendar.YEAR));
        workCalendar.set("expiringmonthfrom", calendarDate.get(Calendar.MONTH) + 1);
        workCalendar.set("expiringmonthto", calendarDate.get(Calendar.MONTH) + 1);
        workCalendar.set("expiringdayfrom", calendarDate.get(Calendar.DAY_OF_MONTH));
        workCalendar.set("expiringdayto", calendarDate.get(Calendar.DAY_OF_MONTH));
        int weekday = calendarDate.get(Calendar.DAY_OF_WEEK);
        switch (SscDateType.getSscDateType(panelData.get("datetype"))) {
            case WORKDATE:
                String[] morningstarttime = panelData.get("morning_starttime").split(":");
                String[] morningendtime = panelData.get("morning_endtime").split(":");
                String[] afternoonstarttime = panelData.get("afternoon_starttime").split(":");
                String[] afternoonendtime = panelData.get("afternoon_endtime").split(":");
                workCalendar.set("hourofbegintimeam", morningstarttime[0]);
                workCalendar.set("minofbegintimeam", morningstarttime[1]);
                workCalendar.set("hourofendtimeam", morningendtime[0]);
                workCalendar.set("minofendtimeam", morningendtime[1]);
                workCalendar.set("hourofbegintimepm", afternoonstarttime[0]);
                workCalendar.set("minofbegintimepm", afternoonstarttime[1]);
                workCalendar.set("hourofendtimepm", afternoonendtime[0]);
                workCalendar.set("minofendtimepm", afternoonendtime[1]);
                break;
            case RESTDATE:
                this.generalRestDate(weekday, workCalendar);
                break;
            case HALFWORKDATEAM:
                String[] morningstarttime1 = panelData.get("morning_starttime").split(":");
                String[] morningendtim1 = panelData.get("morning_endtime").split(":");
                workCalendar.set("hourofbegintimeam", morningstarttime1[0]);
                workCalendar.set("minofbegintimeam", morningstarttime1[1]);
                workCalendar.set("hourofendtimeam", morningendtim1[0]);
                workCalendar.set("minofendtimeam", morningendtim1[1]);
                this.generalHalfWorkDate(weekday, workCalendar, "am");
                break;
            case HALFWORKDATEPM:
                String[] afternoonstarttime1 = panelData.get("afternoon_starttime").split(":");
                String[] afternoonendtime1 = panelData.get("afternoon_endtime").split(":");
                workCalendar.set("hourofbegintimepm", afternoonstarttime1[0]);
                workCalendar.set("minofbegintimepm", afternoonstarttime1[1]);
                workCalendar.set("hourofendtimepm", afternoonendtime1[0]);
                workCalendar.set("minofendtimepm", afternoonendtime1[1]);
                this.generalHalfWorkDate(weekday, workCalendar, "pm");
                break;
            default:
        }
        return workCalendar;
    }

    /**
     * 设置天
     */
    protected DynamicObject setDateEntry(Map<String, String> panelData, Date date, DynamicObject dateEntry) {
        dateEntry.set("ssc", this.getCurrentOrgId());
        // 设置用户组和层级
        switch (getCurrentEntityName()) {
            case "ssc_workcalendar_group":
                dateEntry.set("usergroup", this.getCurrentGroup());
                dateEntry.set("level", SscLevelType.GROUP.getValue());
                break;
            case "ssc_workcalendar_center":
                dateEntry.set("level", SscLevelType.SSCCENTER.getValue());
                break;
            case "ssc_workcalendar_employee":
                dateEntry.set("user", this.getUidFromCache());
                dateEntry.set("usergroup", this.getCurrentGroup());
                dateEntry.set("level", SscLevelType.EMPLOYEE.getValue());
                break;
            default:
                break;
        }
        dateEntry.set("date", date);
        // 设置日期类型
        dateEntry.set("datetype", panelData.get("datetype"));
        return dateEntry;
    }

    /**
     * 设置时间
     */
    private DynamicObject setTimeEntry(Map<String, String> panelData, DynamicObject timeEntry) {
        timeEntry.set("timetype", SscTimeType.WORKTIME.getValue());
        timeEntry.set("begintimeam", panelData.get("morning_starttime"));
        timeEntry.set("begintimepm", panelData.get("afternoon_starttime"));
        timeEntry.set("endtimeam", panelData.get("morning_endtime"));
        timeEntry.set("endtimepm", panelData.get("afternoon_endtime"));
        return timeEntry;
    }

    /**
     * 设置时间：个性化工作时间设置
     */
    protected DynamicObject setTimeEntry(String beginTime, String endTime, DynamicObject timeEntry, String timeType) {
        timeEntry.set("timetype", timeType);
        timeEntry.set("begintimeam", beginTime);
        timeEntry.set("endtimeam", endTime);
        return timeEntry;
    }

    /**
     * 获取当前展示数据
     */
    Map<String, String> getPanelData() {
        IDataModel model = this.getModel();
        Map<String, String> panelData = new HashMap<>(16);
        boolean restdate = (Boolean) model.getValue("restdate");
        boolean holiday = (Boolean) model.getValue("holiday");
        boolean halfworkdate = (Boolean) model.getValue("halfworkdate");
        boolean workdate = (Boolean) model.getValue("workdate");
        boolean timepm = (Boolean) model.getValue("pm_time");
        boolean timeam = (Boolean) model.getValue("am_time");
        String dateType = "";
        if (restdate) {
            dateType = SscDateType.RESTDATE.getValue(); // 休息日
        } else {
            if (holiday) {
                dateType = SscDateType.HOLIDAY.getValue(); // 节假日
            } else {
                if (halfworkdate) {
                    if (timeam) {
                        dateType = SscDateType.HALFWORKDATEAM.getValue(); // 半工作日上午
                        Object morningStartTime = model.getValue("morning_starttime");
                        Object morningEndTime = model.getValue("morning_endtime");
                        if (morningStartTime == null || morningEndTime == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5de5\u4f5c\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_7", "ssc-task-formplugin", new Object[0]));
                            return null;
                        } else {
                            // Equal start and end would give an empty working span, so they are
                            // refused like missing values.
                            if (morningStartTime.equals(morningEndTime)) {
                                this.getView().showTipNotification(ResManager.loadKDString("\u4e0a\u5348\u7684\u5de5\u4f5c\u201c\u5f00\u59cb\u65f6\u95f4\u201d\u4e0e\u201c\u7ed3\u675f\u65f6\u95f4\u201d\u4e0d\u80fd\u76f8\u540c\u6216\u4e3a\u7a7a\u3002", "SscWorkCalendarBasePlugin_8", "ssc-task-formplugin", new Object[0]));
                                return null;
                            }
                        }
                        // 设置上午开始结束时间
                        panelData.put("morning_starttime", SscWorkCalendarUtil.getTimeShow((Integer) morningStartTime));
                        panelData.put("morning_endtime", SscWorkCalendarUtil.getTimeShow((Integer) morningEndTime));
                    } else if (timepm) {
                        dateType = SscDateType.HALFWORKDATEPM.getValue(); // 半工作日下午
                        Object afternoonStartTime = model.getValue("afternoon_starttime");
                        Object afternoonEndTime = model.getValue("afternoon_endtime");
                        if (afternoonStartTime == null || afternoonEndTime == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5de5\u4f5c\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_7", "ssc-task-formplugin", new Object[0]));
                            return null;
                        } else {
                            if (afternoonStartTime.equals(afternoonEndTime)) {
                                this.getView().showTipNotification(ResManager.loadKDString("\u4e0b\u5348\u7684\u5de5\u4f5c\u201c\u5f00\u59cb\u65f6\u95f4\u201d\u4e0e\u201c\u7ed3\u675f\u65f6\u95f4\u201d\u4e0d\u80fd\u76f8\u540c\u6216\u4e3a\u7a7a\u3002", "SscWorkCalendarBasePlugin_9", "ssc-task-formplugin", new Object[0]));
                                return null;
                            }
                        }
                        // 设置下午开始结束时间
                        panelData.put("afternoon_starttime", SscWorkCalendarUtil.getTimeShow((Integer) afternoonStartTime));
                        panelData.put("afternoon_endtime", SscWorkCalendarUtil.getTimeShow((Integer) afternoonEndTime));
                    }
                } else {
                    if (workdate) {
                        dateType = SscDateType.WORKDATE.getValue(); // 工作日
                        Object morningStartTime = model.getValue("morning_starttime");
                        Object morningEndTime = model.getValue("morning_endtime");
                        Object afternoonStartTime = model.getValue("afternoon_starttime");
                        Object afternoonEndTime = model.getValue("afternoon_endtime");
                        // 判断上下午时间的非空
                        if (morningStartTime == null || morningEndTime == null || afternoonStartTime == null || afternoonEndTime == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5de5\u4f5c\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_7", "ssc-task-formplugin", new Object[0]));
                            return null;
                        }
                        // 判断上下午时间的合理性
                        if (morningStartTime.equals(morningEndTime) || afternoonStartTime.equals(afternoonEndTime)) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u5de5\u4f5c\u5f00\u59cb\u65f6\u95f4\u548c\u7ed3\u675f\u65f6\u95f4\u4e0d\u80fd\u76f8\u540c\u6216\u4e3a\u7a7a\u3002", "SscWorkCalendarBasePlugin_11", "ssc-task-formplugin", new Object[0]));
                            return null;
                        } else {
                            // The morning may end exactly when the afternoon starts, but not
                            // later: a morning ending at 13:00 with an afternoon starting at 12:00
                            // is refused.
                            if ((Integer) morningEndTime > (Integer) afternoonStartTime) {
                                this.getView().showTipNotification(ResManager.loadKDString("\u4e0b\u5348\u5de5\u4f5c\u65f6\u95f4\u5e94\u665a\u4e8e\u4e0a\u5348\u5de5\u4f5c\u65f6\u95f4\u3002", "SscWorkCalendarBasePlugin_12", "ssc-task-formplugin", new Object[0]));
                                return null;
                            }
                        }
                        // 设置上下午开始结束时间
                        panelData.put("morning_starttime", SscWorkCalendarUtil.getTimeShow((Integer) morningStartTime));
                        panelData.put("morning_endtime", SscWorkCalendarUtil.getTimeShow((Integer) morningEndTime));
                        panelData.put("afternoon_starttime", SscWorkCalendarUtil.getTimeShow((Integer) afternoonStartTime));
                        panelData.put("afternoon_endtime", SscWorkCalendarUtil.getTimeShow((Integer) afternoonEndTime));
                    } else {
                        if (!this.getCurrentEntityName().equals("ssc_workcalendar_employee")) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u65e5\u671f\u7c7b\u578b\u3002", "SscWorkCalendarBasePlugin_10", "ssc-task-formplugin", new Object[0]));
                            return null;
                        }
                    }
                }
            }
        }

        panelData.put("datetype", dateType);
        return panelData;
    }

    /**
     * 设置为休息日
     */
    void toRestDate() {
        this.resetMarkType();
        this.getModel().setValue("restdate", Boolean.TRUE);
        this.getView().setVisible(Boolean.FALSE, "worktimepanel");
    }

    /**
     * 设置为节假日
     */
    void toHoliday() {
        this.resetMarkType();
        this.getModel().setValue("holiday", Boolean.TRUE);
        this.getView().setVisible(Boolean.FALSE, "worktimepanel");
    }

    /**
     * 设置为工作日
     */
    void toWorkDate() {
        // A full workday uses both halves, so only the half-day chooser is hidden.
        this.resetMarkType();
        this.getModel().setValue("workdate", Boolean.TRUE);
        this.getView().setVisible(Boolean.FALSE, "halfworkdaypanel");
    }

    /**
     * 设置为半工作日
     */
    void toHalfWorkDate() {
        // A new half workday starts as a morning half, so the afternoon panel is hidden and the
        // morning option is ticked.
        this.resetMarkType();
        this.getModel().setValue("halfworkdate", Boolean.TRUE);
        this.getView().setVisible(Boolean.FALSE, "afternoon");
        this.getModel().setValue("am_time", Boolean.TRUE);
        this.getModel().setValue("pm_time", Boolean.FALSE);
    }

    /**
     * 获取选中的共享中心
     */
    String getCurrentOrgId() {
        return this.getModel().getValue("ssccenter") + "";
    }

    /**
     * 获取选中的年份
     */
    int getCurrentYear() {
        return Integer.parseInt(this.getModel().getValue("year") + "");
    }

    /**
     * 获取当前选中用户组
     */
    String getCurrentGroup() {
        DynamicObject userGroupDo = (DynamicObject) this.getModel().getValue("usergroupnew");
        if (userGroupDo != null) {
            return userGroupDo.getString("id");
        } else {
            return "";
        }
    }

    /**
     * 获取当前实体名称
     */
    String getCurrentEntityName() {
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * 添加dateTypeChange缓存
     */
    void putDateTypeChangeCache() {
        getPageCache().put("dateTypeChange", "1");
    }

    /**
     * 选择日期的时候缓存选中的日期
     */
    void putSelectDateCache(String date) {
        getPageCache().put("selectDate", date);
    }

    /**
     * 重置用户
     */
    void resetUser() {
        if ("ssc_workcalendar_employee".equals(this.getCurrentEntityName())) {
            // 切换用户组后加载用户
            this.setUserList();
        }
    }

    /**
     * 添加uid
     */
    void putUidToCache(Long uid) {
        this.getPageCache().put("uid", String.valueOf(uid));
    }

    String getUidFromCache() {
        return this.getPageCache().get("uid");
    }

    /**
     * 缓存WorkCalendarId
     */
    void putWorkCalendarId(String workCalendarId) {
        getPageCache().put("workCalendarId", workCalendarId);
    }

    /**
     * 缓存DateEntryId
     */
    void putDateEntryId(String dateEntryId) {
        getPageCache().put("dateEntryId", dateEntryId);
    }

    /**
     * 获取WorkCalendarId
     */
    String getWorkCalendarId() {
        return getPageCache().get("workCalendarId");
    }

    /**
     * 获取DateEntryId
     */
    String getDateEntryId() {
        return getPageCache().get("dateEntryId");
    }

    /**
     * 移除DateTypeChange缓存
     */
    void removeDateTypeChangeCache() {
        getPageCache().remove("dateTypeChange");
    }

    /**
     * 移除WorkCalendarId
     */
    void removeWorkCalendarId() {
        getPageCache().remove("workCalendarId");
    }

    /**
     * 移除DateEntryId
     */
    void removeWorkDateEntryId() {
        getPageCache().remove("dateEntryId");
    }

    /**
     * The Calendar.DAY_OF_WEEK value selects one weekday flag; a Saturday date, for example, sets
     * "issatrest". The flag is turned on only, never off.
     */
    void generalRestDate(int weekday, DynamicObject workCalendar) {
        switch (weekday) {
            case java.util.Calendar.SUNDAY:
                workCalendar.set("issunrest", Boolean.TRUE);
                break;
            case java.util.Calendar.MONDAY:
                workCalendar.set("ismonrest", Boolean.TRUE);
                break;
            case java.util.Calendar.TUESDAY:
                workCalendar.set("istuerest", Boolean.TRUE);
                break;
            case java.util.Calendar.WEDNESDAY:
                workCalendar.set("iswedrest", Boolean.TRUE);
                break;
            case java.util.Calendar.THURSDAY:
                workCalendar.set("isthurest", Boolean.TRUE);
                break;
            case java.util.Calendar.FRIDAY:
                workCalendar.set("isfrirest", Boolean.TRUE);
                break;
            case java.util.Calendar.SATURDAY:
                workCalendar.set("issatrest", Boolean.TRUE);
                break;
            default:
        }
    }

    /**
     * The flag name is built from the weekday plus the half, so a Monday with "am" sets
     * "ishalfmonrestam".
     */
    void generalHalfWorkDate(int weekday, DynamicObject workCalendar, String type) {
        switch (weekday) {
            case java.util.Calendar.SUNDAY:
                workCalendar.set("ishalfsunrest" + type, Boolean.TRUE);
                break;
            case java.util.Calendar.MONDAY:
                workCalendar.set("ishalfmonrest" + type, Boolean.TRUE);
                break;
            case java.util.Calendar.TUESDAY:
                workCalendar.set("ishalftuerest" + type, Boolean.TRUE);
                break;
            case java.util.Calendar.WEDNESDAY:
                workCalendar.set("ishalfwedrest" + type, Boolean.TRUE);
                break;
            case java.util.Calendar.THURSDAY:
                workCalendar.set("ishalfthurest" + type, Boolean.TRUE);
                break;
            case java.util.Calendar.FRIDAY:
                workCalendar.set("ishalffrirest" + type, Boolean.TRUE);
                break;
            case java.util.Calendar.SATURDAY:
                workCalendar.set("ishalfsatrest" + type, Boolean.TRUE);
                break;
            default:
        }
    }

    /**
     * Shows or hides the add and delete buttons of both the leave and the overtime lists together.
     */
    private void userOffAndOverTimeBtn(Boolean show) {
        this.getView().setVisible(show, "offtime_add", "offtime_del", "overtime_add", "overtime_del");
    }

    /**
     * Saving, batch setting and syncing are enabled first and switched off again only when the
     * group is found and its enable flag is false. A blank group or a group that does not exist
     * returns true.
     */
    private boolean enableUserGroup(String userGroup) {
        this.getView().setEnable(Boolean.TRUE, "btn_save", "bar_batchset", "syncothergroup");

        if (StringUtils.isNotEmpty(userGroup)) {
            DynamicObject group =
                    QueryServiceHelper.queryOne("task_usergroup", "id,enable",
                            new QFilter[] { new QFilter("id", "=", Long.parseLong(userGroup)) });
            if (group != null && !group.getBoolean("enable")) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u7ec4\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u7f16\u8f91\u5de5\u4f5c\u65e5\u5386\u3002", "SscWorkCalendarBasePlugin_19", "ssc-task-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "btn_save", "bar_batchset", "syncothergroup");
                return false;
            }
        }
        return true;
    }

    /**
     * Formats the current instant in the timezone of the center held in "orgfield", so "today"
     * follows the center rather than the server; without a timezone the JVM default applies.
     * TimeZone.getTimeZone gives GMT for an id it does not recognise. "orgfield" must already be
     * set, as setShareCenter does at bind time.
     */
    protected String getSscToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject sscInfo = (DynamicObject) this.getModel().getValue("orgfield");
        DynamicObject timezone = sscInfo.getDynamicObject("timezone");
        if (timezone != null) {
            String number = sscInfo.getDynamicObject("timezone").getString("number");
            sdf.setTimeZone(TimeZone.getTimeZone(number));
        }
        String today = sdf.format(new Date());
        log.info(sscInfo.getString("name") + "\u7684\u4eca\u65e5\u65f6\u95f4\u4e3a" + today);
        return today;
    }
}
