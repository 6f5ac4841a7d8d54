/*
 * Records per-employee leave, overtime and their cancellations in the shared-center work calendar
 * tables, and provides lookups of user groups. For each day in the range that has a shared-center
 * entry, the savers read group-level and existing employee-level entries, combine the requested
 * intervals with the employee's existing intervals of the same time type, and replace each
 * affected entry with new rows. Every write goes through executeBatchWrite, which allocates ids
 * and sequence numbers outside a new transaction and then deletes and inserts inside it. The
 * public entry points publish a WorkCalendarTaskMessage through sendMq only after the saver
 * reports success. Interval arithmetic turns times into minute-of-day values, lays them on a 0/1
 * array and reads the runs of 1s back as intervals.
 */
package kd.ssc.task.common.workcalendar;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

public class WorkCalendarServiceHelper {

    private static final Log log = LogFactory.getLog(WorkCalendarServiceHelper.class);

    /**
     * Parameter order is set by the Object[] rows built in executeBatchWrite: entry id, calendar
     * id, sequence, shared center, group, user, date, level and date type. Changing the column
     * list means changing that array in step.
     */
    private static final String INSERT_DATE_ENTRY_SQL = "INSERT INTO t_tk_workcalendarentry " +
            "(FENTRYID, FID, FSEQ, FSSCID, FUSERGROUPID, FUSERID, FDATE, FLEVEL, FDATETYPE) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Each row built in executeBatchWrite puts the interval's begin and end in the AM columns and
     * a single space in both PM columns, for merged and preserved entries alike.
     */
    private static final String INSERT_TIME_ENTRY_SQL = "INSERT INTO t_tk_workcalendartimentry " +
            "(FDETAILID, FENTRYID, FSEQ, FTIMETYPE, FBEGINTIMEAM, FENDTIMEAM, FBEGINTIMEPM, FENDTIMEPM) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * MAX over no rows yields a null maxseq, which queryMaxSeqMap turns into 0, so the first new
     * entry of an empty calendar gets sequence 1.
     */
    private static final String SEQ_SQL = "SELECT MAX(FSEQ) AS maxseq FROM t_tk_workcalendarentry WHERE FID = ?";

    /**
     * Publishes the refresh message only when saveDb4SingleGroup returns true, which also happens
     * when nothing needed writing. The observation record is made only when saving and publishing
     * return without an exception. Its duration is measured from the start of the call, and its
     * count is the number of user ids, or 0 for null.
     */
    public static void updateUserWorkTime(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, Date endDate, SscTimeOp timeOp, List<String> timeIntervals) {
        long start = System.currentTimeMillis();

        if (saveDb4SingleGroup(sscid, userGroupId, userIds, startDate, endDate, timeOp, timeIntervals)) {
            sendMq(sscid, userGroupId, userIds, startDate, endDate);
        }

        Map<String, String> labels = new HashMap<>(4);
        labels.put("sscid", String.valueOf(sscid));
        labels.put("userGroupId", String.valueOf(userGroupId));
        labels.put("timeOp", timeOp != null ? timeOp.getValue() : "");
        int dataCount = userIds != null ? userIds.size() : 0;

        ObserveReporter.record("ssc", null, "ssc_updateUserWorkTime", new Date(), labels, dataCount, System.currentTimeMillis() - start);
    }

    /**
     * Overload for one user across several groups. sendMq runs once per group id returned by
     * saveDb4MultiGroup, each time with a one-element user list, so a group in which nothing was
     * written gets no message. No observation record is made on this path.
     */
    public static void updateUserWorkTime(Long sscid, List<Long> userGroupIds, Long userId, Date startDate, Date endDate, SscTimeOp timeOp, List<String> timeIntervals) {
        if (CollectionUtils.isEmpty(userGroupIds)) {
            log.info("updateUserWorkTime(multiGroup): userGroupIds is empty, skip. sscid={}, userId={}", sscid, userId);
            return;
        }

        List<Long> successGroupIds = saveDb4MultiGroup(sscid, userGroupIds, userId, startDate, endDate, timeOp, timeIntervals);
        List<Long> userIds = Collections.singletonList(userId);
        for (Long userGroupId : successGroupIds) {
            sendMq(sscid, userGroupId, userIds, startDate, endDate);
        }
    }

    /**
     * Returns false when no intervals are given, when the shared center has no date entries in the
     * range, or when the batch write fails, and true otherwise, including when no row needed
     * writing. Only days present at shared-center level are processed, so a date missing there is
     * never written for any user. timeOp must be non-null once an entry is built, because its time
     * type is read for each one.
     */
    public static boolean saveDb4SingleGroup(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, Date endDate, SscTimeOp timeOp, List<String> timeIntervals) {
        if (CollectionUtils.isEmpty(timeIntervals)) {
            String timeIntervalJson = "";
            log.info("保存工作日历展示数据-批量设置 中止: sscid = {}, userGroupId = {}, userIds = {}, startDate = {}, endDate = {}, timeOp = {}, timeIntervals = {}",
                    sscid, userGroupId, userIds, startDate, endDate, timeOp, timeIntervalJson);
            return false;
        }

        String timeIntervalJson = JSONObject.toJSONString(timeIntervals);
        log.info("保存工作日历展示数据-批量设置start: sscid = {}, userGroupId = {}, userIds = {}, startDate = {}, endDate = {}, timeOp = {}, timeIntervals = {}",
                sscid, userGroupId, userIds, startDate, endDate, timeOp, timeIntervalJson);

        // Each value is {work calendar id, shared-center date type}. The id becomes FID of the new
        // rows, and the date type is the last fallback for fresh entries.
        Map<Date, Object[]> sscDateInfoMap = querySscDateInfoMap(sscid, startDate, endDate);
        if (sscDateInfoMap.isEmpty()) {
            log.info("saveDb4SingleGroup: 共享中心级无日期数据，sscid={}, startDate={}, endDate={}", sscid, startDate, endDate);
            return false;
        }

        // A group-level date type overrides the shared-center one, but only for users who have no
        // entry of their own yet on that day.
        Map<Date, String> groupDateTypeMap = queryGroupDateTypeMap(sscid, userGroupId, startDate, endDate);
        Map<Date, Map<Long, UserDateEntryInfo>> userDateEntryMap = queryUserDateEntries(sscid, userGroupId, userIds, startDate, endDate);

        List<Long> needDelDateEntryIds = new ArrayList<>();
        List<NewDateEntryParam> newEntryParams = new ArrayList<>();

        for (Map.Entry<Date, Object[]> entry : sscDateInfoMap.entrySet()) {
            Date day = entry.getKey();
            long workCalendarId = (Long) entry.getValue()[0];

            for (Long userId : userIds) {
                Map<Long, UserDateEntryInfo> dayUserMap = userDateEntryMap.get(day);
                UserDateEntryInfo existingEntry = dayUserMap != null ? dayUserMap.get(userId) : null;

                if (existingEntry == null) {
                    // Cancelling with nothing to cancel writes nothing, so no empty entry is
                    // created for that user and day.
                    if (SscTimeOp.CANCLELEAVE == timeOp || SscTimeOp.CANCLEOVERTIME == timeOp) {
                        log.info("日期：{}，该用户没有请假或加班数据，所以无需销假或取消加班", day);
                        continue;
                    }
                    // Date type for a fresh entry comes from the group-level value for the day if
                    // there is one, else from the shared-center value.
                    String dateType = groupDateTypeMap.getOrDefault(day, (String) entry.getValue()[1]);
                    // With no existing intervals there is nothing to add to or subtract from. The
                    // input is only normalised: overlapping or touching intervals collapse into
                    // one.
                    List<String> mergedIntervals = computeNewTimeIntervals(timeIntervals);
                    newEntryParams.add(new NewDateEntryParam(workCalendarId, sscid, userGroupId, userId, day, dateType, timeOp.getTimeType(), mergedIntervals));
                } else {
                    // An existing entry is never updated in place. Its id is queued for deletion,
                    // and a replacement with a new id is built that keeps the old date type.
                    needDelDateEntryIds.add(existingEntry.dateEntryId);
                    // Same-type intervals are combined with the new ones, added for leave and
                    // overtime and subtracted for cancels. Entries of other time types are copied
                    // unchanged into the replacement, so overtime, for example, survives a leave
                    // change.
                    List<String> mergedIntervals = computeMergedTimeIntervals(existingEntry.timeEntries, timeOp, timeIntervals);
                    List<TimeEntryData> preservedEntries = existingEntry.timeEntries.stream()
                            .filter(t -> !timeOp.getTimeType().equals(t.timeType))
                            .collect(Collectors.toList());
                    newEntryParams.add(new NewDateEntryParam(workCalendarId, sscid, userGroupId, userId, day, existingEntry.dateType,
                            timeOp.getTimeType(), mergedIntervals, preservedEntries));
                }
            }
        }

        // Reached when every user and day was a cancel with no prior data. This counts as success,
        // so the caller still publishes its message.
        if (newEntryParams.isEmpty() && needDelDateEntryIds.isEmpty()) {
            log.info("saveDb4SingleGroup: 无需更新的分录数据");
            return true;
        }

        if (!executeBatchWrite(newEntryParams, needDelDateEntryIds, "saveDb4SingleGroup")) {
            return false;
        }

        log.info("saveDb4SingleGroup end.");
        return true;
    }

    /**
     * Applies the same merge rules as saveDb4SingleGroup to one user in several groups. It returns
     * the ids of groups for which at least one entry was built and written. An empty list means no
     * intervals, no shared-center days, nothing to change, or a failed write. The list is built
     * from a HashSet, so it does not keep the order of userGroupIds.
     */
    public static List<Long> saveDb4MultiGroup(Long sscid, List<Long> userGroupIds, Long userId,
                                                Date startDate, Date endDate, SscTimeOp timeOp, List<String> timeIntervals) {
        if (CollectionUtils.isEmpty(timeIntervals)) {
            log.info("saveDb4MultiGroup: timeIntervals is empty, skip. sscid={}, userId={}", sscid, userId);
            return new ArrayList<>(0);
        }

        log.info("saveDb4MultiGroup start: sscid={}, userGroupIds={}, userId={}, startDate={}, endDate={}, timeOp={}, timeIntervals={}",
                sscid, userGroupIds, userId, startDate, endDate, timeOp, JSONObject.toJSONString(timeIntervals));

        Map<Date, Object[]> sscDateInfoMap = querySscDateInfoMap(sscid, startDate, endDate);
        if (sscDateInfoMap.isEmpty()) {
            log.info("saveDb4MultiGroup: no ssc date data, sscid={}, startDate={}, endDate={}", sscid, startDate, endDate);
            return new ArrayList<>(0);
        }

        // Each map is fetched with one query for all groups. Groups absent from a result fall back
        // to empty maps in the loop below.
        Map<Long, Map<Date, String>> allGroupDateTypeMap = queryGroupDateTypeMap4MultiGroup(sscid, userGroupIds, startDate, endDate);
        Map<Long, Map<Date, UserDateEntryInfo>> allUserDateEntryMap = queryUserDateEntries4MultiGroup(sscid, userGroupIds, userId, startDate, endDate);

        // Capacity guess of one entry per shared-center day per group, the most this loop can
        // build.
        int estimateSize = sscDateInfoMap.size() * userGroupIds.size();
        List<Long> needDelDateEntryIds = new ArrayList<>(estimateSize);
        List<NewDateEntryParam> newEntryParams = new ArrayList<>(estimateSize);
        Set<Long> changedGroupIds = new HashSet<>(userGroupIds.size());

        for (Long userGroupId : userGroupIds) {
            Map<Date, String> groupDateTypeMap = allGroupDateTypeMap.getOrDefault(userGroupId, Collections.emptyMap());
            Map<Date, UserDateEntryInfo> userDateEntryMap = allUserDateEntryMap.getOrDefault(userGroupId, Collections.emptyMap());
            boolean hasChange = false;

            for (Map.Entry<Date, Object[]> entry : sscDateInfoMap.entrySet()) {
                Date day = entry.getKey();
                long workCalendarId = (Long) entry.getValue()[0];

                // With only one user involved, the map is keyed group then date, and a missing day
                // means the user has no entry in this group.
                UserDateEntryInfo existingEntry = userDateEntryMap.get(day);

                if (existingEntry == null) {
                    if (SscTimeOp.CANCLELEAVE == timeOp || SscTimeOp.CANCLEOVERTIME == timeOp) {
                        continue;
                    }
                    String dateType = groupDateTypeMap.getOrDefault(day, (String) entry.getValue()[1]);
                    List<String> mergedIntervals = computeNewTimeIntervals(timeIntervals);
                    newEntryParams.add(new NewDateEntryParam(workCalendarId, sscid, userGroupId, userId, day, dateType, timeOp.getTimeType(), mergedIntervals));
                } else {
                    needDelDateEntryIds.add(existingEntry.dateEntryId);
                    List<String> mergedIntervals = computeMergedTimeIntervals(existingEntry.timeEntries, timeOp, timeIntervals);
                    List<TimeEntryData> preservedEntries = existingEntry.timeEntries.stream()
                            .filter(t -> !timeOp.getTimeType().equals(t.timeType))
                            .collect(Collectors.toList());
                    newEntryParams.add(new NewDateEntryParam(workCalendarId, sscid, userGroupId, userId, day, existingEntry.dateType,
                            timeOp.getTimeType(), mergedIntervals, preservedEntries));
                }
                // Reached only after an entry was built for this day, because the
                // cancel-without-data case continues before it.
                hasChange = true;
            }

            if (hasChange) {
                changedGroupIds.add(userGroupId);
            }
        }

        // changedGroupIds is necessarily empty here, since hasChange is set only alongside an
        // added entry.
        if (newEntryParams.isEmpty() && needDelDateEntryIds.isEmpty()) {
            log.info("saveDb4MultiGroup: no data to update");
            return new ArrayList<>(changedGroupIds);
        }

        if (!executeBatchWrite(newEntryParams, needDelDateEntryIds, "saveDb4MultiGroup")) {
            return new ArrayList<>(0);
        }

        log.info("saveDb4MultiGroup end: changedGroupIds={}", changedGroupIds);
        return new ArrayList<>(changedGroupIds);
    }

    /**
     * Creates a publisher for the ssc_workcalendar queue on each call and closes it in finally,
     * whether or not publishing succeeds. The message carries the shared center and group ids as
     * strings, the user ids and the date range, with the source marked "user". A publish exception
     * is logged and rethrown to the caller.
     */
    public static void sendMq(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, Date endDate) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            pub.publish(new WorkCalendarTaskMessage(String.valueOf(sscid), String.valueOf(userGroupId), userIds, startDate, endDate, "user"));
        } catch (Exception e) {
            log.error("send mq info error.", e);
            throw e;
        } finally {
            pub.close();
        }
    }

    /**
     * Publishes only when the save returns true. The message carries the original startDate and
     * endDate, time of day included, not the converted bounds used for the queries.
     */
    public static void askForLeaveAndCancel(Long sscid, Long userGroupId, List<Long> userIds,
                                            Date startDate, String startTime, Date endDate, String endTime, SscTimeOp timeOp) {
        if (!saveDb4AskForLeaveAndCancel(sscid, userGroupId, userIds, startDate, startTime, endDate, endTime, timeOp)) {
            return;
        }
        sendMq(sscid, userGroupId, userIds, startDate, endDate);
    }

    /**
     * Accepts only ASKFORLEAVE and CANCLELEAVE; other ops return false without touching the
     * database. The intervals are derived per day from the leave's start and end times and that
     * day's working hours. Unlike saveDb4SingleGroup, an empty shared-center range returns true.
     */
    private static boolean saveDb4AskForLeaveAndCancel(Long sscid, Long userGroupId, List<Long> userIds,
                                                        Date startDate, String startTime, Date endDate, String endTime, SscTimeOp timeOp) {
        if (SscTimeOp.ASKFORLEAVE != timeOp && SscTimeOp.CANCLELEAVE != timeOp) {
            log.warn("saveDb4AskForLeaveAndCancel()#1. not support SscTimeOp = " + timeOp);
            return false;
        }

        Date startDate_, endDate_;
        try {
            // The queries use these converted bounds, while getTimeIntervals still compares days
            // against the unconverted startDate and endDate.
            startDate_ = DateUtil.getCurDateForm(startDate, true);
            endDate_ = DateUtil.getCurDateForm(endDate, false);
        } catch (ParseException e) {
            log.error("saveDb4AskForLeaveAndCancel()#2 convert date occured exception.", e);
            return false;
        }

        // If either time string is empty, both are taken from the HH:mm of startDate and endDate;
        // an endDate at 17:30, for example, gives endTime "17:30".
        if (StringUtils.isEmpty(startTime) || StringUtils.isEmpty(endTime)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            startTime = sdf.format(startDate);
            endTime = sdf.format(endDate);
        }

        // One row per date, from its first time entry, supplies the calendar id, the date type and
        // the default AM and PM working hours.
        Map<Date, SscDateFullInfo> sscDateFullInfoMap = querySscDateFullInfoMap(sscid, startDate_, endDate_);
        if (sscDateFullInfoMap.isEmpty()) {
            log.info("saveDb4AskForLeaveAndCancel: 共享中心级无日期数据");
            return true;
        }

        // When the group has its own entry for a day, its working hours and date type replace the
        // shared-center ones for that day.
        Map<Date, GroupDateInfo> groupDateInfoMap = queryGroupDateInfoMap(sscid, userGroupId, startDate_, endDate_);
        Map<Date, Map<Long, UserDateEntryInfo>> userDateEntryMap = queryUserDateEntries(sscid, userGroupId, userIds, startDate_, endDate_);

        List<Long> needDelDateEntryIds = new ArrayList<>();
        List<NewDateEntryParam> newEntryParams = new ArrayList<>();

        for (Map.Entry<Date, SscDateFullInfo> entry : sscDateFullInfoMap.entrySet()) {
            Date day = entry.getKey();
            SscDateFullInfo sscInfo = entry.getValue();
            GroupDateInfo groupInfo = groupDateInfoMap.get(day);

            List<String> timeIntervals = getTimeIntervals(startDate, startTime, endDate, endTime, day, sscInfo, groupInfo, timeOp);
            // Drops pieces that are just "-". The builders produce these when both ends of a
            // period are empty, such as a day with no afternoon hours configured.
            timeIntervals = timeIntervals.stream().filter(p -> !"-".equals(p.trim())).collect(Collectors.toList());

            // A day on which the leave does not overlap the working hours, or whose hours failed
            // validation, is skipped for every user.
            if (CollectionUtils.isEmpty(timeIntervals)) {
                continue;
            }

            for (Long userId : userIds) {
                Map<Long, UserDateEntryInfo> dayUserMap = userDateEntryMap.get(day);
                UserDateEntryInfo existingEntry = dayUserMap != null ? dayUserMap.get(userId) : null;

                if (existingEntry == null) {
                    // Same skip as in the other savers: the user has nothing to cancel on this
                    // day.
                    if (SscTimeOp.CANCLELEAVE == timeOp) {
                        log.info("日期：{}，该用户没有请假，所以无需销假", day);
                        continue;
                    }
                    // As in saveDb4SingleGroup, the group date type wins over the shared-center
                    // one for a user without an entry.
                    String dateType = groupInfo != null ? groupInfo.dateType : sscInfo.dateType;
                    List<String> mergedIntervals = computeNewTimeIntervals(timeIntervals);
                    newEntryParams.add(new NewDateEntryParam(sscInfo.workCalendarId, sscid, userGroupId, userId, day, dateType, timeOp.getTimeType(), mergedIntervals));
                } else {
                    // The existing entry is replaced by a new one that carries the combined leave
                    // intervals and keeps the other time types unchanged.
                    needDelDateEntryIds.add(existingEntry.dateEntryId);
                    List<String> mergedIntervals = computeMergedTimeIntervals(existingEntry.timeEntries, timeOp, timeIntervals);
                    List<TimeEntryData> preservedEntries = existingEntry.timeEntries.stream()
                            .filter(t -> !timeOp.getTimeType().equals(t.timeType))
                            .collect(Collectors.toList());
                    newEntryParams.add(new NewDateEntryParam(sscInfo.workCalendarId, sscid, userGroupId, userId, day, existingEntry.dateType,
                            timeOp.getTimeType(), mergedIntervals, preservedEntries));
                }
            }
        }

        if (newEntryParams.isEmpty() && needDelDateEntryIds.isEmpty()) {
            return true;
        }

        if (!executeBatchWrite(newEntryParams, needDelDateEntryIds, "saveDb4AskForLeaveAndCancel")) {
            return false;
        }

        log.info("saveDb4AskForLeaveAndCancel end.");
        return true;
    }

    /**
     * 批量写入数据库（独立函数，支持在事务内中断）
     * 批量预查 SEQ + 批量生成 ID
     */
    private static boolean executeBatchWrite(List<NewDateEntryParam> newEntryParams,
                                              List<Long> needDelDateEntryIds, String callerName) {
        // 0. 准备阶段：计算总数 + 批量生成ID + 批量预查SEQ
        int dateEntryCount = newEntryParams.size();
        // The total of time rows is the sum of merged plus preserved intervals per entry. The id
        // array sized from it is consumed by exactly that many rows in the build loop below, so
        // getTimeEntryCount and that loop must stay in step or timeIdx runs past the array.
        int totalTimeEntryCount = 0;
        for (NewDateEntryParam p : newEntryParams) {
            totalTimeEntryCount += p.getTimeEntryCount();
        }

        // 批量生成主键ID
        long[] dateEntryIds = dateEntryCount > 0 ? DB.genLongIds("t_tk_workcalendarentry", dateEntryCount) : new long[0];
        // Ids are allocated up front, outside the transaction. If the write later rolls back, the
        // allocated ids are not inserted.
        long[] timeEntryIds = totalTimeEntryCount > 0 ? DB.genLongIds("t_tk_workcalendartimentry", totalTimeEntryCount) : new long[0];

        // 预查所有 workCalendarId 的最大 SEQ（在事务外进行）
        Set<Long> workCalendarIds = new HashSet<>(dateEntryCount);
        for (NewDateEntryParam p : newEntryParams) {
            workCalendarIds.add(p.workCalendarId);
        }
        // Runs one SEQ query per distinct calendar id, before the transaction opens.
        Map<Long, Integer> maxSeqMap = queryMaxSeqMap(workCalendarIds);

        // 批量构建SQL参数
        List<Object[]> dateEntryParamList = new ArrayList<>(dateEntryCount);
        List<Object[]> timeEntryParamList = new ArrayList<>(totalTimeEntryCount);

        int dateIdx = 0, timeIdx = 0;
        for (NewDateEntryParam p : newEntryParams) {
            long dateEntryId = dateEntryIds[dateIdx++];

            // 在内存中递增 SEQ
            int seq = maxSeqMap.getOrDefault(p.workCalendarId, 0) + 1;
            maxSeqMap.put(p.workCalendarId, seq);

            // Every new row is written at employee level, whatever level supplied its date type.
            dateEntryParamList.add(new Object[]{dateEntryId, p.workCalendarId, seq, p.sscid, p.userGroupId, p.userId, p.date, SscLevelType.EMPLOYEE.getValue(), p.dateType});

            // Time rows are numbered from 1 within each date entry, merged intervals first and
            // preserved ones after them; two merged and one preserved give 1, 2 and 3.
            int timeSeq = 1;
            for (String interval : p.mergedIntervals) {
                // Relies on the "begin-end" form produced by buildNewTimeIntervals, so index 1
                // must exist.
                String[] timeArr = interval.split("-");
                timeEntryParamList.add(new Object[]{timeEntryIds[timeIdx++], dateEntryId, timeSeq++, p.timeType, timeArr[0], timeArr[1], " ", " "});
            }
            if (p.preservedEntries != null) {
                for (TimeEntryData preserved : p.preservedEntries) {
                    timeEntryParamList.add(new Object[]{timeEntryIds[timeIdx++], dateEntryId, timeSeq++, preserved.timeType, preserved.beginTimeAm, preserved.endTimeAm, " ", " "});
                }
            }
        }

        log.info("{} before transaction: needDelDateEntryIds.size={}, dateEntryParamList.size={}, timeEntryParamList.size={}",
                callerName, needDelDateEntryIds.size(), dateEntryParamList.size(), timeEntryParamList.size());

        // 获取DynamicObjectType（在事务外）
        DynamicObjectType dateEntryType = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting")
                .getDynamicObjectCollection("dateentry").getDynamicObjectType();

        // 事务开始：仅包含实际数据库写操作
        try (TXHandle h = TX.requiresNew(WorkCalendarServiceHelper.class.getName() + "#" + callerName + "()")) {
            try {
                // 1. 批量删除旧日期分录
                if (!needDelDateEntryIds.isEmpty()) {
                    // Deleting first, in the same transaction as the inserts, means that a failure
                    // at any later step rolls the deletion back along with the inserts.
                    DeleteServiceHelper.delete(dateEntryType, needDelDateEntryIds.toArray());
                }

                // 2. 批量插入日期分录
                if (!dateEntryParamList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("ssc"), INSERT_DATE_ENTRY_SQL, dateEntryParamList);
                }

                // 3. 批量插入时间分录
                if (!timeEntryParamList.isEmpty()) {
                    DB.executeBatch(DBRoute.of("ssc"), INSERT_TIME_ENTRY_SQL, timeEntryParamList);
                }
            } catch (Throwable e) {
                // Any Throwable, including an Error, marks the transaction for rollback and is
                // reported as false instead of propagating. Callers read false as a reason not to
                // publish.
                h.markRollback();
                log.error("{} DB operation failed: {}", callerName, e.getMessage(), e);
                return false;
            }
        }

        log.info("{} batch write completed: newEntries={}, deleted={}", callerName, dateEntryCount, needDelDateEntryIds.size());
        return true;
    }

    // ==================== 批量查询辅助方法 ====================

    private static Map<Date, Object[]> querySscDateInfoMap(Long sscid, Date startDate, Date endDate) {
        // Shared-center rows are those with group and user both 0 and SSCCENTER level, limited to
        // dates in the inclusive range.
        QFilter[] filters = {
            new QFilter("dateentry.ssc", "=", sscid),
            new QFilter("dateentry.usergroup", "=", 0L),
            new QFilter("dateentry.user", "=", 0L),
            new QFilter("dateentry.date", ">=", startDate),
            new QFilter("dateentry.date", "<=", endDate),
            new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue())
        };
        DynamicObjectCollection result = QueryServiceHelper.query("ssc_workcalendarsetting",
                "id,dateentry.date,dateentry.datetype", filters);

        Map<Date, Object[]> map = new HashMap<>(result.size());
        for (DynamicObject obj : result) {
            Date d = obj.getDate("dateentry.date");
            if (d != null) {
                long wcId = obj.getLong("id");
                String dateType = obj.getString("dateentry.datetype");
                // If several rows share a date, the last one read wins.
                map.put(d, new Object[]{wcId, dateType});
            }
        }
        return map;
    }

    /**
     * Selecting time-entry columns returns one row per time entry. Only the first row seen for
     * each date is kept, so a day with several time entries contributes only that row's AM and PM
     * hours.
     */
    private static Map<Date, SscDateFullInfo> querySscDateFullInfoMap(Long sscid, Date startDate, Date endDate) {
        QFilter[] filters = {
            new QFilter("dateentry.ssc", "=", sscid),
            new QFilter("dateentry.usergroup", "=", 0L),
            new QFilter("dateentry.user", "=", 0L),
            new QFilter("dateentry.date", ">=", startDate),
            new QFilter("dateentry.date", "<=", endDate),
            new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue())
        };
        DynamicObjectCollection result = QueryServiceHelper.query("ssc_workcalendarsetting",
                "id,dateentry.date,dateentry.datetype,dateentry.timeentry.begintimeam,dateentry.timeentry.endtimeam,dateentry.timeentry.begintimepm,dateentry.timeentry.endtimepm", filters);

        Map<Date, SscDateFullInfo> map = new HashMap<>(result.size());
        for (DynamicObject obj : result) {
            Date d = obj.getDate("dateentry.date");
            if (d != null && !map.containsKey(d)) {
                SscDateFullInfo info = new SscDateFullInfo();
                info.workCalendarId = obj.getLong("id");
                info.dateType = obj.getString("dateentry.datetype");
                info.beginTimeAm = obj.getString("dateentry.timeentry.begintimeam");
                info.endTimeAm = obj.getString("dateentry.timeentry.endtimeam");
                info.beginTimePm = obj.getString("dateentry.timeentry.begintimepm");
                info.endTimePm = obj.getString("dateentry.timeentry.endtimepm");
                map.put(d, info);
            }
        }
        return map;
    }

    /**
     * Maps date to date type from group-level rows for one group (user 0, GROUP level). When
     * several rows share a date, the last one read wins.
     */
    private static Map<Date, String> queryGroupDateTypeMap(Long sscid, Long userGroupId, Date startDate, Date endDate) {
        QFilter[] filters = {
            new QFilter("dateentry.ssc", "=", sscid),
            new QFilter("dateentry.usergroup", "=", userGroupId),
            new QFilter("dateentry.user", "=", 0L),
            new QFilter("dateentry.date", ">=", startDate),
            new QFilter("dateentry.date", "<=", endDate),
            new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue())
        };
        DynamicObjectCollection result = QueryServiceHelper.query("ssc_workcalendarsetting",
                "dateentry.date,dateentry.datetype", filters);

        Map<Date, String> map = new HashMap<>(result.size());
        for (DynamicObject obj : result) {
            Date d = obj.getDate("dateentry.date");
            if (d != null) {
                map.put(d, obj.getString("dateentry.datetype"));
            }
        }
        return map;
    }

    /**
     * Uses the same filter as queryGroupDateTypeMap, but covers several groups in one query and
     * groups the result by group id. Rows with a null or zero group id are skipped.
     */
    private static Map<Long, Map<Date, String>> queryGroupDateTypeMap4MultiGroup(Long sscid, List<Long> userGroupIds, Date startDate, Date endDate) {
        QFilter[] filters = {
            new QFilter("dateentry.ssc", "=", sscid),
            new QFilter("dateentry.usergroup", "in", userGroupIds),
            new QFilter("dateentry.user", "=", 0L),
            new QFilter("dateentry.date", ">=", startDate),
            new QFilter("dateentry.date", "<=", endDate),
            new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue())
        };
        DynamicObjectCollection result = QueryServiceHelper.query("ssc_workcalendarsetting",
                "dateentry.usergroup,dateentry.date,dateentry.datetype", filters);

        Map<Long, Map<Date, String>> map = new HashMap<>(userGroupIds.size());
        for (DynamicObject obj : result) {
            Long groupId = obj.getLong("dateentry.usergroup");
            Date d = obj.getDate("dateentry.date");
            if (groupId != null && groupId != 0L && d != null) {
                map.computeIfAbsent(groupId, k -> new HashMap<>()).put(d, obj.getString("dateentry.datetype"));
            }
        }
        return map;
    }

    /**
     * Group-level counterpart of querySscDateFullInfoMap. The first row for each date gives the
     * group's date type and AM/PM hours, which getTimeIntervals prefers over the shared-center
     * hours.
     */
    private static Map<Date, GroupDateInfo> queryGroupDateInfoMap(Long sscid, Long userGroupId, Date startDate, Date endDate) {
        QFilter[] filters = {
            new QFilter("dateentry.ssc", "=", sscid),
            new QFilter("dateentry.usergroup", "=", userGroupId),
            new QFilter("dateentry.user", "=", 0L),
            new QFilter("dateentry.date", ">=", startDate),
            new QFilter("dateentry.date", "<=", endDate),
            new QFilter("dateentry.level", "=", SscLevelType.GROUP.getValue())
        };
        DynamicObjectCollection result = QueryServiceHelper.query("ssc_workcalendarsetting",
                "dateentry.date,dateentry.datetype,dateentry.timeentry.begintimeam,dateentry.timeentry.endtimeam,dateentry.timeentry.begintimepm,dateentry.timeentry.endtimepm", filters);

        Map<Date, GroupDateInfo> map = new HashMap<>(result.size());
        for (DynamicObject obj : result) {
            Date d = obj.getDate("dateentry.date");
            if (d != null && !map.containsKey(d)) {
                GroupDateInfo info = new GroupDateInfo();
                info.dateType = obj.getString("dateentry.datetype");
                info.beginTimeAm = obj.getString("dateentry.timeentry.begintimeam");
                info.endTimeAm = obj.getString("dateentry.timeentry.endtimeam");
                info.beginTimePm = obj.getString("dateentry.timeentry.begintimepm");
                info.endTimePm = obj.getString("dateentry.timeentry.endtimepm");
                map.put(d, info);
            }
        }
        return map;
    }

    /**
     * Builds date → user → entry from employee-level rows, one row per time entry. The entry id
     * and date type come from the first row seen for a date and user. Each row with a non-empty
     * time type adds one TimeEntryData, so an entry whose rows carry no time type still appears
     * with an empty list, and the savers replace it instead of creating a new one.
     */
    private static Map<Date, Map<Long, UserDateEntryInfo>> queryUserDateEntries(Long sscid, Long userGroupId, List<Long> userIds, Date startDate, Date endDate) {
        QFilter[] filters = {
            new QFilter("dateentry.ssc", "=", sscid),
            new QFilter("dateentry.usergroup", "=", userGroupId),
            new QFilter("dateentry.user", "in", userIds),
            new QFilter("dateentry.date", ">=", startDate),
            new QFilter("dateentry.date", "<=", endDate),
            new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue())
        };
        DynamicObjectCollection result = QueryServiceHelper.query("ssc_workcalendarsetting",
                "dateentry.id,dateentry.date,dateentry.datetype,dateentry.user,dateentry.timeentry.timetype,dateentry.timeentry.begintimeam,dateentry.timeentry.endtimeam", filters);

        Map<Date, Map<Long, UserDateEntryInfo>> map = new HashMap<>(16);
        for (DynamicObject obj : result) {
            Date d = obj.getDate("dateentry.date");
            Long userId = obj.getLong("dateentry.user");
            long dateEntryId = obj.getLong("dateentry.id");
            if (d != null && userId != null && userId != 0L) {
                Map<Long, UserDateEntryInfo> dayMap = map.computeIfAbsent(d, k -> new HashMap<>(userIds.size()));
                UserDateEntryInfo info = dayMap.computeIfAbsent(userId, k -> {
                    UserDateEntryInfo i = new UserDateEntryInfo();
                    i.dateEntryId = dateEntryId;
                    i.dateType = obj.getString("dateentry.datetype");
                    i.timeEntries = new ArrayList<>(4);
                    return i;
                });
                String timeType = obj.getString("dateentry.timeentry.timetype");
                String beginAm = obj.getString("dateentry.timeentry.begintimeam");
                String endAm = obj.getString("dateentry.timeentry.endtimeam");
                if (StringUtils.isNotEmpty(timeType)) {
                    info.timeEntries.add(new TimeEntryData(timeType, beginAm, endAm));
                }
            }
        }
        return map;
    }

    /**
     * Single-user counterpart of queryUserDateEntries for several groups, keyed group → date. Rows
     * with a null or zero group id are skipped.
     */
    private static Map<Long, Map<Date, UserDateEntryInfo>> queryUserDateEntries4MultiGroup(Long sscid, List<Long> userGroupIds, Long userId, Date startDate, Date endDate) {
        QFilter[] filters = {
            new QFilter("dateentry.ssc", "=", sscid),
            new QFilter("dateentry.usergroup", "in", userGroupIds),
            new QFilter("dateentry.user", "=", userId),
            new QFilter("dateentry.date", ">=", startDate),
            new QFilter("dateentry.date", "<=", endDate),
            new QFilter("dateentry.level", "=", SscLevelType.EMPLOYEE.getValue())
        };
        DynamicObjectCollection result = QueryServiceHelper.query("ssc_workcalendarsetting",
                "dateentry.id,dateentry.usergroup,dateentry.date,dateentry.datetype,dateentry.timeentry.timetype,dateentry.timeentry.begintimeam,dateentry.timeentry.endtimeam", filters);

        Map<Long, Map<Date, UserDateEntryInfo>> map = new HashMap<>(userGroupIds.size());
        for (DynamicObject obj : result) {
            Long groupId = obj.getLong("dateentry.usergroup");
            Date d = obj.getDate("dateentry.date");
            long dateEntryId = obj.getLong("dateentry.id");
            if (groupId != null && groupId != 0L && d != null) {
                Map<Date, UserDateEntryInfo> groupMap = map.computeIfAbsent(groupId, k -> new HashMap<>(16));
                UserDateEntryInfo info = groupMap.computeIfAbsent(d, k -> {
                    UserDateEntryInfo i = new UserDateEntryInfo();
                    i.dateEntryId = dateEntryId;
                    i.dateType = obj.getString("dateentry.datetype");
                    i.timeEntries = new ArrayList<>(4);
                    return i;
                });
                String timeType = obj.getString("dateentry.timeentry.timetype");
                String beginAm = obj.getString("dateentry.timeentry.begintimeam");
                String endAm = obj.getString("dateentry.timeentry.endtimeam");
                if (StringUtils.isNotEmpty(timeType)) {
                    info.timeEntries.add(new TimeEntryData(timeType, beginAm, endAm));
                }
            }
        }
        return map;
    }

    /**
     * 预查所有 workCalendarId 的最大 SEQ
     */
    private static Map<Long, Integer> queryMaxSeqMap(Set<Long> workCalendarIds) {
        // Each id gets its own query. An empty data set or a null MAX, when there are no rows yet,
        // leaves the value at 0.
        Map<Long, Integer> maxSeqMap = new HashMap<>(workCalendarIds.size());
        for (Long wcId : workCalendarIds) {
            try (DataSet ds = DB.queryDataSet(WorkCalendarServiceHelper.class.getName() + "#queryMaxSeqMap",
                    DBRoute.of("ssc"), SEQ_SQL, new Object[]{wcId})) {
                int maxSeq = 0;
                if (ds.hasNext()) {
                    Row row = ds.next();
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

    // ==================== 时间计算方法 ====================

    private static List<String> computeNewTimeIntervals(List<String> timeIntervals) {
        // All values are non-negative here, so every pair fills 1s and the result is the union of
        // the inputs. 09:00-10:00 and 09:30-11:00 give minutes 540, 600, 570 and 660 and one run
        // from 540 to 660. 09:00-10:00 and 10:30-11:00 stay two runs, because minutes 601 to 629
        // remain 0.
        List<Integer> minutes = getMinutes(timeIntervals);
        if (minutes.isEmpty()) {
            // Reached only with an empty input list, which is returned as it is.
            return timeIntervals;
        }
        // min is the array offset. It must be computed the same way as inside convertArray01, or
        // buildNewTimeIntervals maps indexes back to the wrong minutes.
        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = convertArray01(minutes);
        return buildNewTimeIntervals(array01, min);
    }

    /**
     * Existing same-type intervals go in first as positive minutes, then the new ones signed by
     * op, so later fills overwrite earlier ones in convertArray01. Existing leave 09:00-12:00
     * (540-720) and a cancel of 10:00-11:00 (-600, -660) give runs 540-599 and 661-720. A cancel
     * on an entry with no same-type intervals yields an empty list, which leaves only the
     * preserved entries.
     */
    private static List<String> computeMergedTimeIntervals(List<TimeEntryData> existingTimeEntries, SscTimeOp timeOp, List<String> newIntervals) {
        List<TimeEntryData> sameTypeEntries = existingTimeEntries.stream()
                .filter(t -> timeOp.getTimeType().equals(t.timeType))
                .collect(Collectors.toList());
        List<Integer> minutes = new ArrayList<>((sameTypeEntries.size() + newIntervals.size()) * 2);
        for (TimeEntryData data : sameTypeEntries) {
            // Stored begin and end must be H:mm or HH:mm. They are read from the AM fields,
            // because every insert puts both ends there.
            String[] beginArr = data.beginTimeAm.split(":");
            String[] endArr = data.endTimeAm.split(":");
            minutes.add(Integer.parseInt(beginArr[0]) * 60 + Integer.parseInt(beginArr[1]));
            minutes.add(Integer.parseInt(endArr[0]) * 60 + Integer.parseInt(endArr[1]));
        }
        // +1 adds time for leave and overtime. Every other op gets -1, so its range is written as
        // 0s and removed from the result.
        int sign = (SscTimeOp.ASKFORLEAVE == timeOp || SscTimeOp.OVERTIME == timeOp) ? 1 : -1;
        for (String timeInterval : newIntervals) {
            String[] timeArr = timeInterval.split("-");
            String[] beginArr = timeArr[0].split(":");
            String[] endArr = timeArr[1].split(":");
            minutes.add((Integer.parseInt(beginArr[0]) * 60 + Integer.parseInt(beginArr[1])) * sign);
            minutes.add((Integer.parseInt(endArr[0]) * 60 + Integer.parseInt(endArr[1])) * sign);
        }
        if (minutes.isEmpty()) {
            return new ArrayList<>();
        }
        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = convertArray01(minutes);
        return buildNewTimeIntervals(array01, min);
    }

    /**
     * Turns each "HH:mm-HH:mm" string into two minute-of-day values, such as "08:30-12:00" into
     * 510 and 720. A string without "-" or ":" fails with an index or number exception.
     */
    private static List<Integer> getMinutes(List<String> timeIntervals) {
        List<Integer> minutes = new ArrayList<>(timeIntervals.size() * 2);
        for (String timeInterval : timeIntervals) {
            String[] timeArr = timeInterval.split("-");
            String[] beginArr_ = timeArr[0].split(":");
            String[] endArr_ = timeArr[1].split(":");
            minutes.add(Integer.parseInt(beginArr_[0]) * 60 + Integer.parseInt(beginArr_[1]));
            minutes.add(Integer.parseInt(endArr_[0]) * 60 + Integer.parseInt(endArr_[1]));
        }
        return minutes;
    }

    /**
     * Builds a 0/1 array covering absolute minutes from min to max, where index equals the
     * absolute minute minus min, and fills each pair in list order. A pair gets 1 when both values
     * are non-negative and 0 otherwise. A pair's end must not be before its begin, since
     * Arrays.fill rejects a from index greater than the to index.
     */
    private static int[] convertArray01(List<Integer> minutes) {
        int min = Math.abs(minutes.stream().min(Comparator.comparingInt(Math::abs)).get());
        int max = Math.abs(minutes.stream().max(Comparator.comparingInt(Math::abs)).get());
        int[] array01 = new int[max - min + 1];
        int size = minutes.size();
        for (int i = 0; i < size; i += 2) {
            int begin = minutes.get(i), end = minutes.get(i + 1);
            int flag = (begin >= 0 && end >= 0) ? 1 : 0;
            // The fill includes the end index, so touching intervals such as 09:00-10:00 and
            // 10:00-11:00 share an index and join; a later pair overwrites an earlier one where
            // they overlap.
            Arrays.fill(array01, Math.abs(begin) - min, Math.abs(end) - min + 1, flag);
        }
        return array01;
    }

    /**
     * Scans for runs of 1s. Each run becomes "begin-end", where begin and end are the run's first
     * and last index plus min, multiplied by 60 before formatting with
     * SscWorkCalendarUtil.getTimeShow. A run of one index gives equal begin and end, and the check
     * after the loop emits a run that reaches the last index.
     */
    private static List<String> buildNewTimeIntervals(int[] array01, int min) {
        List<String> newTimeIntervals = new ArrayList<>(8);
        int fromIndex = -1, toIndex = -1, len = array01.length;
        for (int i = 0; i < len; i++) {
            if (array01[i] < 1) {
                if (fromIndex > -1 && toIndex > -1) {
                    String beginTime = SscWorkCalendarUtil.getTimeShow((fromIndex + min) * 60);
                    String endTime = SscWorkCalendarUtil.getTimeShow((toIndex + min) * 60);
                    newTimeIntervals.add(beginTime + '-' + endTime);
                    fromIndex = -1;
                    toIndex = -1;
                }
            } else {
                if (fromIndex < 0) {
                    fromIndex = i;
                    toIndex = i;
                } else {
                    toIndex = i;
                }
            }
        }
        if (fromIndex > -1 && toIndex > -1) {
            String beginTime = SscWorkCalendarUtil.getTimeShow((fromIndex + min) * 60);
            String endTime = SscWorkCalendarUtil.getTimeShow((toIndex + min) * 60);
            newTimeIntervals.add(beginTime + '-' + endTime);
        }
        return newTimeIntervals;
    }

    /**
     * The branches read d1 == 0 as the leave's first day, d2 == 0 as its last, and both positive
     * as a day in between. Any other combination adds nothing.
     */
    private static List<String> getTimeIntervals(Date startDate, String startTime, Date endDate, String endTime, Date curDate, SscDateFullInfo sscInfo, GroupDateInfo groupInfo, SscTimeOp timeOp) {
        List<String> timeIntervals = new ArrayList<>(4);
        long d1 = DateUtil.diffDay(startDate, curDate), d2 = DateUtil.diffDay(curDate, endDate);
        // A cancel ignores working hours and covers whole stretches of the day. A cancel running
        // from 10:00 on its first day to a later day yields 10:00-23:59 on the first day and
        // 00:00-23:59 on the days in between, and subtracting these clears whatever leave falls
        // inside.
        if (SscTimeOp.CANCLELEAVE == timeOp) {
            if (d1 == 0 && d2 == 0) {
                timeIntervals.add(startTime + "-" + endTime);
            } else if (d1 == 0 && d2 > 0) {
                timeIntervals.add(startTime + "-23:59");
            } else if (d1 > 0 && d2 > 0) {
                timeIntervals.add("00:00-23:59");
            } else if (d1 > 0 && d2 == 0) {
                timeIntervals.add("00:00-" + endTime);
            }
            return timeIntervals;
        }

        String begtimeam, endtimeam, begtimepm, endtimepm;
        // When the group has an entry for the day, its hours replace all four shared-center values
        // together.
        if (groupInfo != null) {
            begtimeam = groupInfo.beginTimeAm;
            endtimeam = groupInfo.endTimeAm;
            begtimepm = groupInfo.beginTimePm;
            endtimepm = groupInfo.endTimePm;
        } else {
            begtimeam = sscInfo.beginTimeAm;
            endtimeam = sscInfo.endTimeAm;
            begtimepm = sscInfo.beginTimePm;
            endtimepm = sscInfo.endTimePm;
        }
        // Times become HHmm integers, so "08:30" gives 830 and "13:30" gives 1330, and these
        // compare in clock order. An empty value becomes -1.
        int begtimeam_ = StringUtils.isEmpty(begtimeam) ? -1 : Integer.parseInt(begtimeam.replace(":", ""));
        int endtimeam_ = StringUtils.isEmpty(endtimeam) ? -1 : Integer.parseInt(endtimeam.replace(":", ""));
        int begtimepm_ = StringUtils.isEmpty(begtimepm) ? -1 : Integer.parseInt(begtimepm.replace(":", ""));
        int endtimepm_ = StringUtils.isEmpty(endtimepm) ? -1 : Integer.parseInt(endtimepm.replace(":", ""));

        // Rejects hours in which a period ends before it starts, or the afternoon starts before
        // the morning ends. The day then gets no interval.
        if (begtimeam_ > endtimeam_ || begtimepm_ > endtimepm_ || (begtimepm_ != -1 && endtimeam_ > begtimepm_)) {
            log.error("getTimeIntervals data error. begtimeam_={}, endtimeam_={}, begtimepm_={}, endtimepm_={}",
                    begtimeam_, endtimeam_, begtimepm_, endtimepm_);
            return timeIntervals;
        }

        // startTime and endTime must be numeric H:mm or HH:mm here; anything else throws
        // NumberFormatException.
        int startTime_ = Integer.parseInt(startTime.replace(":", ""));
        int endTime_ = Integer.parseInt(endTime.replace(":", ""));

        if (d1 == 0 && d2 == 0) {
            computeLeaveIntervalsSameDay(timeIntervals, startTime_, endTime_, begtimeam_, endtimeam_, begtimepm_, endtimepm_, begtimeam, endtimeam, begtimepm, endtimepm, startTime, endTime);
        } else if (d1 == 0 && d2 > 0) {
            computeLeaveIntervalsFirstDay(timeIntervals, startTime_, begtimeam_, endtimeam_, begtimepm_, endtimepm_, begtimeam, endtimeam, begtimepm, endtimepm, startTime);
        } else if (d1 > 0 && d2 > 0) {
            // A day in between takes both working periods whole.
            timeIntervals.add(begtimeam + "-" + endtimeam);
            timeIntervals.add(begtimepm + "-" + endtimepm);
        } else if (d1 > 0 && d2 == 0) {
            computeLeaveIntervalsLastDay(timeIntervals, endTime_, begtimeam_, endtimeam_, begtimepm_, endtimepm_, begtimeam, endtimeam, begtimepm, endtimepm, endTime);
        }
        return timeIntervals;
    }

    /**
     * Clips a same-day leave to the working periods. With hours 08:30-12:00 and 13:30-17:30, leave
     * 10:00-15:00 gives 10:00-12:00 and 13:30-15:00, and leave 12:30-17:00 gives 13:30-17:00. A
     * leave that starts and ends inside the lunch break, or starts at or after 17:30, adds
     * nothing.
     */
    private static void computeLeaveIntervalsSameDay(List<String> timeIntervals, int startTime_, int endTime_,
            int begtimeam_, int endtimeam_, int begtimepm_, int endtimepm_,
            String begtimeam, String endtimeam, String begtimepm, String endtimepm, String startTime, String endTime) {
        if (startTime_ <= begtimeam_) {
            if (endTime_ >= endtimepm_) {
                timeIntervals.add(begtimeam + "-" + endtimeam);
                timeIntervals.add(begtimepm + "-" + endtimepm);
            } else if (endTime_ > begtimepm_ && endTime_ < endtimepm_) {
                timeIntervals.add(begtimeam + "-" + endtimeam);
                timeIntervals.add(begtimepm + "-" + endTime);
            } else if (endTime_ >= endtimeam_ && endTime_ <= begtimepm_) {
                timeIntervals.add(begtimeam + "-" + endtimeam);
            } else if (endTime_ > begtimeam_ && endTime_ < endtimeam_) {
                timeIntervals.add(begtimeam + "-" + endTime);
            }
        } else if (startTime_ > begtimeam_ && startTime_ < endtimeam_) {
            if (endTime_ >= endtimepm_) {
                timeIntervals.add(startTime + "-" + endtimeam);
                timeIntervals.add(begtimepm + "-" + endtimepm);
            } else if (endTime_ > begtimepm_ && endTime_ < endtimepm_) {
                timeIntervals.add(startTime + "-" + endtimeam);
                timeIntervals.add(begtimepm + "-" + endTime);
            } else if (endTime_ >= endtimeam_ && endTime_ <= begtimepm_) {
                timeIntervals.add(startTime + "-" + endtimeam);
            } else if (endTime_ > startTime_ && endTime_ < endtimeam_) {
                timeIntervals.add(startTime + "-" + endTime);
            }
        } else if (startTime_ >= endtimeam_ && startTime_ < begtimepm_) {
            if (endTime_ >= endtimepm_) {
                timeIntervals.add(begtimepm + "-" + endtimepm);
            } else if (endTime_ > begtimepm_ && endTime_ < endtimepm_) {
                timeIntervals.add(begtimepm + "-" + endTime);
            }
        } else if (startTime_ >= begtimepm_ && startTime_ < endtimepm_) {
            if (endTime_ >= endtimepm_) {
                timeIntervals.add(startTime + "-" + endtimepm);
            } else if (endTime_ > startTime_ && endTime_ < endtimepm_) {
                timeIntervals.add(startTime + "-" + endTime);
            }
        }
    }

    /**
     * Covers the span from the start time to the end of the working day. With the same hours, a
     * first day starting 10:00 gives 10:00-12:00 and 13:30-17:30, and one starting 14:00 gives
     * 14:00-17:30. One starting at or after 17:30 adds nothing.
     */
    private static void computeLeaveIntervalsFirstDay(List<String> timeIntervals, int startTime_,
            int begtimeam_, int endtimeam_, int begtimepm_, int endtimepm_,
            String begtimeam, String endtimeam, String begtimepm, String endtimepm, String startTime) {
        if (startTime_ <= begtimeam_) {
            timeIntervals.add(begtimeam + "-" + endtimeam);
            timeIntervals.add(begtimepm + "-" + endtimepm);
        } else if (startTime_ > begtimeam_ && startTime_ < endtimeam_) {
            timeIntervals.add(startTime + "-" + endtimeam);
            timeIntervals.add(begtimepm + "-" + endtimepm);
        } else if (startTime_ >= endtimeam_ && startTime_ < begtimepm_) {
            timeIntervals.add(begtimepm + "-" + endtimepm);
        } else if (startTime_ >= begtimepm_ && startTime_ < endtimepm_) {
            timeIntervals.add(startTime + "-" + endtimepm);
        }
    }

    /**
     * Covers the span from the start of the working day to the end time. Ending 11:00 gives
     * 08:30-11:00, and ending 12:45 gives only 08:30-12:00. Ending 16:00 also adds 13:30-16:00,
     * and ending at or before 08:30 adds nothing.
     */
    private static void computeLeaveIntervalsLastDay(List<String> timeIntervals, int endTime_,
            int begtimeam_, int endtimeam_, int begtimepm_, int endtimepm_,
            String begtimeam, String endtimeam, String begtimepm, String endtimepm, String endTime) {
        if (endTime_ <= begtimeam_) {
            return;
        } else if (endTime_ > begtimeam_ && endTime_ < endtimeam_) {
            timeIntervals.add(begtimeam + "-" + endTime);
        } else if (endTime_ >= endtimeam_ && endTime_ < begtimepm_) {
            timeIntervals.add(begtimeam + "-" + endtimeam);
        } else if (endTime_ >= begtimepm_ && endTime_ <= endtimepm_) {
            timeIntervals.add(begtimeam + "-" + endtimeam);
            timeIntervals.add(begtimepm + "-" + endTime);
        } else if (endTime_ > endtimepm_) {
            timeIntervals.add(begtimeam + "-" + endtimeam);
            timeIntervals.add(begtimepm + "-" + endtimepm);
        }
    }

    /**
     * Returns the ids of enabled user groups in the given shared center whose isgroup is "0" and
     * whose member entries include the user, leaving out userGroupId itself. All three ids arrive
     * as strings and are parsed with Long.parseLong, so a non-numeric value throws
     * NumberFormatException. No match gives an empty list.
     */
    public static List<Long> queryUserGroupIdByUseId(String userId, String sscId, String userGroupId) {
        String selectFields = "id"; // 查询字段
        QFilter idFilter = new QFilter("id", "!=", Long.parseLong(userGroupId));   // 排除指定用户组
        QFilter sscIdFilter = new QFilter("orgfield", "=", Long.parseLong(sscId)); // SSC
        QFilter enableFilter = new QFilter("enable", "=", '1'); // 用户组启用
        QFilter userFilter = new QFilter("entryentity.userfield", "=", Long.parseLong(userId)); // 用户加入用户组
        QFilter isGroupFilter = new QFilter("isgroup", "=", "0"); // 查询普通组

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("task_usergroup", selectFields, new QFilter[] { sscIdFilter, enableFilter, userFilter, idFilter, isGroupFilter });
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            return dynamicObjects.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The result is keyed by group id, not by user. Each value lists the requested users found in
     * that group's member entries, one per returned row, and no match gives an empty map.
     */
    public static Map<Long, List<Long>> batchQueryUserGroupIdByUseId(List<Long> userIds, Long sscId) {
        String selectFields = "entryentity.userfield,id"; // 查询字段
        QFilter sscIdFilter = new QFilter("orgfield", "=", sscId); // SSC
        QFilter enableFilter = new QFilter("enable", "=", '1'); // 用户组启用
        QFilter userFilter = new QFilter("entryentity.userfield", "in", userIds); // 用户加入用户组
        QFilter isGroupFilter = new QFilter("isgroup", "=", "0"); // 查询普通组

        // 用户为指定用户
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("task_usergroup", selectFields, new QFilter[] { sscIdFilter, enableFilter, userFilter, isGroupFilter });
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            Map<Long, List<Long>> groupUserMap = new HashMap<>();
            for(DynamicObject dynObj: dynamicObjects){
                long uid = dynObj.getLong("entryentity.userfield");
                long gid = dynObj.getLong("id");
                groupUserMap.computeIfAbsent(gid, p -> new ArrayList<>(8)).add(uid);
            }
            return groupUserMap;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Loads full task_usergroup objects for the given ids and keys each loaded object by its own
     * id.
     */
    public static Map<Long, DynamicObject> batchQueryUserGroupInfoByGroupId(List<Long> userGroupIds) {
        DynamicObject[] userGroupDyns = BusinessDataServiceHelper.load(userGroupIds.toArray(), EntityMetadataCache.getDataEntityType("task_usergroup"));
        Map<Long, DynamicObject> userGroupMap = new HashMap<>(8);
        for(DynamicObject dynObj: userGroupDyns){
            long gid = dynObj.getLong("id");
            userGroupMap.put(gid, dynObj);
        }
        return userGroupMap;
    }

    // 内部数据结构
    private static class SscDateFullInfo {
        /**
         * Calendar id of the shared-center setting for the day, used as FID of every entry written
         * for that day.
         */
        long workCalendarId;
        String dateType;
        /**
         * Hours are kept as the stored strings. getTimeIntervals parses them for comparison and
         * also concatenates them into the output intervals.
         */
        String beginTimeAm;
        String endTimeAm;
        String beginTimePm;
        String endTimePm;
    }

    /**
     * Same shape as SscDateFullInfo without the calendar id; new entries always go under the
     * shared-center calendar.
     */
    private static class GroupDateInfo {
        String dateType;
        String beginTimeAm;
        String endTimeAm;
        String beginTimePm;
        String endTimePm;
    }

    /**
     * An employee's existing entry for one day. Its id is queued for deletion, and its time
     * entries are split into merged and preserved parts when it is replaced.
     */
    private static class UserDateEntryInfo {
        long dateEntryId;
        String dateType;
        List<TimeEntryData> timeEntries;
    }

    /**
     * Holds only the AM begin and end columns, which is where every time row written here stores
     * its interval.
     */
    private static class TimeEntryData {
        String timeType;
        String beginTimeAm;
        String endTimeAm;

        TimeEntryData(String timeType, String beginTimeAm, String endTimeAm) {
            this.timeType = timeType;
            this.beginTimeAm = beginTimeAm;
            this.endTimeAm = endTimeAm;
        }
    }

    /**
     * 新日期分录参数封装
     */
    private static class NewDateEntryParam {
        /**
         * FID of the new date entry, and the key for sequence numbering in executeBatchWrite.
         */
        long workCalendarId;
        Long sscid;
        Long userGroupId;
        Long userId;
        Date date;
        String dateType;
        /**
         * Time type written for the merged intervals; preserved entries keep their own time type.
         */
        String timeType;
        List<String> mergedIntervals;
        /**
         * null for fresh entries, which have nothing to preserve.
         */
        List<TimeEntryData> preservedEntries;

        // 两个构造函数：有preserved和无preserved
        NewDateEntryParam(long workCalendarId, Long sscid, Long userGroupId, Long userId, Date date, String dateType, String timeType, List<String> mergedIntervals) {
            this(workCalendarId, sscid, userGroupId, userId, date, dateType, timeType, mergedIntervals, null);
        }

        NewDateEntryParam(long workCalendarId, Long sscid, Long userGroupId, Long userId, Date date, String dateType, String timeType, List<String> mergedIntervals, List<TimeEntryData> preservedEntries) {
            this.workCalendarId = workCalendarId;
            this.sscid = sscid;
            this.userGroupId = userGroupId;
            this.userId = userId;
            this.date = date;
            this.dateType = dateType;
            this.timeType = timeType;
            this.mergedIntervals = mergedIntervals;
            this.preservedEntries = preservedEntries;
        }

        /**
         * Must equal the number of time rows executeBatchWrite builds for this entry, since the
         * pre-allocated time-entry ids are sized from this count.
         */
        int getTimeEntryCount() {
            int count = mergedIntervals != null ? mergedIntervals.size() : 0;
            if (preservedEntries != null) {
                count += preservedEntries.size();
            }
            return count;
        }
    }
}
