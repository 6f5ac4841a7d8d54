/*
 * Backs the per-employee work calendar edit form: picking an employee row shows that user's leave
 * and overtime for the selected day, and toolbar operations batch-set, save, or copy that day to
 * the user's other groups. A row click caches the user id and loads the group or center defaults,
 * then overlays the user's own rows for the date held under "selectDate" in the page cache.
 * afterDoOperation routes operations by key. Batch setting opens a modal whose close callback
 * either reloads the day or queues a background sync, and syncing to other groups runs only after
 * a Yes confirmation. Save and sync are refused while the distributed cache marks a sync task for
 * the current center.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.common.workcalendar.WorkCalendarUtils;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 员工日历编辑
 */
public class SscWorkCalendarUserEditPlugin extends SscWorkCalendarBasePlugin implements ListRowClickListener, ClickListener, RowClickEventListener, IConfirmCallBack {

    /**
     * One worker thread, so background sync jobs from batch setting run one at a time in
     * submission order; the pool is static and shared by every open form in the JVM.
     */
    private static final ThreadPool SYNC_POOL = ThreadPools.newFixedThreadPool("SscWorkCalendarUserSyncProcess", 1);

    /**
     * Shared logger; parse failures are logged here and the caller returns instead of throwing.
     */
    private static final Log log = LogFactory.getLog(SscWorkCalendarUserEditPlugin.class);

    /**
     * Callback id linking the dialog from showSyncOtherGroupForm to the branch in confirmCallBack
     * that performs the sync.
     */
    private static final String CONFIRM_SYNC_OTHER_GROUP = "confirmSyncOtherGroup";
    /**
     * Page cache key set to "1" after a confirmed sync to other groups.
     */
    private static final String HAS_SYNC_OTHER_GROUP = "hasSyncOtherGroup";
    /**
     * Type keys for addOffTimeEntryByType: all day adds both the morning and afternoon rows, am
     * only the morning row, pm only the afternoon row.
     */
    private static final String OFFTIME_ALLDAY = "offtime_allday";
    private static final String OFFTIME_AM = "offtime_am";
    private static final String OFFTIME_PM = "offtime_pm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers this plugin for row clicks on the employee grid so entryRowClick runs when an
        // employee is picked.
        AbstractGrid cardentry = this.getControl("cardentry");
        cardentry.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置第一行为选中行
        AbstractGrid cardentry = this.getControl("cardentry");
        // Makes the first employee row the selected row after data binding, so a row is current
        // before any click.
        cardentry.selectRows(0);
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        //获取员工日历时间表数据
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        IDataModel model = this.getModel();
        String groupId =this.getCurrentGroup();
        String orgId = this.getCurrentOrgId();
        // The current row index is used to read the row only after the collection is checked as
        // non-empty.
        int index = getModel().getEntryCurrentRowIndex("cardentry");
        DynamicObjectCollection cols =getModel().getEntryEntity("cardentry");
        if (cols != null && cols.size() > 0) {
            //获取选中行的员工信息
            DynamicObject selectCardRow = getModel().getEntryEntity("cardentry").get(index);
            // The user id comes from the id of the row's user reference and is cached so save,
            // sync and batch setting act on this user.
            Long uid = ((DynamicObject) selectCardRow.get("userfield")).getLong("id");
            // 缓存当前用户ID
            putUidToCache(uid);
            //获取所选日期
            String date = getPageCache().get("selectDate");
            Date nowDate;
            try {
                // A missing or malformed cached date ends the handler after logging, leaving the
                // entries as they were.
                nowDate = SDF.parse(date);
            } catch (ParseException e1) {
                log.error(e1.getMessage());
                return;
            }
            List<Long> userIdList = new ArrayList<>(1);
            userIdList.add(uid);
            Label label =(Label)this.getView().getControl("datelabel");
            label.setText(date);
            // Asks for this user's own rows only, by passing a single-element user list for this
            // center, group and day.
            DynamicObjectCollection timeDatas = SscWorkCalendarApi.getData(orgId,groupId,nowDate,userIdList);
            if (timeDatas != null && timeDatas.size() > 0) {
                // With personal rows, defaults are loaded and the entries cleared first, then the
                // user's leave and overtime are written on top.
                cleanEntryEntity(model, groupId, orgId, nowDate);
                WorkCalendarUtils.cleanEntryEntity(model);
                // 个人时间表
                WorkCalendarUtils.setSingleDaySetOfUser(timeDatas, date, groupId, String.valueOf(uid), model);
            } else {
                //该天没有时间表时，default表作为返回结果
                cleanEntryEntity(model, groupId, orgId, nowDate);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        afterDoOperationEventArgs.getOperationResult();
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "donothing_batchset":
                // Trimmed before the emptiness checks so blank ids count as missing.
                String org = this.getCurrentOrgId().trim();
                String group = this.getCurrentGroup().trim();
                // 设置时 判断权限
                if (StringUtils.isEmpty(org)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据权限不足，请联系系统管理员添加权限。", "SscWorkCalendarUserEditPlugin_0", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(group)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("用户组为空，请检查数据权限。", "SscWorkCalendarUserEditPlugin_1", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                // The group must contain at least one user before the batch form is opened.
                List<PersonInfo> personInfos = SscWorkCalendarLoadService.getUserListByGroupId(group);
                if (personInfos.size() == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请检查用户组设置，没有可用的用户。", "SscWorkCalendarUserEditPlugin_2", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                //显示设置员工日历form
                CloseCallBack closeCallBack = new CloseCallBack(this, "bar_batchset");
                this.showForm("user_workcalendarsetting", null, closeCallBack, ShowType.Modal);
                setUserList();
                break;
            case "donothing_save":
                // Saving is blocked while a sync task for this center is marked in the distributed
                // cache.
                if (hasSyncTask()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前共享中心有正在进行“同步其他用户组”的任务。", "SscWorkCalendarUserSettingPlugin_15", "ssc-task-formplugin", new Object[0])));
                    return;
                }
                savePersonalizedData();
                // Reloads the current year after saving so the calendar shows the stored data.
                loadBaseWorkCalendar(this.getCurrentYear());
                break;
            case "newentryofftime":
                //校验已有请假分录的时间是否已填写
                validOffAndOverTime("offtimeentryentity", "offtimestart", "offtimeend");
                break;
            case "newentryovertime":
                //校验已有加班分录的时间是否已填写
                validOffAndOverTime("overtimeentryentity", "overtimestart", "overtimeend");
                break;
            case "syncothergroup":
                // Syncing copies stored data, so unsaved form edits must be saved first;
                // isDataChange compares the stored day with the form.
                boolean dataChange = this.isDataChange();
                if (dataChange) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存“员工工作日历设置”。", "SscWorkCalendarUserEditPlugin_12", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (this.hasSyncTask()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前共享中心有正在进行“同步其他用户组”的任务。", "SscWorkCalendarUserSettingPlugin_15", "ssc-task-formplugin", new Object[0])));
                    return;
                }
                // The sync itself runs only after the user answers Yes in the confirmation dialog.
                this.showSyncOtherGroupForm();

                break;
            case "newentryallday":
                // Quick leave buttons replace covered rows with a morning and/or afternoon leave
                // row.
                addOffTimeEntryByType(OFFTIME_ALLDAY);
                break;
            case "newentryam":
                addOffTimeEntryByType(OFFTIME_AM);
                break;
            case "newentrypm":
                addOffTimeEntryByType(OFFTIME_PM);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the distributed cache key holds exactly the current center's org id;
     * an empty value or another center's id does not block this one.
     */
    private boolean hasSyncTask() {
        String primaryKeyStr = SscDistributeCache.get("work_calendar_sync_other_group");
        if (StringUtils.isNotEmpty(primaryKeyStr) && StringUtils.equals(primaryKeyStr, this.getCurrentOrgId())) {
            return true;
        }
        return false;
    }

    private void showSyncOtherGroupForm() {
        // YesNo dialog whose answer reaches confirmCallBack tagged with CONFIRM_SYNC_OTHER_GROUP.
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_SYNC_OTHER_GROUP, this);
        this.getView().showConfirm(ResManager.loadKDString("同步该员工当日的工作日历至其他用户组后将无法撤销，确定要同步吗？"
                , "SscWorkCalendarUserSettingPlugin_9", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBack);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Acts only on this dialog's Yes; other callbacks and No answers pass through to the base
        // class alone.
        if (CONFIRM_SYNC_OTHER_GROUP.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.syncOtherGroup();
            // 记录已同步过其他用户组
            this.getPageCache().put(HAS_SYNC_OTHER_GROUP, "1");
            loadBaseWorkCalendar(this.getCurrentYear());
        }
    }

    private void syncOtherGroup() {
        // 将当前员工的设置同步到其所在的其他用户组
        String uid = this.getUidFromCache();
        // Looks up the user's group ids within the current center, passing the current group along
        // with the user id.
        List<Long> userGroupIds = WorkCalendarServiceHelper.queryUserGroupIdByUseId(uid, this.getCurrentOrgId(), this.getCurrentGroup());
        if (CollectionUtils.isEmpty(userGroupIds)) {
            // With no other groups there is nothing to write, so success is reported at once.
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "SscWorkCalendarUserEditPlugin_11", "ssc-task-formplugin", new Object[0]));
            return;
        }
        this.syncSingleUserWorkCalendar(userGroupIds);
    }

    private Date getSelectDate() {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Returns null when the cached date cannot be parsed; callers read null as "no date".
            return SDF.parse(this.getPageCache().get("selectDate"));
        } catch (ParseException e) {
            log.info(e.getMessage());
            return null;
        }
    }

    /**
     * Returns true only after all updates and the success notice; returns false when the date or
     * cached user id is missing, or when the leave or overtime entries fail validation.
     */
    private boolean syncSingleUserWorkCalendar(List<Long> userGroupIds) {
        //获取所选的日期
        Date date = this.getSelectDate();
        if (date == null) {
            return false;
        }
        if (this.getUidFromCache() == null) {
            return false;
        }
        //判断该天的自定义设置是否合法
        boolean off = this.isvalidOffTime();
        boolean over = this.isvalidOverTime();
        if (off && over) {
            // The center and user ids are parsed as longs, so a non-numeric value throws
            // NumberFormatException.
            Long sscId = Long.parseLong(this.getCurrentOrgId());
            Long userId = Long.parseLong(this.getUidFromCache());
            // 将时间区间转换
            DynamicObjectCollection offTimeSetCols = this.getModel().getEntryEntity("offtimeentryentity");
            // Rows with an unset time (-1) are dropped, so only complete intervals are copied.
            List<String> offTimeIntervals = this.buildTimeIntervalsFromEntry(offTimeSetCols, "offtimestart", "offtimeend");

            DynamicObjectCollection overTimeSetCols = this.getModel().getEntryEntity("overtimeentryentity");
            List<String> overTimeIntervals = this.buildTimeIntervalsFromEntry(overTimeSetCols, "overtimestart", "overtimeend");
            log.info("保存工作日历展示数据-同步其他用户组start: sscId={}, userId={}, date={}, offIntervals.size={}, overIntervals.size={}", sscId, userId, date, offTimeIntervals.size(), overTimeIntervals.size());
            // 先取消请假设置
            List<String> cancelOffIntervals = Collections.singletonList("00:00-23:59");
            // The same date is passed as start and end, limiting the change to the selected day.
            WorkCalendarServiceHelper.updateUserWorkTime(sscId, userGroupIds, userId, date, date, SscTimeOp.CANCLELEAVE, cancelOffIntervals);

            if (!CollectionUtils.isEmpty(offTimeIntervals)) {
                WorkCalendarServiceHelper.updateUserWorkTime(sscId, userGroupIds, userId, date, date, SscTimeOp.ASKFORLEAVE, offTimeIntervals);
            }

            //取消加班设置
            List<String> cancelOverIntervals = Collections.singletonList("00:00-23:59");
            // Overtime follows the same cancel-then-apply order; applying before cancelling would
            // wipe the new intervals.
            WorkCalendarServiceHelper.updateUserWorkTime(sscId, userGroupIds, userId, date, date, SscTimeOp.CANCLEOVERTIME, cancelOverIntervals);
            if (!CollectionUtils.isEmpty(overTimeIntervals)) {
                //加班设置
                WorkCalendarServiceHelper.updateUserWorkTime(sscId, userGroupIds, userId, date, date, SscTimeOp.OVERTIME, overTimeIntervals);
            }
            setUserList();
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "SscWorkCalendarUserEditPlugin_11", "ssc-task-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private List<String> buildTimeIntervalsFromEntry(DynamicObjectCollection entryCols, String startFieldName, String endFieldName) {
        // Null or empty input gives an immutable empty list, which callers only read.
        if (entryCols == null || entryCols.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> timeIntervals = new ArrayList<>(entryCols.size());
        for (DynamicObject obj : entryCols) {
            // 开始时间
            int start = obj.getInt(startFieldName);
            // 结束时间
            int end = obj.getInt(endFieldName);
            // -1 marks an unset time; for example rows (a, b) and (-1, c) yield one string, the
            // displayed a, then "-", then the displayed b.
            if (start != -1 && end != -1) {
                String startTime = SscWorkCalendarUtil.getTimeShow(start);
                String endTime = SscWorkCalendarUtil.getTimeShow(end);
                timeIntervals.add(StringUtils.join(new String[]{startTime, "-", endTime}));
            }
        }
        return timeIntervals;
    }

    /**
     * 新增分录时校验已有休假、加班分录的开始和结束时间是否已填写
     *
     * @param entryEntityName 分录实体的名称
     * @param timeStart       开始时间的控件id
     * @param timeEnd         结束时间的控件id
     */
    public void validOffAndOverTime(String entryEntityName, String timeStart, String timeEnd) {
        DynamicObjectCollection timeCols = this.getModel().getEntryEntity(entryEntityName);
        //不校验最后一行（新增的行）
        int len = timeCols.size();
        // Stops before the last row, taken as the row just added; with zero or one row nothing is
        // checked.
        for (int i = 0; i < len - 1; i++) {
            DynamicObject obj = timeCols.get(i);
            int ostart = obj.getInt(timeStart);
            int oend = obj.getInt(timeEnd);
            // Each incomplete earlier row shows its own tip, so the same message can repeat.
            if (ostart == -1 || oend == -1) {
                if ("offtimeentryentity".equals(entryEntityName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择请假开始时间和请假结束时间。", "SscWorkCalendarUserEditPlugin_3", "ssc-task-formplugin", new Object[0]));
                } else if ("overtimeentryentity".equals(entryEntityName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择加班的开始时间和结束时间。", "SscWorkCalendarUserEditPlugin_4", "ssc-task-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //批量设置的弹出界面回调
        if ("bar_batchset".equals(closedCallBackEvent.getActionId())) {
            // Concatenating with "" turns null into "null" and a Map into its text, so neither
            // equals "refreshData"; a Map then reaches the instanceof branch.
            String returnData = closedCallBackEvent.getReturnData() + "";
            if (returnData.trim().equals("refreshData")) {
                // An unset date becomes the text "null", which passes the emptiness check, fails
                // to parse, and ends in the catch.
                String selecteddate = this.getModel().getValue("selecteddate") + "";
                String uid = this.getUidFromCache();
                if (StringUtils.isEmpty(selecteddate.trim()) || StringUtils.isEmpty(uid)) {
                    return;
                }

                DynamicObjectCollection userCols = null;
                try {
                    // A non-numeric cached uid becomes -1 through NumberUtils.toLong, so the query
                    // finds no user rows.
                    userCols = SscWorkCalendarApi.getData(this.getCurrentOrgId(), this.getCurrentGroup(), DateUtil.parse(selecteddate, "yyyy-MM-dd"), Collections.singletonList(NumberUtils.toLong(uid, -1)));
                } catch (ParseException e) {
                    log.info(e.getMessage());
                    return;
                }
                // Unlike entryRowClick, defaults are not reloaded here; without user rows the
                // entries are just cleared.
                if (userCols != null && userCols.size() > 0) {
                    WorkCalendarUtils.setSingleDaySetOfUser(userCols, selecteddate, this.getCurrentGroup(), uid, this.getModel());
                } else {
                    WorkCalendarUtils.cleanEntryEntity(this.getModel());
                }
            } else if (closedCallBackEvent.getReturnData() instanceof Map) {
                // The batch setting returns the leave/overtime it set (taskId, panelData, offFlag,
                // overFlag, userIds): it is synced to the users' groups in the background.
                Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // The sync runs on the single-thread pool, so this callback returns before the
                // groups are updated.
                SYNC_POOL.execute(new SscWorkCalendarUserSyncProcess((String) data.get("taskId"), this.getCurrentOrgId(),
                        (Map<String, Object>) data.get("panelData"), (String) data.get("offFlag"), (String) data.get("overFlag"),
                        (List<Long>) data.get("userIds")));
            }
        }
    }

    /**
     * @description 按全天、上午、下午类型添加请假时间分录
     * @param type offtime_allday、offtime_am 或 offtime_pm
     **/
    private void addOffTimeEntryByType(String type) {
        // Type and collection come from the same entry so new rows match its structure.
        DynamicObjectType entryType = this.getModel().getEntryEntity("offtimeentryentity").getDynamicObjectType();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("offtimeentryentity");

        // Morning and afternoon bounds come from the form header; if either bound of a period is
        // null, that period adds no row.
        Object startTimeAM = this.getModel().getValue("morning_starttime");
        Object endTimeAM = this.getModel().getValue("morning_endtime");
        Object startTimePM = this.getModel().getValue("afternoon_starttime");
        Object endTimePM = this.getModel().getValue("afternoon_endtime");
        //删除被所选时段覆盖的已有区间
        this.dealOffTimeEntry(type, entryColl);
        if ((OFFTIME_ALLDAY.equals(type) || OFFTIME_AM.equals(type)) && startTimeAM != null && endTimeAM != null) {
            //新增的
            DynamicObject entryAM = new DynamicObject(entryType);
            entryAM.set("textfield1", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10", "ssc-task-formplugin", new Object[0]));
            entryAM.set("offtimestart", startTimeAM);
            entryAM.set("offtimeend", endTimeAM);
            entryColl.add(entryAM);
        }
        if ((OFFTIME_ALLDAY.equals(type) || OFFTIME_PM.equals(type)) && startTimePM != null && endTimePM != null) {
            //新增的
            DynamicObject entryPM = new DynamicObject(entryType);
            entryPM.set("textfield1", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10", "ssc-task-formplugin", new Object[0]));
            entryPM.set("offtimestart", startTimePM);
            entryPM.set("offtimeend", endTimePM);
            entryColl.add(entryPM);
        }
        // Rows were added straight to the collection, so the entry cache is refreshed and the grid
        // redrawn to show them.
        this.getModel().updateEntryCache(entryColl);
        this.getView().updateView("offtimeentryentity");
    }

    private void dealOffTimeEntry(String type, DynamicObjectCollection entryColl) {
        if (entryColl == null || entryColl.size() <= 0) {
            return;
        }
        Object startTimeAM = this.getModel().getValue("morning_starttime");
        Object endTimeAM = this.getModel().getValue("morning_endtime");
        Object startTimePM = this.getModel().getValue("afternoon_starttime");
        Object endTimePM = this.getModel().getValue("afternoon_endtime");
        // Walks backward so removing a row does not shift the rows still to be visited.
        int rowIndex = entryColl.size() - 1;
        for (; rowIndex >= 0; rowIndex--) {
            // Times are read from the model by row index; null counts as -1, the unset marker.
            int currentOffBeginTime = this.getModel().getValue("offtimestart", rowIndex) == null ? -1 : ((Integer) this.getModel().getValue("offtimestart", rowIndex));
            int currentOffEndTime = this.getModel().getValue("offtimeend", rowIndex) == null ? -1 : ((Integer) this.getModel().getValue("offtimeend", rowIndex));
            // A row is removed when it lies wholly inside the period, e.g. morning 540 to 720
            // removes a row 600 to 700 but keeps 500 to 700; a row with start -1 is kept unless
            // the period start is -1 or lower.
            if ((OFFTIME_ALLDAY.equals(type) || OFFTIME_AM.equals(type)) && startTimeAM != null && endTimeAM != null
                    && currentOffBeginTime >= ((Integer) startTimeAM) && currentOffEndTime <= ((Integer) endTimeAM)) {
                entryColl.remove(rowIndex);
            }
            if ((OFFTIME_ALLDAY.equals(type) || OFFTIME_PM.equals(type)) && startTimePM != null && endTimePM != null
                    && currentOffBeginTime >= ((Integer) startTimePM) && currentOffEndTime <= ((Integer) endTimePM)) {
                entryColl.remove(rowIndex);
            }
        }
    }

    /**
     * Opens formId with the given show type and close callback, passing the center, group,
     * selected user and creator as custom parameters.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCaption(ResManager.loadKDString("设置工作日历", "SscWorkCalendarEditPlugin_1", "ssc-task-formplugin", new Object[0]));
        showParameter.setShowTitle(true);
        //显示时增加参数
        showParameter.setCustomParams(map);

        // Creator is the logged-in user's id parsed as a long.
        map.put("creatorid", Long.parseLong(RequestContext.get().getUserId()));
        map.put("ssccenterid", this.getCurrentOrgId());
        map.put("groupid", this.getCurrentGroup());
        map.put("selecteduser", this.getUidFromCache());
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * @description 查询单个用户根据是否有组默认组设置去查询对应的default表信息
     **/
    private void cleanEntryEntity(IDataModel model, String groupId, String orgId, Date nowDate) {
        // Loads defaults for the day: group-level rows (no user list) first, otherwise center-wide
        // rows (no group), and in both cases the leave and overtime entries are then cleared.
        DynamicObjectCollection timeDatas = SscWorkCalendarApi.getData(orgId, groupId, nowDate, null);
        if (timeDatas != null && timeDatas.size() > 0) {
            setSingleDaySetOfGroup(timeDatas, groupId);
            WorkCalendarUtils.cleanEntryEntity(model);
        } else {
            DynamicObjectCollection sscTimeDatas = SscWorkCalendarApi.getData(orgId, null, nowDate, null);
            setSingleDaySetOfSSC(sscTimeDatas);
            WorkCalendarUtils.cleanEntryEntity(model);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Opening is cancelled with a message when the user has permission for this menu in no
        // shared service center of this app.
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "ssc_workcalendar_employee", e.getFormShowParameter().getAppId());
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "SscWorkCalendarUserEditPlugin_9", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * Labels newly added rows with "时间:": leave rows use textfield1, overtime rows use textfield;
     * only the first added row is labelled.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("offtimeentryentity".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int rowIndex = -1;

            if (rowDataEntities != null && rowDataEntities.length > 0) {
                rowIndex = rowDataEntities[0].getRowIndex();
            }
            if (rowIndex >= 0) {
                this.getModel().setValue("textfield1", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10", "ssc-task-formplugin", new Object[0]), rowIndex);
            }
        }
        if ("overtimeentryentity".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int rowIndex = -1;
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                rowIndex = rowDataEntities[0].getRowIndex();
            }
            if (rowIndex >= 0) {
                this.getModel().setValue("textfield", ResManager.loadKDString("时间:", "SscWorkCalendarUserEditPlugin_10", "ssc-task-formplugin", new Object[0]), rowIndex);
            }
        }
    }

    /**
     * 构建界面上的请假和加班时间
     * @return Map<timeType, List<timeInterval>>
     */
    private Map<String, List<String>> buildOffTimeAndOverTimeStr() {
        // Keys are the SscTimeType values; a key exists only when its entry has at least one row,
        // matching how isDataChange compares maps.
        IDataModel model = this.getModel();
        // 保存数据的结构
        Map<String, List<String>> timeMap = new HashMap<>(16);
        DynamicObjectCollection offEntryEntity = model.getEntryEntity("offtimeentryentity");
        if (offEntryEntity != null && offEntryEntity.size() > 0) {
            for (int rowIndex = 0; rowIndex < offEntryEntity.size(); rowIndex++) {
                // Unboxing expects every row to have both times set; a null cell throws
                // NullPointerException, and unlike buildTimeIntervalsFromEntry, -1 rows are kept.
                int currentOffBeginTime = (Integer) model.getValue("offtimestart", rowIndex);
                int currentOffEndTime = (Integer) model.getValue("offtimeend", rowIndex);
                String beginTime = SscWorkCalendarUtil.getTimeShow(currentOffBeginTime);
                String endTime = SscWorkCalendarUtil.getTimeShow(currentOffEndTime);
                timeMap.computeIfAbsent(SscTimeType.OFFTIME.getValue(), p -> new ArrayList<>())
                        .add(StringUtils.join(new String[]{beginTime, "-", endTime}));
            }
        }

        DynamicObjectCollection overEntryEntity = model.getEntryEntity("overtimeentryentity");
        if (overEntryEntity != null && overEntryEntity.size() > 0) {
            for (int rowIndex = 0; rowIndex < overEntryEntity.size(); rowIndex++) {
                int currentOverBeginTime = (Integer) model.getValue("overtimestart", rowIndex);
                int currentOverEndTime = (Integer) model.getValue("overtimeend", rowIndex);
                String beginTime = SscWorkCalendarUtil.getTimeShow(currentOverBeginTime);
                String endTime = SscWorkCalendarUtil.getTimeShow(currentOverEndTime);
                timeMap.computeIfAbsent(SscTimeType.OVERTIME.getValue(), p -> new ArrayList<>())
                        .add(StringUtils.join(new String[]{beginTime, "-", endTime}));
            }
        }
        return timeMap;
    }

    /**
     * 判断数据是否变更
     * @return
     *          true: 变更了 false: 未变更
     */
    private boolean isDataChange() {
        // 数据库中的时间数据
        Map<String, List<String>> dbTimeMap = WorkCalendarUtils.getSingleDaySetOfUser(
                this.getCurrentOrgId(), this.getCurrentGroup(), this.getSelectDate(), this.getUidFromCache());
        // 界面上的时间数据
        Map<String, List<String>> currentTimeMap = this.buildOffTimeAndOverTimeStr();
        // A different number of time types, e.g. stored leave only but the form has leave and
        // overtime, already counts as changed.
        if (dbTimeMap.size() != currentTimeMap.size()) {
            return true;
        }
        for (Map.Entry<String, List<String>> dbEntry : dbTimeMap.entrySet()) {
            String timeType = dbEntry.getKey();
            List<String> dbTimes = dbEntry.getValue();
            List<String> currentTimes = currentTimeMap.get(timeType);
            // A type stored in the database but missing from the form counts as changed.
            if (CollectionUtils.isEmpty(currentTimes)) {
                return true;
            }
            if (dbTimes.size() != currentTimes.size()) {
                return true;
            }
            // Order is ignored: removeAll deletes matches from the stored list, e.g. stored
            // ["x","y"] against form ["y","z"] leaves ["x"] and reports a change.
            dbTimes.removeAll(currentTimes);
            if (CollectionUtils.isNotEmpty(dbTimes)) {
                return true;
            }
        }
        return false;
    }


}
