/*
 * Picks finished tasks from the task history table as quality-check samples for one scheme and
 * returns how many quality tasks were created. executeQualityCheckTask checks the scheme's
 * required fields and builds one shared filter through getPreTaskFilter. That filter uses
 * getExtractedTaskByOtherSchemes to leave out source tasks already sampled. The method then either
 * caps a fixed count at the number of matching rows, or groups matches by bill type and task type
 * and takes a percentage of each group. createQualityCheckTask loads the chosen rows in pages,
 * highest predictvalue first, and hands each page to QualityCheckSchemeUtil.
 */
package kd.ssc.task.common.smartscheme;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.util.TaskDateUtil;

/**
 * 从历史任务中提取质检任务
 *
 */
public class SmartQualitySchemeCheck {

    private static Log log = LogFactory.getLog(SmartQualitySchemeCheck.class);

    /**
     * 查询的实体中要查出的字段，用于生成质检任务
     *
     */
    private static final String selectEntityFields = "id,billid,billnumber,sysbillid,bizdata_tag,subject,billtype,orgid,sscid,tasktypeid,innermsg,apprevalmessage,tasklevelid,imageok,flagmsg,imageuploadtime,coefficient,multistate,resttime,level,extenderp,source,auditor," +
            "assignid,procinstid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,costwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,unpassreasondesc,iscalculated,qualityresult,creator,personid," +
            "autoprocess,sourcetaskid,predictvalue,predictlevel,billlongid,billinfoentry.costdept,billinfoentry.expenseitem,billinfoentry.expenseamount,billinfoentry.supplier";

    /**
     * 分页执行大小
     */
    private static final int RUNPAGESIZE = 5000;

    private static Random rand;

    static {
        try {
            // Tries the non-blocking native generator first; a platform without that algorithm
            // throws NoSuchAlgorithmException and falls back to a default SecureRandom.
            rand = SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            rand = new SecureRandom();
        }
    }

    /**
     * 按质检方案执行智能质检抽检
     *
     * @param checkScheme
     * @param entities
     * @return int 生成质检任务的数量
     */
    public static int executeQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities) {
        // Logs the scheme's primary key and the start time as epoch milliseconds.
        log.info(String.format("智能质检抽检开始，质检方案【%s】，执行时间：%s", checkScheme.getPkValue(), new Date().getTime()));
        int executeSum = 0;

        //检验参数
        Object taskBill = checkScheme.get("taskbill");
        Object taskType = checkScheme.get("tasktype");
        Object selectedOrg = checkScheme.get("selectedorg");
        // getPreTaskFilter calls stream() on these three values, so a missing one would fail
        // there; returning 0 instead means no sampling happens.
        if (taskBill == null || taskType == null || selectedOrg == null) {
            return executeSum;
        }

        // Built once and reused both for counting and for loading, so the count and the loaded
        // rows follow the same conditions.
        QFilter filterPreTask = getPreTaskFilter(checkScheme);

        // Values other than 0 and 1 match neither branch, so the method returns 0.
        int samplingMethod = checkScheme.getInt("samplingmethod"); //抽检方式： 0：比例抽检  1：数量抽检

        ORM orm = ORM.create();
        if (1 == samplingMethod) { //数量抽检
            int sampleSize = checkScheme.getInt("samplesize"); //抽检数量
            int taskCount = orm.queryDataSet("executeQualityCheckTask.getCount", "task_taskhistory", "id", filterPreTask.toArray()).count("id", false);
            // Caps the request at what exists, e.g. samplesize 200 with 150 matching tasks asks
            // for 150.
            sampleSize = (sampleSize > taskCount) ? taskCount : sampleSize;
            executeSum = createQualityCheckTask(checkScheme, entities, filterPreTask, orm, sampleSize);
        } else if (0 == samplingMethod) { //比例抽检
            // 按比例抽取：对所有抽检范围内的符合条件的任务，按照选择的单据类型和处理类型分组即：获取各自分组的数据之后，使用比例进行抽取；
            try (DataSet groupDS = orm.queryDataSet("executeQualityCheckTask.getCount", "task_taskhistory", "billtype,tasktypeid", filterPreTask.toArray(), null).groupBy(new String[]{"billtype", "tasktypeid"}).count("num").finish()) {
                // Each row is one distinct bill type and task type pair, with its match count in
                // "num".
                for (Row groupRow : groupDS) {
                    Object bilTypeId = groupRow.get("billtype");
                    Object taskTypeId = groupRow.get("tasktypeid");
                    //获取每个单据类型、处理类型对应的符合条件的任务数据集
                    QFilter filter = new QFilter("billtype", QCP.equals, bilTypeId).and(new QFilter("tasktypeid", QCP.equals, taskTypeId));
                    // Narrows the shared conditions to this group's bill type and task type, so
                    // the percentage applies within the group.
                    filter.and(filterPreTask);
                    //计算需要抽取的任务数量
                    int percentage = checkScheme.getInt("percentage"); //抽检比例：0-100 之间
                    // Integer division truncates: 37 tasks at 10% gives 370/100 = 3, and 9 tasks
                    // at 10% gives 0, which createQualityCheckTask skips without querying.
                    int count = groupRow.getInteger("num") * percentage / 100;
                    //生成此分组下的质检任务
                    executeSum += createQualityCheckTask(checkScheme, entities, filter, orm, count);
                }
            }
        }
        return executeSum;
    }


    /**
     * 生成质检任务
     *
     * @param checkScheme
     * @param entities
     * @param filterPreTask
     * @param orm
     * @param needCount    需要抽取多少质检任务
     * @return int 生成质检任务的数量
     */
    private static int createQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities, QFilter filterPreTask, ORM orm, int needCount) {
        // A zero or negative request returns at once, so no query is run for empty groups.
        if (needCount <= 0) return 0;
        int pageNum = 0, start = 0, executeSum = 0, temp = 0;
        // The first page starts at offset 0 and holds at most 5000 rows; sorting by predictvalue
        // descending means the highest predicted values are sampled first.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_taskhistory", selectEntityFields, new QFilter[]{filterPreTask}, "predictvalue desc", start, (needCount > RUNPAGESIZE ? RUNPAGESIZE : needCount));
        // Stops early when a page comes back empty, even if needCount is not used up.
        while (tasks != null && tasks.length > 0) {
            //生成质检任务
            executeSum += QualityCheckSchemeUtil.createQualityCheckTask(entities, checkScheme, tasks);
            //处理分单任务
            QualityCheckSchemeUtil.handleDispatcherTask(checkScheme, entities);
            //按固定大小循环抽取任务
            //计算剩余需要抽取的任务数量
            needCount = needCount - RUNPAGESIZE;
            // needCount always drops by a full page size, whatever the page returned. With 12000
            // requested, pages of 5000, 5000 and 2000 load at offsets 0, 5000 and 10000, then
            // needCount reaches -3000 and the loop ends.
            if (needCount <= 0) {
                break;
            }
            //继续查询任务
            temp = (needCount > RUNPAGESIZE ? RUNPAGESIZE : needCount);

            pageNum++;
            // The offset advances by whole pages, so it matches the page sizes used above.
            start = RUNPAGESIZE * pageNum;
            tasks = BusinessDataServiceHelper.load("task_taskhistory", selectEntityFields, filterPreTask.toArray(), "predictvalue desc", start, temp);
        }
        return executeSum;
    }

    /**
     * 从任务表中获取可以进行质检的任务
     *
     * @param checkScheme
     * @return
     */
    private static QFilter getPreTaskFilter(DynamicObject checkScheme) {
        //共享中心
        Object sscId = checkScheme.getDynamicObject("ssccenter").getPkValue();
        Object taskBill = checkScheme.get("taskbill");
        Object taskType = checkScheme.get("tasktype");
        //有效组织
        List<Object> selectedOrgs = ((DynamicObjectCollection) checkScheme.get("selectedorg")).stream().map(org -> org.get("fbasedataid_id")).collect(Collectors.toList());
        // 按指定时间范围抽取：对指定时间范围内的符合条件的任务
        String timeRangeType = checkScheme.getString("timeframe");
        Date startDate = checkScheme.getDate("startdate");
        Date endDate = checkScheme.getDate("enddate");
        // Turns the time-range choice and dates into a map with startdate and enddate entries; a
        // null or empty map adds no time condition further down.
        Map times = TaskDateUtil.getQueryTimeParams(timeRangeType, startDate, endDate);

        // 是否自动处理
        String isAutoProcess = checkScheme.getString("isautoprocess");

        //重复抽取
        boolean isRepeatSample = checkScheme.getBoolean("isrepeatsample");

        QFilter filter = new QFilter("pooltype", QCP.equals, "2");

        //只获取非质检样本库的任务
        filter.and(new QFilter("qualitysamplelibrary", QCP.equals, 0));

        //任务状态
        String taskState = checkScheme.getString("taskstatus");
        // The scheme's status setting is turned into the list of task state values allowed.
        List<String> taskStateList = QualityCheckSchemeUtil.getQualityCheckStatus(taskState);
        filter.and(new QFilter("state", QCP.in, taskStateList));

        filter.and(new QFilter("orgid", QCP.in, selectedOrgs));

        filter.and(new QFilter("sscid", QCP.equals, sscId));
        DynamicObjectCollection taskBills = (DynamicObjectCollection) taskBill;
        DynamicObjectCollection taskTypes = (DynamicObjectCollection) taskType;
        List<Object> taskBillIds = taskBills.stream().map(item -> item.get("fbasedataid_id")).collect(Collectors.toList());
        List<Object> taskTypeIds = taskTypes.stream().map(item -> item.get("fbasedataid_id")).collect(Collectors.toList());
        filter.and(new QFilter("billtype", QCP.in, taskBillIds));
        filter.and(new QFilter("tasktypeid", QCP.in, taskTypeIds));

        // 添加自动处理的筛选条件
        if ("0".equals(isAutoProcess) || "1".equals(isAutoProcess)) {
            filter.and(new QFilter("autoprocess", QCP.equals, isAutoProcess));
        }

        //排除已被质检样本库抽取过的任务；允许重复抽取时只排除本方案抽取过的任务
        Object pkValue = checkScheme.getPkValue();
        // With repeat sampling on, only this scheme's sample libraries exclude tasks; otherwise
        // null is passed and the libraries of every scheme are searched.
        Set<Object> extractedTaskIds = getExtractedTaskByOtherSchemes(isRepeatSample ? pkValue : null, sscId);
        // An empty set adds no not_in condition.
        if (extractedTaskIds != null && extractedTaskIds.size() > 0) {
            QFilter filterExistHistoryTaskId = new QFilter("id", QCP.not_in, extractedTaskIds);
            filter.and(filterExistHistoryTaskId);
        }

        if (times != null && !times.isEmpty()) {
            //任务完成时间要在日期范围内
            QFilter filterCompleteTimeBegin = QFilter.of("completetime >= ? AND completetime <= ?",
                    times.get("startdate"),
                    times.get("enddate"));
            filter.and(filterCompleteTimeBegin);
        }
        return filter;
    }

    /**
     * 获取质检样本库中已抽取的任务（源任务ID）
     * checkSchemeId 为空时查询全部质检样本库，否则只查询该方案的质检样本库
     *
     * @return Set 已抽取的源任务ID
     */
    private static Set<Object> getExtractedTaskByOtherSchemes(Object checkSchemeId, Object sscId) {
        // Starts empty so the caller receives an empty set, not null, when no libraries match.
        Set<Object> extractedTaskIds = new HashSet<>(16);
        // Null filters make the key query cover every sample library.
        QFilter[] filters = checkSchemeId != null ? new QFilter("checkscheme", QCP.equals, checkSchemeId).toArray() : null;
        List<Object> sampleLibraries = QueryServiceHelper.queryPrimaryKeys("task_qualitysamplelibrary", filters, null, -1);
        if (sampleLibraries != null && !sampleLibraries.isEmpty()) {
            //获取此质检样本库中抽取到的质检任务
            QFilter filter = new QFilter("qualitysamplelibrary", QCP.in, sampleLibraries);
            // 真实任务
            DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "id,sourcetaskid", new QFilter[]{filter});
            // Replaces the empty starting set with the source task ids of live tasks linked to
            // these libraries.
            extractedTaskIds = tasks.stream().map(task -> task.get("sourcetaskid")).collect(Collectors.toSet());

            // 需要考虑到已经处理完成的任务 之前的质检任务
            DynamicObjectCollection historyTasks = QueryServiceHelper.query("task_taskhistory", "id,sourcetaskid", new QFilter[]{filter});
            // Adds the source ids of quality tasks already completed and moved to history, so
            // those sources stay excluded too; an id found in both tables is kept only once by the
            // set.
            extractedTaskIds.addAll(historyTasks.stream().map(task -> task.get("sourcetaskid")).collect(Collectors.toSet()));
        }

        return extractedTaskIds;
    }

}
