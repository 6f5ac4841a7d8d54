/*
 * Rebuilds the quality-check statistics rows for every DateRangeEnum range. countTask loads the
 * tasks and task history received within the last enum range, plus every state-change row with a
 * listed state, and for each other range narrows the task rows in memory. process joins tasks to
 * their state changes and, for each sscid/task-type/bill-type/org/person group, counts the tasks
 * seen and the tasks that reached state 4, 2 or 0. Each result replaces the stored rows for its
 * range: delete runs before save, which writes in batches of PAGE_SIZE. getFields, getFilters,
 * getSel and getGroupBy supply the column and filter lists that keep these steps aligned.
 */
package kd.ssc.task.service.rpt.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.formplugin.pojo.DateRange;
import kd.ssc.task.service.rpt.TaskCountService;

/**
 * 质检统计
 */
public class TaskQualityStatisticsServiceImpl implements TaskCountService {

	private static final String TASK = "task_task";
	private static final String TASK_HIS = "task_taskhistory";
	private static final String STATE = "task_statechange";
	private static final String STATE_HIS = "task_statechangehis";
	private static final String TASK_QUALITY_STATISTICS = "task_qualitystatistics_t";
	/**
	 * Flags passed to getSel: TASK_FLAG picks the task columns, STATE_FLAG the state columns, and
	 * ALL_FLAG both.
	 */
	private static final String TASK_FLAG = "taskFlag";
	private static final String STATE_FLAG = "stateFlag";
	private static final String ALL_FLAG = "allFlag";
	/**
	 * Maximum number of rows built and saved per batch in save.
	 */
	private static final int PAGE_SIZE = 1000;

    @Override
    public void countTask() {
            // Enum compareTo follows declaration order, so the list keeps declaration order and
            // its last constant is taken as the widest range.
            List<DateRangeEnum> datRangeEnums = Arrays.stream(DateRangeEnum.values()).sorted(Enum::compareTo).collect(Collectors.toList());
            // 取最大的DateRangeEnum
            DateRangeEnum maxDateRange = datRangeEnums.get(datRangeEnums.size()-1);

            // Tasks are loaded once, for the last range only; the state tables get no date filter,
            // so every state row with a listed state is available for the joins.
            try(DataSet taskDataSet = queryByDateRange(TASK,maxDateRange);
                DataSet stateDataSet = query(STATE);
                DataSet taskHisDataSet = queryByDateRange(TASK_HIS,maxDateRange);
                DataSet stateHisDateSet = query(STATE_HIS);
            ){
                for (int i = 0; i <  datRangeEnums.size(); i++) {
                    DataSet processData = null;
                    // The second test always holds on the last pass because maxDateRange is that
                    // element. This pass consumes the original datasets rather than copies, so it
                    // must run after every copy taken on earlier passes.
                    if(i == datRangeEnums.size()-1 && maxDateRange.compareTo(datRangeEnums.get(i)) == 0){
                        // 最后一次不需要分组了
                        processData = process(taskDataSet, taskHisDataSet, stateDataSet, stateHisDateSet);
                    }else {
                        // Copies leave the originals readable for later passes, and group keeps
                        // only the rows whose receivetime falls in this pass's range.
                        DataSet taskGroup = group(taskDataSet.copy(),datRangeEnums.get(i));
                        DataSet taskHisGroup = group(taskHisDataSet.copy(),datRangeEnums.get(i));
                        processData = process(taskGroup, taskHisGroup, stateDataSet.copy(), stateHisDateSet.copy());
                    }
                    if(null != processData){
                        // Clearing the range first ensures it holds only this run's rows after
                        // save.
                        delete(datRangeEnums.get(i));
                        save(processData,datRangeEnums.get(i));
                    }
                }
            }
    }

	private DataSet query(String entityName) {
		String selField = getFields(entityName);
		QFilter[] filters = getFilters(entityName);
		return QueryServiceHelper.queryDataSet(getClass().getName() + ".query", entityName, selField, filters, null);
	}

	/**
	 * Task entities get a half-open receivetime window [start, end). State entities keep only
	 * their state filter.
	 */
	private DataSet queryByDateRange(String entityName,DateRangeEnum dateRangeEnum){
        String selField = getFields(entityName);
        QFilter[] filters = getFilters(entityName);
        DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
        Date startDate = dateRange.getStartDate();
        Date endDate = dateRange.getEndDate();
        if(TASK.equals(entityName) || TASK_HIS.equals(entityName)){
            filters = Arrays.copyOf(filters,filters.length+2);
            filters[filters.length-2] = new QFilter("receivetime",">=",startDate);
            filters[filters.length-1] = new QFilter("receivetime","<",endDate);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".query", entityName, selField, filters, null);
    }

    private DataSet group(DataSet dataSet,DateRangeEnum dateRangeEnum){
        Map<String,Object> filterValue = new HashMap<>(2);
        DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
        filterValue.put("startDate",dateRange.getStartDate());
        filterValue.put("endDate",dateRange.getEndDate());
        // Filters in memory, with startDate and endDate bound as named parameters of the
        // expression.
        return dataSet.filter("receivetime >= startDate and receivetime < endDate",filterValue);
    }

	/**
	 * 1. 统计待办、质检打回、质检不通过单据量 2. 统计单据总数
	 */
	private DataSet process(DataSet taskDataSet, DataSet taskHisDataSet, DataSet stateDataSet, DataSet stateHisDataSet) {
		String[] selTask = getSel(TASK_FLAG);
		String[] selState = getSel(STATE_FLAG);
		String[] selAll = getSel(ALL_FLAG);
		String[] groupBy = getGroupBy();

		ArrayList<String> groupList = new ArrayList<>(Arrays.asList(groupBy));
		groupList.add("id");
		// Adding id makes the first grouping yield one row per task within each group.
		String[] groupByWithId = groupList.toArray(new String[] {});

		DataSet taskDataSetCopy = taskDataSet.copy();
		DataSet taskHisDataSetCopy = taskHisDataSet.copy();
		// Copies are joined here so that the original datasets stay usable for the state-column
		// joins below.
		DataSet taskStateDataSetCopy = taskDataSetCopy.join(stateDataSet.copy(), JoinType.INNER).select(selTask)
				.on("id", "jobid").finish();
		DataSet taskStateHisDataSetCopy = taskHisDataSetCopy.join(stateHisDataSet.copy(), JoinType.INNER)
				.select(selTask).on("id", "jobid").finish();
		// Counts distinct tasks with at least one matching state row. For example, task A with 3
		// state rows and task B with 1 give 2 rows after the id grouping, then taskcount 2.
		DataSet taskcountDataSet = taskStateDataSetCopy.union(taskStateHisDataSetCopy).select(selTask)
				.groupBy(groupByWithId).count("cnt").finish().groupBy(groupBy).count("taskcount").finish();
		DataSet taskStateDataSet = taskDataSet.join(stateDataSet, JoinType.INNER).select(selTask, selState)
				.on("id", "jobid").finish();
		DataSet taskStateHisDataSet = taskHisDataSet.join(stateHisDataSet, JoinType.INNER).select(selTask, selState)
				.on("id", "jobid").finish();

		DataSet unionDataSet = taskStateDataSet.union(taskStateHisDataSet);
		// Per task, counts the state rows of each kind. For example, a task with states 2, 2 and 4
		// gets returncount 2, unpasscount 1, pendingcount 0 and exceptioncount 3.
		unionDataSet = unionDataSet.select(selAll).groupBy(groupByWithId)
				.sum("cast(case when state = '4' then 1 else 0 end as integer)", "unpasscount")
				.sum("cast(case when state = '2' then 1 else 0 end as integer)", "returncount")
				.sum("cast(case when state = '0' then 1 else 0 end as integer)", "pendingcount")
				.sum("cast(case when state = '4' or state = '2' or state = '0' then 1 else 0 end as integer)", "exceptioncount")
				.finish();

		List<String> selList = new ArrayList<String>(Arrays.asList(selTask));
		selList.add("unpasscount");
		selList.add("returncount");
		selList.add("pendingcount");
		selList.add("exceptioncount");

		// Turns per-task counts into task counts per group. The task above adds 1 to returncount,
		// unpasscount and exceptioncount, and 0 to pendingcount.
		unionDataSet = unionDataSet.select(selList.toArray(new String[] {})).groupBy(groupBy)
				.sum("case when unpasscount >= 1 then 1 else 0 end", "unpasscount")
				.sum("cast(case when returncount >= 1 then 1 else 0 end as integer)", "returncount")
				.sum("cast(case when pendingcount >= 1 then 1 else 0 end as integer)", "pendingcount")
				.sum("cast(case when exceptioncount >= 1 then 1 else 0 end as integer)", "exceptioncount")
				.finish();

		// The left join keeps every counted group even without a taskcount match; it matches on
		// the four id columns only.
		JoinDataSet joinDataSet = unionDataSet.join(taskcountDataSet, JoinType.LEFT).on("tasktypeid", "tasktypeid")
				.on("billtypeid", "billtypeid").on("orgid", "orgid").on("personid", "personid");

		List<String> list = new ArrayList<String>(Arrays.asList(selTask));
		// Drops "id", which getSel always places first, so the sort and output use just the group
		// columns.
		list.remove(0);
		String[] orderBy = list.toArray(new String[] {});

		list.add("unpasscount");
		list.add("returncount");
		list.add("pendingcount");
		list.add("exceptioncount");
		String[] selField = list.toArray(new String[] {});
		unionDataSet = joinDataSet.select(selField, new String[] { "taskcount" }).finish();
		unionDataSet = unionDataSet.orderBy(orderBy);
		return unionDataSet;
	}

	private void delete(DateRangeEnum dateRangeEnum){
	    QFilter filter = new QFilter("daterange","=",dateRangeEnum.getValue());
	    DeleteServiceHelper.delete(TASK_QUALITY_STATISTICS,new QFilter[]{filter});
    }

    private void save(DataSet dataSet,DateRangeEnum dateRangeEnum){
	    // Row count of a copy, used to size the batches; the original dataset is read batch by
	    // batch below.
	    int totalCount = dataSet.copy().count("sscid",false);
        int pageCount =  totalCount / PAGE_SIZE;
        // 剩余的数据量
	    int remiCount = totalCount;
        // Example: 2500 rows give pageCount 2 and batches (0, 1000), (1000, 1000) and (2000, 500);
        // remiCount then reaches -500 and the loop stops. With 2000 rows the loop breaks after the
        // second batch, and with 0 rows a single empty batch is saved.
        for(int i = 0; i <= pageCount; i++){
            int fromIndex = i * PAGE_SIZE ;
            int pageSizeAcu = Math.min(remiCount, PAGE_SIZE);
            // Each batch runs in its own AlgoContext, which try-with-resources closes together
            // with the batch dataset.
            try (AlgoContext context = Algo.newContext();
                 DataSet subDataSet = dataSet.copy().range(fromIndex,pageSizeAcu)) {
                savePage(subDataSet,dateRangeEnum,pageSizeAcu);
                remiCount = remiCount - PAGE_SIZE;
                // 没有剩余数据时结束分页
                if (remiCount <= 0) {
                    break;
                }
            }
        }
        // Closes the dataset handed in by countTask, since only copies were read in the loop.
        dataSet.close();
    }

    private void savePage(DataSet subDataSet, DateRangeEnum dateRangeEnum, int size){
        DynamicObject obj;
        // The array is sized to the row count expected for this batch, so every slot is filled by
        // the loop.
        DynamicObject[] dataArr = new DynamicObject[size];
        int i = 0;
        for (Row row : subDataSet) {
            obj = BusinessDataServiceHelper.newDynamicObject(TASK_QUALITY_STATISTICS);
            obj.set("daterange", dateRangeEnum.getValue());
            obj.set("ssc", row.get("sscid"));
            obj.set("tasktype", row.get("tasktypeid"));
            obj.set("org", row.get("orgid"));
            obj.set("billtype", row.get("billtypeid"));
            obj.set("person", row.get("personid"));
            obj.set("taskcount", row.get("taskcount"));
            obj.set("unpasscount", row.get("unpasscount"));
            obj.set("returncount", row.get("returncount"));
            obj.set("pendingcount",row.get("pendingcount"));
            obj.set("exceptioncount",row.get("exceptioncount"));
            // Every row in a batch is stamped with the current time.
            obj.set("createtime", new Date());
            dataArr[i++] = obj;
        }
        SaveServiceHelper.save(dataArr);
    }

	private String getFields(String entityName) {
		List<String> fieldList = new ArrayList<String>();
		if (TASK.equals(entityName) || TASK_HIS.equals(entityName)) {
			fieldList.add("id");
			fieldList.add("sscid");
			fieldList.add("receivetime");
			fieldList.add("tasktypeid.name as tasktypename");
			fieldList.add("tasktypeid.id as tasktypeid");
			fieldList.add("billtype.name as billtypename");
			fieldList.add("billtype.id as billtypeid");
			fieldList.add("orgid.name as orgname");
			fieldList.add("orgid.id as orgid");
			fieldList.add("personid.name as personname");
			fieldList.add("personid.id as personid");
			fieldList.add("personid.picturefield as personpic");
		} else if (STATE.equals(entityName) || STATE_HIS.equals(entityName)) {
			fieldList.add("jobid");
			fieldList.add("newjobstate as state");
		}
		// The list's toString gives "[a, b, c]"; cutting the brackets leaves the comma-separated
		// select string "a, b, c".
		String fieldListStr = fieldList.toString();
		return fieldListStr.substring(1, fieldListStr.length() - 1);
	}

	private QFilter[] getFilters(String entityName) {
		List<QFilter> qfList = new ArrayList<QFilter>();
		if (TASK.equals(entityName) || TASK_HIS.equals(entityName)) {
			// Task rows must match TaskFilterEnum.NOTQUACHECKTASK and have autoprocess "0".
			qfList.add(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
			qfList.add(new QFilter("autoprocess", "=", "0"));
		} else if (STATE.equals(entityName) || STATE_HIS.equals(entityName)) {
			List<String> stateList = new ArrayList<String>();
			stateList.add("3");
			stateList.add("4");
			stateList.add("0");
			stateList.add("2");
			stateList.add("6");
			// States 3 and 6 are fetched but none of the state-based sums counts them, so they
			// affect only taskcount.
			QFilter qFilter = new QFilter("newjobstate", "in", stateList);
			qfList.add(qFilter);
		}
		return qfList.toArray(new QFilter[] {});
	}

	private String[] getSel(String flag) {
		List<String> fieldList = new ArrayList<String>();
		// "id" must stay first, because process removes index 0 to get the sort columns.
		if (TASK_FLAG.equals(flag) || ALL_FLAG.equals(flag)) {
			fieldList.add("id");
			fieldList.add("sscid");
			fieldList.add("tasktypename");
			fieldList.add("tasktypeid");
			fieldList.add("billtypename");
			fieldList.add("billtypeid");
			fieldList.add("orgname");
			fieldList.add("orgid");
			fieldList.add("personname");
			fieldList.add("personid");
			fieldList.add("personpic");
		}
		if (STATE_FLAG.equals(flag) || ALL_FLAG.equals(flag)) {
			fieldList.add("jobid");
			fieldList.add("state");
		}
		return fieldList.toArray(new String[] {});
	}

	private String[] getGroupBy() {
		List<String> groupList = new ArrayList<String>();
		// These are the getSel task columns in the same order, minus "id".
		groupList.add("sscid");
		groupList.add("tasktypename");
		groupList.add("tasktypeid");
		groupList.add("billtypename");
		groupList.add("billtypeid");
		groupList.add("orgname");
		groupList.add("orgid");
		groupList.add("personname");
		groupList.add("personid");
		groupList.add("personpic");
		return groupList.toArray(new String[] {});
	}

}
