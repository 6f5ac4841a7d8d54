/*
 * Builds per-day workflow wait-time statistics and reads them back in aggregated form.
 * statisticsWfTime gets a date range from getDate and loads task history and workflow task rows
 * whose completetime falls inside it. It inner-joins them on history id, groups them and stores
 * the sum, max and count of costwaittime per group through saveTaskStatics. If rows already exist
 * for the range, clearTaskStatics and saveTaskStatics run together in a new transaction.
 * getStaticsByNode and getStaticsByUser query the stored rows by their date field, regroup them
 * more coarsely and convert the durations to milliseconds.
 */
package kd.ssc.task.service.wf.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.formplugin.pojo.DateRange;
import kd.ssc.task.service.wf.TaskWfTimeService;
import kd.ssc.task.util.DateUtil;

public class TaskWfTimeServiceImpl implements TaskWfTimeService {

    private static final Log log = LogFactory.getLog(TaskWfTimeServiceImpl.class);

    private static final String TASK_HIS = "task_taskhistory";
    private static final String TASK_WF = "task_wftask";
    private static final String TASK_WF_STATICS = "task_wftimestatistics";

    /**
     * Columns read from task history; costwaittime is the only measure, and the rest become join
     * or grouping keys.
     */
    private static final String TASK_FIELDS = "id, tasktypeid, billtype, orgid, sscid, personid, costwaittime";
    private static final String TASK_WF_FIELDS = "id, processdefinitionid, taskdefinitionkey, processinstanceid, taskhistoryid, assignid";
    /**
     * The aliases give the uppercase names that the STATICS_*_GROUPBY arrays and the row reads in
     * both getStatics methods rely on, so renaming one means changing all three.
     */
    private static final String TASK_WF_STATICS_FIELDS = "id, processdefinitionid as PROCDEFID, taskdefinitionkey as PROCDEFKEY, tasktypeid.id as NODEID, tasktypeid.name as NODENAME, personid as USERID, count, timesum, timemax";

    /**
     * Left-side columns kept by the join; every grouping column except the two process fields must
     * come from here.
     */
    private static final String[] TASK_JOIN = new String[]{
            "id", "tasktypeid", "billtype", "orgid", "sscid", "personid", "costwaittime"
    };

    /**
     * Right-side columns kept by the join; processdefinitionid and taskdefinitionkey feed the
     * grouping, and the others are carried but never read afterwards.
     */
    private static final String[] TASK_WF_JOIN = new String[]{
            "processdefinitionid", "taskdefinitionkey", "processinstanceid", "taskhistoryid", "assignid"
    };

    /**
     * Each distinct combination of these values becomes exactly one saved statistics row.
     */
    private static final String[] TASK_WF_GROUPBY = new String[]{
            "processdefinitionid", "taskdefinitionkey", "tasktypeid", "billtype", "orgid", "sscid", "personid"
    };

    /**
     * Drops user, bill type, org and ssc distinctions, so stored rows differing only in those
     * merge into one node row.
     */
    private static final String[] STATICS_NODE_GROUPBY = new String[]{
            "PROCDEFID", "PROCDEFKEY", "NODEID", "NODENAME"
    };

    /**
     * Same as the node grouping plus USERID (the stored personid), giving one row per node and
     * person.
     */
    private static final String[] STATICS_USER_GROUPBY = new String[]{
            "PROCDEFID", "PROCDEFKEY", "NODEID", "NODENAME", "USERID"
    };


    /**
     * Rebuilds the statistics for the range derived from params. If either query returns no rows,
     * nothing is deleted or saved and earlier statistics for the range stay as they were.
     */
    @Override
    public void statisticsWfTime(Map<String, Date> params) {
        DateRange dateRange = getDate(params);
        // 1、加载时间段内的工作历史
        QFilter[] filters = new QFilter[]{
                new QFilter("completetime", ">=", dateRange.getStartDate()),
                new QFilter("completetime", "<=", dateRange.getEndDate())
        };
        // Both queries reuse the same completetime filters, so history and workflow task rows are
        // selected independently by their own completion time before the join.
        try (DataSet taskHis = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_HIS, TASK_FIELDS, filters, null)) {

            // 2、加载时间段内的流程任务
            try (DataSet taskWf = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                    TASK_WF, TASK_WF_FIELDS, filters, null)) {
                // isEmpty is checked before the join, so an empty side short-circuits without
                // building the joined DataSet.
                if (!taskHis.isEmpty() && !taskWf.isEmpty()) {

                    // 3、关联加载信息
                    try (DataSet taskAndWf = taskHis.join(taskWf, JoinType.INNER)
                            .select(TASK_JOIN, TASK_WF_JOIN)
                            .on("id", "taskhistoryid")
                            .finish()) {

                        // 4、按分组条件汇总
                        try (DataSet taskStatics = taskAndWf.groupBy(TASK_WF_GROUPBY)
                                .sum("costwaittime", "timesum")
                                .max("costwaittime", "timemax")
                                .count("count")
                                .finish()) {

                            // 5、判断是否存在统计信息
                            if (existTaskStatics(dateRange)) {

                                // TODO 确认是否整表清空
                                log.info("时长统计表中已存在数据，将删除重新统计");
                                // 如果存在，删除统计时间段的统计记录
                                try (TXHandle txHandle = TX.requiresNew("ssc_task_taskWf")) {
                                    // Delete and save share the new transaction, so on any
                                    // Throwable the rollback brings back the deleted rows instead
                                    // of leaving the range empty; the error is only logged here,
                                    // not passed to the caller.
                                    try {
                                        clearTaskStatics(dateRange);
                                        saveTaskStatics(taskStatics, dateRange);
                                    } catch (Throwable t) {
                                        log.error("时长统计事务执行异常，将回滚");
                                        txHandle.markRollback();
                                    }
                                }
                            } else {
                                // 6、存储信息
                                saveTaskStatics(taskStatics, dateRange);
                            }

                        }
                    }
                } else {
                    // Reached when either query has no rows for the range.
                    log.info("时长统计事务执行异常，查询数据为空！");
                }
            }
        }
    }

    /**
     * Returns one map per process definition and node, with totals over every stored row dated
     * within begin..end inclusive.
     */
    @Override
    public List<Map<String, Object>> getStaticsByNode(Date begin, Date end) {
        log.info("共享时长统计表按节点查询, begin：{}, end: {}", begin, end);

        List<Map<String, Object>> result = new LinkedList<>();

        // A missing bound yields an empty list rather than an unbounded query.
        if (begin == null || end == null) {
            log.info("共享时长统计表按节点查询, 传入参数有空值！");
            return result;
        }

        // 1、查询时间段内的统计数据
        QFilter[] filters = new QFilter[]{
                new QFilter("date", ">=", begin),
                new QFilter("date", "<=", end)
        };
        try (DataSet taskStatics = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_WF_STATICS, TASK_WF_STATICS_FIELDS, filters, null)) {

            if (null == taskStatics) {
                log.info("共享时长统计表按节点查询, 统计数据为空！");
                return result;
            }

            // 2、按节点统计信息
            try (DataSet staticsData = taskStatics.groupBy(STATICS_NODE_GROUPBY)
                    .sum("timesum", "SUMDURATION")
                    .sum("count", "INSTANCECOUNT")
                    .max("timemax", "MAXDURATION")
                    .finish()) {

                // 3、拼装输出
                result = new LinkedList<>();
                // Each grouped row becomes one map; the field names used here must match the
                // aliases in TASK_WF_STATICS_FIELDS.
                for (Row row : staticsData) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("PROCDEFID", row.getLong("PROCDEFID"));
                    // The output key NODEID holds the task definition key (PROCDEFKEY), not the
                    // NODEID column, which only serves as a grouping key.
                    data.put("NODEID", row.getString("PROCDEFKEY"));
                    data.put("NODENAME", row.getString("NODENAME"));
                    // INSTANCECOUNT is the sum of the stored per-group counts, e.g. stored rows
                    // with counts 3 and 4 give 7.
                    data.put("INSTANCECOUNT", row.getInteger("INSTANCECOUNT"));
                    // Stored durations are multiplied by 3,600,000, treating them as hours and
                    // returning milliseconds: 1.5 becomes 5,400,000. The product is rounded half
                    // up to whole milliseconds, and longValueExact throws ArithmeticException if it
                    // exceeds the long range; for example, 0.0000001 becomes 0.36, rounded to 0.
                    BigDecimal sum = row.getBigDecimal("SUMDURATION")
                            .multiply(new BigDecimal(60*60)).multiply(new BigDecimal(1000));
                    BigDecimal max = row.getBigDecimal("MAXDURATION")
                            .multiply(new BigDecimal(60*60)).multiply(new BigDecimal(1000));
                    data.put("SUMDURATION", sum.setScale(0, RoundingMode.HALF_UP).longValueExact());
                    data.put("MAXDURATION", max.setScale(0, RoundingMode.HALF_UP).longValueExact());
                    result.add(data);
                }

                log.info("共享时长统计表按节点查询, 统计结果：{}", result);
                return result;
            }
        }
    }

    /**
     * Like getStaticsByNode, but also splits the totals by USERID, so one node can produce several
     * maps.
     */
    @Override
    public List<Map<String, Object>> getStaticsByUser(Date begin, Date end) {
        log.info("共享时长统计表按人员查询, begin：{}, end: {}", begin, end);

        List<Map<String, Object>> result = new LinkedList<>();

        if (begin == null || end == null) {
            log.info("共享时长统计表按节点查询, 传入参数有空值！");
            return result;
        }

        // 1、查询时间段内的统计数据
        QFilter[] filters = new QFilter[]{
                new QFilter("date", ">=", begin),
                new QFilter("date", "<=", end)
        };
        try (DataSet taskStatics = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_WF_STATICS, TASK_WF_STATICS_FIELDS, filters, null)) {

            if (null == taskStatics) {
                log.info("共享时长统计表按人员查询, 统计数据为空！");
                return result;
            }

            // 2、按人员分组统计
            try (DataSet staticsData = taskStatics.groupBy(STATICS_USER_GROUPBY)
                    .sum("timesum", "SUMDURATION")
                    .sum("count", "INSTANCECOUNT")
                    .max("timemax", "MAXDURATION")
                    .finish()) {

                // 3、拼装结果
                result = new LinkedList<>();
                for (Row row : staticsData) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("PROCDEFID", row.getLong("PROCDEFID"));
                    data.put("NODEID", row.getString("PROCDEFKEY"));
                    data.put("NODENAME", row.getString("NODENAME"));
                    // USERID is the personid stored by saveTaskStatics.
                    data.put("USERID", row.getLong("USERID"));
                    data.put("INSTANCECOUNT", row.getInteger("INSTANCECOUNT"));
                    // Same hours-to-milliseconds conversion and rounding rule as the by-node
                    // query.
                    BigDecimal sum = row.getBigDecimal("SUMDURATION")
                            .multiply(new BigDecimal(60*60)).multiply(new BigDecimal(1000));
                    BigDecimal max = row.getBigDecimal("MAXDURATION")
                            .multiply(new BigDecimal(60*60)).multiply(new BigDecimal(1000));
                    data.put("SUMDURATION", sum.setScale(0, RoundingMode.HALF_UP).longValueExact());
                    data.put("MAXDURATION", max.setScale(0, RoundingMode.HALF_UP).longValueExact());
                    result.add(data);
                }

                log.info("共享时长统计表按人员查询, 统计结果：{}", result);
                return result;
            }
        }
    }

    /**
     * Deletes every statistics row whose date lies in the range, using the same bounds as
     * existTaskStatics.
     */
    private void clearTaskStatics(DateRange dateRange) {
        QFilter[] filters = new QFilter[]{
                new QFilter("date", ">=", dateRange.getStartDate()),
                new QFilter("date", "<=", dateRange.getEndDate())
        };
        DeleteServiceHelper.delete(TASK_WF_STATICS, filters);
    }

    /**
     * Turns each grouped row into one statistics entity and saves them all in a single batch call.
     * The date is always the range start, so a later query whose range includes that start finds
     * these rows.
     */
    private void saveTaskStatics(DataSet taskStatics, DateRange dateRange) {
        List<DynamicObject> staticsList = new LinkedList<>();
        for (Row row : taskStatics) {
            DynamicObject staticsEntity = BusinessDataServiceHelper.newDynamicObject(TASK_WF_STATICS);
            staticsEntity.set("processdefinitionid", row.getLong("processdefinitionid"));
            staticsEntity.set("taskdefinitionkey", row.getString("taskdefinitionkey"));
            staticsEntity.set("tasktypeid", row.getLong("tasktypeid"));
            staticsEntity.set("date", dateRange.getStartDate());
            staticsEntity.set("count", row.getInteger("count"));
            // timesum and timemax are read as doubles from the aggregated costwaittime values and
            // later reread as BigDecimal by the getStatics methods.
            staticsEntity.set("timesum", row.getDouble("timesum"));
            staticsEntity.set("timemax", row.getDouble("timemax"));
            staticsEntity.set("billtype", row.getLong("billtype"));
            staticsEntity.set("orgid", row.getLong("orgid"));
            staticsEntity.set("sscid", row.getLong("sscid"));
            staticsEntity.set("personid", row.getLong("personid"));
            staticsList.add(staticsEntity);
        }

        // An empty DataSet leads to a save with a zero-length array.
        SaveServiceHelper.save(staticsList.toArray(new DynamicObject[0]));
    }

    /**
     * Only the id column is fetched, since the check needs just whether any row matches.
     */
    private boolean existTaskStatics(DateRange dateRange) {
        QFilter[] filters = new QFilter[]{
                new QFilter("date", ">=", dateRange.getStartDate()),
                new QFilter("date", "<=", dateRange.getEndDate())
        };
        try (DataSet taskStatics = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query",
                TASK_WF_STATICS, "id", filters, null)) {
            return !taskStatics.isEmpty();
        }
    }

    /**
     * Resolves the range from params' "date" entry, falling back to the current time when params
     * or the entry is null.
     */
    private DateRange getDate(Map<String, Date> params) {

        DateRange dateRange = new DateRange();

        try {
            //默认是今天
            Date date = new Date();
            if (null != params && null != params.get("date")) {
                date = params.get("date");
            }

            // Both bounds come from the same date, with the boolean choosing which of DateUtil's
            // two forms is used.
            dateRange.setStartDate(DateUtil.getCurDateForm(date, true));
            dateRange.setEndDate(DateUtil.getCurDateForm(date, false));

        } catch (Exception e) {
            log.error("时长统计获取时间范围异常e: ", e);
        }

        return dateRange;

    }
}
