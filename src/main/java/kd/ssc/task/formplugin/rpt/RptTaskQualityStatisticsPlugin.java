/*
 * Builds the task quality statistics report, which counts tasks per selected dimension and how
 * many of them reached the not-passed, redone or paused states. query first reads the dimension
 * choices into four flags that shape every later field list, grouping and join. If the
 * receive-time filter maps to a known date range, it reads the pre-aggregated table
 * task_qualitystatistics_t and sums it by the chosen dimensions. Otherwise, or when that read
 * returns null or no rows, it joins live and history task records with their state-change records
 * and counts them in two grouping passes. getColumns adds dimension columns for display.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskFilterEnum;

/**
 * Report data plugin whose instance fields hold the dimension choices of the current query, so
 * query must call init before any helper reads them.
 */
public class RptTaskQualityStatisticsPlugin extends AbstractReportListDataPlugin {


    /**
     * The four dimension flags are set by init on each query. They decide which name, id and
     * person fields are selected, grouped, joined on and sorted by.
     */
    private Boolean istasktypedim = Boolean.FALSE;//任务类型
    private Boolean isorgdim = Boolean.FALSE;//服务组织
    private Boolean ishandlepersondim = Boolean.FALSE;//办理人
    private Boolean isbilltypedim = Boolean.FALSE;// 单据类型

    private static final Log log = LogFactory.getLog(RptTaskQualityStatisticsPlugin.class);

    /**
     * Reads the "dimension" filter item and sets each flag from whether its value list contains
     * that dimension's key, e.g. ["orgdim", "tasktypedim"] turns on only the organization and task
     * type flags.
     */
    private void init(ReportQueryParam param) {
        //获取面板中选择的维度，分组依据
        FilterItemInfo filterItem = param.getFilter().getFilterItem("dimension");
        // The dimension filter value is expected to be a list of strings, and the cast relies on
        // that.
        List<String> value = (List<String>) filterItem.getValue();
        istasktypedim = value.contains("tasktypedim");
        isorgdim = value.contains("orgdim");
        ishandlepersondim = value.contains("handlepersondim");
        isbilltypedim = value.contains("bussinessbilldim");
    }

    /**
     * 查询数据并转换
     */
    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // Must run first, because fastQuery, slowQuery and every field and grouping helper read
        // the flags it sets.
        init(param);
        DataSet dataSet;

        // The header filters are appended to the panel filters so the receive-time scan below also
        // sees date limits set in the table header.
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        List<FilterItemInfo> headFilterItems = param.getFilter().getTableHeadFilterItems();
        //将表头等筛选条件合并在一起
        filterItems.addAll(headFilterItems);

        Date startDate = null;
        Date endDate = null;
        // Only receivetime items are used here; when several are present, the last one of each
        // kind wins.
        for(FilterItemInfo itemInfo : filterItems){
            String propName = itemInfo.getPropName();
            if("receivetime".equalsIgnoreCase(propName)
                    ){
                // A ">=" compare gives the start date, and any other compare type is taken as the
                // end date.
                if(">=".equalsIgnoreCase(itemInfo.getCompareType())){
                    startDate = itemInfo.getDate();
                }else{
                    endDate = itemInfo.getDate();
                }
                continue;
            }
        }
        //是否能快速查询
        if (startDate != null && endDate != null) {
            // The fast path is only possible when both ends are known and DateRangeUtil maps the
            // pair to a DateRangeEnum; a null result means the range has no pre-aggregated rows.
            DateRangeEnum dateRangeEnum = DateRangeUtil.getDateRangeEnum(startDate, endDate);
            if (dateRangeEnum != null) {
                //能
                dataSet = fastQuery(param, dateRangeEnum);
            } else {
                //不能走慢查询
                dataSet = slowQuery(param, o);
            }
            //快速查询无数据时改走慢查询
            if (dateRangeEnum != null && (dataSet == null || dataSet.isEmpty())){
                // This also covers the case where no dimension is selected, because fastQuery
                // returns null then.
                dataSet = slowQuery(param, o);
            }
        } else {
            //不能走慢查询
            dataSet = slowQuery(param, o);
        }
        return dataSet;
    }

    /**
     * 使用质检统计表快速查询
     *
     * @param dateRangeEnum 日期范围
     */
    private DataSet fastQuery(ReportQueryParam param, DateRangeEnum dateRangeEnum) {
        // 获取查询条件
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        // Report filter names are mapped to the statistics table's fields, e.g. sharecenter.id
        // becomes ssc.id. Receive time is not mapped, because the daterange condition added below
        // replaces it.
        List<QFilter> qFilters = new ArrayList<>();
        for (FilterItemInfo itemInfo : filterItems) {
            String propName = itemInfo.getPropName();
            if ("sharecenter.id".equalsIgnoreCase(propName)) {
                qFilters.add(new QFilter("ssc.id", itemInfo.getCompareType(), itemInfo.getValue()));
            } else if ("tasktype.id".equalsIgnoreCase(propName)) {
                qFilters.add(new QFilter("tasktype.id", itemInfo.getCompareType(), itemInfo.getValue()));
            } else if ("org.id".equalsIgnoreCase(propName)) {
                qFilters.add(new QFilter("org.id", itemInfo.getCompareType(), itemInfo.getValue()));
            } else if ("personid".equalsIgnoreCase(propName)) {
                // The person filter matches on person.name, and the compare type string selects
                // how the value is wrapped with wildcards.
                switch (itemInfo.getCompareType()) {
                    case "LIKE":
                        qFilters.add(new QFilter("person.name", itemInfo.getCompareType(), "%" + itemInfo.getValue() + "%"));
                        break;
                    case "NOT LIKE":
                        qFilters.add(new QFilter("person.name", itemInfo.getCompareType(), "%" + itemInfo.getValue() + "%"));
                        break;
                    // "lIKE" builds a prefix match, e.g. value "Li" gives "Li%", while uppercase
                    // "LIKE" and "NOT LIKE" wrap both sides as "%Li%".
                    case "lIKE":
                        qFilters.add(new QFilter("person.name", itemInfo.getCompareType(), itemInfo.getValue() + "%"));
                        break;
                    // Lowercase "like" builds a suffix match, e.g. "Li" gives "%Li".
                    case "like":
                        qFilters.add(new QFilter("person.name", itemInfo.getCompareType(), "%" + itemInfo.getValue()));
                        break;
                    // The null checks use SQL "is not null" / "is null" with an empty value,
                    // ignoring the item's own value.
                    case "NOTISNULL":
                        qFilters.add(new QFilter("person.name", "is not null", ""));
                        break;
                    case "ISNULL":
                        qFilters.add(new QFilter("person.name", "is null", ""));
                        break;
                    default:
                        // Any other compare type, such as "=", is passed through with the raw
                        // value.
                        qFilters.add(new QFilter("person.name", itemInfo.getCompareType(), itemInfo.getValue()));
                }
            }
        }
        // Selects only the rows stored for this date range, using the enum's value as an Integer.
        qFilters.add(new QFilter("daterange", "=", Integer.valueOf(dateRangeEnum.getValue())));

        //所有维度字段及统计字段
        String field = "org.id as orgid, org.name as orgname, tasktype.id as tasktypeid, tasktype.name as tasktypename, " +
                "billtype.id as billtypeid, billtype.name as billtypename, " +
                "person.id as personid, person.name as personname, person.number as personnumber, person.picturefield as personpic, " +
                "taskcount, unpasscount, returncount, pendingcount, exceptioncount";
        // Fetches every dimension and counter column, so the grouping below can pick any subset
        // without another query.
        DataSet qualityStatistics = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".fastQuery", "task_qualitystatistics_t", field, qFilters.toArray(new QFilter[0]), null);

        // Rows in the pre-aggregated table already carry all four dimensions, so with every
        // dimension selected they are returned as stored.
        if (istasktypedim && isorgdim && ishandlepersondim && isbilltypedim) {//选择了全部维度
            return qualityStatistics;
        } else {
            // Stays null when no dimension is selected, which sends the method to the error branch
            // below.
            GroupbyDataSet groupbyDataSet = null;
            //按选择的全部维度分组
            List<String> groupBy = new ArrayList<>();
            // Each dimension contributes both its id and its name, so names stay in the output
            // rows after grouping.
            if (istasktypedim) {
                groupBy.addAll(Arrays.asList("tasktypeid", "tasktypename"));
            }
            if (isorgdim) {
                groupBy.addAll(Arrays.asList("orgid", "orgname"));
            }
            if (ishandlepersondim) {
                // The person dimension groups on four fields, keeping the picture and number for
                // display.
                groupBy.addAll(Arrays.asList("personid", "personname", "personpic", "personnumber"));
            }
            if (isbilltypedim) {
                groupBy.addAll(Arrays.asList("billtypeid", "billtypename"));
            }
            if (!groupBy.isEmpty()) {
                groupbyDataSet = qualityStatistics.groupBy(groupBy.toArray(new String[0]));
            }
            if (groupbyDataSet != null) {
                // Adds up the stored counters of the rows that collapse into each group, e.g. two
                // stored rows with taskcount 3 and 5 for the same organization give 8.
                return groupbyDataSet.sum("taskcount")
                        .sum("unpasscount").sum("returncount").sum("pendingcount").sum("exceptioncount")
                        .finish();
            } else {
                log.error("按页面选择的统计维度进行统计发生异常，参数为空");
                // The null return makes query fall back to slowQuery.
                return null;
            }
        }
    }

    /**
     * sql慢查询
     */
    private DataSet slowQuery(ReportQueryParam param, Object o) {

        //获取选择的维度
        String[] selTask = getSel(param, "taskFlag");
        // selTask holds "id" plus the selected dimension fields, selState holds jobid and state,
        // and selAll holds both in that order.
        String[] selState = getSel(param, "stateFlag");
        String[] selAll = getSel(param, "allFlag");
        // 按页面选择的维度分组
        String[] groupBy = getGroupBy(param, null);
        // Adding the task id to the grouping gives one row per task in the first pass, so the
        // second pass can count distinct tasks instead of state records.
        List<String> groupList = new ArrayList<String>(Arrays.asList(groupBy));
        groupList.add("id");
        String[] groupByWithId = groupList.toArray(new String[]{});
        //查询任务数据集
        DataSet taskDataSet = getTaskDataSet(param, o);
        //查询状态数据集
        DataSet stateDataSet = getStateDataSet(param, o);
        //查询任务历史数据集
        DataSet taskHisDataSet = getTaskHisDataSet(param, o);
        //查询状态历史数据集
        DataSet stateHisDateSet = getStateHisDataSet(param, o);
        // These two queries always fetch every dimension field, whatever the flags say. They use
        // the same task filters as the dimension-specific queries.
        DataSet taskDataSetCopy = getAllTaskDataSet(param, o);
        DataSet taskHisDataSetCopy = getAllTaskHisDataSet(param, o);
        //关联任务与状态记录（含全部维度字段），用于统计各维度任务总数
        DataSet taskStateDataSetCopy = taskDataSetCopy.join(stateDataSet.copy(), JoinType.INNER).
                select(new String[]{"id", "tasktypename", "tasktypeid", "billtypename", "billtypeid", "orgname", "orgid", "personname", "personid", "personpic", "personnumber", "jobid", "state"}).on("id", "jobid").finish();
        //历史数据和状态历史数据
        DataSet taskStateHisDataSetCopy = taskHisDataSetCopy.join(stateHisDateSet.copy(), JoinType.INNER).
                select(new String[]{"id", "tasktypename", "tasktypeid", "billtypename", "billtypeid", "orgname", "orgid", "personname", "personid", "personpic", "personnumber", "jobid", "state"}).on("id", "jobid").finish();
        // Counts tasks that have at least one state record within the state filter. For example,
        // task A with three records and task B with one give cnt rows A=3 and B=1 in the first
        // pass, then taskcount 2 for their shared dimension values.
        DataSet taskcountDataSet = taskStateDataSetCopy.union(taskStateHisDataSetCopy).
                select(selTask).groupBy(groupByWithId).count("cnt").finish()
                .groupBy(groupBy).count("taskcount").finish();
        //将任务类型数据集和状态数据集联结，多对多连接查询生成任务状态数据集
        DataSet taskStateDataSet = taskDataSet.join(stateDataSet, JoinType.INNER).
                select(selTask, selState).on("id", "jobid").finish();
        //历史数据和状态历史数据
        DataSet taskStateHisDataSet = taskHisDataSet.join(stateHisDateSet, JoinType.INNER).select(selTask, selState).
                on("id", "jobid").finish();

        //将任务状态数据集和历史任务状态数据集合并
        DataSet unionDataSet = taskStateDataSet.union(taskStateHisDataSet);
        // 按维度及任务分组，统计各任务不通过(4)、重办(2)、暂停(0)及其中任一异常状态的记录数
        DataSet resultDataSet = unionDataSet.select(selAll).
                groupBy(groupByWithId).
                sum("cast(case when state = '4' then 1 else 0 end as integer)", "unpasscount").
                sum("cast(case when state = '2' then 1 else 0 end as integer)", "returncount").
                sum("cast(case when state = '0' then 1 else 0 end as integer)", "pendingcount").
                sum("cast(case when state = '4' or state = '2' or state = '0' then 1 else 0 end as integer)", "exceptioncount").finish();

        // The second pass keeps the dimension fields and the per-task counts. For example, a task
        // with records in states 4, 4 and 2 has unpasscount 2, returncount 1 and exceptioncount 3,
        // and it then adds 1 each to unpasscount, returncount and exceptioncount, and 0 to
        // pendingcount.
        List<String> selList = new ArrayList<>(Arrays.asList(selTask));
        selList.add("unpasscount");
        selList.add("returncount");
        selList.add("pendingcount");
        selList.add("exceptioncount");
        // 按维度分组，统计出现过对应状态的任务数
        resultDataSet = resultDataSet.select(selList.toArray(new String[]{})).
                groupBy(groupBy).
                sum("case when unpasscount >= 1 then 1 else 0 end", "unpasscount").
                sum("cast(case when returncount >= 1 then 1 else 0 end as integer)","returncount").
                sum("cast(case when pendingcount >= 1 then 1 else 0 end as integer)", "pendingcount").
                sum("cast(case when exceptioncount >= 1 then 1 else 0 end as integer)", "exceptioncount").finish();

        // 关联各维度任务总数
        JoinDataSet joinDataSet = resultDataSet.join(taskcountDataSet, JoinType.LEFT);
        // The join keys follow the same flags as the grouping, so each result group finds the
        // taskcount row with equal dimension values. The left join keeps groups even when no count
        // row matches.
        if (istasktypedim) {
            joinDataSet.on("tasktypeid", "tasktypeid");
        }
        if (isbilltypedim) {
            joinDataSet.on("billtypeid", "billtypeid");
        }
        if (isorgdim) {
            joinDataSet.on("orgid", "orgid");
        }
        if (ishandlepersondim) {
            joinDataSet.on("personid", "personid");
            joinDataSet.on("personnumber", "personnumber");
        }

        //关联count出来的字段
        List<String> list = new ArrayList<>(Arrays.asList(selTask));
        // Drops "id", which getSel always puts first, leaving only the dimension fields to sort
        // and select by.
        list.remove(0);
        String[] orderBy = list.toArray(new String[list.size()]);
        list.add("unpasscount");
        list.add("returncount");
        list.add("pendingcount");
        list.add("exceptioncount");
        String[] selField = list.toArray(new String[list.size()]);

        // Adds taskcount from the right side after the dimension fields and the four state
        // counters.
        resultDataSet = joinDataSet.select(selField, new String[]{"taskcount"}).finish();
        // Rows are sorted by the selected dimension fields in getSel order.
        resultDataSet = resultDataSet.orderBy(orderBy);

        return resultDataSet;
    }

    /**
     * 查询任务状态历史记录数据集
     */
    private DataSet getStateHisDataSet(ReportQueryParam param, Object o) {
        // State-change history records, limited by the state filter. Each row gives jobid and the
        // new job state renamed to state.
        ORM orm = ORM.create();

        String selField = getFields(param, "stateFlag");
        QFilter[] qFilters = getFilters(param, "stateFlag");
        return orm.queryDataSet("task_stateHis", "task_statechangehis", selField, qFilters);
    }

    /**
     * 查询任务历史数据集
     */
    private DataSet getTaskHisDataSet(ReportQueryParam param, Object o) {
        // Task history records with the same fields and filters as live tasks, so the two union
        // cleanly in slowQuery.
        ORM orm = ORM.create();

        String selField = getFields(param, "taskFlag");
        QFilter[] qFilters = getFilters(param, "taskFlag");
        return orm.queryDataSet("task_taskHis", "task_taskhistory", selField, qFilters);
    }

    /**
     * 查询任务状态数据集
     */

    private DataSet getStateDataSet(ReportQueryParam param, Object o) {
        // Live state-change records, selected like the history ones so the joins and unions line
        // up column for column.
        ORM orm = ORM.create();

        String selField = getFields(param, "stateFlag");

        QFilter[] qFilters = getFilters(param, "stateFlag");
        return orm.queryDataSet("task_state", "task_statechange", selField, qFilters);
    }

    /**
     * 查询任务数据集
     */
    private DataSet getTaskDataSet(ReportQueryParam param, Object o) {
        // Live task records carrying only the dimension fields that are currently selected.
        ORM orm = ORM.create();

        String selField = getFields(param, "taskFlag");

        QFilter[] qFilters = getFilters(param, "taskFlag");

        return orm.queryDataSet("task_task", "task_task", selField, qFilters);
    }

    /**
     * 查询暂存表所有数据集
     */
    private DataSet getAllTaskDataSet(ReportQueryParam param, Object o) {
        // Fetches id and every dimension field regardless of the flags, so the task-count join can
        // always select the full field list.
        ORM orm = ORM.create();
        String selField = "id, tasktypeid.name as tasktypename, tasktypeid.id as tasktypeid, billtype.name as billtypename, billtype.id as billtypeid, orgid.name as orgname, orgid.id as orgid, personid.name as personname, personid.id as personid, personid.picturefield as personpic, personid.number as personnumber";
        QFilter[] qFilters = getFilters(param, "taskFlag");
        return orm.queryDataSet("task_task", "task_task", selField, qFilters);
    }

    /**
     * History counterpart of getAllTaskDataSet, with the same fixed field list and task filters.
     */
    private DataSet getAllTaskHisDataSet(ReportQueryParam param, Object o) {
        ORM orm = ORM.create();
        String selField = "id, tasktypeid.name as tasktypename, tasktypeid.id as tasktypeid, billtype.name as billtypename, billtype.id as billtypeid, orgid.name as orgname, orgid.id as orgid, personid.name as personname, personid.id as personid, personid.picturefield as personpic, personid.number as personnumber";
        QFilter[] qFilters = getFilters(param, "taskFlag");
        return orm.queryDataSet("task_taskHis", "task_taskhistory", selField, qFilters);
    }

    /**
     * 根据不同的类型获取不同的所需字段
     *
     * @return String
     */
    private String getFields(ReportQueryParam param, String flag) {
        // For taskFlag it returns id plus the selected dimension fields as "path as alias" pairs.
        // For stateFlag it returns jobid and newjobstate as state. Any other flag gives an empty
        // string.
        List<String> fieldList = new ArrayList<>();


        if ("taskFlag".equals(flag)) {
            fieldList.add("id");
            if (istasktypedim) {
                fieldList.add("tasktypeid.name as tasktypename");
                fieldList.add("tasktypeid.id as tasktypeid");
            }
            if (isbilltypedim) {
                fieldList.add("billtype.name as billtypename");
                fieldList.add("billtype.id as billtypeid");
            }


            if (isorgdim) {
                fieldList.add("orgid.name as orgname");
                fieldList.add("orgid.id as orgid");
            }
            if (ishandlepersondim) {
                fieldList.add("personid.name as personname");
                fieldList.add("personid.id as personid");
                fieldList.add("personid.picturefield as personpic");
                fieldList.add("personid.number as personnumber");
            }
        } else if ("stateFlag".equals(flag)) {
            fieldList.add("jobid");
            fieldList.add("newjobstate as state");
        }
        String fieldListStr = fieldList.toString();
        // The list's toString has the form "[a, b]", and cutting off the brackets leaves a
        // comma-separated select clause, e.g. "jobid, newjobstate as state".
        return fieldListStr.substring(1, fieldListStr.length() - 1);
    }

    /**
     * 根据不同的类型获取不同的所需字段
     *
     * @param flag （taskFlag:任务数据集字段）（stateFlag:任务状态数据集字段）(allFlag: 包含上述二者字段)
     * @return String[]
     */
    private String[] getSel(ReportQueryParam param, String flag) {
        // Returns the aliases produced by getFields, in the same order, so select calls on the
        // joined data sets find matching column names.
        List<String> fieldList = new ArrayList<>();
        if ("taskFlag".equals(flag) || "allFlag".equals(flag)) {
            fieldList.add("id");
            if (istasktypedim) {
                fieldList.add("tasktypename");
                fieldList.add("tasktypeid");
            }
            if (isbilltypedim) {
                fieldList.add("billtypename");
                fieldList.add("billtypeid");
            }
            if (isorgdim) {
                fieldList.add("orgname");
                fieldList.add("orgid");
            }
            if (ishandlepersondim) {
                fieldList.add("personname");
                fieldList.add("personid");
                fieldList.add("personpic");
                fieldList.add("personnumber");
            }
        }
        if ("stateFlag".equals(flag) || "allFlag".equals(flag)) {
            fieldList.add("jobid");
            fieldList.add("state");
        }
        return fieldList.toArray(new String[]{});
    }

    /**
     * 按选择组织，类别等维度分组
     *
     * @return String[]
     */
    private String[] getGroupBy(ReportQueryParam param, String flag) {
        // Holds the dimension fields in the same order as getSel but without id, and serves as the
        // grouping and join key list in slowQuery.
        List<String> groupList = new ArrayList<>();
        if (istasktypedim) {
            groupList.add("tasktypename");
            groupList.add("tasktypeid");
        }
        if (isbilltypedim) {
            groupList.add("billtypename");
            groupList.add("billtypeid");
        }
        if (isorgdim) {
            groupList.add("orgname");
            groupList.add("orgid");
        }
        if (ishandlepersondim) {
            groupList.add("personname");
            groupList.add("personid");
            groupList.add("personpic");
            groupList.add("personnumber");
        }
        return groupList.toArray(new String[groupList.size()]);
    }

    /**
     * 根据不同的类型设置不同的筛选条件
     *
     * @return QFilter[]
     */
    private QFilter[] getFilters(ReportQueryParam param, String flag) {
        // For taskFlag, the report filters are turned into task-entity conditions. For stateFlag,
        // a condition on newjobstate is built. Any other flag yields an empty array.
        List<QFilter> qfList = new ArrayList<>(10);

        QFilter qFilter = null;
        // Task queries always exclude quality-check sample tasks and automatically processed
        // tasks, whatever the user filtered.
        QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        QFilter notAutoProcess = new QFilter("autoprocess", "=", "0");
        FilterInfo filter = param.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        if ("taskFlag".equals(flag)) {
            qfList.add(notQuaCheckTask);
            qfList.add(notAutoProcess);
            for (FilterItemInfo itemInfo : filterItems) {
                String propName = itemInfo.getPropName();

                //接收时间
                if ("receivetime".equals(propName)) {
                    // Unlike the fast path, the receive-time compare and value are passed through
                    // as given, so both the start and end items become conditions.
                    qFilter = new QFilter("receivetime", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("sharecenter.id".equals(propName)) {

                    // The report's filter names are mapped to the task entity's fields, e.g.
                    // sharecenter.id becomes sscid.id.
                    qFilter = new QFilter("sscid.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("tasktype.id".equals(propName)) {
                    qFilter = new QFilter("tasktypeid.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("handleperson".equals(propName)) {

                    qFilter = new QFilter("personid.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("org.id".equals(propName)) {
                    qFilter = new QFilter("orgid.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("billtype".equals(propName)) {
                    qFilter = new QFilter("billtype.id", itemInfo.getCompareType(), itemInfo.getValue());
                    qfList.add(qFilter);
                } else if ("personid".equalsIgnoreCase(propName)) {
                    // Uses the same wildcard rules as in fastQuery, applied to personid.name.
                    switch (itemInfo.getCompareType()) {
                        case "LIKE":
                            qFilter = new QFilter("personid.name", itemInfo.getCompareType(), "%" + itemInfo.getValue() + "%");
                            qfList.add(qFilter);
                            break;
                        case "NOT LIKE":
                            qFilter = new QFilter("personid.name", itemInfo.getCompareType(), "%" + itemInfo.getValue() + "%");
                            qfList.add(qFilter);
                            break;
                        case "lIKE":
                            qFilter = new QFilter("personid.name", itemInfo.getCompareType(), itemInfo.getValue() + "%");
                            qfList.add(qFilter);
                            break;
                        case "like":
                            qFilter = new QFilter("personid.name", itemInfo.getCompareType(), "%" + itemInfo.getValue());
                            qfList.add(qFilter);
                            break;
                        case "NOTISNULL":
                            qFilter = new QFilter("personid.name", "is not null", "");
                            qfList.add(qFilter);
                            break;
                        case "ISNULL":
                            qFilter = new QFilter("personid.name", "is null", "");
                            qfList.add(qFilter);
                            break;
                        default:
                            qFilter = new QFilter("personid.name", itemInfo.getCompareType(), itemInfo.getValue());
                            qfList.add(qFilter);
                            break;
                    }
                }
            }
        } else if ("stateFlag".equals(flag)) {
            // A jobstate filter on the panel replaces the default state list entirely.
            FilterItemInfo filterItem = filter.getFilterItem("jobstate");
            if (filterItem == null) {
                // Without that filter, only records moving into the four listed task states are
                // used.
                List<String> stateList = new ArrayList<>();
                stateList.add(TaskStateEnum.AUDIT_PASSED.getValue());
                stateList.add(TaskStateEnum.AUDIT_NOTPASSED.getValue());
                stateList.add(TaskStateEnum.PAUSE.getValue());
                stateList.add(TaskStateEnum.RESCAN.getValue());
                qFilter = new QFilter("newjobstate", "in", stateList);
                qfList.add(qFilter);
            } else {
                qFilter = new QFilter("newjobstate", filterItem.getCompareType(), filterItem.getValue());
                qfList.add(qFilter);
            }
        }

        return qfList.toArray(new QFilter[qfList.size()]);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Takes the superclass column list and hands it, with the current query parameters and the
        // incoming columns, to TaskRptHelper.createDimensionColumns before returning it.
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        ReportQueryParam queryParam = getQueryParam();
        TaskRptHelper.createDimensionColumns(columnList, queryParam, columns); //维度列字段
        return columnList;
    }
}
