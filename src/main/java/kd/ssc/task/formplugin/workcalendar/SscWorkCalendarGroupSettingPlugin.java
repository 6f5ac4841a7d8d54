/*
 * Lets a user set a work calendar for one or more user groups of a shared service centre over a
 * date range, then writes the entries. Validation comes first: propertyChanged checks the dates
 * and the per-weekday rest and half-day ticks as they change. validateDate records in the page
 * cache whether every chosen date exists in the centre's calendar. A successful "confirm"
 * operation runs getPanelData, which validates the form and gathers it into a map, then opens a
 * Yes/No dialog. On Yes, confirmCallBack runs the batch write. That write replaces old group-level
 * date entries in a new transaction, inserts date and time rows by JDBC, refreshes and closes the
 * view, and publishes one queue message per group.
 */
package kd.ssc.task.formplugin.workcalendar;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

/**
 * Besides form events, the class listens for F7 selection so the user group picker can be limited
 * to the current shared service centre.
 */
public class SscWorkCalendarGroupSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Page-cache key that validateDate sets to "1" once every chosen date exists in the centre
     * calendar, and clears when one does not; the batch write stops silently while it is unset.
     */
    private static final String saveFlag = "saveFlag";

    private static final Log log = LogFactory.getLog(SscWorkCalendarGroupSettingPlugin.class);
    /**
     * Stays true until a batch save succeeds or the user confirms leaving; while true, closing a
     * changed form triggers the discard prompt in beforeClosed.
     */
    private boolean isUpdate = true;

    /**
     * Callback id of the batch-setting confirm dialog; confirmCallBack compares against it to tell
     * this dialog from the "exit" one.
     */
    private static final String CONFIRM_BATCH_SETTING = "confirmBatchSetting";

    /**
     * Date entry insert: nine placeholders filled in the order of the Object[] built in
     * batchSetUserGroupWorkCalendar, so column order and array order must change together.
     */
    private static final String INSERT_DATE_ENTRY_SQL =
            "INSERT INTO t_tk_workcalendarentry "
                    + "(FENTRYID, FID, FSEQ, FSSCID, FUSERGROUPID, FUSERID, FDATE, FLEVEL, FDATETYPE) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Time entry insert: one row per date entry, linked to it through FENTRYID, which takes the
     * date entry id.
     */
    private static final String INSERT_TIME_ENTRY_SQL =
            "INSERT INTO t_tk_workcalendartimentry "
                    + "(FDETAILID, FENTRYID, FSEQ, FTIMETYPE, FBEGINTIMEAM, FENDTIMEAM, FBEGINTIMEPM, FENDTIMEPM) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Highest existing sequence for one work calendar; MAX yields null when the calendar has no
     * entries, which queryMaxDateEntrySeqMap turns into 0.
     */
    private static final String SEQ_SQL =
            "SELECT MAX(FSEQ) AS maxseq FROM t_tk_workcalendarentry WHERE FID = ?";

    @Override
    public void initialize() {
        super.initialize();
        //设置按钮
        Button btn = (Button) getView().getControl("btnok");
        // Clicks on btnok are routed to this plugin.
        btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 页面上获取的用户组赋值到对应的字段上
        FormShowParameter parameter = getView().getFormShowParameter();
        // The caller must pass groupId as a numeric string; it becomes the single preselected
        // value of the multi-select usergroup field.
        String userGorup = (String) parameter.getCustomParam("groupId");
        getModel().setValue("usergroup", new Long[]{Long.parseLong(userGorup)});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful "confirm" operation starts the flow; getPanelData is run here so
        // validation tips show before any dialog opens.
        if ("confirm".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // 获取用户组人员设置里的数据进行展示
            Map<String, Object> panelData = getPanelData();
            if (panelData == null) {
                return;
            }
            // Opens the confirm dialog only; the write runs later in
            // batchSetUserGroupWorkCalendar, called from confirmCallBack when the user answers
            // Yes.
            batchSetUserGropWorkCalendar();
        }
    }

    private void batchSetUserGropWorkCalendar() {
        // 弹出确认框
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_BATCH_SETTING, this);
        // The message names every selected group, joined by getUserGroupName, so the user sees
        // exactly which calendars will be overwritten.
        getView().showConfirm(String.format(ResManager
                .loadKDString("对“%s”设置工作日历后无法恢复，确定设置吗？",
                        "SscWorkCalendarUserSettingPlugin_14", "ssc-task-formplugin",
                        new Object[0]), getUserGroupName()),
                MessageBoxOptions.YesNo, confirmCallBack);

    }

    /**
     * 获取用户组名称
     *
     * @return 用户组名称
     */
    private String getUserGroupName() {
        IDataModel model = this.getModel();
        DynamicObjectCollection userGroupList = (DynamicObjectCollection) model.getValue("usergroup");
        if (CollectionUtils.isEmpty(userGroupList)) {
            return "";
        }
        StringBuilder targetUserGroupNameStr = new StringBuilder();
        for (DynamicObject targetUserGroup : userGroupList) {
            String targetUserGroupName = targetUserGroup.getDynamicObject("fbasedataid").getString("name");
            targetUserGroupNameStr.append(targetUserGroupName).append("、");
        }
        // Drops the trailing separator added after the last name; for groups "A" and "B" the
        // builder holds "A、B、" and the result is "A、B". The empty case returns earlier, so the
        // substring always has at least one name before it.
        return targetUserGroupNameStr.substring(0, targetUserGroupNameStr.length() - 1);
    }

    private void batchSetUserGroupWorkCalendar() {
        // 页面上获取的共享服务中心id
        FormShowParameter parameter = getView().getFormShowParameter();
        String ssc = (String) parameter.getCustomParam("ssccenterid");
        // The panel data is gathered and validated again here because the form may have changed
        // while the dialog was open.
        Map<String, Object> panelData = getPanelData();
        if (panelData == null) {
            return;
        }
        // Requires that validateDate succeeded for the current dates; without it nothing is
        // written and no message is shown.
        if (getPageCache().get(saveFlag) == null) {
            return;
        }
        panelData.put("ssc", ssc);
        try {
            String panelDataJson = CollectionUtils.isEmpty(panelData) ? "" : JSONObject.toJSONString(panelData);
            log.info("保存工作日历展示数据-批量设置start: panelData = {}", panelDataJson);
        } catch (Exception e) {
            log.error("保存工作日历展示数据-批量设置，参数日志打印异常", e);
        }
        List<Long> userGroupIdList = (List<Long>) panelData.get("usergroup");
        Date startDate = (Date) panelData.get("startworkdate");
        Date endDate = (Date) panelData.get("endworkdate");
        // Every day from start to end as listed by the utility; each is later looked up by its
        // millisecond value, so it must match the stored centre date exactly to be kept.
        List<Date> dates = SscWorkCalendarUtil.findDates(startDate, endDate);
        if (CollectionUtils.isEmpty(userGroupIdList) || CollectionUtils.isEmpty(dates)) {
            return;
        }
        // 1. 一次性批量查询 SSC 日历 (date → workCalendarId)
        Map<Long, Long> dateToWorkCalendarId = querySscDateToWorkCalendarIdMap(ssc, startDate, endDate);
        if (dateToWorkCalendarId.isEmpty()) {
            // 没有可生成的日期
            return;
        }
        // 2. 批量查询旧 group 分录 ID
        List<Long> needDelDateEntryIds = queryGroupOldDateEntryIds(ssc, startDate, endDate, userGroupIdList);

        // 3. 一次性批量查询 MaxSeq (workCalendarId -> maxSeq)
        Set<Long> workCalendarIds = new HashSet<>(dateToWorkCalendarId.values());
        // Sequences are read once per calendar and then advanced in memory, so rows added in one
        // run get consecutive numbers.
        Map<Long, Integer> maxSeqMap = queryMaxDateEntrySeqMap(workCalendarIds);

        // 4. 计算本次需要生成的 dateEntry 数量
        int validCount = 0;
        // Counts group and date pairs that will produce rows, so exactly enough ids are generated.
        // For example, 2 groups and 5 dates of which 4 are in the centre calendar give 8.
        for (Long userGroupId : userGroupIdList) {
            for (Date date : dates) {
                if (dateToWorkCalendarId.get(date.getTime()) != null) {
                    validCount++;
                }
            }
        }
        if (validCount == 0) {
            return;
        }

        // 5. 批量生成 entryId
        long[] dateEntryIds = DB.genLongIds("t_tk_workcalendarentry", validCount);
        long[] timeEntryIds = DB.genLongIds("t_tk_workcalendartimentry", validCount);

        // 6. 构建 JDBC 参数列表
        List<Object[]> dateEntryParamList = new ArrayList<>(validCount);
        List<Object[]> timeEntryParamList = new ArrayList<>(validCount);
        int idx = 0;
        String sscId = ssc;
        String level = SscLevelType.GROUP.getValue();
        // Missing times become a single space rather than null, which is written into the time
        // row.
        String morningStart = Objects.toString(panelData.get("morning_starttime"), " ");
        String morningEnd = Objects.toString(panelData.get("morning_endtime"), " ");
        String afternoonStart = Objects.toString(panelData.get("afternoon_starttime"), " ");
        String afternoonEnd = Objects.toString(panelData.get("afternoon_endtime"), " ");
        // 从面板数据中取出每周的固定休息日、半天工作日设置
        boolean[] isRestDay = (boolean[]) panelData.get("isRestDay");
        boolean[] isHalfWorkDayAm = (boolean[]) panelData.get("isHalfWorkDayAm");
        boolean[] isHalfWorkDayPm = (boolean[]) panelData.get("isHalfWorkDayPm");

        for (Long userGroupId : userGroupIdList) {
            for (Date date : dates) {
                Long wcId = dateToWorkCalendarId.get(date.getTime());
                if (wcId == null) {
                    continue;
                }
                // 递增分录序号 seq
                int seq = maxSeqMap.get(wcId) + 1;
                maxSeqMap.put(wcId, seq); // 更新缓存

                long dateEntryId = dateEntryIds[idx];
                long timeEntryId = timeEntryIds[idx];
                idx++;

                // 日期类型
                String dateType = resolveDateType(date, isRestDay, isHalfWorkDayAm, isHalfWorkDayPm);

                // 日期分录参数: (FENTRYID, FID, FSEQ, FSSCID, FUSERGROUPID, FUSERID, FDATE, FLEVEL, FDATETYPE)
                dateEntryParamList.add(new Object[]{
                        dateEntryId, wcId, seq, Long.parseLong(sscId), userGroupId, 0L,
                        date, level, dateType});

                // 时间分录参数: 单时段，seq=1
                timeEntryParamList.add(new Object[]{
                        timeEntryId, dateEntryId, 1, SscTimeType.WORKTIME.getValue(),
                        morningStart, morningEnd, afternoonStart, afternoonEnd});
            }
        }

        log.info("batchSetUserGroupWorkCalendar before transaction: needDelDateEntryIds.size={}, dateEntryParamList.size={}, timeEntryParamList.size={}",
                needDelDateEntryIds.size(), dateEntryParamList.size(), timeEntryParamList.size());
        // 7. 开启事务：先删旧数据，再批量插入新数据
        if (!dateEntryParamList.isEmpty()) {
            // A blank setting object is built only to obtain the date entry type that
            // DeleteServiceHelper needs.
            DynamicObjectType dateEntryType = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting")
                    .getDynamicObjectCollection("dateentry").getDynamicObjectType();
            // requiresNew runs deletion and both inserts in a transaction of their own; if any
            // step throws, all are rolled back together.
            try (TXHandle h = TX.requiresNew(this.getClass().getName() + "#batchSetUserGroupWorkCalendar()")) {
                try {
                    if (!CollectionUtils.isEmpty(needDelDateEntryIds)) {
                        DeleteServiceHelper.delete(dateEntryType, needDelDateEntryIds.toArray());
                    }
                    // 批量插入日期分录
                    DB.executeBatch(DBRoute.of("ssc"), INSERT_DATE_ENTRY_SQL, dateEntryParamList);

                    // 批量插入时间分录
                    DB.executeBatch(DBRoute.of("ssc"), INSERT_TIME_ENTRY_SQL, timeEntryParamList);
                } catch (Throwable e) {
                    // 标记回滚后结束，不再提示保存成功
                    h.markRollback();
                    log.error("batchSetUserGroupWorkCalendar DB insert failed: {}", e.getMessage(), e);
                    // Returning here skips the success tip, the view close and the queue messages,
                    // so the form stays open with its data.
                    return;
                }
            }
        }

        // 8. 保存成功提示
        IFormView parentView = getView().getParentView();
        parentView.showSuccessNotification(
                ResManager.loadKDString("保存成功。", "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin", new Object[0]));

        // Cleared before close so beforeClosed does not ask about unsaved changes on a save that
        // just succeeded.
        isUpdate = false;
        getView().returnDataToParent("refreshData");
        getView().sendFormAction(parentView);
        getView().close();

        // After the rows are stored, one message per group is published with the group's user ids
        // and the date range, tagged "usergroup". A publish failure is logged and rethrown as a
        // system error, and the publisher is closed in either case.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            for (Long userGroupId : userGroupIdList) {
                pub.publish(new WorkCalendarTaskMessage(ssc, userGroupId + "",
                        SscWorkCalendarLoadService.getUserIdList(userGroupId + ""), startDate,
                        endDate, "usergroup"));
            }
        } catch (Exception e) {
            log.error("kd.ssc.task.ssc_workcalendar_queue", e);
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        } finally {
            pub.close();
        }
    }

    /**
     * 根据日期判断日期类型
     */
    private String resolveDateType(Date date,
                                    boolean[] isRestDay, boolean[] isHalfWorkDayAm, boolean[] isHalfWorkDayPm) {
        // Uses the default time zone and locale of the server to find the weekday.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar 的 DAY_OF_WEEK: 1=SUNDAY ... 7=SATURDAY
        // 转换为 0-based 索引: 0=SUNDAY ... 6=SATURDAY
        int dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Rest takes priority over half days, then morning over afternoon; for example a Monday
        // gives DAY_OF_WEEK 2, index 1, so the ismonrest tick is checked first.
        if (isRestDay[dayIndex]) {
            return SscDateType.RESTDATE.getValue();
        } else if (isHalfWorkDayAm[dayIndex]) {
            return SscDateType.HALFWORKDATEAM.getValue();
        } else if (isHalfWorkDayPm[dayIndex]) {
            return SscDateType.HALFWORKDATEPM.getValue();
        }
        return SscDateType.WORKDATE.getValue();
    }

    /**
     * 查询各工作日历当前日期分录的最大序号，无分录时为 0
     */
    private Map<Long, Integer> queryMaxDateEntrySeqMap(Set<Long> workCalendarIds) {
        Map<Long, Integer> maxSeqMap = new HashMap<>(workCalendarIds.size());
        // One query per distinct calendar; the result map has an entry for every id passed in,
        // defaulting to 0.
        for (Long wcId : workCalendarIds) {
            try (DataSet seqDs = DB.queryDataSet(this.getClass().getName() + "#queryMaxDateEntrySeqMap",
                    DBRoute.of("ssc"), SEQ_SQL, new Object[]{wcId})) {
                int maxSeq = 0;
                if (seqDs.hasNext()) {
                    Row row = seqDs.next();
                    Integer val = row.getInteger("maxseq");
                    if (val != null) {
                        maxSeq = val;
                    }
                }
                maxSeqMap.put(wcId, maxSeq);
            }
        }
        return maxSeqMap;
    }

    /**
     * 查询共享服务中心工作日历中指定日期范围内的 date→workCalendarId 映射
     */
    private Map<Long, Long> querySscDateToWorkCalendarIdMap(String ssc, Date startDate, Date endDate) {
        List<QFilter> sscFilterList = new ArrayList<>(4);
        sscFilterList.add(new QFilter("dateentry.ssc", "=", Long.parseLong(ssc)));
        sscFilterList.add(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        sscFilterList.add(new QFilter("dateentry.date", ">=", startDate));
        sscFilterList.add(new QFilter("dateentry.date", "<=", endDate));
        // Only centre-level entries of this centre within the range are read; each row pairs one
        // entry date with its owning calendar id.
        DynamicObjectCollection sscDayObjs = QueryServiceHelper.query("ssc_workcalendarsetting",
                "id,dateentry.date", sscFilterList.toArray(new QFilter[0]));
        Map<Long, Long> dateToWorkCalendarId = new HashMap<>(sscDayObjs.size());
        for (DynamicObject dayObj : sscDayObjs) {
            Date d = dayObj.getDate("dateentry.date");
            Long wcId = dayObj.getLong("id");
            if (d != null && wcId != null) {
                // Keyed by milliseconds so lookups use Date.getTime(); if two rows share a date,
                // the last one read wins.
                dateToWorkCalendarId.put(d.getTime(), wcId);
            }
        }
        return dateToWorkCalendarId;
    }

    /**
     * 查询指定用户组在日期范围内的旧 group 分录 ID
     */
    private List<Long> queryGroupOldDateEntryIds(String ssc, Date startDate, Date endDate,
                                                  List<Long> userGroupIdList) {
        List<QFilter> groupFilterList = new ArrayList<>(5);
        groupFilterList.add(new QFilter("dateentry.ssc", "=", Long.parseLong(ssc)));
        groupFilterList.add(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
        groupFilterList.add(new QFilter("dateentry.date", ">=", startDate));
        groupFilterList.add(new QFilter("dateentry.date", "<=", endDate));
        groupFilterList.add(new QFilter("dateentry.usergroup", "in", userGroupIdList));
        // Gives one id per matching entry row; an empty list means nothing to delete before
        // inserting.
        return QueryServiceHelper.query("ssc_workcalendarsetting",
                        "dateentry.id", groupFilterList.toArray(new QFilter[0])).stream()
                .map(id -> id.getLong("dateentry.id"))
                .collect(Collectors.toList());
    }

    /**
     * 查询数据改变事件，校验日期有效期
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Date startworkdate = null;
        Date endworkdate = null;
        // 获取变更的字段名
        String prop = e.getProperty().getName();
        // Both date fields share one branch; it runs only once both are filled, and then falls
        // into default and leaves the switch.
        switch (prop) {
            case "startworkdate":
            case "endworkdate":
                if (getModel().getValue("startworkdate") != null) {
                    startworkdate = (Date) getModel().getValue("startworkdate");
                }
                if (getModel().getValue("endworkdate") != null) {
                    endworkdate = (Date) getModel().getValue("endworkdate");
                }
                if (startworkdate == null || endworkdate == null) {
                    return;
                }
                // 验证日期的有效性
                validateDate(startworkdate, endworkdate);
            default:
                break;
        }
        // 循环设置不能选择同一天
        if ("issunrest".equals(prop) || "ishalfsunrestam".equals(prop)
                || "ishalfsunrestpm".equals(prop)) { // 星期日
            verification("issunrest", "ishalfsunrestam", "ishalfsunrestpm");
        } else if ("ismonrest".equals(prop) || "ishalfmonrestam".equals(prop)
                || "ishalfmonrestpm".equals(prop)) { // 星期一
            verification("ismonrest", "ishalfmonrestam", "ishalfmonrestpm");
        } else if ("istuerest".equals(prop) || "ishalftuerestam".equals(prop)
                || "ishalftuerestpm".equals(prop)) { // 星期二
            verification("istuerest", "ishalftuerestam", "ishalftuerestpm");
        } else if ("iswedrest".equals(prop) || "ishalfwedrestam".equals(prop)
                || "ishalfwedrestpm".equals(prop)) { // 星期三
            verification("iswedrest", "ishalfwedrestam", "ishalfwedrestpm");
        } else if ("isthurest".equals(prop) || "ishalfthurestam".equals(prop)
                || "ishalfthurestpm".equals(prop)) { // 星期四
            verification("isthurest", "ishalfthurestam", "ishalfthurestpm");
        } else if ("isfrirest".equals(prop) || "ishalffrirestam".equals(prop)
                || "ishalffrirestpm".equals(prop)) { // 星期五
            verification("isfrirest", "ishalffrirestam", "ishalffrirestpm");
        } else if ("issatrest".equals(prop) || "ishalfsatrestam".equals(prop)
                || "ishalfsatrestpm".equals(prop)) { // 星期六
            verification("issatrest", "ishalfsatrestam", "ishalfsatrestpm");
        }

    }

    // 验证循环设置不能同时选择同一天
    private void verification(String allDay, String amDay, String pmDay) {
        // Reads all three ticks for one weekday; the tips only warn and leave the values as they
        // are, and the conflict is enforced again by dateExclusionValidate before saving.
        boolean am = (Boolean) getModel().getValue(amDay);
        boolean pm = (Boolean) getModel().getValue(pmDay);
        Boolean rest = (Boolean) getModel().getValue(allDay);
        if (rest && (am || pm)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("固定休息日和半天工作日不能勾选同一天。",
                            "SscWorkCalendarEntityPlugin_3",
                            "ssc-task-formplugin", new Object[0]));
        }
        if (am && pm) {

            this.getView().showTipNotification(ResManager
                    .loadKDString("“半工作日”不能同时勾选上午和下午。",
                            "SscWorkCalendarEntityPlugin_4",
                            "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 关闭时判断是否修改过内容，有修改弹确认框
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only asks when the model changed and no save or confirmed exit has already cleared
        // isUpdate.
        if (this.getModel().getDataChanged() && isUpdate) {
            ConfirmCallBackListener close = new ConfirmCallBackListener("exit");
            this.getView().showConfirm(ResManager
                            .loadKDString("检测到您有更改内容，若不保存，将丢失这些更改。是否不保存直接退出？",
                                    "SscWorkCalendarGroupSettingPlugin_7", "ssc-task-formplugin",
                                    new Object[0]),
                    MessageBoxOptions.YesNo, close);
            // Cancelling keeps the form open; the actual close happens in confirmCallBack after a
            // Yes on "exit".
            e.setCancel(true);
        }
    }

    /**
     * 若确认不保存，关闭界面；若确认批量设置，执行设置
     */
    @SuppressWarnings("deprecation")
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Sets isUpdate to false before closing so the repeated beforeClosed call lets the close
        // through instead of asking again.
        if ("exit".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            isUpdate = false;
            this.getView().close();
        } else if (CONFIRM_BATCH_SETTING.equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            // Yes on the batch dialog starts the write; No on either dialog does nothing.
            batchSetUserGroupWorkCalendar();
        }
    }

    /**
     * 获取用户组设置里的数据进行展示返回map
     */
    @SuppressWarnings("deprecation")
    private Map<String, Object> getPanelData() {
        IDataModel model = this.getModel();

        // Returns null after showing a tip on the first failed check, so callers treat null as
        // "stop, the user has been told". The checks run in order: dates, groups, start date,
        // times, weekday ticks.
        Map<String, Object> paneldata = new HashMap<>(16);

        Object startworkdate = model.getValue("startworkdate");

        Object endworkdate = model.getValue("endworkdate");

        DynamicObjectCollection userGroupDynList = (DynamicObjectCollection) model
                .getValue("usergroup");

        if (startworkdate == null || endworkdate == null) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请填写有效期间。",
                            "SscWorkCalendarGroupSettingPlugin_0",
                            "ssc-task-formplugin", new Object[0]));
            return null;
        }
        if (userGroupDynList == null || userGroupDynList.isEmpty()) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请填写用户组。",
                            "SscWorkCalendarGroupSettingPlugin_8",
                            "ssc-task-formplugin", new Object[0]));
            return null;
        }
        // Primary keys of the selected groups; batchSetUserGroupWorkCalendar reads this list back
        // under the same "usergroup" key.
        List<Long> userGroupIdList = new ArrayList<>();
        for (DynamicObject obj : userGroupDynList) {
            DynamicObject baseDataObj = obj.getDynamicObject("fbasedataid");
            userGroupIdList.add((Long) baseDataObj.getPkValue());
        }
        paneldata.put("usergroup", userGroupIdList);
        Date now;
        try {
            // Formatting and re-parsing today as yyyy-MM-dd strips the time of day, so a start
            // date equal to today passes.
            now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"),
                    "yyyy-MM-dd");
            if (((Date) startworkdate).getTime() < now.getTime()) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("开始日期应大于等于当前日期。",
                                "SscWorkCalendarGroupSettingPlugin_5", "ssc-task-formplugin", new Object[0]));
                return null;
            }
        } catch (ParseException e) {
            log.info(e.getMessage());
            return null;
        }
        paneldata.put("startworkdate", startworkdate);
        paneldata.put("endworkdate", endworkdate);

        // Times are stored as integers, with negative values taken to mean not filled in.
        int morningstarttime = (Integer) model.getValue("morning_starttime");
        int morningendtime = (Integer) model.getValue("morning_endtime");
        int afternoonstarttime = (Integer) model.getValue("afternoon_starttime");
        int afternoonendtime = (Integer) model.getValue("afternoon_endtime");

        if (morningstarttime < 0 || morningendtime < 0 || afternoonstarttime < 0 || afternoonendtime < 0) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请填写工作时间。",
                            "SscWorkCalendarGroupSettingPlugin_1",
                            "ssc-task-formplugin", new Object[0]));
            return null;
        }

        if (morningstarttime == morningendtime || (afternoonstarttime == afternoonendtime)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("工作开始时间与结束时间不可相同。",
                            "SscWorkCalendarGroupSettingPlugin_3",
                            "ssc-task-formplugin", new Object[0]));
            return null;
        }

        // Equal values are allowed, so the morning may end exactly when the afternoon starts; only
        // an afternoon starting earlier is rejected.
        if (morningendtime > afternoonstarttime) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("下午工作时间应设置在上午工作时间之后。",
                            "SscWorkCalendarGroupSettingPlugin_4",
                            "ssc-task-formplugin", new Object[0]));
            return null;
        }

        // 上、下午时间
        paneldata.put("morning_starttime", SscWorkCalendarUtil.getTimeShow(morningstarttime));

        paneldata.put("morning_endtime", SscWorkCalendarUtil.getTimeShow(morningendtime));

        paneldata.put("afternoon_starttime", SscWorkCalendarUtil.getTimeShow(afternoonstarttime));

        paneldata.put("afternoon_endtime", SscWorkCalendarUtil.getTimeShow(afternoonendtime));

        // Also stores the weekday arrays in the map; a conflict there makes getPanelData return
        // null.
        boolean validate = dateExclusionValidate(paneldata);
        if (!validate) {
            return null;
        }
        return paneldata;
    }

    /**
     * 验证开始日期和结束日期的合法性 1.开始日期应大于等于当前日期 2.所选日期在共享中心工作日历中均已设置
     */
    private void validateDate(Date startdate, Date enddate) {
        Date now;
        try {
            // 开始日期应大于等于当前日期
            now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"),
                    "yyyy-MM-dd");
            // The same start-date check as in getPanelData, repeated so the user is warned as soon
            // as a date is edited.
            if (startdate.getTime() < now.getTime()) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("开始日期应大于等于当前日期。",
                                "SscWorkCalendarGroupSettingPlugin_5", "ssc-task-formplugin", new Object[0]));
                return;
            }
        } catch (ParseException e) {
            log.info(e.getMessage());
            return;
        }

        //校验所选日期在共享中心工作日历中是否均已设置

        String sscid = (String) getView().getFormShowParameter().getCustomParam("ssccenterid");
        // Returns the chosen dates that the centre calendar lacks; an empty set means the whole
        // range is covered.
        Set<Date> selectDates = SscWorkCalendarLoadService.validateDateCalendar(sscid, startdate, enddate);
        if (selectDates.size() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前选择的日期在共享中心工作日历中未设置，请联系管理员设置。",
                    "SscWorkCalendarGroupSettingPlugin_6", "ssc-task-formplugin", new Object[0]));
            // Both fields are cleared and the save flag reset, so the batch write cannot run until
            // a covered range is chosen.
            getModel().setValue("startworkdate", null);
            getModel().setValue("endworkdate", null);
            this.getPageCache().put(saveFlag, null);
            return;
        }
        // Marks the range as checked; batchSetUserGroupWorkCalendar refuses to run without this
        // flag.
        this.getPageCache().put(saveFlag, "1");
        return;
    }

    /**
     * 将每周固定休息日、半天工作日设置放入面板数据，同时校验同一天的设置是否冲突
     */
    private boolean dateExclusionValidate(Map<String, Object> paneldata) {
        boolean result = true;
        boolean[] isRestDay = getRestDays(this.getModel());
        boolean[] isHalfWorkDayAm = getHalfWorkDaysAm(this.getModel());
        boolean[] isHalfWorkDayPm = getHalfWorkDaysPm(this.getModel());
        // The arrays go into the map before checking, so they are present even when validation
        // fails.
        paneldata.put("isRestDay", isRestDay);
        paneldata.put("isHalfWorkDayAm", isHalfWorkDayAm);
        paneldata.put("isHalfWorkDayPm", isHalfWorkDayPm);

        // 固定休息日、上午上班、下午上班
        if (isRestDay.length != isHalfWorkDayAm.length
                || isRestDay.length != isHalfWorkDayPm.length) {
            return result;
        }

        // Stops at the first weekday with a conflict and shows one tip. For example, Saturday
        // ticked as rest and as a morning half day fails at index 6.
        for (int i = 0; i < isRestDay.length; i++) {
            if ((isRestDay[i] && isHalfWorkDayAm[i]) ||
                    (isRestDay[i] && isHalfWorkDayPm[i])) {
                result = false;
                this.getView().showTipNotification(ResManager
                        .loadKDString("固定休息日和半天工作日不能勾选同一天。",
                                "SscWorkCalendarEntityPlugin_3",
                                "ssc-task-formplugin", new Object[0]));
                break;
            }
            if (isHalfWorkDayAm[i] && isHalfWorkDayPm[i]) {
                result = false;
                this.getView().showTipNotification(ResManager
                        .loadKDString("“半工作日”不能同时勾选上午和下午。",
                                "SscWorkCalendarEntityPlugin_4",
                                "ssc-task-formplugin", new Object[0]));
                break;
            }
        }
        return result;
    }

    /**
     * 返回每星期7天固定休息日的情况
     */
    private boolean[] getRestDays(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        // Order is Sunday to Saturday, matching index DAY_OF_WEEK minus 1 in resolveDateType; the
        // two half-day arrays below use the same order.
        boolean[] isRestDay = new boolean[]{obj.getBoolean("issunrest"),
                obj.getBoolean("ismonrest"), obj.getBoolean("istuerest"),
                obj.getBoolean("iswedrest"), obj.getBoolean("isthurest"),
                obj.getBoolean("isfrirest"), obj.getBoolean("issatrest")};
        return isRestDay;
    }

    /**
     * 返回上午每星期7天半天工作日设置情况
     */
    private boolean[] getHalfWorkDaysAm(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        boolean[] isHalfWorkDay = new boolean[]{obj.getBoolean("ishalfsunrestam"),
                obj.getBoolean("ishalfmonrestam"), obj.getBoolean("ishalftuerestam"),
                obj.getBoolean("ishalfwedrestam"), obj.getBoolean("ishalfthurestam"),
                obj.getBoolean("ishalffrirestam"), obj.getBoolean("ishalfsatrestam")};
        return isHalfWorkDay;
    }

    /**
     * 返回下午每星期7天半天工作日设置情况
     */
    private boolean[] getHalfWorkDaysPm(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        boolean[] isHalfWorkDay = new boolean[]{obj.getBoolean("ishalfsunrestpm"),
                obj.getBoolean("ishalfmonrestpm"), obj.getBoolean("ishalftuerestpm"),
                obj.getBoolean("ishalfwedrestpm"), obj.getBoolean("ishalfthurestpm"),
                obj.getBoolean("ishalffrirestpm"), obj.getBoolean("ishalfsatrestpm")};
        return isHalfWorkDay;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin so beforeF7Select runs when the usergroup picker opens.
        BasedataEdit targetUserGroup = (BasedataEdit) this.getView().getControl("usergroup");
        targetUserGroup.addBeforeF7SelectListener(this);
    }

    /**
     * 用户组F7选择前，按当前共享中心过滤用户组
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (!StringUtils.equals("usergroup", name)) {
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sscId = (String) parameter.getCustomParam("ssccenterid");
        // Only user groups whose creating organisation is the current centre are offered;
        // ssccenterid must be a numeric string.
        QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(sscId));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // 过滤某个组
        showParameter.getListFilterParameter().setFilter(qFilter);
        // 将sscid带到用户组界面
        showParameter.getCustomParams().put("sscId", sscId);

        //判断当前用户在工作日历管控场景下是否为管理员
        long currUserId = RequestContext.get().getCurrUserId();
        // Asks whether the current user is an administrator of this centre for the work calendar
        // control scenario.
        boolean isSysAdminAndAllRight = TeamLeaderApi.isAdminRoleByControlScenario(sscId, currUserId, ControlScenarioEnum.TASK_WORK_CALENDAR, "HXLFBW8ZGNH");

        //非管理员时按用户组权限控制
        showParameter.getCustomParams().put("groupOwnCtl", !isSysAdminAndAllRight);
    }
}
