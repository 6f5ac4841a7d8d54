/*
 * Rebuilds the task_counttask statistics once for every DateRangeEnum value. For each range it
 * reads pending rows from task_task and completed rows from task_taskhistory, keeping only people
 * in enabled, non-robot user groups. It unions the two sets and groups them by sscid, tasktypeid
 * and personid, summing counts and coefficients. It then deletes that range's old rows and saves
 * the new ones in pages of PAGE_SIZE.
 */
package kd.ssc.task.service.rpt.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

public class TaskCountServiceImpl implements TaskCountService {
   
    /**
     * Selects the pending-task filter set in getFilters; pending rows carry pooltype '1'.
     */
    private static final String PROCESSING = "processing";
    
    /**
     * Selects the completed-task filter set, which adds pooltype '2' and a completetime window.
     */
    private static final String FINISH = "finish";
    
    /**
     * Both queries use the same column list so that union in query lines up column for column.
     */
    private static final String FIELDS = "receivetime, sscid, tasktypeid, personid, pooltype, coefficient";
    
    private static final int PAGE_SIZE = 1000;
    
    /**
     * 按各时间维度生成统计数据
     */
    @Override
    public void countTask() {
        // Each range is queried, summed and saved on its own, so a run writes one block of rows
        // per enum value.
        DateRangeEnum[] dateRangeEnums = DateRangeEnum.values();
        for (int i = 0; i < dateRangeEnums.length; i++) {
            // 查询起止时间
            DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnums[i]);
            // 查询待办任务和已完成任务
            DataSet taskData = query(dateRangeEnums[i]);
            // 汇总统计需要的字段
            taskData = process(taskData, dateRange.getStartDate(), dateRange.getEndDate());
            // 清空之前的统计数据
            delete(dateRangeEnums[i]);
            // 保存本次结果
            save(taskData, dateRangeEnums[i]);
        }
    }
    
    /**
     * Pending tasks get no time filter, so every open task counts toward every range; only
     * completed tasks are limited to the range's window.
     */
    private DataSet query(DateRangeEnum dateRangeEnum) {
        String fields = FIELDS;
        QFilter[] processingFilters = getFilters(PROCESSING, dateRangeEnum);
        QFilter[] finishFilters = getFilters(FINISH, dateRangeEnum);

        // 查询待办任务
        DataSet processingData = QueryServiceHelper.queryDataSet(
                "TaskCountServiceImpl.query"
                ,"task_task"
                ,fields
                ,processingFilters
                ,null);
        // 查询历史任务
        DataSet finishedData = QueryServiceHelper.queryDataSet(
                "TaskCountServiceImpl.query"
                ,"task_taskhistory"
                ,fields
                ,finishFilters
                ,null);

        // 归集到一起
        DataSet taskData = processingData.union(finishedData);

        return taskData;
    }
    
    /**
     * Grouping keys; each saved row is one sscid, tasktypeid and personid combination within one
     * date range.
     */
    private static String[] groupBy = new String[]{"sscid", "tasktypeid", "personid"};
    
    /**
     * A pending row adds 1 to processing and its coefficient to processingrankcoefficient. A
     * completed row adds 1 to taskcount and its coefficient to rankcoefficient. Any row, pending
     * or completed, adds 1 to allocated when its receive day falls in [startDate, endDate).
     */
    private DataSet process(DataSet taskData, Date startDate, Date endDate) {
        String recvTimeCaseFilter = getRecvTimeCaseFilter(startDate, endDate);
        
        // 汇总统计需要的字段
        taskData = taskData.groupBy(groupBy)
                // 待处理数，待办 CASE WHEN pooltype = '1'
                .sum("cast(case when pooltype = '1' then 1 else 0 end as integer)", "processing")
                // 分配数，接收时间在统计区间内
                .sum("cast(case when " + recvTimeCaseFilter + " then 1 else 0 end as integer)", "allocated")
                // 已完成工单数
                .sum("cast(case when pooltype = '2' then 1 else 0 end as integer)", "taskcount")
                // 已完成任务分值，已完成
                .sum("cast(case when pooltype = '2' then coefficient else 0 end as double)", "rankcoefficient")
                // 待处理分值，待办
                .sum("cast(case when pooltype = '1' then coefficient else 0 end as double)", "processingrankcoefficient")
                .finish();
        
        return taskData;
    }
    
    private void delete(DateRangeEnum dateRangeEnum) {
        // Matches every earlier row for this range, so a rerun replaces that range's figures
        // instead of adding to them.
        QFilter filter = new QFilter("daterange", "=", dateRangeEnum.getValue());
        
        DeleteServiceHelper.delete("task_counttask", new QFilter[] {filter});
    }

    private void save(DataSet dataSet, DateRangeEnum dateRangeEnum) {
        // Count and each page run on a copy, so the grouped set stays available for later pages
        // and is closed only at the end.
        int totalCount = dataSet.copy().count("sscid", false);
        int pageCount = totalCount / PAGE_SIZE;// 总页数
        int remainingCount = totalCount;
        // With 2500 rows, pageCount is 2 and the pages hold 1000, 1000 and 500 rows. With 2000
        // rows, remainingCount reaches 0 after the second page and the loop breaks before a third.
        // With 0 rows, one empty page is saved.
        for (int i = 0; i <= pageCount; i++) {
            int fromIndex = i * PAGE_SIZE;
            int pageSize = Math.min(remainingCount, PAGE_SIZE);// 当前页的结果集总大小
            try (final DataSet subDataSet = dataSet.copy().range(fromIndex, pageSize);) {
                savePage(subDataSet, dateRangeEnum, pageSize);
            }
            remainingCount -= PAGE_SIZE;
            if (remainingCount <= 0) {
                break;
            }
        }
        dataSet.close();
    }
    
    private void savePage(DataSet subDataSet, DateRangeEnum dateRangeEnum, int size) {
        // The array is sized to the page length computed in save, and each row of the page fills
        // the next slot.
        DynamicObject[] dataObjects = new DynamicObject[size];
        int i = 0;
        for (Row row : subDataSet) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("task_counttask");
            obj.set("sscid", row.get("sscid"));
            obj.set("tasktypeid", row.get("tasktypeid"));
            // Stores the enum's value so that delete can later find these rows by daterange.
            obj.set("daterange", Integer.valueOf(dateRangeEnum.getValue()));
            obj.set("personid", row.get("personid"));
            obj.set("rankcoefficient", row.get("rankcoefficient"));
            obj.set("processingrankcoefficient", row.get("processingrankcoefficient"));
            obj.set("taskcount", row.get("taskcount"));
            obj.set("processing", row.get("processing"));
            obj.set("allocated", row.get("allocated"));
            obj.set("createtime", new Date());
            dataObjects[i++] = obj;
        }
        SaveServiceHelper.save(dataObjects);
    }
    
    private HashSet<Long> getUsers(){
        HashSet<Long> users = new HashSet<>();
        // 查询有效的员工分组，排除机器人
        QFilter enable = new QFilter("enable", "=", "1");
        // Only groups that are enabled and have status C contribute members; robot groups are
        // excluded by isrobots.
        QFilter status = new QFilter("status", "=", "C");
        QFilter robotsFilter = new QFilter("isrobots", "=", "0");
        // 查询员工分组集合
        DynamicObjectCollection userCollection = QueryServiceHelper.query(this.getClass().getName() + ".users",
                "task_usergroup", "id,entryentity.userfield userid", new QFilter[] {enable, status, robotsFilter}, null);
        
        for (DynamicObject userObj : userCollection) {
            // The query returns one row per group entry, so a person listed in several groups
            // appears more than once; the set keeps each id only once.
            users.add(userObj.getLong("userid"));
        }
        
        return users;
    }

    private QFilter[] getFilters(String type, DateRangeEnum dateRangeEnum) {
        List<QFilter> filters = new ArrayList<>();
        // 人员
        HashSet<Long> users = getUsers();
        // Limits both the pending and the completed query to members of the qualifying user
        // groups.
        filters.add(new QFilter("personid", "in", users));

        // 非质检任务
        filters.add(new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK));
        
        // 非自动处理
        filters.add(new QFilter("autoprocess", "=", "0"));
        
        if (PROCESSING.equalsIgnoreCase(type)) {
            // 待办任务
            filters.add(new QFilter("pooltype", "=", "1"));
        }
        
        if (FINISH.equalsIgnoreCase(type)) {
            // 已完成任务
            filters.add(new QFilter("pooltype", "=", "2"));

            // 根据ishandled字段过滤
            filters.add(new QFilter("ishandled", "=", "0"));

            // Uses the same [start, end) window that countTask passes to process, so completion
            // and receive times are measured over one period.
            DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
            
            // startDate <= completetime < endDate
            filters.add(new QFilter("completetime", ">=", dateRange.getStartDate()));// 开始时间
            filters.add(new QFilter("completetime", "<", dateRange.getEndDate()));// 结束时间
        }
        
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 接收时间在 [startDate, endDate) 日期区间内的过滤条件
     */
    private String getRecvTimeCaseFilter(Date startDate, Date endDate) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Turns the date into a yyyymmdd integer. Calendar.MONTH counts from 0, hence the +1. For
        // example, month 11 (Calendar value 10), day 3 adds 1103 to year*10000.
        int receiveTime1 = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTime(endDate);
        int receiveTime2 = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);

        // Compares whole days and ignores the time of day. Receive times on startDate's day are
        // included, and any time on endDate's day is excluded.
        return "cast(year(receivetime) as integer)*10000+cast( month(receivetime) as integer)*100+cast(day(receivetime) as integer) >= "
                + receiveTime1
                + " and cast(year(receivetime) as integer)*10000+cast( month(receivetime) as integer)*100+cast(day(receivetime) as integer) < " + receiveTime2;
    }

}
