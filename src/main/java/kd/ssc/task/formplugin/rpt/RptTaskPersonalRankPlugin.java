/*
 * Builds a per-person task ranking report and caches it for later lookups by page id. query reads
 * the receivetime bounds from the filter, and getUnionDataSet then picks between two sources:
 * fastQuery reads pre-summarised rows from task_counttask, and query2 unions open tasks with
 * finished task history and aggregates them per person. The result is sorted, cut to the requested
 * top or tail size, and returned. A copy is stored as JSON under the pageID filter value, together
 * with the full row count; getRankID and getData read that cache back. init fills userSet, which
 * getFilters reads, so init must run before any filter is built.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskFilterEnum;

public class RptTaskPersonalRankPlugin extends AbstractReportListDataPlugin {

	/**
	 * Ids of users who belong to user groups matching init's filters; getFilters restricts every
	 * raw query to these persons.
	 */
	private Set<Long> userSet = new HashSet<Long>();
	/**
	 * Default sort keys: finished coefficient, then finished task count, then processing
	 * coefficient, all descending.
	 */
	private String [] orderys = {"rankcoefficient desc", "taskcount desc", "processingrankcoefficient desc"};
	/**
	 * Each returned row is one entry of a matching user group, so a user listed in several groups
	 * is added only once, because this is a set.
	 */
	private void init(ReportQueryParam param) {
		//1.获取参与用户
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter status = new QFilter("status", "=", "C");
		QFilter robotsFilter = new QFilter("isrobots", "=", "0");
		DynamicObjectCollection dync = QueryServiceHelper.query(this.getClass().getName()+".users", "task_usergroup",
				"id,entryentity.userfield userid",
				new QFilter[]{enable, status, robotsFilter}, null);
		for(DynamicObject dyn : dync) {
			userSet.add(dyn.getLong("userid"));
		}
	}
	@Override
	public DataSet query(ReportQueryParam param, Object object) {
		//recevietime条件统计存放, >=  <=
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		Date startDate = null;
		Date endDate= null;
		// A receivetime item with compare type ">=" becomes the start date, and any other compare
		// type becomes the end date; if several items match, the last one wins.
		for (FilterItemInfo itemInfo : filterItems) {
			String propName = itemInfo.getPropName();
			if ("receivetime".equalsIgnoreCase(propName)) {
				if (">=".equalsIgnoreCase(itemInfo.getCompareType())) {
					startDate = itemInfo.getDate();
				} else {
					endDate = itemInfo.getDate();
				}
			}
		}
		// The returned set is derived from unionData, which stays open for the caller; any change
		// to the order of steps here should keep that in mind.
		DataSet unionData = getUnionDataSet(param, object, startDate, endDate);
		int topCount;
		//排序有变化
		FilterInfo filterinfo = param.getFilter();
		FilterItemInfo ranktopInfo = filterinfo.getFilterItem("ranksel");
		//取后面的, 倒排, top取前面的
		if ("tail5".equals(ranktopInfo.getValue()) || "tail10".equals(ranktopInfo.getValue())) {
			orderys = new String[] {"rankcoefficient asc", "taskcount asc", "processingrankcoefficient asc"};
		}
		DataSet aftSTUnionData = unionData.orderBy(orderys);
		topCount = getTop(ranktopInfo);
		// Counts the people before the top cut, on a copy so the sorted set is kept for top and
		// return; the cache stores this total, not the shown count.
		int count = aftSTUnionData.copy().count("personid", false);
		DataSet aftTpUnionData;
		// getTop returns -1 only for topAll, meaning no cut.
		if(topCount == -1) {
			aftTpUnionData = aftSTUnionData;
		} else {
			aftTpUnionData = aftSTUnionData.top(topCount);
		}
		// cacheData closes the set it receives, so it gets its own copy while the caller gets
		// aftTpUnionData.
		cacheData(param,aftTpUnionData.copy(), count);
		return aftTpUnionData;
		
	}



	private DataSet getUnionDataSet(ReportQueryParam param, Object object, Date startDate, Date endDate) {
		DataSet unionData;
		// The summary path needs both bounds and a range that DateRangeUtil recognises. If the
		// summary for that range has no rows, the data is recomputed from raw tasks with query2.
		// With a missing bound or an unrecognised range, query2 runs directly.
		if (startDate != null && endDate != null) {
			DateRangeEnum dateRangeEnum;
			dateRangeEnum = DateRangeUtil.getDateRangeEnum(startDate, endDate);
			if (dateRangeEnum != null) { // 符合汇总条件
				unionData = fastQuery(param, dateRangeEnum);
			} else {
				unionData = query2(param, object);
			}
			if (dateRangeEnum != null && unionData.isEmpty()) {
				unionData = query2(param, object);
			}
		} else {
			unionData = query2(param, object);
		}
		return unionData;
	}
	//top5, top10, topAll, tail5, tail10
	private static int getTop(FilterItemInfo ranktopInfo) {
		// Maps the ranksel value to a row limit. Tail values use the same sizes as top values
		// because query already reversed the order. A null or unknown value falls to the default
		// of 10.
		int top =  -1;
		switch (ranktopInfo.getValue() == null ? "" : ranktopInfo.getValue().toString()) {
		case "top5":
			top = 5;
			break;
		case "top10":
			top = 10;
			break;
		case "topAll":
			top = -1;
			break;
		case "tail5":
			top = 5;
			break;
		case "tail10":
			top = 10;
			break;
		default:
			top = 10;
			break;
		}
		return top;
	}

	/**
	 * Builds a list whose first element holds only "count", followed by one map of the seven
	 * columns, as strings, per ranked row. The try block closes the passed set after reading.
	 */
	private void cacheData(ReportQueryParam param, DataSet aftSTUnionData, int count) {
		FilterInfo filterinfo = param.getFilter();
		FilterItemInfo pageIDInfo = filterinfo.getFilterItem("pageID");
		//personid, name, processing,allocated,taskcount,rankcoefficient,processingrankcoefficient
		List<Map<String,String>> queryResult= new ArrayList<Map<String,String>>();
		//首元素
		Map<String,String> countMap = new HashMap<String,String>();
		countMap.put("count", count+"");
		queryResult.add(countMap);
		try(DataSet ds = aftSTUnionData ){
			for (Row row : ds) {
				Map<String,String> map =new HashMap<String,String>();
				map.put("personid", row.getString("personid"));
				map.put("name", row.getString("name"));
				map.put("processing", row.getString("processing"));
				map.put("allocated", row.getString("allocated"));
				map.put("taskcount", row.getString("taskcount"));
				map.put("rankcoefficient", row.getString("rankcoefficient"));
				map.put("processingrankcoefficient", row.getString("processingrankcoefficient"));
				queryResult.add(map);
			} 
		} 
		String pageID = pageIDInfo.getValue() == null ? "" : pageIDInfo.getValue().toString();
		// With no pageID nothing is cached; otherwise the previous entry under that key is
		// replaced.
		if (!StringUtils.isEmpty(pageID)) {
			SscDistributeCache.remove(pageID);
			SscDistributeCache.put(pageID, SerializationUtils.toJsonString(queryResult));
		}
		
	}

	/**
	 * Returns the cached list for pageID, or a new empty list when pageID is empty or nothing is
	 * cached under it.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String,String>> getCacheData(String pageID) {
		if (!StringUtils.isEmpty(pageID)) {
			String queryResultStr = SscDistributeCache.get(pageID);
			List<?> queryResultList = SerializationUtils.fromJsonStringToList(queryResultStr, Map.class);
			//无对象 无id
			if(queryResultList == null || queryResultList.isEmpty()){
				return new ArrayList<Map<String,String>>();
			}
			return (List<Map<String,String>>) queryResultList;
		}else{
			return new ArrayList<Map<String,String>>();
		}
	}
	
	/**
	 * Key -1 holds the divisor size, which is at least 5. For example, a count of 3 stores 5.0 and
	 * a count of 12 stores 12.0. The other keys map personid to rankcoefficient, in the cached
	 * rank order kept by the LinkedHashMap. An empty cache makes get(0) throw.
	 */
	public Map<Long,Double> getRankID(String pageID){
		Map<Long,Double> rankList = new LinkedHashMap<Long,Double>(16);
		List<Map<String,String>> queryResultList = getCacheData(pageID);
		Map<String,String> countMap = queryResultList.get(0);
		int count = Integer.parseInt(countMap.get("count"));
		queryResultList.remove(0);
		//最低计算5个人
		int size = count > 5 ? count : 5;
		//-1 键存放人数底数
		rankList.put(-1L, (double) size);
		int personTaskCountSize = queryResultList.size();
		for(int i = 0; i<personTaskCountSize; i++){
			Map<String,String> map = queryResultList.get(i);
			rankList.put(Long.valueOf(map.get("personid")), Double.valueOf(map.get("rankcoefficient")));
		}
		return rankList;
	}
	/**
	 *
	 * @param pageID
	 * @param col : personid, name, processing,allocated,taskcount,rankcoefficient, processingrankcoefficient
	 * @return
	 */
	Map<String,Double> getData(String pageID, String col){
		// Maps each person's name to the requested column, in cached order. A value of "0", or an
		// empty or null value, becomes 0. Two people with the same name collapse into the later
		// entry. Any failure, such as an empty cache at remove(0) or a non-numeric value, returns
		// an empty HashMap.
		Map<String,Double> valueByName = new LinkedHashMap<String,Double>();
		try{
			List<Map<String,String>> queryResultList = getCacheData(pageID);
			//剔除首个元素
			queryResultList.remove(0);
			for(Map<String,String> map : queryResultList){
				String dataStr = map.get(col);
				Double data;
				if("0".equals(dataStr) || StringUtils.isEmpty(dataStr)){
					data = 0d;
				}else{
					data = Double.valueOf(dataStr);
				}
				valueByName.put(map.get("name"), data);
			}
			return valueByName;
		}
		catch(Throwable e){
			return new HashMap<String,Double>();
		}
	}
	

	private DataSet fastQuery(ReportQueryParam param, DateRangeEnum dateRangeEnum) {
		ArrayList<QFilter> qFilters = new ArrayList<QFilter>();
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		// Only the share-center and task-type items apply here, renamed to the summary's sscid and
		// tasktypeid columns; the other filter items are not applied on this path.
		for (FilterItemInfo itemInfo : filterItems) {
			String propName = itemInfo.getPropName();
			if ("sharecenter.id".equalsIgnoreCase(propName)) {
				QFilter qFilter = new QFilter("sscid", itemInfo.getCompareType(), itemInfo.getValue());
				qFilters.add(qFilter);
			} else if ("tasktype.id".equalsIgnoreCase(propName)) {
				QFilter qFilter = new QFilter("tasktypeid", itemInfo.getCompareType(), itemInfo.getValue());
				qFilters.add(qFilter);
			}
		}
		qFilters.add(new QFilter("daterange", "=", Integer.valueOf(dateRangeEnum.getValue())));
		DataSet dataSet = QueryServiceHelper.queryDataSet("task_task_personalrankhis", "task_counttask",
				"personid, personid.name as name, rankcoefficient, processingrankcoefficient, taskcount, processing, allocated",
				qFilters.toArray(new QFilter[0]), null);
		// The summary may hold several rows per person for the range, so all five measures are
		// summed per person and name, giving the same columns that query2 produces.
		dataSet = dataSet.groupBy(new String[] {"personid", "name"}).sum("rankcoefficient")
				.sum("processingrankcoefficient").sum("taskcount").sum("processing").sum("allocated").finish();
		return dataSet;
	}

	private DataSet query2(ReportQueryParam param, Object object) {
		// 获取活跃用户
		init(param);
		String caseFilter = getRecvTimeCaseFilter(param);
		DataSet processingData = getProcessingData(param, object);
		DataSet finishedData = getFinishedData(param, object);
		// Processing rows come from task_task with pooltype 1 and finished rows from
		// task_taskhistory with pooltype 2, so pooltype tells the two sources apart in the sums
		// below.
		DataSet unionData = processingData.union(finishedData);
		String[] groupBy = getGroupBy(param);
		GroupbyDataSet gbs = unionData.groupBy(groupBy)
				.sum("cast(case when pooltype = '1' then 1 else 0 end as integer)", "processing");
		// allocated counts rows from both sources whose receivetime meets every receivetime
		// condition, or all rows when the filter has no receivetime item.
		if (StringUtils.isEmpty(caseFilter)) {
			gbs.sum("1", "allocated");
		} else {
			gbs = gbs.sum("cast(case when " + caseFilter + " then 1 else 0 end as integer)", "allocated");
		}
		// taskcount and rankcoefficient cover finished rows only; processingrankcoefficient sums
		// the coefficient of open rows only.
		gbs = gbs.sum("cast(case when pooltype = '2' then 1 else 0 end as integer)", "taskcount")
				.sum("cast(case when pooltype = '2' then coefficient else 0 end as double)", "rankcoefficient")
				.sum("cast(case when pooltype = '1' then coefficient else 0 end as double)", "processingrankcoefficient");
		unionData = gbs.finish();
		return unionData;
		
	}

	private String getRecvTimeCaseFilter(ReportQueryParam param) {
		List<String> recvTimeList = getReceiveTimeFilter(param);
		StringBuilder buf = new StringBuilder();
		int size = recvTimeList.size();
		// Joins the conditions with " and ", so two items give "A and B"; no items give an empty
		// string.
		for (int j = 0; j < size; j++) {
			buf.append(recvTimeList.get(j));
			if (j < size - 1) {
				buf.append(" and ");
			}
		}
		return buf.toString();
	}

	/**
	 * 获取面板中的接收时间
	 * 
	 * @param param
	 * @return
	 */
	private List<String> getReceiveTimeFilter(ReportQueryParam param) {
		List<String> recvTimeList = new ArrayList<String>();
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		for (FilterItemInfo itemInfo : filterItems) {
			String propName = itemInfo.getPropName();
			if ("receivetime".equals(propName)) {
				Date recTimeFiltDate = (Date) itemInfo.getValue();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(recTimeFiltDate);
				// Turns the filter date into a yyyymmdd integer, where the zero-based MONTH gets
				// +1: a date on the 5th of month index 2 gives year*10000 + 300 + 5. The same
				// expression built from receivetime is compared with it using the item's compare
				// type, so the comparison works on whole days.
				int recTimeFiltInt = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
						+ calendar.get(Calendar.DATE);
				String recvTimeFiltContStr = "cast(year(receivetime) as integer)*10000+cast( month(receivetime) as integer)*100+cast(day(receivetime) as integer)"
						+ itemInfo.getCompareType() + recTimeFiltInt;
				recvTimeList.add(recvTimeFiltContStr);
			}
		}
		return recvTimeList;
	}
	
	/**
	 * Finished history is limited by completetime, which getFilters takes from the receivetime
	 * items when the flag is "finish".
	 */
	private DataSet getFinishedData(ReportQueryParam param, Object object) {
		ORM orm = ORM.create();
		String fields = this.getFields(param);
		QFilter[] finishFilters = this.getFilters(param, "finish");
		return orm.queryDataSet("task_task_personalrankhis", "task_taskhistory", fields, finishFilters);
	}
	
	/**
	 * With the "processing" flag getFilters adds no time condition, so every currently open task
	 * of the selected people is counted, whatever the date range.
	 */
	private DataSet getProcessingData(ReportQueryParam param, Object object) {
		ORM orm = ORM.create();
		String fields = this.getFields(param);
		QFilter[] processingFilters = this.getFilters(param, "processing");
		return orm.queryDataSet("ssc.task.RptTaskPersonalRankPlugin.getProcessingData", "task_task", fields, processingFilters);
	}
	
	private String[] getGroupBy(ReportQueryParam param){
		String[] groupBy = null;
		groupBy = new String[]{"personid", "name"};		
		return groupBy;
	}
	
	private String getFields(ReportQueryParam param){
		return "personid,personid.name as name, pooltype, coefficient, receivetime";
	}
	/**
	 * 加过滤条件  flag processing/allocatedDoing:正在处理的  flag finish/allocatedDone:已处理的
	 * @param param
	 * @param flag
	 * @return
	 */
	private QFilter[] getFilters(ReportQueryParam param, String flag){
		// Every query excludes quality-check sample tasks and auto-processed tasks.
		List<QFilter> qfList = new ArrayList<QFilter>();
		QFilter qFilter = null;
		QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",TaskFilterEnum.NOTQUACHECKTASK);
		QFilter  notAutoProcess  = new QFilter("autoprocess", "=", "0");
		qfList.add(notQuaCheckTask);
		qfList.add(notAutoProcess);
		
		FilterInfo filter = param.getFilter();
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		for (FilterItemInfo itemInfo : filterItems) {
			String propName = itemInfo.getPropName();
			if ("receivetime".equals(propName)) {
				// The receivetime items bound receivetime only for the allocated flags, and bound
				// completetime for "finish".
				if ("allocatedDoing".equals(flag) || "allocatedDone".equals(flag)) {
					qFilter = new QFilter("receivetime", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
				if ("finish".equals(flag)) {
					qFilter = new QFilter("completetime", itemInfo.getCompareType(), itemInfo.getValue());
					qfList.add(qFilter);
				}
			} else if ("sharecenter.id".equals(propName)) {
				qFilter = new QFilter("sscid", itemInfo.getCompareType(), itemInfo.getValue());
				qfList.add(qFilter);
			} else if ("tasktype.id".equals(propName)) {
				qFilter = new QFilter("tasktypeid", itemInfo.getCompareType(), itemInfo.getValue());
				qfList.add(qFilter);
			} else if ("usergroup".equals(propName)) {
				// The user group value is cast to Long and expanded to that group's member ids.
				qFilter = new QFilter("personid", "in", getUsersByUserGroupId((Long)itemInfo.getValue()));
				qfList.add(qFilter);
			} else if ("org".equals(propName)) {
				qFilter = new QFilter("orgid", itemInfo.getCompareType(), itemInfo.getValue());
				qfList.add(qFilter);
			}
			else if ("billtypename".equals(propName)) {
				qFilter = new QFilter("billtype", itemInfo.getCompareType(), itemInfo.getValue());
				qfList.add(qFilter);
			}
		}
		// Processing flags keep open pool rows; finished flags keep done pool rows with ishandled
		// 0.
		if ("processing".equals(flag) || "allocatedDoing".equals(flag)) {
			qFilter = new QFilter("pooltype", "=", "1");
			qfList.add(qFilter);
		} else if ("finish".equals(flag) ||  "allocatedDone".equals(flag)) {
			qFilter = new QFilter("pooltype", "=", "2");
			QFilter ishandledFilter = new QFilter("ishandled", "=", "0");
			qfList.add(qFilter);
			qfList.add(ishandledFilter);
		}
		// Added last for every flag. When a usergroup item is present, a person must also be in
		// userSet.
		qFilter = new QFilter("personid", "in", userSet);
		qfList.add(qFilter);
		return qfList.toArray(new QFilter[qfList.size()]);
	}
	
	/**
	 * Runs the same user-group query as init but limited to one group id and without the robot
	 * condition.
	 */
	private Set<Long> getUsersByUserGroupId(Long usergroupid){
		Set<Long> users = new HashSet<Long>();
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter status = new QFilter("status", "=", "C");
		QFilter groupid = new QFilter("id", "=", usergroupid);
		DynamicObjectCollection dync = QueryServiceHelper.query(this.getClass().getName()+".users", "task_usergroup",
				"id,entryentity.userfield userid",
				new QFilter[]{enable, status, groupid}, null);
		for(DynamicObject dyn : dync) {
			users.add(dyn.getLong("userid"));
		}
		return users;
	}

}
