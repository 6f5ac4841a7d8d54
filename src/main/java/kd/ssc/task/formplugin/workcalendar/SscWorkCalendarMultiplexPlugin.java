/*
 * Copies one source user group's group-level work calendar days, with their time rows, into one or
 * more target user groups over a chosen date range and set of date types. The form may open with a
 * source group from the "groupId" parameter; its value is cached so a later close can tell whether
 * anything changed. A successful "btnok" operation validates the dates, then shows a confirm
 * dialog and writes an operation log. A "Yes" runs doMultiplexWorkCalendar: it reads the source
 * rows, deletes the targets' group rows on the same days and batch-inserts copies in a new
 * transaction. On success it refreshes the parent, closes the form and publishes one queue message
 * per target group.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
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
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.task.common.LogBuildUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.DateUtil;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;

public class SscWorkCalendarMultiplexPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Serves as both the model field key and the page cache key that valueChange reads back.
     */
    private static final String SOURCE_USER_GROUP = "sourceusergroup";
    /**
     * Callback id of the multiplex confirm dialog, checked in confirmCallBack;
     * CONTINUE_CLOSE_CALLBACK plays the same role for the discard-changes dialog.
     */
    private static final String CONFIRM_MULTIPLEX_CALLBACK = "confirmMultiplexCallback";
    private static final String CONTINUE_CLOSE_CALLBACK = "continueClose";
    private static final Log log = LogFactory.getLog(SscWorkCalendarMultiplexPlugin.class);

    // SQL 常量
    private static final String INSERT_DATE_ENTRY_SQL =
            "INSERT INTO t_tk_workcalendarentry (FENTRYID, FID, FSEQ, FSSCID, FUSERGROUPID, FUSERID, FDATE, FLEVEL, FDATETYPE) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Placeholder order must match the eight-element arrays built in doMultiplexWorkCalendar: new
     * detail id, new parent date entry id, then the six copied time values.
     */
    private static final String INSERT_TIME_ENTRY_SQL =
            "INSERT INTO t_tk_workcalendartimentry (FDETAILID, FENTRYID, FSEQ, FTIMETYPE, FBEGINTIMEAM, FENDTIMEAM, FBEGINTIMEPM, FENDTIMEPM) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * MAX over a calendar with no date entries yields one row holding null, which
     * queryMaxDateEntrySeqMap turns into 0.
     */
    private static final String SEQ_SQL =
            "SELECT MAX(FSEQ) AS maxseq FROM t_tk_workcalendarentry WHERE FID = ?";

    @Override
    public void initialize() {
        super.initialize();
        // Cancel is a plain click, not an operation, so it is routed through click to closeView.
        this.addClickListeners(new String[] {"btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The parameter is parsed with Long.parseLong, so a non-numeric value throws; an empty or
        // missing one leaves the source group unset.
        String userGroup = (String)parameter.getCustomParam("groupId");
        if (StringUtils.isEmpty(userGroup)) {
            return;
        }

        if (this.isEnableSourceUserGroup(userGroup)) {
            // The group is preset only when it exists and is enabled. Its value is cached as a
            // string built the same way valueChange builds its comparison string, so the two can
            // be compared directly.
            this.getModel().setValue(SOURCE_USER_GROUP, Long.parseLong(userGroup));
            this.getPageCache().put(SOURCE_USER_GROUP, this.getModel().getValue(SOURCE_USER_GROUP) + "");
        }

    }

    private boolean isEnableSourceUserGroup(String sourceUserGroupId) {
        // Looks up the group's enable flag; a missing group counts as not enabled.
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", Long.parseLong(sourceUserGroupId))};
        DynamicObject group = QueryServiceHelper.queryOne("task_usergroup", "id,enable", qFilters);
        if (group == null) {
            return Boolean.FALSE;
        }
        return group.getBoolean("enable");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Failed or result-less operations stop here, so nothing is validated, confirmed or
        // logged.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "btnok":
                // dateIsValid shows its own tip, so an invalid range just ends the handler without
                // confirm or log.
                if (!this.dateIsValid()) {
                    return;
                }
                showConfirmForm();
                // The log is written as soon as the dialog is shown, before the user answers, so
                // it records the request whether or not the copy later runs.
                addOperationLog();
                break;
            default:
                break;
        }

    }

    private void addOperationLog() {
        MultiLangEnumBridge opName = new MultiLangEnumBridge("复用到", "SscWorkCalendarMultiplexPlugin_7",
            "ssc-task-formplugin");
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("工作日历复用操作。", "SscWorkCalendarMultiplexPlugin_6",
            "ssc-task-formplugin");

        OpLogAppInfo opLogAppInfo = LogBuildUtil.buildLogInfo(this.getView(), null, "ssc_calendar_multiplex", "multiplex",
            opName, opDes);
        LogServiceHelper.addLog(opLogAppInfo);
    }

    private void showConfirmForm() {
        IDataModel model = this.getModel();
        // Assumes a source group is selected; the value is read as a DynamicObject and its name
        // goes into the confirm text.
        String sourceUserGroupName = ((DynamicObject)model.getValue("sourceusergroup")).getString("name");
        String targetUserGroupName = getTargetUserGroupName();
        String dateTypeName = getDateTypeName();
        String dateRange = getDateRange();

        String caption = String.format(
            ResManager.loadKDString(
                "将【%1$s】【%2$s】【%3$s】的用户组个性化工作日历数据复用至【%4$s】，此操作不可撤回，确定复用吗？",
                "SscWorkCalendarMultiplexPlugin_0", "ssc-task-formplugin"),
            sourceUserGroupName, dateRange, dateTypeName, targetUserGroupName);

        // The actual copy runs only from confirmCallBack when this dialog returns Yes.
        this.getView().showConfirm(caption, MessageBoxOptions.YesNo, ConfirmTypes.Default,
            new ConfirmCallBackListener(CONFIRM_MULTIPLEX_CALLBACK, this));

    }

    /**
     * Produces "yyyy-MM-dd~yyyy-MM-dd" for the confirm text; both dates must be set, which
     * dateIsValid has already checked on this path.
     */
    private String getDateRange() {
        IDataModel model = this.getModel();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = (Date)model.getValue("startdate");
        Date endDate = (Date)model.getValue("enddate");
        return StringUtils.join(new String[] {dateFormat.format(startDate), "~", dateFormat.format(endDate)});
    }

    /**
     * Joins the selected target names with ";" and drops the final separator, so groups A and B
     * give "A;B". No selection gives "", which valueChange treats as no change.
     */
    private String getTargetUserGroupName() {
        IDataModel model = this.getModel();
        DynamicObjectCollection targetUserGroupList = (DynamicObjectCollection)model.getValue("targetusergroup");
        if (CollectionUtils.isEmpty(targetUserGroupList)) {
            return "";
        }
        StringBuilder targetUserGroupNameStr = new StringBuilder();
        for (DynamicObject targetUserGroup : targetUserGroupList) {
            String targetUserGroupName = targetUserGroup.getDynamicObject("fbasedataid").getString("name");
            targetUserGroupNameStr.append(targetUserGroupName).append(";");
        }
        return targetUserGroupNameStr.substring(0, targetUserGroupNameStr.length() - 1);
    }

    /**
     * Reads ids from each multi-select row's "fbasedataid". The list order fixes the order in
     * which targets take the pre-generated ids and queue messages.
     */
    private List<Long> getTargetUserGroupId() {
        IDataModel model = this.getModel();
        DynamicObjectCollection targetUserGroupList = (DynamicObjectCollection)model.getValue("targetusergroup");
        List<Long> targetUserGroupIds = new ArrayList<>();
        for (DynamicObject targetUserGroup : targetUserGroupList) {
            Long targetUserGroupId = targetUserGroup.getDynamicObject("fbasedataid").getLong("id");
            targetUserGroupIds.add(targetUserGroupId);
        }
        return targetUserGroupIds;
    }

    /**
     * Builds the label text for the confirm dialog and for valueChange. Only workdate, restdate
     * and halfworkdate get labels; any other token, including holiday, adds nothing.
     */
    private String getDateTypeName() {
        IDataModel model = this.getModel();
        String dateTypeStr = (String)model.getValue("datetype");
        if (StringUtils.isEmpty(dateTypeStr)) {
            return "";
        }
        String[] dateTypeSplit = dateTypeStr.split(",");
        StringBuilder dateTypeNameStr = new StringBuilder();
        for (int i = 0; i < dateTypeSplit.length; i++) {

            switch (dateTypeSplit[i]) {
                case "workdate":
                    dateTypeNameStr.append(ResManager.loadKDString("工作日", "SscWorkCalendarMultiplexPlugin_2", "ssc-task-formplugin"))
                        .append(";");
                    break;
                case "restdate":
                    dateTypeNameStr.append(ResManager.loadKDString("休息日", "SscWorkCalendarMultiplexPlugin_3", "ssc-task-formplugin"))
                        .append(";");
                    break;
                case "halfworkdate":
                    dateTypeNameStr.append(ResManager.loadKDString("半工作日", "SscWorkCalendarMultiplexPlugin_4", "ssc-task-formplugin"))
                        .append(";");
                    break;
                default:
                    break;
            }

        }
        return dateTypeNameStr.substring(0, dateTypeNameStr.length() - 1);
    }

    /**
     * Turns the checked tokens into stored date type values for the source query. halfworkdate
     * adds both the AM and PM values, so "workdate,halfworkdate" gives three values; holiday is
     * included here even though it has no label.
     */
    private List<String> getDateTypeList() {
        IDataModel model = this.getModel();
        String dateTypeStr = (String)model.getValue("datetype");
        String[] dateTypeSplit = dateTypeStr.split(",");
        List<String> dateTypeList = new ArrayList<>();
        for (int i = 0; i < dateTypeSplit.length; i++) {
            switch (dateTypeSplit[i]) {
                case "workdate":
                    dateTypeList.add(SscDateType.WORKDATE.getValue());
                    break;
                case "restdate":
                    dateTypeList.add(SscDateType.RESTDATE.getValue());
                    break;
                case "halfworkdate":
                    dateTypeList.add(SscDateType.HALFWORKDATEAM.getValue());
                    dateTypeList.add(SscDateType.HALFWORKDATEPM.getValue());
                    break;
                case "holiday":
                    dateTypeList.add(SscDateType.HOLIDAY.getValue());
                    break;
                default:
                    break;
            }
        }

        return dateTypeList;
    }

    @Override
    public void click(EventObject evt) {
        // Only the cancel button is handled; it may ask for confirmation before closing.
        super.click(evt);
        Control c = (Control)evt.getSource();
        if ("btncancel".equals(c.getKey())) {
            this.closeView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Each dialog acts only on Yes; No simply leaves the form open as it was.
        if (CONFIRM_MULTIPLEX_CALLBACK.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            doMultiplexWorkCalendar();
        } else if (CONTINUE_CLOSE_CALLBACK.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.getView().close();
        }
    }

    /**
     * 复用工作日历核心方法
     * 批量生成ID、批量删除旧分录、批量插入新的日期分录与时间分录
     */
    private void doMultiplexWorkCalendar() {

        // step 1. 获取参数
        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("enddate");

        // The service center id comes from the show parameter as a string and is later parsed to a
        // long for filters and inserted rows.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sscId = (String)parameter.getCustomParam("ssccenterid");
        DynamicObject sourceUserGroupDynObj = (DynamicObject)this.getModel().getValue("sourceusergroup");
        // The target ids are read once here and reused for the delete filter, id allocation, row
        // building and queue messages.
        List<Long> targetUserGroupIds = getTargetUserGroupId();
        List<String> dateTypeList = getDateTypeList();
        Long sourceUserGroupId = sourceUserGroupDynObj.getLong("id");

        log.info("保存工作日历展示数据-复用到start: sscId = {},startDate = {}, endDate = {}, sourceusergroup = {}, "
                + "targetUserGroupIds.size = {}, dateTypeList.size = {}", sscId, startDate, endDate, sourceUserGroupId,
            targetUserGroupIds.size(), dateTypeList.size());

        // step 2. 判断中心工作日历存不存在，不存在则直接关闭
        Set<Object> workCalendarIds = querySscWorkCalendarIds(sscId, startDate, endDate);
        // The id set is only used as a gate: if the center has no center-level days in the range,
        // the success path runs with no write.
        if (CollectionUtils.isEmpty(workCalendarIds)) {
            showSuccessAndClose();
            return;
        }

        // step 3. 查询源用户组的日期分录
        List<SourceEntryData> sourceEntries = querySourceEntryData(sscId, startDate, endDate, sourceUserGroupId, dateTypeList);
        // With no matching source days, nothing is deleted or written, yet the user still sees the
        // success notice.
        if (sourceEntries.isEmpty()) {
            log.info("sourceEntries is empty.");
            showSuccessAndClose();
            return;
        }

        // step 3.1 一次性查询所有源时间分录，并按日期分录ID分组
        List<Long> sourceEntryIds = sourceEntries.stream().map(e -> e.entryId).collect(Collectors.toList());
        // The time rows are fetched once for all source entries, so the copy loop only does map
        // lookups.
        Map<Long, List<Object[]>> timeEntriesByDateEntry = querySourceTimeEntryData(sourceEntryIds);

        // step 3.2 查询目标可能存在的老数据ID
        List<Long> needDelDateEntryIds = queryGroupOldDateEntryIds(sscId, startDate, endDate, targetUserGroupIds, sourceEntries);

        // step 3.3 查询所有受影响工作日历的现有最大 Seq
        Set<Long> affectedWcIds = sourceEntries.stream().map(e -> e.workCalendarId).collect(Collectors.toSet());
        // Seq counters are tracked per calendar header that receives copies, seeded with the
        // current maximum from the database.
        Map<Long, Integer> maxSeqMap = queryMaxDateEntrySeqMap(affectedWcIds);

        // step 4. 批量生成新ID（避免循环中逐个调用）
        int targetCount = targetUserGroupIds.size();
        // One new date entry is needed per source day per target. For example, 10 source days and
        // 3 targets need 30 date entry ids. If each source day has 2 time rows, 20 times 3 gives
        // 60 time ids.
        int totalDateEntries = sourceEntries.size() * targetCount;

        // 计算所有时间分录总数（批量分配ID）
        int totalTimeEntries = 0;
        for (SourceEntryData src : sourceEntries) {
            List<Object[]> times = timeEntriesByDateEntry.get(src.entryId);
            totalTimeEntries += (times != null ? times.size() : 0);
        }
        totalTimeEntries *= targetCount;

        // 批量生成ID
        long[] newDateEntryIds = DB.genLongIds("t_tk_workcalendarentry", totalDateEntries);
        // Ids are drawn from the table sequences in one call each. The time id request is skipped
        // when there are no time rows at all.
        long[] newTimeEntryIds = totalTimeEntries > 0 ? DB.genLongIds("t_tk_workcalendartimentry", totalTimeEntries) : new long[0];

        // step 5. 单次循环组装所有DB参数
        List<Object[]> dateEntryParamList = new ArrayList<>(totalDateEntries);
        List<Object[]> timeEntryParamList = new ArrayList<>(totalTimeEntries);

        // All copies are written at group level, matching the level read from the source and
        // deleted from the targets.
        String level = SscLevelType.GROUP.getValue();
        int dateIdx = 0;
        int timeIdx = 0;

        Long sscIdLong = Long.parseLong(sscId);

        // Targets form the outer loop and source days the inner loop, using the same map as the
        // count above. dateIdx and timeIdx therefore end exactly at the lengths of the id arrays.
        for (Long targetGroupId : targetUserGroupIds) {
            for (SourceEntryData src : sourceEntries) {
                long newDateEntryId = newDateEntryIds[dateIdx++];

                // 每写入一条就立即累加该工作日历的 Seq（避免逐次查询 DB）
                int seq = maxSeqMap.getOrDefault(src.workCalendarId, 0) + 1;
                maxSeqMap.put(src.workCalendarId, seq);

                // 日期分录参数：(ENTRYID, FID, FSEQ, FSSCID, FUSERGROUPID, FUSERID, FDATE, FLEVEL, FDATETYPE)
                dateEntryParamList.add(new Object[] {newDateEntryId, src.workCalendarId, seq, sscIdLong, targetGroupId, 0L, src.date,
                    level, src.dateType});

                // 时间分录：关联新的日期分录ID
                List<Object[]> timeDataList = timeEntriesByDateEntry.getOrDefault(src.entryId, Collections.emptyList());

                for (Object[] timeData : timeDataList) {
                    long newTimeEntryId = newTimeEntryIds[timeIdx++];
                    // 时间分录参数：(FDETAILID, FENTRYID, FSEQ, FTIMETYPE, FBEGINTIMEAM, FENDTIMEAM, FBEGINTIMEPM, FENDTIMEPM)
                    timeEntryParamList.add(new Object[] {newTimeEntryId, newDateEntryId, timeData[0], timeData[1], timeData[2], timeData[3], timeData[4],
                        timeData[5]});
                }
            }
        }

        log.info("doMultiplexWorkCalendar before transaction: needDelDateEntryIds.size={}, "
                + "dateEntryParamList.size={}, timeEntryParamList.size={}", needDelDateEntryIds.size(), dateEntryParamList.size(),
            timeEntryParamList.size());

        // step 6. 事务操作（批量删除旧数据 + 批量插入新数据）
        DynamicObjectType dateEntryType = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting")
            .getDynamicObjectCollection("dateentry").getDynamicObjectType();
        // requiresNew gives the delete and both inserts a transaction of their own. Closing the
        // handle ends it, and it rolls back only when markRollback has been called.
        try (TXHandle txHandle = TX.requiresNew(this.getClass().getName() + "#doMultiplexWorkCalendar()")) {
            try {
                // 6.1 删除旧数据（ORM 批量删除）
                if (!needDelDateEntryIds.isEmpty()) {
                    // Group-level entries of the target groups are removed on the days copied from
                    // the source, whatever their date type. This comes from
                    // queryGroupOldDateEntryIds, which filters by those days.
                    DeleteServiceHelper.delete(dateEntryType, needDelDateEntryIds.toArray());
                }

                // 6.2 批量操作（DB 批量）
                if (!dateEntryParamList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("ssc"), INSERT_DATE_ENTRY_SQL, dateEntryParamList);
                }
                if (!timeEntryParamList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("ssc"), INSERT_TIME_ENTRY_SQL, timeEntryParamList);
                }
            } catch (Throwable batchError) {
                // Any failure in the delete or inserts rolls all three back and logs the error.
                // The method then returns with the form still open: no success notice, no refresh
                // and no queue messages.
                txHandle.markRollback();
                log.error("doMultiplexWorkCalendar DB batch insert failed: {}", batchError.getMessage(), batchError);
                return;
            }
        }

        // step 7. 成功时，刷新父页面并关闭
        showSuccessAndClose();
        // 7.1 发送MQ消息
        publishWorkCalendarMessages(sscId, targetUserGroupIds, startDate, endDate);
    }

    private void showSuccessAndClose() {
        // The notice is shown on the parent because this form closes right after.
        IFormView parentView = this.getView().getParentView();
        parentView.showSuccessNotification(
            ResManager.loadKDString("保存成功。", "SscWorkCalendarBasePlugin_6", "ssc-task-formplugin"));
        // "refreshData" is returned to the parent, and sendFormAction pushes the pending parent
        // actions before this view closes.
        this.getView().returnDataToParent("refreshData");
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    private void publishWorkCalendarMessages(String sscId, List<Long> targetUserGroupIds, Date startDate, Date endDate) {
        // A new publisher is created per call and closed in finally. Any failure is wrapped in a
        // KDException, and messages already published for earlier targets stay sent.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            for (Long userGroupId : targetUserGroupIds) {
                pub.publish(new WorkCalendarTaskMessage(sscId, userGroupId + "",
                    SscWorkCalendarLoadService.getUserIdList(userGroupId + ""), startDate, endDate, "usergroup"));
            }
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, new Object[] {e});
        } finally {
            pub.close();
        }
    }

    /**
     * Returns the ids of setting headers that have at least one center-level day for the center
     * inside the range.
     */
    private Set<Object> querySscWorkCalendarIds(String sscId, Date startDate, Date endDate) {
        List<QFilter> sscFilterList = new ArrayList<>(4);
        sscFilterList.add(new QFilter("dateentry.ssc", "=", Long.parseLong(sscId)));
        sscFilterList.add(new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue()));
        sscFilterList.add(new QFilter("dateentry.date", ">=", startDate));
        sscFilterList.add(new QFilter("dateentry.date", "<=", endDate));
        return new HashSet<>(
            QueryServiceHelper.queryPrimaryKeys("ssc_workcalendarsetting", sscFilterList.toArray(new QFilter[0]), null, -1));
    }

    private List<Long> queryGroupOldDateEntryIds(String sscId, Date startDate, Date endDate, List<Long> targetUserGroupIds,
        List<SourceEntryData> sourceEntries) {
        List<QFilter> groupFilterList = new ArrayList<>(5);
        groupFilterList.add(new QFilter("dateentry.ssc", "=", Long.parseLong(sscId)));
        groupFilterList.add(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
        groupFilterList.add(new QFilter("dateentry.date", ">=", startDate));
        groupFilterList.add(new QFilter("dateentry.date", "<=", endDate));
        groupFilterList.add(new QFilter("dateentry.usergroup", "in", targetUserGroupIds));
        // The date list comes from the source entries and may repeat dates. The range filters are
        // redundant with it but keep the query within the chosen period.
        groupFilterList.add(new QFilter("dateentry.date", "in", sourceEntries.stream().map(e -> e.date).collect(Collectors.toList())));
        return QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id", groupFilterList.toArray(new QFilter[0])).stream()
            .map(d -> d.getLong("dateentry.id")).collect(Collectors.toList());
    }

    /**
     * Each result row is one source date entry, flattened with its header id. Filters are center,
     * group level, range, the single source group and the checked stored date types.
     */
    private List<SourceEntryData> querySourceEntryData(String sscId, Date startDate, Date endDate, Long sourceUserGroupId,
        List<String> dateTypeList) {
        List<QFilter> sourceFilterList = new ArrayList<>(6);
        sourceFilterList.add(new QFilter("dateentry.ssc", "=", Long.parseLong(sscId)));
        sourceFilterList.add(new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue()));
        sourceFilterList.add(new QFilter("dateentry.date", ">=", startDate));
        sourceFilterList.add(new QFilter("dateentry.date", "<=", endDate));
        sourceFilterList.add(new QFilter("dateentry.usergroup", "=", sourceUserGroupId));
        sourceFilterList.add(new QFilter("dateentry.datetype", "in", dateTypeList));

        DynamicObjectCollection results =
            QueryServiceHelper.query("ssc_workcalendarsetting", "id,dateentry.id,dateentry.date,dateentry.datetype",
                sourceFilterList.toArray(new QFilter[0]));

        List<SourceEntryData> sourceEntries = new ArrayList<>(results.size());
        for (DynamicObject row : results) {
            sourceEntries.add(
                new SourceEntryData(row.getLong("dateentry.id"), row.getLong("id"), row.getDate("dateentry.date"),
                    row.getString("dateentry.datetype")));
        }
        return sourceEntries;
    }

    /**
     * An empty id list returns an immutable empty map without querying. Callers only read from it
     * with get and getOrDefault.
     */
    private Map<Long, List<Object[]>> querySourceTimeEntryData(List<Long> sourceEntryIds) {
        if (sourceEntryIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter entryFilter = new QFilter("dateentry.id", "in", sourceEntryIds);
        String selectFields =
            "dateentry.id,dateentry.timeentry.seq,dateentry.timeentry.timetype,dateentry.timeentry.begintimeam,dateentry.timeentry.endtimeam,dateentry.timeentry.begintimepm,dateentry.timeentry.endtimepm";
        DynamicObjectCollection results =
            QueryServiceHelper.query("ssc_workcalendarsetting", selectFields, new QFilter[] {entryFilter});
        Map<Long, List<Object[]>> result = new HashMap<>(sourceEntryIds.size());
        for (DynamicObject row : results) {
            Long parentEntryId = row.getLong("dateentry.id");
            // The element order here is relied on by the index access in the copy loop; changing
            // it shifts the inserted columns.
            Object[] timeData = new Object[] {row.getInt("dateentry.timeentry.seq"), row.getString("dateentry.timeentry.timetype"),
                row.getString("dateentry.timeentry.begintimeam"), row.getString("dateentry.timeentry.endtimeam"),
                row.getString("dateentry.timeentry.begintimepm"), row.getString("dateentry.timeentry.endtimepm")};
            // Rows are grouped by parent date entry id. The list starts with room for two because
            // half days may carry separate time rows.
            result.computeIfAbsent(parentEntryId, k -> new ArrayList<>(2)).add(timeData);
        }
        return result;
    }

    /**
     * 按工作日历ID查询现有最大 Seq（用于新插入分录的 Seq 递增）
     */
    private Map<Long, Integer> queryMaxDateEntrySeqMap(Set<Long> workCalendarIds) {
        // Runs one SEQ_SQL query per calendar id, each closed by try-with-resources.
        Map<Long, Integer> maxSeqMap = new HashMap<>(workCalendarIds.size());
        for (Long wcId : workCalendarIds) {
            try (DataSet seqDs = DB.queryDataSet(this.getClass().getName() + "#queryMaxDateEntrySeqMap", DBRoute.of("ssc"), SEQ_SQL,
                new Object[] {wcId})) {
                int maxSeq = 0;
                if (seqDs.hasNext()) {
                    Row row = seqDs.next();
                    Integer val = row.getInteger("maxseq");
                    // A null maximum means the calendar has no date entries yet, so 0 is kept and
                    // the first copy gets seq 1.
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
     * 轻量级数据传输对象
     */
    private static class SourceEntryData {
        /**
         * entryId is the source date entry id, used only to find its time rows. workCalendarId is
         * the header the copies are inserted under.
         */
        final long entryId;
        final long workCalendarId;
        final Date date;
        final String dateType;

        SourceEntryData(long entryId, long workCalendarId, Date date, String dateType) {
            this.entryId = entryId;
            this.workCalendarId = workCalendarId;
            this.date = date;
            this.dateType = dateType;
        }
    }

    /**
     * Asks before closing whenever valueChange reports an edit; "Yes" in that dialog closes via
     * confirmCallBack.
     */
    public void closeView() {
        if (valueChange()) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONTINUE_CLOSE_CALLBACK, this);
            this.getView().showConfirm(ResManager.loadKDString(
                "检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "SscWorkCalendarUserSettingPlugin_13",
                "ssc-task-formplugin"), MessageBoxOptions.YesNo, confirmCallBack);
        } else {
            this.getView().close();
        }
    }

    /**
     * Reports a change if any target is selected, or if the date type labels differ from the
     * default label string. Both are joined strings, so label order counts. It also reports a
     * change if either date is set; only when none of these apply does it compare the source group
     * with its cached value.
     */
    private boolean valueChange() {
        String targetUserGroupName = this.getTargetUserGroupName();
        if(StringUtils.isNotEmpty(targetUserGroupName)) {
            return Boolean.TRUE;
        }
        String dateTypeName = this.getDateTypeName();
        if(!StringUtils.equals(dateTypeName, getDefaultDateType())) {
            return Boolean.TRUE;
        }
        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("enddate");
        if(startDate == null && endDate == null) {
            // String concatenation turns a missing cache entry or an empty field into "null". A
            // form that opened without a source group and still has none therefore compares equal.
            String sourceUserGroupCache = this.getPageCache().get(SOURCE_USER_GROUP) + "";
            String sourceUserGroupNew = this.getModel().getValue(SOURCE_USER_GROUP) + "";
            return !StringUtils.equals(sourceUserGroupNew, sourceUserGroupCache)?Boolean.TRUE:Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private String getDefaultDateType() {
        return ResManager.loadKDString("工作日;半工作日;休息日", "SscWorkCalendarMultiplexPlugin_5", "ssc-task-formplugin");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both basedata fields route their F7 lists through beforeF7Select on this plugin.
        BasedataEdit targetUserGroup = this.getView().getControl("targetusergroup");
        BasedataEdit sourceUserGroup = this.getView().getControl(SOURCE_USER_GROUP);
        targetUserGroup.addBeforeF7SelectListener(this);
        sourceUserGroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The target list is limited to groups created by this center and excludes the current
        // source group.
        if (StringUtils.equals("targetusergroup", name)) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String sscId = (String)parameter.getCustomParam("ssccenterid");
            DynamicObject sourceUserGroupDyn = (DynamicObject)this.getModel().getValue(SOURCE_USER_GROUP);
            QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(sscId));
            if (null != sourceUserGroupDyn) {
                qFilter.and(new QFilter("id", "!=", sourceUserGroupDyn.getPkValue()));
            }
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.getCustomParams().put("sscId", sscId);

            long currUserId = RequestContext.get().getCurrUserId();
            // The permission result is passed to the list as "groupOwnCtl", set to true for users
            // without full admin rights under the work calendar scenario.
            boolean isSysAdminAndAllRight = TeamLeaderApi.isAdminRoleByControlScenario(sscId, currUserId,
                ControlScenarioEnum.TASK_WORK_CALENDAR, "HXLFBW8ZGNH");
            showParameter.getCustomParams().put("groupOwnCtl", !isSysAdminAndAllRight);
        } else if (StringUtils.equals(SOURCE_USER_GROUP, name)) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String sscId = (String)parameter.getCustomParam("ssccenterid");
            List<Long> targetUserGroupId = getTargetUserGroupId();
            QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(sscId));
            if (CollectionUtils.isNotEmpty(targetUserGroupId)) {
                qFilter.and(new QFilter("id", "not in", targetUserGroupId));
            }
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.getCustomParams().put("sscId", sscId);

            long currUserId = RequestContext.get().getCurrUserId();
            boolean isSysAdminAndAllRight = TeamLeaderApi.isAdminRoleByControlScenario(sscId, currUserId,
                ControlScenarioEnum.TASK_WORK_CALENDAR, "HXLFBW8ZGNH");
            showParameter.getCustomParams().put("groupOwnCtl", !isSysAdminAndAllRight);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "startdate":
            case "enddate":
                // Date edits only trigger the validation tips here; the returned flag matters only
                // when "btnok" runs.
                this.dateIsValid();
                break;
            case SOURCE_USER_GROUP:
                // Changing the source clears the targets, since the target list filter depended on
                // the previous source.
                this.getModel().setValue("targetusergroup", null);
                break;
            default:
                break;
        }
    }

    /**
     * Rejects a missing date, a start date before today, or a span over 364 whole days. Two dates
     * 364 days apart pass, while 365 days apart fails. Integer division drops any partial day.
     */
    private Boolean dateIsValid() {
        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("enddate");
        if (startDate == null || endDate == null) {
            return Boolean.FALSE;
        }

        try {
            // Formatting and reparsing with "yyyy-MM-dd" gives midnight today, so a start date of
            // today is still allowed.
            Date now = DateUtil.parse(DateUtil.format(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
            if (startDate.getTime() < now.getTime()) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("开始日期应大于等于当前日期。", "SscWorkCalendarGroupSettingPlugin_5", "ssc-task-formplugin"));
                return Boolean.FALSE;
            }
        } catch (ParseException e1) {
            // A parse failure rejects the range without showing any tip.
            return Boolean.FALSE;
        }
        long diffMillis = endDate.getTime() - startDate.getTime();
        long diffDays = diffMillis / (1000 * 60 * 60 * 24);
        if (diffDays > 364) {
            this.getView().showTipNotification(ResManager.loadKDString("时间范围不能超过1年。",
                "SscWorkCalendarMultiplexPlugin_1", "ssc-task-formplugin"));
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
