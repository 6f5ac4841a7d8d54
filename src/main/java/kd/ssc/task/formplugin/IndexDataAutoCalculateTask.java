/*
 * Scheduled job that rebuilds precomputed dashboard figures for tasks. execute derives today's and
 * this month's time bounds, then runs each calculation in a fixed order. Each calculation queries
 * the task_task or task_taskhistory entity and counts rows per (sscid, usergroup) or per
 * (personid, sscid). It hands the grouped DataSet to saveIndexData, which replaces every stored
 * row for one propname key. Efficiency figures go through saveIndexDataExt instead, and the daily
 * counts through calAvgDaily, which needs checkInitCompleted to load the shared paramObj first and
 * writes it back after a full rebuild.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.util.DateUtil;

/**
 * 首页图表数据计算
 */
public class IndexDataAutoCalculateTask extends AbstractTask {
    /**
     * Used only by checkInitCompleted, to report a missing parameter row.
     */
    private static final Log log = LogFactory.getLog(IndexDataAutoCalculateTask.class);

    /**
     * Column names shared by the select and groupBy clauses and by the objects saveIndexData
     * builds, so a query's group keys line up with the saved fields.
     */
    private static final String sscId = "sscid";
    private static final String usergroup = "usergroup";
    /**
     * Static filters reused by calMyToDoTask, calMonthlyRanking and
     * calTaskHandleCountAndEfficiency. Several other methods declare locals with the same names
     * and conditions, which shadow these inside those methods.
     */
    private static final QFilter processingFilter = new QFilter("pooltype", "=",
            TaskPoolTypeEnum.PROCESSING.getValue());
    private static final QFilter completFilter = new QFilter("pooltype", "=",
            TaskPoolTypeEnum.COMPLETE.getValue());
    /**
     * Open tasks in either of these two states are counted together as the normal bucket in
     * calMyToDoTask.
     */
    private static final QFilter normalStateFilter = new QFilter("state", "in",
            new String[] { TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue() });
    private static final QFilter pauseStateFilter = new QFilter("state", "=",
            TaskStateEnum.PAUSE.getValue());
    private static final QFilter rescanStateFilter = new QFilter("state", "=",
            TaskStateEnum.RESCAN.getValue());
    /**
     * Matches rows whose expirestate is "2". Paired with the processing pool it gives the expire
     * counts, and with overduequalityFilter the overdue quality-check counts.
     */
    private static final QFilter expirestateQFilter = new QFilter("expirestate", "=",
            "2");
    /**
     * notQuaCheckTask and quaCheckTask compare qualitysamplelibrary with the same TaskFilterEnum
     * value, one with equality and one with greater-than. The two task sets therefore never
     * overlap.
     */
    private static final QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
            TaskFilterEnum.NOTQUACHECKTASK);
    private static final QFilter quaCheckTask = new QFilter("qualitysamplelibrary", ">",
            TaskFilterEnum.NOTQUACHECKTASK);
    /**
     * Rows with any autoprocess value other than "0" are left out of the ranking and efficiency
     * figures that use this filter.
     */
    private static final QFilter notAutoProcess = new QFilter("autoprocess", "=",
            "0");
    /**
     * Three quality-check states that, combined with expirestateQFilter, form the overdue quality
     * count. The pendinghandle, pendingreform and pendingrecheck filters below each pick one of
     * these three states alone.
     */
    private static final QFilter overduequalityFilter = new QFilter("state", "in",
            new String[] { TaskStateEnum.CHECKING.getValue(), TaskStateEnum.RECTIFYING.getValue(),
                    TaskStateEnum.REVIEW.getValue() });
    private static final QFilter pendinghandleFilter = new QFilter("state", "=",
            TaskStateEnum.CHECKING.getValue());
    /**
     * The PAUSE_ variants of those three states, counted together under sale_pending.
     */
    private static final QFilter pendingFilter = new QFilter("state", "in",
            new String[] { TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(),
                    TaskStateEnum.PAUSE_REVIEW.getValue() });
    private static final QFilter pendingreformFilter = new QFilter("state", "=",
            TaskStateEnum.RECTIFYING.getValue());
    private static final QFilter pendingrecheckFilter = new QFilter("state", "=",
            TaskStateEnum.REVIEW.getValue());
    private static final QFilter completedqualityFilter = new QFilter("state", "=",
            TaskStateEnum.QUA_CHECK_COMPLETED.getValue());

    /**
     * Holds the parameter row loaded by checkInitCompleted so that calAvgDaily can set its
     * paramvalue to "1" after a full rebuild. It is null when the row does not exist, and that
     * write-back is then skipped.
     */
    private DynamicObject paramObj = null;

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // One clock reading is taken for the whole run, so every calculation shares the same day
        // and month bounds.
        Date nowDate = new Date();
        Date todayStart = null;
        Date todayEnd = null;
        Date monthStart = null;
        try {
            // The true/false flag selects the lower or upper bound. todayStart and todayEnd become
            // the range ends of the time filters below, and monthStart is the same lower bound
            // taken on the month's first day.
            todayStart = DateUtil.getCurDateForm(nowDate, true);
            todayEnd = DateUtil.getCurDateForm(nowDate, false);
            Date firstDay = DateUtil.getFirstDayOfMonth(nowDate);
            monthStart = DateUtil.getCurDateForm(firstDay, true);
        } catch (ParseException e) {
            // A parse failure aborts the run before any stored figure is deleted or rewritten.
            throw new KDException(e, BosErrorCode.systemError);
        }
        // The same calculation runs twice, once over today and once from the month start to
        // today's end; the two runs differ only in the propname keys they save under.
        calTodayOrMonthTask(todayStart, todayEnd, true);
        calTodayOrMonthTask(monthStart, todayEnd, false);
        // Ages are measured back from todayEnd, so a task received earlier today lands in the
        // first bucket.
        calHandleChart(todayEnd);
        calToDoTask();
        // The window covers seven calendar days including today: a run on the 10th covers the 4th
        // through the 10th. This method and calAvgDaily have no catch of their own. An exception
        // here leaves execute, so calMyToDoTask, calMonthlyRanking and calAvgDaily do not run,
        // whereas the other steps log their failures and continue.
        calTaskHandleCountAndEfficiency(DateUtil.addDay(todayStart, -6), todayEnd);
        calMyToDoTask(todayStart, todayEnd, monthStart);
        calMonthlyRanking(monthStart, todayEnd);
        // Runs last; it reads the parameter row through checkInitCompleted before deleting
        // anything.
        calAvgDaily(todayStart, todayEnd);
    }

    /**
     * Counts three figures per (sscid, usergroup) for the window [startDate, endDate]. The first
     * is tasks received and completed in it. The second is open processing tasks received in it
     * plus those received and completed in it. The third is tasks completed in it. isToday chooses
     * the today_ or curmonth_ key prefix.
     */
    private void calTodayOrMonthTask(Date startDate, Date endDate, boolean isToday) {
        // 计算今日或者本月任务数据集 开始
        String fieldSet = "id,sscid,usergroup";
        String entityName = "task_task";
        String algoKey = "IndexDataAutoCalculateTask.calTodayOrMonthTask";
        String completentityName = "task_taskhistory";
        // 基础公共条件
        QFilter receivetimeFilter = QFilter.of("receivetime >= ? and receivetime <= ?",
                new Object[] { startDate, endDate });
        // These locals repeat the static filters of the same names and shadow them within this
        // method.
        QFilter processingFilter = new QFilter("pooltype", "=" ,
                TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
                TaskFilterEnum.NOTQUACHECKTASK);

        QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?",
                new Object[] { startDate, endDate });

        // processDataSet counts still-open processing tasks received in the window, and
        // receiveCompleteDataSet counts history rows both received and completed in it. Both
        // exclude quality-check tasks.
        try (DataSet processDataSet = QueryServiceHelper
                .queryDataSet(algoKey, entityName, fieldSet, new QFilter[] { receivetimeFilter, processingFilter,notQuaCheckTask }, null)
                .select(new String[] { sscId, usergroup }).groupBy(new String[] { sscId, usergroup })
                .count("taskcount").finish();
             DataSet receiveCompleteDataSet = QueryServiceHelper.queryDataSet(algoKey, completentityName, fieldSet,
                     new QFilter[] { receivetimeFilter, completetimeFilter,notQuaCheckTask }, null)
                     .select(new String[] { sscId, usergroup}).groupBy(new String[] { sscId, usergroup })
                     .count("taskcount").finish()) {
            // The union is built from a copy so that receiveCompleteDataSet can still be passed to
            // saveIndexData afterwards as the receive-complete figure.
            try(DataSet receiveCompleteDSCpoy = receiveCompleteDataSet.copy()){
                // Stacks both counts and sums them per group. A group with 3 open tasks and 2
                // received-and-completed ones gets taskcount 5 under the distributed key, and a
                // group present in only one input keeps that input's count.
                try ( DataSet distributedDataSet = processDataSet.union(receiveCompleteDSCpoy)
                        .groupBy(new String[] { sscId, usergroup })
                        .sum("taskcount").finish()) {
                    // Counts every non-quality-check task completed in the window, whenever it was
                    // received.
                    try ( DataSet completetimeDataSet = QueryServiceHelper
                            .queryDataSet(algoKey, completentityName, fieldSet,
                                    new QFilter[] { completetimeFilter,notQuaCheckTask }, null)
                            .select(new String[] { sscId, usergroup })
                            .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish()) {
                        // 保存索引表数据
                        if (isToday) {
                            // Each call deletes all stored rows for its key before inserting, so a
                            // group missing from this run's result loses its old figure.
                            saveIndexData("today_receivecomplete", receiveCompleteDataSet, true);
                            saveIndexData("today_distributed", distributedDataSet, true);
                            saveIndexData("today_complete", completetimeDataSet, true);
                        } else {
                            saveIndexData("curmonth_receivecomplete", receiveCompleteDataSet, true);
                            saveIndexData("curmonth_distributed", distributedDataSet, true);
                            saveIndexData("curmonth_complete", completetimeDataSet, true);
                        }
                        // 计算今日或者本月任务数据集 结束
                    }
                }
            }
        }catch (Exception e){
            // The failure is logged and swallowed so that execute goes on to the next calculation.
            // Keys not yet rewritten keep their previous rows.
            BizLog.log("IndexDataAutoCalculateTask_calTodayandThismonthTask" + e);
        }
    }

    /**
     * Replaces all rows of one propname key: it deletes them, then inserts one object per row with
     * taskcount as propvalue. When isBusiness is true, the object goes to task_indexdata_update
     * with sscid and usergroup. Otherwise it goes to task_saleindexdata_update with the row's
     * personid as user, plus sscid.
     */
    private void saveIndexData(String propName, DataSet dSet, boolean isBusiness) {
        // A null DataSet leaves the existing rows untouched. An empty one clears the key, because
        // the delete runs before iteration.
        if (dSet == null) {
            return;
        }
        String entityName = isBusiness ? "task_indexdata_update" : "task_saleindexdata_update";
        QFilter propNameFil = new QFilter("propname", "=", propName);
        // Deletion is by key alone, across all sscid and usergroup values, so one call refreshes
        // the figure for every group at once.
        DeleteServiceHelper.delete(entityName, new QFilter[] { propNameFil });
        List<DynamicObject> dynObj = new ArrayList<>();
        for (Row row : dSet) {
            Integer taskcount = row.getInteger("taskcount");
            DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            newDynObj.set("propname", propName);
            newDynObj.set("propvalue", taskcount);
            newDynObj.set("updatetime", new Date());
            if (isBusiness) {
                Long sscid = row.getLong(sscId);
                newDynObj.set(sscId, sscid);
                String groupId = row.getString(usergroup);
                newDynObj.set(usergroup, groupId);
            } else {
                // Personal rows need the DataSet to expose a personid column; business rows read
                // sscid and usergroup instead.
                Long user = row.getLong("personid");
                newDynObj.set("user", user);
                Long sscid = row.getLong(sscId);
                newDynObj.set(sscId, sscid);
            }
            dynObj.add(newDynObj);
        }
        // The save is skipped when nothing was built, which leaves the key empty after the delete.
        if (dynObj.size() > 0) {
            SaveServiceHelper.save(dynObj.toArray(new DynamicObject[] {}));
        }
    }

    /**
     * Rebuilds the whole task_indexdata_update_ext entity from the efficiency DataSet, one object
     * per (personid, sscid, usergroup) row with count, amount, wait time and efficiency.
     */
    private void saveIndexDataExt(DataSet dSet) {
        if (dSet == null) {
            return;
        }
        String entityName = "task_indexdata_update_ext";
        // A null filter deletes every row of the entity, not just one key, so the stored
        // efficiency figures are a full snapshot of the latest run.
        DeleteServiceHelper.delete(entityName, null);
        List<DynamicObject> dynObj = new ArrayList<>();
        for (Row row : dSet) {
            Long user = row.getLong("personid");
            Long sscid = row.getLong("sscid");
            String usergroupId = row.getString("usergroup");
            Integer taskcount = row.getInteger("taskcount");
            // Amount is rounded half-up to 2 places, and wait time and efficiency to 3; an
            // efficiency of 5.76923 is stored as 5.769.
            BigDecimal taskamount = row.getBigDecimal("taskamount").setScale(2, RoundingMode.HALF_UP);
            BigDecimal costwaittime = row.getBigDecimal("costwaittime").setScale(3, RoundingMode.HALF_UP);
            BigDecimal taskefficiency = row.getBigDecimal("taskefficiency").setScale(3,
                    RoundingMode.HALF_UP);
            DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            newDynObj.set("user", user);
            newDynObj.set("sscid", sscid);
            newDynObj.set("taskcount", taskcount);
            newDynObj.set("taskamount", taskamount);
            newDynObj.set("costwaittime", costwaittime);
            newDynObj.set("taskefficiency", taskefficiency);
            newDynObj.set("updatetime", new Date());
            newDynObj.set("usergroup", usergroupId);
            dynObj.add(newDynObj);
        }
        if (dynObj.size() > 0) {
            SaveServiceHelper.save(dynObj.toArray(new DynamicObject[] {}));
        }
    }

    /**
     * @Description:图表分析
     * @param date
     */

    private void calHandleChart(Date date) {
        // Ages open processing tasks by receivetime relative to date and counts them per (sscid,
        // usergroup) in seven buckets. Each bucket is split into tasks whose expirestate is "2"
        // (the _ood keys) and all others, all excluding quality-check tasks.
        String fieldSet = "id,sscid,usergroup";
        String entityName = "task_task";
        String algoKey="IndexDataAutoCalculateTask.calHandleChart";
        QFilter processingFilter = new QFilter("pooltype", "=",
                TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter expirestateQFilter = new QFilter("expirestate", "=","2");
        QFilter notexpireQFilter = new QFilter("expirestate", "!=","2");
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
                TaskFilterEnum.NOTQUACHECKTASK);
        // Bucket edges, in days back from date: 3, 7, 10, 15, 20 and 30.
        Date threeDate = DateUtil.addDay(date, -3);
        Date seventhDate = DateUtil.addDay(date, -7);
        Date tenthDate = DateUtil.addDay(date, -10);
        Date fifthDate = DateUtil.addDay(date, -15);
        Date twentyDate = DateUtil.addDay(date, -20);
        Date monthDate = DateUtil.addDay(date, -30);

        // Each range is open at its older end and closed at its newer end, so the buckets touch
        // without overlapping. A task received exactly 3 days before date falls in the 3–7 bucket,
        // as does one received 5 days before.
        QFilter threedayFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[] { threeDate, date });
        QFilter seventhdayFilter = QFilter.of("receivetime > ? and receivetime <= ?",
                new Object[] { seventhDate, threeDate });
        QFilter tenthFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[] { tenthDate, seventhDate });
        QFilter fifthFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[] { fifthDate, tenthDate });
        QFilter twentFilter = QFilter.of("receivetime > ? and receivetime <= ?", new Object[] { twentyDate, fifthDate });
        QFilter monthFilter = QFilter.of("receivetime > ? and receivetime <= ?",
                new Object[] { monthDate, twentyDate });
        // Everything received 30 or more days before date lands here; tasks received after date
        // fall in no bucket.
        QFilter gtmonthFilter = QFilter.of("receivetime <= ? ", new Object[] { monthDate });
        // All fourteen DataSets are opened together and closed together when the block ends,
        // whether saving succeeds or throws.
        try(
                DataSet dataSet0_3 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { threedayFilter, processingFilter,notexpireQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet oodDataSet0_3 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { threedayFilter, processingFilter,expirestateQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet dataSet3_7 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { seventhdayFilter, processingFilter,notexpireQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet oodDataSet3_7 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { seventhdayFilter, processingFilter,expirestateQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet dataSet7_10 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { tenthFilter, processingFilter,notexpireQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet oodDataSet7_10 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { tenthFilter, processingFilter,expirestateQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet dataSet10_15 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { fifthFilter, processingFilter,notexpireQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet oodDataSet10_15 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { fifthFilter, processingFilter,expirestateQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet dataSet15_20 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { twentFilter, processingFilter,notexpireQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet oodDataSet15_20 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { twentFilter, processingFilter,expirestateQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet dataSet20_30 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { monthFilter, processingFilter,notexpireQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet oodDataSet20_30 = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { monthFilter, processingFilter,expirestateQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet dataSet30_xx = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { gtmonthFilter, processingFilter,notexpireQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
                DataSet oodDataSet30_xx = QueryServiceHelper.queryDataSet(algoKey, entityName, fieldSet,
                        new QFilter[] { gtmonthFilter, processingFilter,expirestateQFilter,notQuaCheckTask }, null)
                        .select(new String[] { sscId, usergroup })
                        .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
        ){
            // 保存索引表数据
            saveIndexData("chart_threedays", dataSet0_3, true);
            saveIndexData("chart_threedays_ood", oodDataSet0_3, true);
            saveIndexData("chart_sevendays", dataSet3_7, true);
            saveIndexData("chart_sevendays_ood", oodDataSet3_7, true);
            saveIndexData("chart_tenthdays", dataSet7_10, true);
            saveIndexData("chart_tenthdays_ood", oodDataSet7_10, true);
            saveIndexData("chart_fifthdays", dataSet10_15, true);
            saveIndexData("chart_fifthdays_ood", oodDataSet10_15, true);
            saveIndexData("chart_twentydays", dataSet15_20, true);
            saveIndexData("chart_twentydays_ood", oodDataSet15_20, true);
            saveIndexData("chart_monthdays", dataSet20_30, true);
            saveIndexData("chart_monthdays_ood", oodDataSet20_30, true);
            saveIndexData("chart_monthdaysup", dataSet30_xx, true);
            saveIndexData("chart_monthdaysup_ood", oodDataSet30_xx, true);
        }catch (Exception e){
            // As in the other chart steps, the failure is logged and swallowed so that execute
            // continues.
            BizLog.log("IndexDataAutoCalculateTask_calHandleChart"+e );
        }
    }


    /**
     * Builds the seven-day efficiency snapshot from history rows completed between startDate and
     * endDate that are in the complete pool with ishandled "0". Quality-check tasks and rows whose
     * autoprocess is not "0" are excluded. The snapshot is then written through saveIndexDataExt.
     */
    private void calTaskHandleCountAndEfficiency(Date startDate, Date endDate) {
        QFilter receivetimeFilter = QFilter.of("completetime >= ? and completetime <= ?",
                new Object[] { startDate, endDate });
        QFilter pooltypeFilter = new QFilter("pooltype", "=",
                TaskPoolTypeEnum.COMPLETE.getValue());
        QFilter ishandledFilter = new QFilter("ishandled", "=",
                "0");
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(receivetimeFilter);
        qfList.add(pooltypeFilter);
        qfList.add(ishandledFilter);
        qfList.add(notQuaCheckTask);
        qfList.add(notAutoProcess);
        String entityName = "task_taskhistory";
        String algoKey = "IndexDataAutoCalculateTask.calTaskHandleCountAndEfficiency";
        String selectFields = "personid.id as personid, sscid.id as sscid, usergroup.id as usergroup, pooltype, coefficient,"
                + " costwaittime";
        DataSet ds = getCountAndEfficiencyDataSet(qfList, entityName, algoKey, selectFields);
        // The try-with-resources closes the DataSet once saving finishes or fails; ds and dataSet
        // refer to the same object.
        try (DataSet dataSet = ds) {
            saveIndexDataExt(ds);
        }
    }

    /**
     * Groups the filtered rows per (personid, sscid, usergroup). It derives taskcount, taskamount
     * as the sum of coefficients, costwaittime as the sum of wait times, and taskefficiency as
     * taskamount divided by costwaittime.
     */
    private DataSet getCountAndEfficiencyDataSet(List<QFilter> qfList, String entityName, String algoKey,
                                                 String selectFields) {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, qfList.toArray(new QFilter[0]), null);
        // A coefficient of 0 counts as 1, and a null or zero wait time as 0.02. Example: two tasks
        // with coefficients 0 and 2 and wait times null and 0.5 give taskcount 2, taskamount 1+2 =
        // 3, costwaittime 0.02+0.5 = 0.52 and taskefficiency 3/0.52 ≈ 5.769.
        ds = ds.select(new String[] { "personid", sscId, usergroup,
                "(case when coefficient = 0 then 1 else coefficient end) as coefficient",
                "pooltype",
                "(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime" })
                .groupBy(new String[] { "personid", sscId, usergroup }).count("taskcount")
                .sum("coefficient", "taskamount").sum("costwaittime").finish();
        // Efficiency is computed after grouping, as a ratio of sums rather than an average of
        // per-task ratios.
        ds = ds.select(new String[] { "personid", "sscid", "usergroup",
                "taskcount", "taskamount", "costwaittime",
                "cast(case when taskcount=0 then 0 else taskamount/costwaittime end as decimal) as taskefficiency" });
        return ds;
    }

    /**
     * Counts current task_task rows per (sscid, usergroup) in four buckets, all excluding
     * quality-check tasks. The buckets are all processing tasks, processing tasks whose
     * expirestate is "2", tasks in the TO_BE_DIS pool and tasks in the TO_UPLOAD_IMAGE pool.
     */
    private void calToDoTask() {
        String fieldSet = "id,sscid,usergroup";
        String entityName = "task_task";
        QFilter processingFilter = new QFilter("pooltype", "=",
                TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter todoFilter = new QFilter("pooltype", "=",
                TaskPoolTypeEnum.TO_BE_DIS.getValue());
        QFilter touploadimageFilter = new QFilter("pooltype", "=",
                TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue());
        QFilter expirestateQFilter = new QFilter("expirestate", "=",
                "2");
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
                TaskFilterEnum.NOTQUACHECKTASK);
        // The expire count adds one filter to the processing query, so for each group it never
        // exceeds the processing count.
        try (DataSet processingDataSet = QueryServiceHelper
                .queryDataSet("IndexDataAutoCalculateTask.calToDoTask", entityName, fieldSet,
                        new QFilter[] { processingFilter,notQuaCheckTask }, null)
                .select(new String[] { sscId, usergroup })
                .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
             DataSet expirestateDataSet = QueryServiceHelper
                     .queryDataSet("IndexDataAutoCalculateTask.calToDoTask", entityName, fieldSet,
                             new QFilter[] { processingFilter, expirestateQFilter,notQuaCheckTask }, null)
                     .select(new String[] { sscId, usergroup })
                     .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
             DataSet todoDataSet = QueryServiceHelper
                     .queryDataSet("IndexDataAutoCalculateTask.calToDoTask", entityName, fieldSet,
                             new QFilter[] { todoFilter,notQuaCheckTask }, null)
                     .select(new String[] { sscId, usergroup })
                     .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();
             DataSet touploadimageDataSet = QueryServiceHelper
                     .queryDataSet("IndexDataAutoCalculateTask.calToDoTask", entityName, fieldSet,
                             new QFilter[] { touploadimageFilter,notQuaCheckTask }, null)
                     .groupBy(new String[] { sscId, usergroup }).count("taskcount").finish();) {
            // 保存索引表数据
            saveIndexData("processing", processingDataSet, true);
            saveIndexData("expire", expirestateDataSet, true);
            saveIndexData("tobeassigned", todoDataSet, true);
            saveIndexData("touploadimage", touploadimageDataSet, true);
        } catch (Exception e) {
            BizLog.log("IndexDataAutoCalculateTask_calToDoTask" + e);
        }
    }

    /**
     * Computes per-person counts and saves them to the personal index entity. It works in two
     * batches that are opened and closed in turn, ordinary tasks first and then quality-check
     * tasks.
     */
    private void calMyToDoTask(Date startDate, Date endDate, Date monthStart) {
        // daytimeFilter limits completions to today and monthFilter to the month so far; only the
        // completed-quality count uses the month window.
        QFilter daytimeFilter = QFilter.of("completetime >= ? and completetime <= ?",
                new Object[] { startDate, endDate });
        QFilter monthFilter = QFilter.of("completetime >= ? and completetime <= ?",
                new Object[] { monthStart, endDate });
        try {
            // Ordinary tasks: all open processing tasks per person, those completed today, and
            // open processing tasks in the normal, PAUSE, RESCAN and expirestate "2" groups.
            try (DataSet myProcessDataSet = QueryServiceHelper
                    .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                            new QFilter[] {processingFilter,notQuaCheckTask}, null)
                    .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                            "personid", "sscid" })
                    .count("taskcount").finish();

                 DataSet completeDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_taskhistory", "id,personid,sscid",
                                 new QFilter[] { completFilter, daytimeFilter,notQuaCheckTask }, null)
                         .select(new String[] { "personid", "sscid" })
                         .groupBy(new String[] { "personid", "sscid" }).count("taskcount")
                         .finish();

                 DataSet normalDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { processingFilter, normalStateFilter,notQuaCheckTask }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();

                 DataSet pauseDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { processingFilter, pauseStateFilter,notQuaCheckTask }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();
                 DataSet rescanDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { processingFilter, rescanStateFilter,notQuaCheckTask }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();
                 DataSet expirestateDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { processingFilter, expirestateQFilter,notQuaCheckTask }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish()) {
                saveIndexData("sale_myprocess", myProcessDataSet, false);
                saveIndexData("sale_complet", completeDataSet, false);
                saveIndexData("sale_normal", normalDataSet, false);
                saveIndexData("sale_pause", pauseDataSet, false);
                saveIndexData("sale_rescan", rescanDataSet, false);
                saveIndexData("sale_expirestate", expirestateDataSet, false);
            }

            // Quality-check tasks: open processing ones, and ones in each check state or its
            // paused states. Also those completed this month in QUA_CHECK_COMPLETED, and overdue
            // ones in any of the three check states. Apart from the first, none of these queries
            // filters on pooltype.
            try (DataSet quamyProcessDataSet = QueryServiceHelper
                    .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                            new QFilter[] {processingFilter, quaCheckTask}, null)
                    .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                            "personid", "sscid" })
                    .count("taskcount").finish();
                 DataSet pendinghandleDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { quaCheckTask, pendinghandleFilter }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();

                 DataSet pendingDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { quaCheckTask, pendingFilter }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();
                 DataSet pendingreformDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { quaCheckTask, pendingreformFilter }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();
                 DataSet pendingrecheckDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { quaCheckTask, pendingrecheckFilter }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();
                 DataSet completedqualityDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calMyToDoTask", "task_taskhistory", "id,personid,sscid",
                                 new QFilter[] { quaCheckTask, completedqualityFilter, monthFilter }, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();
                 DataSet overduequalityDataSet = QueryServiceHelper
                         .queryDataSet("IndexDataAutoCalculateTask.calToDoTask", "task_task", "id,personid,sscid",
                                 new QFilter[] { overduequalityFilter, expirestateQFilter, quaCheckTask}, null)
                         .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                 "personid", "sscid" })
                         .count("taskcount").finish();) {
                saveIndexData("sale_quamyprocess", quamyProcessDataSet, false);
                saveIndexData("sale_pendinghandle", pendinghandleDataSet, false);
                saveIndexData("sale_pending", pendingDataSet, false);
                saveIndexData("sale_pendingreform", pendingreformDataSet, false);
                saveIndexData("sale_pendingrecheck", pendingrecheckDataSet, false);
                saveIndexData("sale_completedquality", completedqualityDataSet, false);
                saveIndexData("sale_overduequality", overduequalityDataSet, false);
            }
        } catch (Exception e) {
            // Both batches share this one catch, so a failure in the first batch skips the second
            // entirely.
            BizLog.log("IndexDataAutoCalculateTask_calMyToDoTask"+e );
        }
    }

    /**
     * Ranks people by this month's completions, counted per (personid, sscid) and sorted by
     * taskcount descending before saving. One set is non-quality-check history rows in the
     * complete pool with autoprocess "0"; the other is completed quality-check rows. Objects are
     * therefore built and saved in ranking order.
     */
    private void calMonthlyRanking(Date startDate, Date endDate) {
        QFilter monthtimeFilter = QFilter.of("completetime >= ? and completetime <= ?",
                new Object[] { startDate, endDate });
        try ( DataSet dataSet = QueryServiceHelper
                .queryDataSet("IndexDataAutoCalculateTask.calMonthlyRanking", "task_taskhistory", "id,personid,sscid",
                        new QFilter[] { completFilter, monthtimeFilter, notAutoProcess, notQuaCheckTask }, null)
                .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                        "personid", "sscid" })
                .count("taskcount").finish().orderBy(new String[] { "taskcount desc" });
                DataSet quaDataSet = QueryServiceHelper
                        .queryDataSet("IndexDataAutoCalculateTask.calMonthlyRanking", "task_taskhistory", "id,personid,sscid",
                                new QFilter[] {quaCheckTask,completedqualityFilter, monthtimeFilter }, null)
                        .select(new String[] { "personid", "sscid" }).groupBy(new String[] {
                                "personid", "sscid" })
                        .count("taskcount").finish().orderBy(new String[] { "taskcount desc" });) {
            // 保存索引表数据
            saveIndexData("sale_ranking", dataSet, false);
            saveIndexData("sale_ranking_quality", quaDataSet, false);
        }catch (Exception e){
            BizLog.log("IndexDataAutoCalculateTask_calMonthlyRanking" + e);
        }

    }

    /**
     * Reads the isCalAvgPerDay row of task_paramcontrol into paramObj. It returns false only when
     * paramvalue is exactly "0"; a missing row (logged as an error), an empty value or any other
     * value returns true.
     */
    private boolean checkInitCompleted() {
        boolean isInitCompleted = true;
        String entityName = "task_paramcontrol";
        String selectProp = "paramname,paramvalue";
        QFilter nameFilter = new QFilter("paramname", "=",
                "isCalAvgPerDay");
        paramObj = BusinessDataServiceHelper.loadSingle(entityName, selectProp, new QFilter[] { nameFilter });
        // With the row missing, calAvgDaily takes the today-only path and has nothing to write
        // back.
        if (paramObj == null) {
            log.error("共享系统控制参数isCalAvgPerDay丢失，请尽快处理。");
            return isInitCompleted;
        }
        String isInitDisRule = paramObj.getString("paramvalue");
        if (StringUtils.isNotEmpty(isInitDisRule)) {
            if ("0".equals(isInitDisRule)) {
                isInitCompleted = false;
            }
        }
        return isInitCompleted;
    }

    /**
     * Maintains per-day completion counts in task_saleindex_avgdaily for each (person, sscid,
     * isquality). Normally it recounts only today's completions and replaces today's rows. When
     * the parameter reads "0", it rebuilds every day from the full history and then sets the
     * parameter to "1", so later runs take the normal path.
     */
    private void calAvgDaily(Date startDate, Date endDate) {
        boolean isCompleted = checkInitCompleted();
        String algoKey = "IndexDataAutoCalculateTask.calAvgPerDay";
        List<DynamicObject> dynObjs = new ArrayList<>();
        DataSet resultSet = null;
        DataSet sourceSet = null;
        if (isCompleted) {
            sourceSet = getTodayTaskDataSet(startDate, endDate, algoKey);
            // The source has one row per (personid, sscid, isquality, expire), and in each row one
            // of normalnum and expirenum is 0. Summing merges the two expire rows: 4 tasks with
            // expire "0" and 1 with "1" give rows (4, 0) and (0, 1), merged to normalnum 4 and
            // expirenum 1.
            resultSet = sourceSet.groupBy(new String[] {"personid", "sscid", "isquality" })
                    .sum("normalnum").sum("expirenum").finish();
            // Only rows dated startDate are removed, which matches the date every new row gets
            // below. Earlier days stay as they are, and a second run on the same day replaces the
            // first one's rows.
            DeleteServiceHelper.delete("task_saleindex_avgdaily",
                    new QFilter[] { new QFilter("date", "=", startDate) });
        } else {
            sourceSet = getAllTaskDataSet(algoKey);
            resultSet = sourceSet.groupBy(new String[] { "date", "personid", "sscid", "isquality" })
                    .sum("normalnum").sum("expirenum").finish();
            // The full rebuild clears the whole entity before re-inserting all days.
            DeleteServiceHelper.delete("task_saleindex_avgdaily", null);
        }
        // Any early return here happens after the old rows have already been deleted.
        if (resultSet == null) {
            return;
        }
        Iterator<Row> it = resultSet.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            // The normal path has no date column, so every row takes today's start; the rebuild
            // reads each row's own date.
            Date date = isCompleted ? startDate : row.getDate("date");
            Long personid = row.getLong("personid");
            // isquality is stored as the string form of the 0/1 flag.
            int isquality = row.getInteger("isquality");
            int normalnum = row.getInteger("normalnum");
            int expirenum = row.getInteger("expirenum");
            Long sscid = row.getLong("sscid");
            DynamicObject avgperday = BusinessDataServiceHelper.newDynamicObject("task_saleindex_avgdaily");
            avgperday.set("user", personid);
            avgperday.set("sscid", sscid);
            avgperday.set("isquality", String.valueOf(isquality));
            avgperday.set("normalnum", normalnum);
            avgperday.set("expirenum", expirenum);
            avgperday.set("date", date);
            dynObjs.add(avgperday);
            // Objects are saved in batches: the list is flushed each time it reaches 1000 and the
            // remainder after the loop, so 2500 rows are saved as 1000, 1000 and 500.
            if (dynObjs.size() % 1000 == 0) {
                SaveServiceHelper.save(dynObjs.toArray(new DynamicObject[dynObjs.size()]));
                dynObjs.clear();
            }
        }
        if (dynObjs.size() > 0) {
            SaveServiceHelper.save(dynObjs.toArray(new DynamicObject[dynObjs.size()]));
        }
        // The parameter flips only after all rows are saved. An exception earlier leaves it at
        // "0", and the next run rebuilds again.
        if ((!isCompleted) && (this.paramObj != null)) {
            this.paramObj.set("paramvalue", "1");
            SaveServiceHelper.save(new DynamicObject[] { this.paramObj });
        }
        // The grouped result is closed first, then its source.
        resultSet.close();
        sourceSet.close();
    }

    /**
     * Reads every history row, with no filter, ordered by completetime, and shapes each into
     * (date, personid, sscid, isquality, expire). isquality is 1 when qualitysamplelibrary is
     * above 0, and expire is "1" when expirestate is "2". date is built from the year, month and
     * day of completetime, which drops the time of day.
     */
    private static DataSet getAllTaskDataSet(String algoKey) {
        DataSet allTaskSet = QueryServiceHelper.queryDataSet(algoKey, "task_taskhistory",
                "id,personid,qualitysamplelibrary,expirestate,completetime as ct, sscid", null, "completetime asc");
        allTaskSet = allTaskSet.select(
                new String[] { "id", "personid", "sscid",
                        "cast(case when qualitysamplelibrary>0 then 1 else 0 end as integer) as isquality",
                        "cast(case when expirestate='2' then '1' else '0' end as String) as expire",
                        "date(year(ct),month(ct),day(ct)) as date" });
        // Counting per date and flag combination, then moving tasknum into normalnum or expirenum
        // by the expire flag, gives up to two rows per (date, personid, sscid, isquality) for
        // calAvgDaily to sum.
        allTaskSet = allTaskSet.groupBy(new String[] { "date", "personid", "sscid", "isquality", "expire" })
                .count("tasknum").finish();
        allTaskSet = allTaskSet
                .select(new String[] { "date", "personid", "sscid", "isquality",
                        "cast(case when expire='0' then tasknum else 0 end as integer) as normalnum",
                        "cast(case when expire='1' then tasknum else 0 end as integer) as expirenum" });
        return allTaskSet;
    }

    /**
     * Same shaping as getAllTaskDataSet, but limited to completions between startDate and endDate
     * and without a date column, since calAvgDaily stamps every row with startDate.
     */
    private DataSet getTodayTaskDataSet(Date startDate, Date endDate, String algoKey) {
        QFilter completeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[] { startDate, endDate });
        DataSet todayTaskSet = QueryServiceHelper.queryDataSet(algoKey, "task_taskhistory",
                "id,personid,qualitysamplelibrary,expirestate,sscid", new QFilter[] { completeFilter }, null);
        todayTaskSet = todayTaskSet.select(new String[] { "id", "personid", "sscid",
                "cast(case when qualitysamplelibrary>0 then 1 else 0 end as integer) as isquality",
                "cast(case when expirestate='2' then '1' else '0' end as String) as expire" });

        todayTaskSet = todayTaskSet.groupBy(new String[] { "personid", "sscid", "isquality", "expire" }).count("tasknum").finish();
        todayTaskSet = todayTaskSet.select(new String[] { "personid", "sscid", "isquality",
                "cast(case when expire='0' then tasknum else 0 end as integer) as normalnum",
                "cast(case when expire='1' then tasknum else 0 end as integer) as expirenum" });
        return todayTaskSet;

    }

}
