/*
 * Entry points for distributing shared service center tasks: automatic distribution and
 * redistribution, manual distribution by rules, batch manual handling, transfer to redistribution
 * after a failed auto audit, asking for tasks, predistribution and retry of failed tasks. Each
 * entry point loads the tasks, builds a DisRequestCtx through DisRequestCtxConstructUtil, and
 * passes the tasks to a Distribution4* class for the chosen kind of distribution. Automatic
 * distribution groups pending tasks by center and runs one job per center, either on the caller's
 * thread or on the shared pool. Batch manual handling locks each task, changes it in memory, saves
 * everything in one new transaction and releases the locks on every exit path.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.TaskErrorCodeEnum;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.business.service.credit.CreditDelayService;
import kd.ssc.task.dis.CreditDelayDis;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.util.DisExceptionUtil;
import kd.ssc.task.disRebuild.util.DisRequestCtxConstructUtil;
import kd.ssc.task.disRebuild.util.DistributionLockUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;

/**
 * @Deacription:分配任务引擎
 */
public class Distribution {
    private static final Log log = LogFactory.getLog(Distribution.class);

    /**
     * Shared by every asynchronous autoDistribution call, with four threads.
     */
    private static final ThreadPool pool = ThreadPools.newFixedThreadPool("SSC_Task"+"_Distribution", 4);

    /**
     * 自动分配、重新分配、人工处理分配、异步预分配
     *
     * @param unDisFilter    unDisFilter
     * @param disTaskSource  disTaskSource
     * @param sync           sync
     */
    public static void autoDistribution(QFilter unDisFilter, DisTaskSourceEnum disTaskSource, boolean sync) {
        log.info("自动分配开始");
        long begin = System.currentTimeMillis();
        // Tasks come back grouped by sscid.id; the credit delay filter is applied only when the
        // source is AUTO_DIS_1.
        Map<Long, List<DynamicObject>> disTaskMap = getSscUnDisTaskMap(unDisFilter, disTaskSource);
        long end = System.currentTimeMillis();
        log.info("自动分配，准备数据时间：" + (end - begin));
        // getSscUnDisTaskMap returns an empty map, not null, when nothing is pending; either way
        // there is nothing to distribute.
        if (disTaskMap == null || disTaskMap.isEmpty()) {
            return;
        }
        List<DynamicObject> allTasks = new ArrayList<>();
        disTaskMap.forEach((k, v) -> allTasks.addAll(v));
        // The base context is built once from the tasks of all centers, and each center's context
        // is derived from it, so shared data is not prepared once per center.
        DisRequestCtx baseCtx = DisRequestCtxConstructUtil.constructDisRequestCtx4AutoDisBase(allTasks);
        // An exception while building a context or submitting a job is logged and stops the
        // remaining centers. In asynchronous mode, exceptions thrown inside pool jobs are not
        // caught here.
        try {
            for (Map.Entry<Long, List<DynamicObject>> entry : disTaskMap.entrySet()) {
                List<DynamicObject> unDisTaskList = entry.getValue();
                if (CollectionUtils.isEmpty(unDisTaskList)) {
                    continue;
                }
                DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4AutoDis(entry.getKey(),
                    baseCtx);
                List<Long> taskIdSet = unDisTaskList.stream().map(p -> p.getLong("id"))
                    .collect(Collectors.toList());
                Distribution4DifferentSSC distribution4DifferentSSC =
                    new Distribution4DifferentSSC(entry.getKey(), ctx, taskIdSet);
                // In sync mode the centers run one after another on the caller's thread. Otherwise
                // this method returns, and logs its end, before the submitted jobs finish.
                if (sync) {
                    distribution4DifferentSSC.run();
                } else {
                    pool.execute(distribution4DifferentSSC);
                }
            }
        } catch (Exception e) {
            log.error("自动分配异常", e);
        }
        log.info("自动分配结束");
    }

    /**
     * 手动分配
     *
     * @param disTaskId         disTaskId
     * @param rules             rules
     * @param isRectification   isRectification
     * @param errRuleDyns       errRuleDyns
     * @return java.util.Map<java.lang.Long,java.util.Set<java.lang.Long>>
     */
    public static Map<Long, Set<Long>> manualDistribution(long disTaskId, DynamicObject[] rules, boolean isRectification, List<Long> errRuleDyns) {
        // This immutable empty map is what callers get when matching fails, so they must not
        // modify the result.
        Map<Long, Set<Long>> rtn = Collections.emptyMap();
        try {
            DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4ManualDis(disTaskId, rules);
            rtn = Distribution4Redist.matchAllRule4Single(ctx, disTaskId, isRectification, errRuleDyns);
        } catch (Throwable e) {
            DisExceptionUtil.saveMonitorException(disTaskId, DisTypeEnum.MANUAL_DIS, e);
        }
        return rtn;
    }

    /**
     * 手工处理分配
     * @param userGroup  userGroup
     * @param userId     userId
     * @param taskDynList taskDynList
     * @param errorMsg   errorMsg
     * @return  java.util.List<java.lang.Long>
     */
    public static List<Long> manualDisTaskDeal4Batch(Long userGroup, Long userId, List<DynamicObject> taskDynList, StringBuilder errorMsg) {
        log.info("manualDisTaskDeal4Batch begin");
        long begin = System.currentTimeMillis();
        boolean isRobertGroup = UserGroupUtil.isRobotGroup(userGroup);
        // One proxy object is shared by every task in the batch and is passed to each single-task
        // step.
        ProxyPOJO proxy = new ProxyPOJO();

        List<Long> successTaskIds = new ArrayList<>(taskDynList.size());
        List<DynamicObject> stateChangeDyos = new ArrayList<>(taskDynList.size());

        DistributionLockUtil lock = new DistributionLockUtil();

        Iterator<DynamicObject> it = taskDynList.iterator();
        while (it.hasNext()) {
            DynamicObject taskDyo = it.next();
            Long taskId = (Long) taskDyo.getPkValue();

            // A task whose lock cannot be taken is removed from the caller's list itself. The
            // later node update, saves and afterDisBatch then cover only locked tasks, and the
            // error message shows the bill number.
            if (!lock.getLock(taskId)) {
                it.remove();
                errorMsg.append(getSyncError(taskDyo.getString("billnumber")));
                errorMsg.append("\n");
                continue;
            }

            // The id is recorded before processing so that the release in the catch below also
            // frees the current task's lock.
            successTaskIds.add(taskId);
            try {
                DynamicObject stateChangeDyo = manualDisTaskDeal4Single(userGroup, userId, taskDyo, isRobertGroup, proxy);
                stateChangeDyos.add(stateChangeDyo);
            } catch (Throwable e) {
                // On failure, every lock taken so far is released and the error is rethrown; the
                // batch saves further down never run.
                lock.releaseLock(successTaskIds);
                throw e;
            }
        }
        // Reached when no task could be locked, because each successful lock adds its id above.
        if (successTaskIds.size() == 0) {
            return new ArrayList<>(0);
        }

        DynamicObject[] instNodes;
        try {
            // Workflow node data is computed from the list that is left, outside the transaction;
            // on failure the locks are released before rethrowing.
            instNodes = ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterDisTask_(taskDynList);
        } catch (Throwable e) {
            lock.releaseLock(successTaskIds);
            throw e;
        }
        // The saves run in their own new transaction, separate from any transaction of the caller:
        // tasks, state-change records, priority log deletion and node data. Any failure marks the
        // whole transaction for rollback.
        try (TXHandle h = TX.requiresNew(Distribution.class + ".manualDisTaskDeal4Batch")) {
            try {
                SaveServiceHelper.save(taskDynList.toArray(new DynamicObject[taskDynList.size()]));
                SaveServiceHelper.save(stateChangeDyos.toArray(new DynamicObject[stateChangeDyos.size()]));
                OtherUtil.deletePriorityLog(successTaskIds);
                if (instNodes != null && instNodes.length > 0) {
                    SaveServiceHelper.save(instNodes);
                }
            } catch (Throwable e) {
                h.markRollback();
                log.error("an exception occured while executing manualDisTaskDeal4Batch().", e);
                throw e;
            } finally {
                // Locks are released in finally whether the work succeeded or failed. This happens
                // before the transaction handle closes at the end of the try-with-resources block.
                lock.releaseLock(successTaskIds);
            }
        }
        // Post-processing runs only when the transaction block completed without an exception,
        // because exceptions from the block are rethrown.
        OtherUtil.afterDisBatch(DisTypeEnum.MANUAL_DIS, taskDynList);
        long end = System.currentTimeMillis();
        log.info("manualDisTaskDeal4Batch end :{}ms", end - begin);

        Map<String, String> labels = new HashMap<>(2);
        labels.put("userGroupId", String.valueOf(userGroup));
        labels.put("userId", String.valueOf(userId));
        // Records a metric with the number of tasks handled and the elapsed milliseconds, labelled
        // by user group and user.
        ObserveReporter.record("ssc", null, "ssc_manualDisTask", new Date(), labels, taskDynList.size(), end - begin);

        return successTaskIds;
    }

    /**
     * 自动审核不通过，流程转人工分配
     * @param taskDecisionResult  taskDecisionResult
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> trans2Redist(Map<Long, DecisionResult> taskDecisionResult) {
        List<DynamicObject> successTasks = new ArrayList<>(taskDecisionResult.size());
        // Exceptions are only logged. Tasks that succeeded before the failure stay in successTasks
        // and still go through afterDisBatch and into the result.
        try {
            trans2Redistribute(taskDecisionResult, successTasks);
        } catch (Exception e) {
            log.error("自动审核转人工分配失败", e);
        }
        OtherUtil.afterDisBatch(DisTypeEnum.NOPASS_DIS, successTasks);
        return successTasks.stream().map(p -> (Long) p.getPkValue()).collect(Collectors.toList());
    }

    private static void trans2Redistribute(Map<Long, DecisionResult> taskDecisionResult, List<DynamicObject> successTasks) {
        // Ids that do not load as tasks are dropped, so they are never redistributed or returned.
        Map<Long, DynamicObject> taskMap = buildTaskMap(taskDecisionResult.keySet());
        if (taskMap.isEmpty()) {
            return;
        }
        // Grouping by center lets one context serve all tasks of that center.
        Map<Long, List<DynamicObject>> taskGroupBySSCMap = buildTaskGroupBySSCMap(taskMap);
        for (Map.Entry<Long, List<DynamicObject>> entry : taskGroupBySSCMap.entrySet()) {
            Long sscid = entry.getKey();
            List<DynamicObject> taskList = entry.getValue();
            DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4TransRedist(sscid, taskList);
            for (DynamicObject task : taskList) {
                Long taskId = (Long) task.getPkValue();
                // The lookup cannot miss, because taskMap was loaded from this map's own key set.
                String innerMsg = taskDecisionResult.get(taskId).getErrorInfo();
                // The error text is capped at 2000 characters; for example, a 2500-character
                // message keeps only its first 2000 characters.
                if (!StringUtils.isEmpty(innerMsg) && innerMsg.length() > 2000) {
                    innerMsg = innerMsg.substring(0, 2000);
                }
                task.set("innermsg", innerMsg);
                // The same context is reused for every task in the center, and the current task id
                // and object are overwritten on each pass, so this loop must stay sequential.
                ctx.setDisTaskId(taskId);
                ctx.setDisTask(task);
                boolean result = Distribution4Redist.distribute4Single(ctx, taskId);
                if (result) {
                    successTasks.add(task);
                }
            }
        }
    }

    /**
     * 主动获取
     *
     * @param userId        userId
     * @param sscid         sscid
     * @param taskExtFilter taskExtFilter
     * @param taskNum       taskNum
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> askTaskDistribution(Long userId, Long sscid, QFilter taskExtFilter, int taskNum) {
        long begin = System.currentTimeMillis();
        // Loads tasks of the given center that match the filter, using the GET_DIS_1 source.
        List<DynamicObject> allTaskIds = OtherUtil.getAllTask(sscid, taskExtFilter, DisTaskSourceEnum.GET_DIS_1);
        if (CollectionUtils.isEmpty(allTaskIds)) {
            return new ArrayList<>();
        }
        DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4AskTask(userId, sscid, allTaskIds);
        long end = System.currentTimeMillis();
        log.info("主动获取，当前操作的用户：" + userId + " 满足条件的任务数：" + allTaskIds.size() + " 数据构建时间：" + (end - begin));
        // The context is built from every candidate, and Distribution4Ask decides which of them,
        // up to taskNum, go to the user.
        return Distribution4Ask.distribute4GivenUser(ctx, allTaskIds.stream().map(t -> (Long) t.getPkValue()).collect(Collectors.toList()), taskNum);
    }

    /**
     * 快速主动获取
     *
     * @param userId         userId
     * @param sscid          sscid
     * @param taskExtFilter  taskExtFilter
     * @param taskNum        taskNum
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> askTaskDistributionFast(Long userId, Long sscid, QFilter taskExtFilter, int taskNum) {
        // Skips loading and context building here and passes the filter straight to
        // Distribution4Ask.
        return Distribution4Ask.distribute4GivenUser(userId, sscid, taskExtFilter, taskNum);
    }

    /**
     * 预分配
     *
     * @param taskIds  taskIds
     * @param sscId    sscId
     * @return 预分配成功的任务ID
     */
    public static List<Long> preDisTask(List<Long> taskIds, Long sscId) {
        List<Long> disSuccessTaskIdList = new ArrayList<Long>();
        // A missing or non-positive center id, or an empty id list, gives an empty result without
        // touching the database.
        if (sscId == null || sscId <= 0 || CollectionUtils.isEmpty(taskIds)) {
            return disSuccessTaskIdList;
        }
        QFilter qFilter = new QFilter("id", "in", taskIds);
        // Only the fields this check and the context below read are loaded.
        DynamicObject[] tasks =
            BusinessDataServiceHelper.load("task_task", "id,creator.id,state,qualitysamplelibrary,billid", new QFilter[] {qFilter});
        if (tasks == null || tasks.length == 0) {
            return disSuccessTaskIdList;
        }
        // The context covers every loaded task, including those the state filter below drops.
        DisRequestCtx ctx = DisRequestCtxConstructUtil.constructPredisCtx(sscId, Arrays.asList(tasks));
        // Only tasks in the TO_BE_DIS or DIS_EXCEPTION state are predistributed.
        List<Long> preDisTaskIds = Arrays.stream(tasks)
            .filter(d -> checkState(d.getString("state")))
            .map(d -> d.getLong("id"))
            .collect(Collectors.toList());
        for (Long l : preDisTaskIds) {
            long taskId = l;
            // Each task is tried on its own, and only tasks that succeed are returned.
            if (Distribution4Predist.preDistribution(taskId, ctx)) {
                disSuccessTaskIdList.add(taskId);
            }
        }
        return disSuccessTaskIdList;
    }

    /**
     * 手工分配
     *
     * @param userGroupId   userGroupId
     * @param userId        userId
     * @param task          task
     * @param isRobertGroup isRobertGroup
     * @param proxy         proxy
     */
    private static DynamicObject manualDisTaskDeal4Single(Long userGroupId, Long userId, DynamicObject task,
        boolean isRobertGroup, ProxyPOJO proxy) {
        DisTypeEnum disType = DisTypeEnum.MANUAL_DIS;
        // The manual label must be set before the old state is captured and the task is saved.
        setManualLabel(task);
        Map<String, Object> oldState = OtherUtil.transDyn(0L, userGroupId, userId, task, isRobertGroup);
        // The state-change record is only built here; the batch method saves it inside its
        // transaction.
        DynamicObject tscDyo = OtherUtil.buildTaskSateChange4ManualDis(task, oldState);
        // The order is fixed: notify the workflow, save the task, record the state change, then
        // run the single-task follow-up, all with the shared proxy.
        OtherUtil.notifyWf(disType, task, proxy);
        OtherUtil.saveTask(disType, task, proxy);
        OtherUtil.stateChange(disType, task, oldState, proxy);
        OtherUtil.afterDisSingle(disType, task, proxy);
        return tscDyo;
    }

    /**
     * statelabel is a comma-separated list; blank parts are ignored when checking for label 3. For
     * example, ",1," splits into {"", "1"}, which becomes {"1"}, so the value becomes ",1,3,". An
     * empty value becomes ",3,". A value that already holds 3 is left as it is.
     */
    private static void setManualLabel(DynamicObject task) {
        String statelabel = task.getString("statelabel");
        if (!StringUtils.isEmpty(statelabel)) {
            Set<String> statelabelSet = Arrays.stream(statelabel.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
            if (!statelabelSet.contains("3")) {
                task.set("statelabel", statelabel + "3,");
            }
        } else {
            task.set("statelabel", ",3,");
        }
    }

    /**
     * 异常数据
     *
     * @param taskId taskId
     * @param disType disType
     * @return 是否分配成功
     */
    public static boolean retryDistribution(long taskId, int disType) {
        // The task is reloaded whole, and its own center id selects the context.
        DynamicObject disTask = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        List<DynamicObject> allTasks = new ArrayList<>(8);
        allTasks.add(disTask);
        DisRequestCtx ctx;
        long sscId = disTask.getLong("sscid.id");
        // Only AUTO_DIS and NOPASS_DIS can be retried; any other type returns false without an
        // attempt.
        if (DisTypeEnum.AUTO_DIS.getValue() == disType) {
            DisRequestCtx baseCtx = DisRequestCtxConstructUtil.constructDisRequestCtx4AutoDisBase(allTasks);
            ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4AutoDis(sscId, baseCtx);
        } else if (DisTypeEnum.NOPASS_DIS.getValue() == disType) {
            ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4TransRedist(sscId, allTasks);
        } else {
            return false;
        }
        // The single-task context must carry the task id and object before
        // Distribution4MonitorRetry runs.
        ctx.setDisTaskId(taskId);
        ctx.setDisTask(disTask);
        return Distribution4MonitorRetry.distribute4Single(ctx, taskId);
    }

    /**
     * Builds a localized message that carries the task id.
     */
    private static String getBizError(long taskId) {
        return String.format(ResManager.loadKDString("任务分配异常，任务ID：%s。", "CoreDistributionSyncWrapper_2", "ssc-task-formplugin", new Object[0]),
            taskId);
    }

    private static String getSyncError(long taskId) {
        return String.format(ResManager.loadKDString("任务正在被分配，任务ID：%s。", "CoreDistributionSyncWrapper_1", "ssc-task-formplugin", new Object[0]),
            taskId);
    }

    /**
     * Used when a task's lock cannot be taken; it names the bill number rather than the id.
     */
    private static String getSyncError(String billNumber) {
        return String.format(ResManager.loadKDString("%s：任务正在被分配或审批中。", "Distribution_2", "ssc-task-formplugin", new Object[0]),
            billNumber);
    }

    /**
     *
     * @param taskMap  taskMap
     * @return java.util.Map<java.lang.Long,java.util.List<DynamicObject>>
     */
    private static Map<Long, List<DynamicObject>> buildTaskGroupBySSCMap(Map<Long, DynamicObject> taskMap) {
        Map<Long, List<DynamicObject>> rtnMap = new HashMap<>();
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            DynamicObject value = entry.getValue();
            // Tasks are grouped by their center id, and each center's list keeps the task map's
            // iteration order.
            List<DynamicObject> taskList = rtnMap.computeIfAbsent(value.getLong("sscid.id"), k -> new ArrayList<>());
            taskList.add(value);
        }
        return rtnMap;
    }

    /**
     *
     * @param taskIdSet  taskIdSet
     * @return   java.util.Map<java.lang.Long,kd.bos.dataentity.entity.DynamicObject>
     */
    private static Map<Long, DynamicObject> buildTaskMap(Set<Long> taskIdSet) {
        // The new object is created only to obtain the task_task entity type for the bulk load.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_task");
        DynamicObject[] taskDos = BusinessDataServiceHelper.load(taskIdSet.toArray(),
            dynamicObject.getDynamicObjectType());
        if (taskDos == null || taskDos.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> taskMap = new HashMap<>(taskIdSet.size());
        for (DynamicObject task : taskDos) {
            taskMap.put((Long) task.getPkValue(), task);
        }
        return taskMap;
    }

    /**
     * Uses the implementation class named in the first configured CreditDelayService row, created
     * by reflection, and CreditDelayDis when no row exists. A reflection failure is logged and
     * rethrown as a KDException with the reflection error code.
     */
    private static CreditDelayService loadCreditDelayService(DynamicObject[] unDisTaskcol) {
        DynamicObjectCollection creditDelayDisCollection =
            DisRequestCtxConstructUtil.getImplementClass("CreditDelayService");
        CreditDelayService creditDelayService = new CreditDelayDis();
        if (!CollectionUtils.isEmpty(creditDelayDisCollection)) {
            try {
                String value = (String) creditDelayDisCollection.get(0).get("implementname");
                Class<?> aClass = Class.forName(value);
                creditDelayService = (CreditDelayService) aClass.newInstance();
            } catch (Exception e) {
                log.error("kd.ssc.task.disRebuild.engine.Distribution: 反射CreditDelayService实现类异常", e);
                throw TaskKDExcetptionUtil.createKDException(e, TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                    ResManager.loadKDString("反射CreditDelayService实现类异常。", "ExceptionTaskReflect_0", "ssc-task-common"),
                    new Object[0]);
            }
        }
        // The base filter keeps tasks in the to-be-distributed or to-upload-image pools whose
        // state is neither recycled nor waiting for manual distribution.
        QFilter poolTypeFil = new QFilter("pooltype", "in",
            new String[] {TaskPoolTypeEnum.TO_BE_DIS.getValue(), TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()});
        QFilter recycleFil = new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());
        QFilter manualDisFil = new QFilter("state", "!=", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
        QFilter taskBaseFilter = poolTypeFil.and(manualDisFil).and(recycleFil);
        creditDelayService.setTaskBaseFilter(taskBaseFilter);
        creditDelayService.setUnDisTaskCol(unDisTaskcol);
        // Called only after both the filter and the task array are set on the service.
        creditDelayService.prepareData();
        return creditDelayService;
    }

    /**
     * 按信用延迟规则过滤任务
     *
     * @param taskList  taskList
     * @return 过滤后的任务
     */
    private static List<DynamicObject> delay(List<DynamicObject> taskList) {
        if (!CollectionUtils.isEmpty(taskList)) {
            DynamicObject[] disTaskDos = taskList.toArray(new DynamicObject[0]);
            CreditDelayService creditDelayService = loadCreditDelayService(disTaskDos);
            // Keeps only the tasks the credit delay service matches; a null or empty list is
            // returned unchanged.
            taskList = taskList.stream().filter(creditDelayService::match).collect(Collectors.toList());
        }
        return taskList;
    }

    /**
     * 获取待分配任务
     *
     * @param unDisFilter   unDisFilter
     * @param disTaskSource disTaskSource
     * @return 按共享中心分组的待分配任务
     */
    private static Map<Long, List<DynamicObject>> getSscUnDisTaskMap(QFilter unDisFilter,
        DisTaskSourceEnum disTaskSource) {
        log.info(
            "kd.ssc.task.disRebuild.engine.Distribution.getSscUnDisTaskMap:开始获取待分配任务");

        // A center id of 0 is passed together with the caller's filter.
        List<DynamicObject> allTaskList = OtherUtil.getAllTask(0L, unDisFilter, disTaskSource);
        Map<Long, List<DynamicObject>> sscTaskMap = new HashMap<>(8);

        if (!CollectionUtils.isEmpty(allTaskList)) {
            // Credit delay filtering applies only to the AUTO_DIS_1 source.
            if (disTaskSource.getValue() == DisTaskSourceEnum.AUTO_DIS_1.getValue()) {
                allTaskList = delay(allTaskList);
            }
            // Checked again because the delay filter may have removed every task.
            if (!CollectionUtils.isEmpty(allTaskList)) {
                for (DynamicObject taskDo : allTaskList) {
                    Long sscId = taskDo.getLong("sscid.id");
                    List<DynamicObject> taskList = sscTaskMap.computeIfAbsent(sscId, k -> new ArrayList<>(16));
                    taskList.add(taskDo);
                }
            }
        }

        return sscTaskMap;
    }

    /**
     * 预分配判断状态
     *
     * @param state  state
     * @return 是否为待分配或分配异常状态
     */
    private static boolean checkState(String state) {
        // The constant is the receiver of equals, so a null state returns false.
        return TaskStateEnum.TO_BE_DIS.getValue().equals(state)
            || TaskStateEnum.DIS_EXCEPTION.getValue().equals(state);
    }

}
