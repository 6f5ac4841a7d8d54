/*
 * Computes, per shared-service task, the work hours left before its time limit (negative once
 * exceeded), the hours spent paused or waiting, and an expiry state, and writes them to the task
 * tables. Query methods load each task's limit and warning time, parse methods turn rows into
 * SimpleJob objects and per-task state-change lists, and getReminderTimeMap subtracts counted wait
 * intervals from the work seconds between receipt and completion or now. Work seconds come from
 * one calendar per shared center, cached in instanceMap for the life of the instance. The
 * calRemainingTime entry points only pass a data set to a plugin-replaceable service and merge its
 * result maps.
 */
package kd.ssc.task.common.workcalendar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.quality.QualityOperationEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.service.overdue.IRemainingTimeService;
import kd.ssc.task.service.overdue.RemainingTimeServiceImpl;
import kd.ssc.task.workcalendar.pojo.QualityTaskOpRecord;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;
import kd.ssc.task.workcalendar.pojo.SimpleJobStateTime;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 计算任务剩余/超期工作时长
 */
public class CalRemainingTime {
    /**
     * Shared logger for calendar setup failures, per-task calculation errors and task counts.
     */
    private static final Log logger = LogFactory.getLog(CalRemainingTime.class);

    private static final String T_TK_TASK = "task_task";//任务表
    /**
     * 日历工具类实例map
     */
    private Map<Long, CalWorkDateUtil> instanceMap = new HashMap<>();

    /**
     * 计算任务的剩余/超期工作时长
     *
     * @param jobIds
     */
    public void calRemainingTime(List<Long> jobIds, String callSource) {
        // 1、根据jobIds获取相应job的优先级和处理时效、预警时间等信息
        try (DataSet dataset = getCalculateJob(jobIds, null)) {
            // 2、计算剩余时长
            calRemainingTimeExt(dataset, false, callSource, null);
        }
    }

    /**
     * 计算质检任务剩余时长
     *
     * @param jobIds
     */
    @Deprecated
    public void calRemainTimeOfQuaCheckTask(List<Long> jobIds) {
        // Keeps the one-argument signature by delegating with callSource "1"; the value is only
        // forwarded to the service in calRemainingTimeExt.
        calRemainTimeOfQuaCheckTask(jobIds, "1");
    }

    /**
     * Loads quality tasks with their check scheme limits and hands them to calRemainingTimeExt
     * with isQuality true; the returned map is not used here.
     */
    public void calRemainTimeOfQuaCheckTask(List<Long> jobIds, String callSource) {
        // 1、根据jobIds获取相应job的处理时效、预警时间等信息（处理时效、预警时间从质检方案，智能质检方案获取）
        try (DataSet quaCheckJobData = getCalculateQuaCheckJob(jobIds, null)) {
            // Guard before delegating; try-with-resources closes the data set whether or not the
            // calculation runs.
            if (quaCheckJobData != null) {
                // 2、计算剩余时长
                calRemainingTimeExt(quaCheckJobData, true, callSource, null);
            }
        }
    }

    /**
     * 计算单据超期时间
     *
     * @param jobIds List<Long>
     */
    public void calCompletedTimeOfTaskApprove(List<Long> jobIds) {
        // Uses the ordinary task query, not the quality one, so the rows carry level-based
        // timeliness and warntime plus firstreceivetime.
        try (DataSet dataset = getCalculateJob(jobIds, null)) {
            // callSource "3" is forwarded unchanged to the service, and the returned map is
            // discarded.
            calRemainingTimeExt(dataset, false, "3", null);
        }
    }

    /**
     * 计算单据超期时间
     *
     * @param jobIds List<Long>
     */
    public Map<Long, RemainingTimeInfo> calCompletedTimeNoDB(List<Long> jobIds) {
        try (DataSet dataset = getCalculateJob(jobIds, null)) {
            // Unlike the other wrappers this returns the merged map, built with callSource "4", so
            // the caller receives the results directly.
            return calRemainingTimeExt(dataset, false, "4", null);
        }
    }

    /**
     * Builds the data set of active tasks with the time limit and warning time taken from the
     * level entry of the task's bill type.
     */
    private DataSet getCalculateJob(List<Long> jobIds, List<QFilter> qFilter) {
        // A non-null list passed in is modified: the id filter below is appended to the caller's
        // own list.
        if (qFilter == null) {
            qFilter = new ArrayList<>();
        }
        // With null jobIds no id restriction is added, so only the caller's filters limit the
        // rows, as in countExpiredJob.
        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
        }

        ORM orm = ORM.create();
        // A bill-type child row can hold several level entries, one per priority, each with its
        // own timeliness and warning time.
        String taskBillSelectField = "id,entryentitylevel.priority priority,entryentitylevel.timeliness timeliness,entryentitylevel.warningtime warntime";
        String taskSelectField = "id,receivetime,tasklevelid.id,tasktypeid.id,sscid,billtype.entryentity.tasktype childtasktype,"
                + "billtype.entryentity.childpkid childpkid,firstreceivetime";

        // The bill child set is read without a filter; narrowing happens through the join and the
        // two filters that follow.
        DataSet taskBillSet = orm.queryDataSet("ssc.getCreateRule", "task_taskbill_child", taskBillSelectField, null);
        // A task's bill type can have several entries; this filter drops the entries whose task
        // type differs from the task's own type.
        DataSet taskSet = orm.queryDataSet("ssc.getCalculateJob", T_TK_TASK, taskSelectField, qFilter.toArray(new QFilter[0])).filter("tasktypeid.id = childtasktype");
        // Joining on childpkid attaches every level row of that child; the final filter keeps the
        // level whose priority equals the task's level, so a task with no matching level entry
        // drops out and gets no result.
        DataSet taskSetJoinTaskBillSet = taskSet.join(taskBillSet).on("childpkid", "id")
                .select(new String[]{"id", "receivetime", "tasklevelid.id", "sscid", "firstreceivetime"},
                        new String[]{"priority", "timeliness", "warntime"})
                .finish().filter("tasklevelid.id = priority");
        return taskSetJoinTaskBillSet;
    }

    /**
     * 获取质检任务对应的质检方案信息
     *
     * @param jobIds
     * @return
     */
    private DataSet getCalculateQuaCheckJob(List<Long> jobIds, List<QFilter> filters) {
        // The caller's filter list is copied, so unlike getCalculateJob the list passed in is not
        // modified.
        List<QFilter> qFilter = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
        // The quality-judge filter is added only together with the id filter. With null jobIds only
        // the caller's filters apply.
        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
            qFilter.add(new QFilter("tasktypeid.qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue()));
        }
        String algoKey = "RemainingTimeCalculateImpl.getCalculateQualityJob()";
        // Both the ordinary and the smart check scheme limits are selected; the aliases timeliness
        // and warntime match the names parseJobData reads, and it switches to the smart pair when
        // issmart is true.
        String selectFields = "id,receivetime,sscid,qualitysamplelibrary.issmart issmart" +
                ",qualitysamplelibrary.checkscheme.taskduration as timeliness,qualitysamplelibrary.checkscheme.warningtime warntime" +
                ",qualitysamplelibrary.smartcheckscheme.taskduration as smarttimeliness,qualitysamplelibrary.smartcheckscheme.warningtime smartwarntime";
        DataSet taskData = QueryServiceHelper.queryDataSet(algoKey, T_TK_TASK,
                selectFields, qFilter.toArray(new QFilter[qFilter.size()]), null);

        // Appends a changetime column with null values; the result has no firstreceivetime column,
        // which parseJobData only reads for non-quality rows.
        return taskData.addNullField("changetime");
    }

    /**
     * 开放接口（与服务扩展点同名及相同方法签名：calRemainingTime）
     *
     * @param taskData
     * @param isQuality
     * @param callSource
     * @return
     */
    public Map<Long, RemainingTimeInfo> calRemainingTimeExt(DataSet taskData, boolean isQuality, String callSource, Map<String, Object> paramMap) {
        // 1-调用插件
        IRemainingTimeService remainingTimeService = new RemainingTimeServiceImpl();
        // The string is the extension point name under which the proxy looks up replacements for
        // the default implementation created just above.
        PluginProxy<IRemainingTimeService> pluginProxy = PluginProxy.create(remainingTimeService, IRemainingTimeService.class,
                "kd.ssc.task.common.workcalendar.CalRemainingTime.calRemainingTimeExt");

        // Starts empty so callers always get a non-null map, even when the service returns
        // nothing.
        Map<Long, RemainingTimeInfo> remainingTimeInfoMap = new HashMap<>(8);
        // All four arguments are forwarded unchanged to the service; the result is a list of maps
        // rather than a single map.
        List<Map<Long, RemainingTimeInfo>> remainingTimeInfoMapList = pluginProxy.callReplaceIfPresent(service -> service.calRemainingTime(taskData, isQuality, callSource, paramMap));

        // 插件可能返回null，跳过空结果
        if (CollectionUtils.isNotEmpty(remainingTimeInfoMapList)){
            // Maps are merged in list order, so when two maps hold the same task id the later one
            // wins; null and empty maps are skipped.
            for (Map<Long, RemainingTimeInfo> map : remainingTimeInfoMapList) {
                if (map != null && map.size() > 0){
                    remainingTimeInfoMap.putAll(map);
                }
            }
        }

        return remainingTimeInfoMap;
    }

    /**
     * 计算剩余时间提供外部使用
     *
     * @return
     */
    public Map<Long, RemainingTimeInfo> getReminderTimeMap(Map<Long, SimpleJob> jobId_simpleJob,
                                                           Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList) {

        // One entry is added per task that yields a result; 16 is only the initial capacity.
        Map<Long, RemainingTimeInfo> jobId_reminderTime = new HashMap<>(16);
        // Null or empty input returns an empty map without touching the calendar cache or the
        // database.
        if (jobId_simpleJob == null || jobId_simpleJob.isEmpty()) {
            return jobId_reminderTime;
        }

        // 存在未完成任务时取当前时间，否则取所有已完成任务中最大的完成时间
        Collection<SimpleJob> values = jobId_simpleJob.values();
        // If even one job has no complete time the calendar must reach now; otherwise it only
        // needs to reach the latest completion.
        boolean endTimeIsNull = values.stream().anyMatch(p -> p.getCompleteTime() == null);
        // Example: completion times T1 before T2 give T2 as end; the orElseGet fallback cannot run
        // here because the map is non-empty and every complete time in this branch is set.
        Date calWorkDateUtilEndTime =
                endTimeIsNull ? new Date() :
                        values.stream().max(Comparator.comparing(SimpleJob::getCompleteTime))
                                .map(SimpleJob::getCompleteTime)
                                .orElseGet(() -> new Timestamp(System.currentTimeMillis()));

        for (Map.Entry<Long, SimpleJob> entry : jobId_simpleJob.entrySet()) {
            long jobId = entry.getKey();
            SimpleJob simpleJob = entry.getValue();
            // The state-change map itself must be non-null; a job with no entry gets a null list,
            // which later counts as zero wait time.
            List<SimpleJobStateTime> taskStateChangeList = jobId_simpleJobStateChangeList.get(jobId);
            RemainingTimeInfo remainingTimeInfo = calRemainingTimeInfo(jobId, simpleJob, taskStateChangeList, calWorkDateUtilEndTime);
            // Jobs are left out when their shared center calendar cannot be built, their
            // timeliness is null or the calculation throws.
            if (remainingTimeInfo != null) {
                jobId_reminderTime.put(jobId, remainingTimeInfo);
            }
        }
        return jobId_reminderTime;
    }

    /**
     * 获取CalWorkDateUtil实例
     *
     * @param sscId
     * @param calWorkDateUtilEndTime
     * @return
     */
    private CalWorkDateUtil getCalWorkDateUtil(long sscId, Date calWorkDateUtilEndTime) {
        CalWorkDateUtil calWorkDateUtil = null;
        try {
            // Calendars are cached by shared center id only, so the end time from the first call
            // for a center is kept for every later job of that center in this instance.
            calWorkDateUtil = instanceMap.get(sscId);
            if (calWorkDateUtil == null) {
                //根据共享中心id获取处理中任务最早的接收时间
                Date startDate = getStartDateOfSSC(sscId);
                calWorkDateUtil = CalWorkDateUtil.getInstance(sscId, startDate, calWorkDateUtilEndTime, "ssc");
                instanceMap.put(sscId, calWorkDateUtil);
            }
        } catch (Exception e) {
            // A failure is logged with the stack trace and yields null, which makes the caller
            // skip this job; nothing is cached, so the next job of the same center tries again.
            logger.error("初始化共享中心出错！sscId " + sscId + "==错误信息：" + Arrays.toString(e.getStackTrace()));
        }
        return calWorkDateUtil;
    }

    /**
     * 计算任务剩余超期时间信息
     *
     * @param simpleJob
     * @param stateChangeList
     * @param calWorkDateUtilEndTime
     * @return
     */
    private RemainingTimeInfo calRemainingTimeInfo(long taskId, SimpleJob simpleJob, List<SimpleJobStateTime> stateChangeList, Date calWorkDateUtilEndTime) {
        // Each job of the same center reuses the cached calendar built with the end time handed
        // down from getReminderTimeMap.
        CalWorkDateUtil calWorkDateUtil = getCalWorkDateUtil(simpleJob.getShareCenterId(), calWorkDateUtilEndTime);
        if (calWorkDateUtil == null) {//获取不到共享中心，不计算剩余时间
            return null;
        }

        BigDecimal taskDuration = simpleJob.getTaskduration();
        if (taskDuration == null) {//处理时效为空，不计算剩余时间
            return null;
        }

        // Stays 0 when there is no first receive time; 0 also leaves the first-cost field unset
        // below.
        long firstReceiveAuditCostTime = 0;
        try {
            // Hours to seconds, truncated toward zero: 1.25 h gives 4500 s and 2.0001 h gives 7200
            // s.
            long limitTime = (long) (taskDuration.doubleValue() * 3600);

            // 任务实际完成时间，未完成取当前时间
            Date endDate = simpleJob.getCompleteTime() == null ? new Date() : simpleJob.getCompleteTime();


            // Work seconds between receipt and completion, or now for an open task, as counted by
            // the center's calendar.
            long auditCostTime = calWorkDateUtil.calWorkTimeSecond(simpleJob, simpleJob.getReceiveTime(), endDate);//总时间
            // Returns null when the job has no state changes, which is treated as zero wait time.
            long[] stateChangeCostExt = getStateChangeCostExt(simpleJob, stateChangeList, calWorkDateUtil);
            long stateChangeCost, allStateChangeCost;
            if (stateChangeCostExt == null) {
                stateChangeCost = 0;
                allStateChangeCost = 0;
            } else {
                stateChangeCost = stateChangeCostExt[0];//接收后的暂停等待时间
                allStateChangeCost = stateChangeCostExt[1];//所有暂停等待时间
            }
            // Only waits that began at or after receipt are subtracted, matching the range
            // measured from the receive time above.
            long auditWithoutPendCostTime = auditCostTime - stateChangeCost; //扣除接收后的暂停等待时间
            // Example: an 8 h limit is 28800 s; 30000 s elapsed minus 3600 s waiting is 26400 s,
            // leaving 2400 s. A negative result is the overrun in seconds.
            long remainTime = limitTime - auditWithoutPendCostTime; //剩余 超期时间

            // 一次任务首次受理到审核完成花费时长
            Timestamp firstReceiveTime = simpleJob.getFirstreceiveTime();
            if (firstReceiveTime != null) {
                // Measured from the first receipt, so all waits are subtracted, not only those
                // after the current receipt.
                long firstReceiveCostTime = calWorkDateUtil.calWorkTimeSecond(simpleJob, firstReceiveTime, endDate);
                firstReceiveAuditCostTime = firstReceiveCostTime - allStateChangeCost;
            }

            RemainingTimeInfo remainingTimeInfo = new RemainingTimeInfo();
            // 2400 s divided by 3600 rounds half-up to three places: 0.667 h.
            remainingTimeInfo.setReminderTime(new BigDecimal(remainTime).divide(new BigDecimal(3600), 3, RoundingMode.HALF_UP));//转换为小时
            // The pause figure uses all waits, including those that began before receipt.
            remainingTimeInfo.setPauseWaitTimes(new BigDecimal(allStateChangeCost).divide(new BigDecimal(3600), 3, RoundingMode.HALF_UP));//暂停等待过程中花费时间
            // Spent hours are the limit minus the rounded remainder: 8 - 0.667 = 7.333; once
            // overdue, spent hours exceed the limit.
            remainingTimeInfo.setCostWorkTime(taskDuration.subtract(remainingTimeInfo.getReminderTime()));//花费工作时长
            // A first cost of exactly 0 s cannot be told apart from no first receive time, so it
            // is never written.
            if (firstReceiveAuditCostTime != 0) {
                remainingTimeInfo.setFirstCostWorkTime(new BigDecimal(firstReceiveAuditCostTime).divide(new BigDecimal(3600), 3, RoundingMode.HALF_UP));//首次受理到完成所用工作时长
            }

            // 计算超期状态
            BigDecimal tipLimit = simpleJob.getTipLimit();
            // Default state when time remains and the warning time is either unset or not yet
            // reached.
            String expireState = "1";

            // Zero or less remaining gives "2"; checked first, so an overdue task never gets "3".
            if (remainingTimeInfo.getReminderTime().compareTo(new BigDecimal("0")) <= 0) {
                expireState = "2";
            } else if (tipLimit != null && remainingTimeInfo.getReminderTime().compareTo(tipLimit) < 0) {
                expireState = "3";
            }
            remainingTimeInfo.setExpireState(expireState);
            return remainingTimeInfo;
        } catch (Exception e) {
            // Any exception drops only this job from the result; the loop in the caller continues
            // with the others.
            logger.error("任务" + taskId + "计算剩余时间时出错==错误信息：" + e.getCause(), e);
            return null;
        }
    }

    /**
     * 获取共享中心处理中任务最早的接收时间
     *
     * @param sscId
     * @return
     */
    private Date getStartDateOfSSC(Long sscId) {
        Date startDate = null;
        // Only tasks of this center in the processing pool that have a receive time are
        // considered.
        QFilter filter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        filter.and(new QFilter("sscid", "=", sscId));
        filter.and(QFilter.isNotNull("receivetime"));
        // Ordered by receivetime ascending and limited to one row, so the first row holds the
        // earliest receipt.
        DynamicObjectCollection list = QueryServiceHelper.query(T_TK_TASK, "id,receivetime", new QFilter[]{filter}, "receivetime", 1);
        if (CollectionUtils.isNotEmpty(list)) {
            startDate = list.get(0).getDate("receivetime");
        }
        return startDate;
    }

    /**
     * 根据任务状态变化列表获取相应的时间
     *
     * @param listSimpleJobStateTime
     * @param util
     * @return
     */
    private long getStateChangeCost(SimpleJob simpleJob, List<SimpleJobStateTime> listSimpleJobStateTime, CalWorkDateUtil util) {
        if (listSimpleJobStateTime == null || listSimpleJobStateTime.isEmpty()) {
            return 0;
        }

        listSimpleJobStateTime.sort(Comparator.comparing(SimpleJobStateTime::getChangeTime));

        long stateChangeCost = 0;
        int len = listSimpleJobStateTime.size();
        for (int i = 0; i < len - 1; i++) {
            stateChangeCost += getOneCost(simpleJob, listSimpleJobStateTime.get(i), listSimpleJobStateTime.get(i + 1), util);
        }

        SimpleJobStateTime simpleJobState = listSimpleJobStateTime.get(listSimpleJobStateTime.size() - 1);
        String newJobState = simpleJobState.getNewJobState();
        if (TaskStateEnum.PAUSE.getValue().equals(newJobState)
                || TaskStateEnum.PAUSE_CHECKING.getValue().equals(newJobState)
                || TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(newJobState)
                || TaskStateEnum.PAUSE_REVIEW.getValue().equals(newJobState)
                || TaskStateEnum.RESCAN.getValue().equals(newJobState)) {
            stateChangeCost += util.calWorkTime(simpleJob, simpleJobState.getChangeTime(), new Date(System.currentTimeMillis()));
        }

        return stateChangeCost;
    }


    /**
     * 根据任务状态变化列表获取相应的时间，返回[接收后的暂停等待时间, 所有暂停等待时间]
     *
     * @param listSimpleJobStateTime
     * @param util
     * @return
     */
    private long[] getStateChangeCostExt(SimpleJob simpleJob, List<SimpleJobStateTime> listSimpleJobStateTime, CalWorkDateUtil util) {
        // Null or empty history returns null rather than zeros; the caller treats null as no wait.
        if (listSimpleJobStateTime == null || listSimpleJobStateTime.isEmpty()) {
            return null;
        }

        // parseJobData only adds changes when the receive time is set, so a non-empty list from it
        // implies a non-null receipt here.
        Timestamp receiveTime = simpleJob.getReceiveTime();
        // Sorts the caller's list in place by change time, so the list inside the caller's map
        // ends up sorted.
        listSimpleJobStateTime.sort(Comparator.comparing(SimpleJobStateTime::getChangeTime));

        long stateChangeCost = 0;
        long allStateChangeCost = 0;
        int len = listSimpleJobStateTime.size();
        // Each consecutive pair is one interval; getOneCost returns its work seconds only for
        // pairs that enter and then leave a waiting state, otherwise 0.
        for (int i = 0; i < len - 1; i++) {

            SimpleJobStateTime curStateTime = listSimpleJobStateTime.get(i);
            long curCost = getOneCost(simpleJob, curStateTime, listSimpleJobStateTime.get(i + 1), util);
            allStateChangeCost += curCost;

            Timestamp changeTime = curStateTime.getChangeTime();
            // An interval counts toward the after-receipt total when its starting change is at or
            // after receipt; a pause begun before receipt goes only into the all-waits total.
            if (receiveTime.getTime() <= changeTime.getTime()) {
                stateChangeCost += curCost;
            }
        }

        // The last change has no successor, so if it left the job paused, in a pause sub-state or
        // in rescan, the open wait runs to the current time rather than to the completion time.
        SimpleJobStateTime simpleJobState = listSimpleJobStateTime.get(listSimpleJobStateTime.size() - 1);
        String newJobState = simpleJobState.getNewJobState();
        if (TaskStateEnum.PAUSE.getValue().equals(newJobState)
                || TaskStateEnum.PAUSE_CHECKING.getValue().equals(newJobState)
                || TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(newJobState)
                || TaskStateEnum.PAUSE_REVIEW.getValue().equals(newJobState)
                || TaskStateEnum.RESCAN.getValue().equals(newJobState)) {
            long lastCost = util.calWorkTimeSecond(simpleJob, simpleJobState.getChangeTime(), new Date(System.currentTimeMillis()));
            stateChangeCost += lastCost;
            allStateChangeCost += lastCost;
        }

        // Index 0 is the after-receipt wait and index 1 all waits, both in work seconds.
        return new long[]{stateChangeCost, allStateChangeCost};
    }


    /**
     * Decides whether the interval between two consecutive state changes is waiting time,
     * returning its work seconds or 0.
     */
    private long getOneCost(SimpleJob simpleJob, SimpleJobStateTime stateObj, SimpleJobStateTime nextStateObj, CalWorkDateUtil util) {
        long costTime = 0;
        String oldState = stateObj.getOldJobState();
        String newState = stateObj.getNewJobState();
        String oldNextState = nextStateObj.getOldJobState();
        String newNextState = nextStateObj.getNewJobState();
        // Only the nine listed pairs count: TO_BE_AUDIT to PAUSE followed by PAUSE to TO_BE_AUDIT
        // counts, while a pair not listed, such as REUPLOAD_IMAGE to PAUSE followed by PAUSE to
        // TO_BE_AUDIT, gives 0.
        boolean condition1 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState) && TaskStateEnum.PAUSE.getValue().equals(newState)
                && TaskStateEnum.PAUSE.getValue().equals(oldNextState) && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition2 = TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(oldState) && TaskStateEnum.PAUSE.getValue().equals(newState)
                && TaskStateEnum.PAUSE.getValue().equals(oldNextState) && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition3 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState)
                && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition4 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState)
                && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        boolean condition5 = TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState)
                && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        // Conditions 6 to 8 cover a repeated PAUSE or RESCAN record, so the interval from a second
        // record in the same waiting state to the exit still counts.
        boolean condition6 = TaskStateEnum.PAUSE.getValue().equals(oldState) && TaskStateEnum.PAUSE.getValue().equals(newState)
                && TaskStateEnum.PAUSE.getValue().equals(oldNextState) && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition7 = TaskStateEnum.RESCAN.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState)
                && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.TO_BE_AUDIT.getValue().equals(newNextState);
        boolean condition8 = TaskStateEnum.RESCAN.getValue().equals(oldState) && TaskStateEnum.RESCAN.getValue().equals(newState)
                && TaskStateEnum.RESCAN.getValue().equals(oldNextState) && TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(newNextState);
        // 待审核转暂停后再次暂停
        boolean condition9 = TaskStateEnum.TO_BE_AUDIT.getValue().equals(oldState) && TaskStateEnum.PAUSE.getValue().equals(newState)
                && TaskStateEnum.PAUSE.getValue().equals(oldNextState) && TaskStateEnum.PAUSE.getValue().equals(newNextState);
        // Both ends of the interval come from the change records, measured with the same calendar
        // as the elapsed time.
        if (condition1 || condition2 || condition3 || condition4 || condition5 || condition6 || condition7 || condition8 || condition9) {
            costTime = util.calWorkTimeSecond(simpleJob, stateObj.getChangeTime(), nextStateObj.getChangeTime());
        }
        return costTime;
    }

    /**
     * 更新任务剩余时间信息到数据库
     *
     * @param remainingTime
     */
    public void updateToDB(Map<Long, RemainingTimeInfo> remainingTime) {
        // Expects a non-null map; an empty one writes nothing.
        if (remainingTime.isEmpty()) {
            return;

        }
        // FCostWaitTime receives the spent work hours (costWorkTime) and FPauseWaitTime the hours
        // of all waits.
        String sql = "update t_tk_task set FRestTime=?,FExpireState=?,FCostWaitTime=?,FPauseWaitTime=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        remainingTime.entrySet().forEach(entry -> {
            long jobId = entry.getKey();
            RemainingTimeInfo remainingTimeInfo = entry.getValue();
            // Parameter order must match the placeholders: remaining hours, expiry state, spent
            // hours, pause hours, then the id for the where clause.
            params.add(new Object[]{remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState()
                    , remainingTimeInfo.getCostWorkTime(), remainingTimeInfo.getPauseWaitTimes(), jobId});
            // 定长更新到数据库
            if (params.size() % 500 == 0) {
                // Every 500 rows run as one batch in a transaction; a failure marks it for
                // rollback and is not rethrown, so later batches still run and the caller sees no
                // error. For 1203 entries: two batches of 500 here, then 203 below.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        DB.executeBatch(DBRoute.of("ssc"), sql, params);
                    } catch (Throwable t) {
                        txHandle.markRollback();
                    }
                }
                // Cleared whether or not the batch succeeded, so rows of a failed batch are not
                // retried.
                params.clear();
            }
        });

        // 余数更新到数据库
        if (params.size() > 0) {
            // The remaining rows, fewer than 500, follow the same rollback-and-continue rule.
            try (TXHandle h = TX.required()) {
                try {
                    DB.executeBatch(DBRoute.of("ssc"), sql, params);
                } catch (Throwable t) {
                    h.markRollback();
                }

            }
        }
    }

    /**
     * 解析任务数据和状态变化数据
     *
     * @param jobId_simpleJob
     * @param jobId_simpleJobStateChangeList
     * @param jobData
     */
    public void parseJobData(Map<Long, SimpleJob> jobId_simpleJob, Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList, DataSet jobData, boolean isQuality) {
        // Fills both caller maps: one SimpleJob per task row, then that task's state changes from
        // the task_statechange entity.
        List<Long> idList = new ArrayList<>(10);
        RowMeta rowMeta = jobData.getRowMeta();
        // Field names are read once so each row can check whether firstreceivetime is present.
        String[] fieldNames = rowMeta.getFieldNames();
        jobData.forEach(row -> {
            long jobId = row.getLong("id");
            Timestamp receiveTime = row.getTimestamp("receivetime");
            Timestamp firstreceivetime = null;
            BigDecimal taskduration = row.getBigDecimal("timeliness");
            BigDecimal tipLimit = row.getBigDecimal("warntime");
            // For quality rows the issmart column must exist, which the quality query provides.
            if (isQuality) {
                // 如果是智能质检任务则取智能质检方案相关信息
                if (row.getBoolean("issmart")) {
                    // Smart-scheme limit and warning time replace the ordinary ones when issmart
                    // is true.
                    taskduration = row.getBigDecimal("smarttimeliness");
                    tipLimit = row.getBigDecimal("smartwarntime");
                }
            }
            if (!isQuality) {
                // 非质检任务且存在 firstreceivetime 字段时才读取
                boolean isContainsField = ArrayUtils.contains(fieldNames,"firstreceivetime");
                if (isContainsField) firstreceivetime = row.getTimestamp("firstreceivetime");
            }

            long sscId = row.getLong("sscid");
            // A repeated task id overwrites the earlier SimpleJob but is added to idList again.
            jobId_simpleJob.put(jobId, new SimpleJob(receiveTime, tipLimit, taskduration, sscId, firstreceivetime));
            idList.add(jobId);
        });

        // Without tasks the state-change query is skipped and the change map stays as passed in.
        if (jobId_simpleJob.isEmpty()) {
            return;
        }

        logger.info("任务数：" + idList.size());
        // Rows come ordered by jobid then changetime, with operation "26" excluded.
        DynamicObjectCollection jobStatusChangeData = getJobStatusChangeData(idList);
        SimpleJob simpleJob = null;
        List<SimpleJobStateTime> list = null;
        for (DynamicObject row : jobStatusChangeData) {
            Long job_id = row.getLong("jobid");
            // simpleJob is refreshed only when a job's first row creates its list; because rows
            // are grouped by jobid, later rows of the same job reuse it.
            list = jobId_simpleJobStateChangeList.get(job_id);
            if (list == null) {
                simpleJob = jobId_simpleJob.get(job_id);
                list = new ArrayList<>();
                jobId_simpleJobStateChangeList.put(job_id, list);
            }

            // A change whose job id has no SimpleJob is skipped, though its empty list stays in
            // the map.
            if (simpleJob == null) {
                continue;
            }

            Timestamp receiveTime = simpleJob.getReceiveTime();
            Date stateChangeTime = row.getDate("changetime");
            // Changes are dropped when the job has no receive time or the change has no time;
            // unlike parseCompletedJobData, changes before receipt are kept so all waits can be
            // totalled.
            if (receiveTime == null || stateChangeTime == null) {
                continue;
            }

            String oldStatus = row.getString("oldjobstate");
            String newStatus = row.getString("newjobstate");
            // States are kept as the raw strings that getOneCost compares with TaskStateEnum
            // values.
            list.add(new SimpleJobStateTime(new Timestamp(stateChangeTime.getTime()), oldStatus, newStatus));
        }
    }

    /**
     * 解析已完成任务数据和状态变化数据
     *
     * @param jobId_simpleJob
     * @param jobId_simpleJobStateChangeList
     * @param jobData
     */
    public void parseCompletedJobData(Map<Long, SimpleJob> jobId_simpleJob, Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStateChangeList, DataSet jobData) {
        List<Long> idList = new ArrayList<>(10);
        jobData.forEach(row -> {
            // Same shape as parseJobData for completed tasks: completetime is read too, and
            // changes come from the history entity.
            long jobId = row.getLong("id");
            Timestamp receiveTime = row.getTimestamp("receivetime");
            Timestamp completeTime = row.getTimestamp("completetime");
            // Read unconditionally, so the data set must carry firstreceivetime, as
            // getCompletedJob's does.
            Timestamp firstreceivetime = row.getTimestamp("firstreceivetime");
            BigDecimal taskduration = row.getBigDecimal("timeliness");
            BigDecimal tipLimit = row.getBigDecimal("warntime");
            long sscId = row.getLong("sscid");
            jobId_simpleJob.put(jobId, new SimpleJob(receiveTime, completeTime, tipLimit, taskduration, sscId, firstreceivetime));
            idList.add(jobId);
        });
        if (jobId_simpleJob.isEmpty()) {
            return;
        }
        logger.info("历史任务数：" + idList.size());
        QFilter f1 = new QFilter("jobid", "in", idList);
        QFilter f2 = new QFilter("operation", "!=", "26");
        // Ordered by jobid then changetime, which the simpleJob reuse below relies on.
        DynamicObjectCollection hisStateChangeData = QueryServiceHelper.query("ssc.getHisStateChangeData", "task_statechangehis",
                "jobid,oldjobstate,newjobstate,changetime", new QFilter[]{f1, f2}, "jobid,changetime");

        SimpleJob simpleJob = null;
        List<SimpleJobStateTime> list = null;
        for (DynamicObject row : hisStateChangeData) {
            Long job_id = row.getLong("jobid");
            list = jobId_simpleJobStateChangeList.get(job_id);
            if (list == null) {
                simpleJob = jobId_simpleJob.get(job_id);
                list = new ArrayList<>();
                jobId_simpleJobStateChangeList.put(job_id, list);
            }

            if (simpleJob == null) {
                continue;
            }
            Timestamp receiveTime = simpleJob.getReceiveTime();
            Date stateChangeTime = row.getDate("changetime");

            // Only changes at or after receipt are kept, so for completed tasks the after-receipt
            // and all-waits totals come out equal.
            if (receiveTime.getTime() <= stateChangeTime.getTime()) {
                String oldStatus = row.getString("oldjobstate");
                String newStatus = row.getString("newjobstate");
                list.add(new SimpleJobStateTime(new Timestamp(stateChangeTime.getTime()), oldStatus, newStatus));
            }
        }
    }


    /**
     * 获取任务状态变化数据
     *
     * @param jobId 任务ID
     * @return
     */
    private DynamicObjectCollection getJobStatusChangeData(List<Long> jobId) {
        // 任务Id
        QFilter f1 = new QFilter("jobid", "in", jobId);
        // 业务动作
        QFilter f2 = new QFilter("operation", "!=", "26");
        // 查询字段
        String selectField = "jobid,oldjobstate,newjobstate,changetime";
        // 排序
        String orderby = "jobid,changetime";
        // 实体名称
        String sheet = "task_statechange";
        // Current change records of the given tasks, ordered for grouping in parseJobData.
        return QueryServiceHelper.query("ssc.getJobStatusChangeData", sheet, selectField, new QFilter[]{f1, f2}, orderby);
    }

    /**
     * 更新任务剩余时间及首次受理耗时到数据库
     *
     * @param remainingTime
     */
    public void updateToDB2(Map<Long, RemainingTimeInfo> remainingTime) {
        // Null or empty input writes nothing.
        if (remainingTime == null || remainingTime.isEmpty()) {
            return;
        }
        String sql = "update t_tk_task set FRestTime=?,FExpireState=?,FCostWaitTime=?,FPauseWaitTime=? where fid=?";
        // A second statement stores the first-receipt work hours in t_tk_task_q for the same id;
        // the value is null when no first cost was set.
        String qsql = "update t_tk_task_q set ffirstcostwaittime=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        List<Object[]> qparams = new ArrayList<>(10);
        for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
            long jobId = entry.getKey();
            RemainingTimeInfo remainingTimeInfo = entry.getValue();
            Object[] param = new Object[]{remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState()
                    , remainingTimeInfo.getCostWorkTime(), remainingTimeInfo.getPauseWaitTimes(), jobId};
            // Built alongside param so both lists always have the same size and flush together.
            Object[] qparam = new Object[]{remainingTimeInfo.getFirstCostWorkTime(), jobId};
            params.add(param);
            qparams.add(qparam);
            // 定长更新到数据库
            if (params.size() % 500 == 0) {
                // Full 500-row batches run without opening a transaction here; only the remainder
                // below is wrapped in one.
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
                DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                params.clear();
                qparams.clear();
            }
        }

        // 余数更新到数据库
        if (params.size() > 0) {
            // Both statements for the remainder share one transaction, so a failure in either
            // rolls back both; the error is not rethrown.
            try (TXHandle h = TX.required()) {
                try {
                    DB.executeBatch(DBRoute.of("ssc"), sql, params);
                    DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                } catch (Throwable t) {
                    h.markRollback();
                }
            }
        }
    }


    /**
     * 计算指定超期状态的任务
     *
     * @param filters
     * @param expireState
     * @param isQuality
     * @return
     */
    public List<Long> countExpiredJob(List<QFilter> filters, String expireState, boolean isQuality) {
        // Same path as the calculation but kept in memory: parse, compute, then keep tasks whose
        // state matches.
        List<Long> ids = new ArrayList<>(10);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>(16);
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);
        // jobIds is null, so only the caller's filters apply; quality tasks here are measured from
        // state changes, not operation records.
        try (DataSet dateset = isQuality ? getCalculateQuaCheckJob(null, filters) : getCalculateJob(null, filters)) {
            // 解析任务数据和状态变化数据
            parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset, isQuality);
            // 获取任务剩余时间、预警等信息
            Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);
            // 筛选指定超期状态的任务
            remainingTime.forEach((jobId, remainingTimeInfo) -> {
                // Matching is by exact string; a task without a result, such as one with null
                // timeliness, is never included.
                if (expireState.equals(remainingTimeInfo.getExpireState())) ids.add(jobId);
            });
        }
        return ids;
    }

    /**
     * 按是否超期对任务分组
     *
     * @param filters
     * @return
     */
    public Map<String, List<Long>> countExpiredJob(List<QFilter> filters, boolean isQuality) {
        // Both keys are always put, possibly with empty lists.
        Map<String, List<Long>> map = new HashMap<>(16);
        List<Long> OutOfDate = new ArrayList<>(10);
        List<Long> InOfDate = new ArrayList<>(10);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>(16);
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);
        try (DataSet dateset = isQuality ? getCalculateQuaCheckJob(null, filters) : getCalculateJob(null, filters)) {
            // 解析任务数据和状态变化数据
            parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset, isQuality);
            // 获取任务剩余时间、预警等信息
            Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);
            remainingTime.forEach((jobId, remainingTimeInfo) -> {
                // Only state "2" counts as overdue; "1" and "3" both go to InOfDate, and tasks
                // without a result go to neither.
                if ("2".equals(remainingTimeInfo.getExpireState())) OutOfDate.add(jobId);
                else InOfDate.add(jobId);
            });
            map.put("OutOfDate", OutOfDate);
            map.put("InOfDate", InOfDate);
        }
        return map;
    }

    /**
     * 重新计算已完成任务的剩余时间
     *
     * @param jobIds
     */
    public void reCalcCompletedTime(List<Long> jobIds) {
        // Recomputes finished tasks from the history tables and writes the results back to them.
        Map<Long, SimpleJob> jobId_simpleJob = new HashMap<>(16);
        Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap<>();
        // The calendar end is the latest completion unless some history row lacks a complete time.
        try (DataSet dataset = getCompletedJob(jobIds, null)) {
            if (dataset != null) {
                parseCompletedJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dataset);
                Map<Long, RemainingTimeInfo> remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);
                updateToDB4CompletedTask(remainingTime);
            }
        }
    }

    /**
     * 获取已完成任务，从任务历史表中获取
     *
     * @param jobIds
     * @param qFilter
     * @return
     */
    private DataSet getCompletedJob(List<Long> jobIds, List<QFilter> qFilter) {
        // A non-null list passed in gets the id filter appended.
        if (qFilter == null) {
            qFilter = new ArrayList<>();
        }

        if (jobIds != null) {
            qFilter.add(new QFilter("id", "in", jobIds));
        }

        ORM orm = ORM.create();
        String taskBillSelectField = "id,entryentitylevel.priority priority,entryentitylevel.timeliness timeliness,entryentitylevel.warningtime warntime";
        String taskSelectField = "id,receivetime,completetime,tasklevelid.id,tasktypeid.id,sscid,billtype.entryentity.tasktype childtasktype,"
                + "billtype.entryentity.childpkid childpkid,firstreceivetime";

        DataSet taskBillSet = orm.queryDataSet("ssc.getCompletedJob", "task_taskbill_child", taskBillSelectField, null);
        // Same bill-type and level narrowing as getCalculateJob, applied to history rows, which
        // also carry completetime.
        DataSet taskSet = orm.queryDataSet("ssc.getCompletedJob", "task_taskhistory", taskSelectField, qFilter.toArray(new QFilter[0])).filter("tasktypeid.id = childtasktype");
        DataSet taskSetJoinTaskBillSet = taskSet.join(taskBillSet).on("childpkid", "id")
                .select(new String[]{"id", "receivetime", "completetime", "tasklevelid.id", "sscid", "firstreceivetime"},
                        new String[]{"priority", "timeliness", "warntime"})
                .finish().filter("tasklevelid.id = priority");
        return taskSetJoinTaskBillSet;
    }


    /**
     * 更新已完成任务剩余时间信息到数据库
     *
     * @param remainingTime
     */
    private void updateToDB4CompletedTask(Map<Long, RemainingTimeInfo> remainingTime) {
        if (remainingTime == null || remainingTime.isEmpty()) {
            return;
        }
        // The history table gets no pause column, so only remaining hours, expiry state and spent
        // hours are written.
        String sql = "update t_tk_taskhistory set FRestTime=?,FExpireState=?,FCostWaitTime=? where fid=?";
        String qsql = "update t_tk_taskhistory_q set ffirstcostwaittime=? where fid=?";
        List<Object[]> params = new ArrayList<>(10);
        List<Object[]> qparams = new ArrayList<>(10);
        for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
            long jobId = entry.getKey();
            RemainingTimeInfo remainingTimeInfo = entry.getValue();
            Object[] param = new Object[]{remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState()
                    , remainingTimeInfo.getCostWorkTime(), jobId};
            Object[] qparam = new Object[]{remainingTimeInfo.getFirstCostWorkTime(), jobId};
            params.add(param);
            qparams.add(qparam);
            // 定长更新到数据库
            if (params.size() % 500 == 0) {
                // Full 500-row batches run outside the new transaction opened below for the
                // remainder.
                DB.executeBatch(DBRoute.of("ssc"), sql, params);
                DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                params.clear();
                qparams.clear();
            }
        }

        // 余数更新到数据库
        if (params.size() > 0) {
            try (TXHandle h = TX.requiresNew()){//独立事务，出错时回滚
                try {
                    DB.executeBatch(DBRoute.of("ssc"), sql, params);
                    DB.executeBatch(DBRoute.of("ssc"), qsql, qparams);
                } catch (Throwable t) {
                    h.markRollback();
                }
            }
        }
    }
    /**
     * 计算质检任务剩余时间提供外部使用
     *
     * @return
     */
    public Map<Long, RemainingTimeInfo> getReminderTimeMapByQuality(Map<Long, SimpleJob> simpleJobMap) {

        // Null or empty input returns an empty map without querying operation records.
        Map<Long, RemainingTimeInfo> remainingTimeInfoMap = new HashMap<>(16);
        if (simpleJobMap == null || simpleJobMap.isEmpty()) {
            return remainingTimeInfoMap;
        }
        // Operation records for all tasks are loaded in one query before the loop.
        Map<Long, List<QualityTaskOpRecord>> qualityTaskOpRecordMap = getQualityTaskOpRecordMap(simpleJobMap.keySet());
        // 存在未完成任务时取当前时间，否则取所有已完成任务中最大的完成时间
        Collection<SimpleJob> values = simpleJobMap.values();
        // Same end-time rule as getReminderTimeMap; it only affects calendars not yet cached.
        boolean endTimeIsNull = values.stream().anyMatch(p -> p.getCompleteTime() == null);
        Date calWorkDateUtilEndTime =
                endTimeIsNull ? new Date() :
                        values.stream().max(Comparator.comparing(SimpleJob::getCompleteTime))
                                .map(SimpleJob::getCompleteTime)
                                .orElseGet(() -> new Timestamp(System.currentTimeMillis()));

        for (Map.Entry<Long, SimpleJob> entry : simpleJobMap.entrySet()) {
            long taskId = entry.getKey();
            SimpleJob simpleJob = entry.getValue();
            // Tasks with no records get null, counted as zero wait.
            List<QualityTaskOpRecord> qualityTaskOpRecordList = qualityTaskOpRecordMap.get(taskId);
            RemainingTimeInfo remainingTimeInfo = calRemainingTimeInfoByQuality(taskId, simpleJob, qualityTaskOpRecordList, calWorkDateUtilEndTime);
            if (remainingTimeInfo != null) {
                remainingTimeInfoMap.put(taskId, remainingTimeInfo);
            }
        }
        return remainingTimeInfoMap;
    }

    /**
     * 查询质检任务操作记录
     *
     * @param taskIdSet
     * @return
     */
    private Map<Long, List<QualityTaskOpRecord>>getQualityTaskOpRecordMap(Set<Long> taskIdSet){
        Map<Long, List<QualityTaskOpRecord>> qualityTaskOpRecordMap = new HashMap<>(16);
        // One query for all ids, ordered by task then operation time.
        QFilter qFilter = new QFilter("taskid", "in", taskIdSet);
        String selectField = "id,taskid,operatorid,operation,actionobject,operationtime";
        String orderBy = "taskid,operationtime";
        DynamicObjectCollection qualityTaskOpRecordClos = QueryServiceHelper.query("CalRemainingTime.qualityTaskOpRecordMap",
                "task_qcoperationrecord", selectField, new QFilter[]{qFilter}, orderBy);
        if (CollectionUtils.isNotEmpty(qualityTaskOpRecordClos)){
            for (DynamicObject opRecordDo: qualityTaskOpRecordClos){
                long taskId = opRecordDo.getLong("taskid");
                // getOrDefault plus put builds each task's list in query order.
                List<QualityTaskOpRecord> qualityTaskOpRecordList = qualityTaskOpRecordMap.getOrDefault(taskId, new ArrayList<>());
                // Only task, operator, operation, action object and operation time are stored; the
                // selected record id is not.
                QualityTaskOpRecord qualityTaskOpRecord = new QualityTaskOpRecord(taskId, opRecordDo.getLong("operatorid"), opRecordDo.getString("operation"), opRecordDo.getLong("actionobject"), opRecordDo.getDate("operationtime"));
                qualityTaskOpRecordList.add(qualityTaskOpRecord);
                qualityTaskOpRecordMap.put(taskId, qualityTaskOpRecordList);
            }
        }
        return qualityTaskOpRecordMap;
    }

    /**
     * 计算质检任务剩余超期时间信息
     *
     * @param taskId
     * @param simpleJob
     * @param qualityTaskOpRecordList
     * @param calWorkDateUtilEndTime
     * @return
     */
    private RemainingTimeInfo calRemainingTimeInfoByQuality(long taskId, SimpleJob simpleJob, List<QualityTaskOpRecord> qualityTaskOpRecordList, Date calWorkDateUtilEndTime) {
        CalWorkDateUtil calWorkDateUtil = getCalWorkDateUtil(simpleJob.getShareCenterId(), calWorkDateUtilEndTime);
        if (calWorkDateUtil == null) {//获取不到共享中心，不计算剩余时间
            return null;
        }

        BigDecimal taskDuration = simpleJob.getTaskduration();
        if (taskDuration == null) {//处理时效为空，不计算剩余时间
            return null;
        }

        long firstReceiveAuditCostTime = 0;
        try {
            // Same hours-to-seconds truncation as calRemainingTimeInfo.
            long limitTime = (long) (taskDuration.doubleValue() * 3600);

            // 任务实际完成时间，未完成取当前时间
            Date endDate = simpleJob.getCompleteTime() == null ? new Date() : simpleJob.getCompleteTime();


            long auditCostTime = calWorkDateUtil.calWorkTimeSecond(simpleJob, simpleJob.getReceiveTime(), endDate);//总时间
            // Unlike the state-change path, an open wait here is measured to endDate, the
            // completion time or now.
            long[] stateChangeCostExt = getQualityTaskOpRecordCost(simpleJob, qualityTaskOpRecordList, calWorkDateUtil, endDate);
            long stateChangeCost, allStateChangeCost;
            if (stateChangeCostExt == null) {
                stateChangeCost = 0;
                allStateChangeCost = 0;
            } else {
                stateChangeCost = stateChangeCostExt[0];//接收后的暂停等待时间
                allStateChangeCost = stateChangeCostExt[1];//所有暂停等待时间
            }
            long auditWithoutPendCostTime = auditCostTime - stateChangeCost; //扣除接收后的暂停等待时间
            // Same arithmetic as calRemainingTimeInfo: remaining is the limit minus elapsed
            // seconds less waits after receipt.
            long remainTime = limitTime - auditWithoutPendCostTime; //剩余 超期时间

            // 一次任务首次受理到审核完成花费时长
            Timestamp firstReceiveTime = simpleJob.getFirstreceiveTime();
            if (firstReceiveTime != null) {
                // The first-receipt cost subtracts all waits, including those before receipt.
                long firstReceiveCostTime = calWorkDateUtil.calWorkTimeSecond(simpleJob, firstReceiveTime, endDate);
                firstReceiveAuditCostTime = firstReceiveCostTime - allStateChangeCost;
            }

            RemainingTimeInfo remainingTimeInfo = new RemainingTimeInfo();
            remainingTimeInfo.setReminderTime(new BigDecimal(remainTime).divide(new BigDecimal(3600), 3, RoundingMode.HALF_UP));//转换为小时
            remainingTimeInfo.setPauseWaitTimes(new BigDecimal(allStateChangeCost).divide(new BigDecimal(3600), 3, RoundingMode.HALF_UP));//暂停等待过程中花费时间
            remainingTimeInfo.setCostWorkTime(taskDuration.subtract(remainingTimeInfo.getReminderTime()));//花费工作时长
            if (firstReceiveAuditCostTime != 0) {
                remainingTimeInfo.setFirstCostWorkTime(new BigDecimal(firstReceiveAuditCostTime).divide(new BigDecimal(3600), 3, RoundingMode.HALF_UP));//首次受理到完成所用工作时长
            }

            // 计算超期状态
            BigDecimal tipLimit = simpleJob.getTipLimit();
            String expireState = "1";

            // Same thresholds as the state-change path: zero or less gives "2", below the warning
            // time "3", otherwise "1".
            if (remainingTimeInfo.getReminderTime().compareTo(new BigDecimal("0")) <= 0) {
                expireState = "2";
            } else if (tipLimit != null && remainingTimeInfo.getReminderTime().compareTo(tipLimit) < 0) {
                expireState = "3";
            }
            remainingTimeInfo.setExpireState(expireState);
            return remainingTimeInfo;
        } catch (Exception e) {
            // An exception drops only this task from the result.
            logger.error("任务" + taskId + "计算剩余时间时出错==错误信息：" + e.getCause(), e);
            return null;
        }
    }

    /**
     * 根据质检任务操作记录获取相应的时间
     *
     * @param simpleJob
     * @param qualityTaskOpRecordList
     * @param util
     * @param endDate
     * @return
     */
    private long[] getQualityTaskOpRecordCost(SimpleJob simpleJob, List<QualityTaskOpRecord> qualityTaskOpRecordList, CalWorkDateUtil util, Date endDate) {
        // Null or empty records return null, treated as no wait by the caller.
        if (CollectionUtils.isEmpty(qualityTaskOpRecordList)) {
            return null;
        }

        Timestamp receiveTime = simpleJob.getReceiveTime();
        // Sorts the caller's list in place by operation time.
        qualityTaskOpRecordList.sort(Comparator.comparing(QualityTaskOpRecord::getOperationTime));

        long stateChangeCost = 0;
        long allStateChangeCost = 0;
        int len = qualityTaskOpRecordList.size();
        for (int curIndex = 0; curIndex < len - 1; curIndex++) {

            QualityTaskOpRecord curOpRecord = qualityTaskOpRecordList.get(curIndex);
            int nextIndex = curIndex + 1;
            // From each record, scans forward for the first record that closes its wait; records
            // in between are passed over.
            while (nextIndex < len) {
                QualityTaskOpRecord nextOpRecord = qualityTaskOpRecordList.get(nextIndex);
                boolean match = checkOneCostByQuality(curOpRecord, nextOpRecord);
                if (!match) {
                    // If no closing record is found the loop ends and this record adds nothing; an
                    // open wait is handled by the last-record check below.
                    nextIndex++;
                    continue;
                }
                long curCost = util.calWorkTimeSecond(simpleJob, curOpRecord.getOperationTime(), nextOpRecord.getOperationTime());
                Timestamp changeTime = new Timestamp(curOpRecord.getOperationTime().getTime());
                // The after-receipt total only takes intervals starting at or after receipt; the
                // all-waits total takes every interval.
                if (receiveTime.getTime() <= changeTime.getTime()) {
                    stateChangeCost += curCost;
                }
                allStateChangeCost += curCost;
                // Resumes at the closing record: with a pause at index 0 and its cancel at index
                // 2, curIndex becomes 1 and the loop increment moves it to 2, so index 1 never
                // starts an interval.
                curIndex = nextIndex - 1;
                break;
            }
        }

        int latestIndex = len - 1;
        QualityTaskOpRecord latestOpRecord = qualityTaskOpRecordList.get(latestIndex);
        String latestOperation = latestOpRecord.getOperation();
        Date latestOperationTime = latestOpRecord.getOperationTime();
        // If the last operation opens a wait it runs to endDate; when receipt is later than that
        // operation, counting starts at receipt instead.
        if (QualityOperationEnum.CHECKING_PAUSE.getValue().equals(latestOperation) || QualityOperationEnum.CHECKING_TO_RECTIFYING.getValue().equals(latestOperation)
                || QualityOperationEnum.REVIEW_BACK_RECTIFYING.getValue().equals(latestOperation) || QualityOperationEnum.REVIEW_PAUSE.getValue().equals(latestOperation)) {
            long lastCost = util.calWorkTimeSecond(simpleJob, latestOperationTime, endDate);
            if (receiveTime.after(latestOperationTime)) {
                lastCost = util.calWorkTimeSecond(simpleJob, receiveTime, endDate);
            }
            stateChangeCost += lastCost;
            allStateChangeCost += lastCost;
        } else if (QualityOperationEnum.RECTIFYING_PAUSE.getValue().equals(latestOperation) || QualityOperationEnum.RECTIFYING_CANCEL_PAUSE.getValue().equals(latestOperation)) {
            // 从最近一次转整改开始计算到结束时间
            for (int i = latestIndex - 1; i >= 0; i--) {
                // Walks back to the latest transfer into rectification and counts from it, or from
                // receipt if later, to endDate; if none is found nothing is added.
                QualityTaskOpRecord preOpRecord = qualityTaskOpRecordList.get(i);
                String preOperation = preOpRecord.getOperation();
                if (QualityOperationEnum.CHECKING_TO_RECTIFYING.getValue().equals(preOperation) || QualityOperationEnum.REVIEW_BACK_RECTIFYING.getValue().equals(preOperation)) {
                    Date preOperationTime = preOpRecord.getOperationTime();
                    long lastCost = util.calWorkTimeSecond(simpleJob, preOperationTime, endDate);
                    if (receiveTime.after(preOperationTime)) {
                        lastCost = util.calWorkTimeSecond(simpleJob, receiveTime, endDate);
                    }
                    stateChangeCost += lastCost;
                    allStateChangeCost += lastCost;
                    break;
                }
            }
        }

        return new long[]{stateChangeCost, allStateChangeCost};
    }

    /**
     * 根据质检任务操作记录判断两次操作之间是否计入等待时间
     *
     * @param curOpRecord
     * @param nextOpRecord
     * @return
     */
    private boolean checkOneCostByQuality(QualityTaskOpRecord curOpRecord, QualityTaskOpRecord nextOpRecord) {
        // Four pairs close a wait: checking pause then its cancel, a transfer to rectifying from
        // checking or from review then rectifying to review, and review pause then its cancel.
        boolean match = false;
        String oldOperation = curOpRecord.getOperation();
        String newOperation = nextOpRecord.getOperation();
        boolean condition1 = QualityOperationEnum.CHECKING_PAUSE.getValue().equals(oldOperation) && QualityOperationEnum.CHECKING_CANCEL_PAUSE.getValue().equals(newOperation);
        boolean condition2 = QualityOperationEnum.CHECKING_TO_RECTIFYING.getValue().equals(oldOperation) && QualityOperationEnum.RECTIFYING_TO_REVIEW.getValue().equals(newOperation);
        boolean condition3 = QualityOperationEnum.REVIEW_BACK_RECTIFYING.getValue().equals(oldOperation) && QualityOperationEnum.RECTIFYING_TO_REVIEW.getValue().equals(newOperation);
        boolean condition4 = QualityOperationEnum.REVIEW_PAUSE.getValue().equals(oldOperation) && QualityOperationEnum.REVIEW_CANCEL_PAUSE.getValue().equals(newOperation);
        if (condition1 || condition2 || condition3 || condition4) {
            match = true;
        }
        return match;
    }
}
