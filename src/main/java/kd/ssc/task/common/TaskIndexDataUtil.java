/*
 * Reads pre-aggregated statistics for a shared service center's home page and reshapes them for
 * callers. The group-scoped reads share one filter rule: an explicit group list narrows the data,
 * otherwise users without full admin rights see only the groups they manage. getIndexData sums
 * named values across groups, and getIndexChartData turns those sums into three aging-bucket
 * series. Other methods return per-person task counts and efficiency, sales index values and
 * rankings, and daily task rows for a date range. Methods that return a DataSet leave closing it
 * to the caller.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.task.util.DateUtil;

/**
 * @Description 常用工具类
 */
public class TaskIndexDataUtil {
    private static final Log log = LogFactory.getLog(TaskIndexDataUtil.class);

    /**
     * 获取首页指标数据
     * 
     * @param sscid
     * @param curGroupIdList
     * @param isSysAdminAndAllRight
     * @param ipageCache
     * @return
     */
    public static Map<String, Long> getIndexData(Long sscid, List<Long> curGroupIdList,
            boolean isSysAdminAndAllRight, IPageCache ipageCache) {
        Map<String, Long> dataMap = new HashMap<>();
        String entityName = "task_indexdata_update";
        // The filter is built in one of three ways. A list without -1, such as [5, 7], limits rows
        // to groups 5 and 7. An empty list, or one holding -1, falls to the role check, where a
        // non-admin is limited to the nonzero groups returned by UserGroupHelper. A full-rights
        // admin gets the whole center.
        QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);

        if (CollectionUtils.isNotEmpty(curGroupIdList) && !curGroupIdList.contains(-1L)) {// 有选具体组
            shareCenterFilter.and("usergroup.id", "in", curGroupIdList);
        } else {
            if (!isSysAdminAndAllRight) {// 组负管理员
                // 查询条件为组负所管理组
                QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=", 0L);
                Long currUserId = RequestContext.get().getCurrUserId();
                Set<Long> manageGroupSet =
                        UserGroupHelper.getManageGroupOwnCtl(sscid, currUserId, false, ipageCache);
                QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
                shareCenterFilter.and(leaderGroupFilter);
                shareCenterFilter.and(leaderGroupFilter2);
            }
        }

        // The query groups rows by propname and sums propvalue across groups. For example,
        // chart_threedays of 3 in one group and 4 in another becomes 7. Any exception is logged at
        // info level, and the map is returned as filled so far, possibly empty.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("TaskIndexDataUtil.getIndexData()", entityName,
                "id,propname,propvalue,sscid,usergroup", new QFilter[] {shareCenterFilter}, null)) {
            try (DataSet middleSet = dSet.select(new String[] {"id", "propname", "propvalue"})
                    .groupBy(new String[] {"propname"}).sum("propvalue").finish()) {
                try (DataSet resultSet = middleSet.select(new String[] {"propname", "propvalue"})) {
                    for (Row row : resultSet) {
                        dataMap.put(row.getString("propname"), row.getLong("propvalue"));
                    }
                }
            }
        } catch (Exception e) {
            log.info(e.getMessage());
        }
        return dataMap;
    }
    
    /**
     * 获取调度图表所需数据
     * 
     * @param sscid
     * @param usergroupId
     * @param isSysAdminAndAllRight
     * @return
     */
    public static List<Integer[]> getIndexChartData(Long sscid, String usergroupId,
            boolean isSysAdminAndAllRight) {
        List<Long> curGroupIdList = new ArrayList<Long>();
        // A blank id gives an empty list, so the role-based filter above applies. A non-numeric id
        // throws NumberFormatException. No page cache is passed on.
        if (StringUtils.isNotBlank(usergroupId)) {
            curGroupIdList.add(Long.valueOf(usergroupId));
        }
        return getIndexChartData(sscid, curGroupIdList, isSysAdminAndAllRight, null);
    }

    /**
     * 获取调度图表所需数据
     * 
     * @param sscid
     * @param curGroupIdList
     * @param isSysAdminAndAllRight
     * @param ipageCache
     * @return
     */
    public static List<Integer[]> getIndexChartData(Long sscid, List<Long> curGroupIdList,
            boolean isSysAdminAndAllRight, IPageCache ipageCache) {
        List<Integer[]> chartDataList = new ArrayList<>();
        // Each key that is missing from the map leaves its count at 0. intValue keeps only the low
        // 32 bits of a sum that is larger than an int.
        Map<String, Long> dataMap = getIndexData(sscid, curGroupIdList, isSysAdminAndAllRight, ipageCache);
        int threeDays = 0;
        int sevenDays = 0;
        int tenthDays = 0;
        int fifthDays = 0;
        int twentyDays = 0;
        int monthDays = 0;
        int monthDaysUp = 0;
        int threeDaysOod = 0;
        int sevenDaysOod = 0;
        int tenthDaysOod = 0;
        int fifthDaysOod = 0;
        int twentyDaysOod = 0;
        int monthDaysOod = 0;
        int monthDaysUpOod = 0;

        if (dataMap.get("chart_threedays") != null) {
            threeDays = dataMap.get("chart_threedays").intValue();
        }

        if (dataMap.get("chart_sevendays") != null) {
            sevenDays = dataMap.get("chart_sevendays").intValue();
        }

        if (dataMap.get("chart_tenthdays") != null) {
            tenthDays = dataMap.get("chart_tenthdays").intValue();
        }

        if (dataMap.get("chart_fifthdays") != null) {
            fifthDays = dataMap.get("chart_fifthdays").intValue();
        }

        if (dataMap.get("chart_twentydays") != null) {
            twentyDays = dataMap.get("chart_twentydays").intValue();
        }

        if (dataMap.get("chart_monthdays") != null) {
            monthDays = dataMap.get("chart_monthdays").intValue();
        }

        if (dataMap.get("chart_monthdaysup") != null) {
            monthDaysUp = dataMap.get("chart_monthdaysup").intValue();
        }

        if (dataMap.get("chart_threedays_ood") != null) {
            threeDaysOod = dataMap.get("chart_threedays_ood").intValue();
        }

        if (dataMap.get("chart_sevendays_ood") != null) {
            sevenDaysOod = dataMap.get("chart_sevendays_ood").intValue();
        }

        if (dataMap.get("chart_tenthdays_ood") != null) {
            tenthDaysOod = dataMap.get("chart_tenthdays_ood").intValue();
        }

        if (dataMap.get("chart_fifthdays_ood") != null) {
            fifthDaysOod = dataMap.get("chart_fifthdays_ood").intValue();
        }

        if (dataMap.get("chart_twentydays_ood") != null) {
            twentyDaysOod = dataMap.get("chart_twentydays_ood").intValue();
        }

        if (dataMap.get("chart_monthdays_ood") != null) {
            monthDaysOod = dataMap.get("chart_monthdays_ood").intValue();
        }

        if (dataMap.get("chart_monthdaysup_ood") != null) {
            monthDaysUpOod = dataMap.get("chart_monthdaysup_ood").intValue();
        }

        // Index 0 holds totals per bucket. For example, 4 tasks not overdue plus 2 overdue in the
        // three-day bucket gives 6. Every array keeps the same bucket order as the keys read
        // above.
        chartDataList.add(new Integer[] {threeDays + threeDaysOod, sevenDays + sevenDaysOod,
                tenthDays + tenthDaysOod, fifthDays + fifthDaysOod, twentyDays + twentyDaysOod,
                monthDays + monthDaysOod, monthDaysUp + monthDaysUpOod});// 总数

        // Index 1 holds only the "_ood" counts, the overdue part.
        chartDataList.add(new Integer[] {threeDaysOod, sevenDaysOod, tenthDaysOod, fifthDaysOod,
                twentyDaysOod, monthDaysOod, monthDaysUpOod});// 超时部分
        
        // Index 2 holds the counts without the suffix, the part not overdue. Callers rely on this
        // order of 0, 1 and 2.
        chartDataList.add(new Integer[] {threeDays, sevenDays, tenthDays, fifthDays,
                twentyDays, monthDays, monthDaysUp});// 未超时部分
        return chartDataList;
    }
    
    /**
     * 获取任务数、任务量及效率等指标数据
     * @param sscid
     * @param curGroupIdList
     * @param isSysAdminAndAllRight
     * @param ipageCache
     * @return
     */
    public static DataSet getTaskCountSet(Long sscid, List<Long> curGroupIdList, boolean isSysAdminAndAllRight, IPageCache ipageCache) {
		String algoKey = "TaskIndexDataUtil.getTaskCountSet()";
		String entityName = "task_indexdata_update_ext";
		QFilter shareCenterFilter = new QFilter("sscid.id", "=", sscid);

		// Uses the same group and role filter rules as getIndexData, but on
		// task_indexdata_update_ext.
		if (CollectionUtils.isNotEmpty(curGroupIdList) && !curGroupIdList.contains(-1L)) {// 有选具体组
			shareCenterFilter.and("usergroup.id", "in", curGroupIdList);
		} else {
			if (!isSysAdminAndAllRight) {// 组负管理员
				// 查询条件为组负所管理组
				QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=", 0L);
				Long currUserId = RequestContext.get().getCurrUserId();
				Set<Long> manageGroupSet = UserGroupHelper.getManageGroupOwnCtl(sscid, currUserId, false, ipageCache);
				QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
				shareCenterFilter.and(leaderGroupFilter);
				shareCenterFilter.and(leaderGroupFilter2);
			}
		}

		// Rows are grouped by person, and task count, amount and wait time are summed. The stored
		// taskefficiency is dropped.
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName,
						"user.id as personid,taskcount,taskamount,costwaittime,taskefficiency",
						new QFilter[] { shareCenterFilter }, null)
				.groupBy(new String[] { "personid" }).sum("taskcount").sum("taskamount").sum("costwaittime")
				.finish();
		// Efficiency is recomputed from the summed values. For example, an amount of 100 over a
		// wait time of 50 gives 2. The caller must close the returned DataSet.
		return ds.select(new String[] { "personid", "taskcount", "taskamount", "(taskamount/costwaittime) as taskefficiency" });
	}

    /**
     * 获取销售指标数据
     * 
     * @param userid
     * @param sscid
     * @return
     */
    public static Map<String, Long> getSaleIndexData(Long userid, Long sscid) {
        Map<String, Long> dataMap = new HashMap<>();
        String entityName = "task_saleindexdata_update";
        QFilter shareCenterFilter = new QFilter("user.id", "=", userid);
        QFilter sscFilter = new QFilter("sscid", "=", sscid);
        // The query filters on both user and center. If two rows share a propname, the row read
        // later overwrites the earlier one.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("TaskIndexDataUtil.getIndexData()", entityName,
                "id,propname,propvalue,user", new QFilter[] {shareCenterFilter, sscFilter}, null)) {
            for (Row row : dSet) {
                dataMap.put(row.getString("propname"), row.getLong("propvalue"));
            }
        }
        return dataMap;
    }

    public static DataSet getSaleIndexRankData(List<QFilter> filters, boolean isQuality) {
        String entityName = "task_saleindexdata_update";
        QFilter propNameFilter = new QFilter("propname", "=", isQuality ? "sale_ranking_quality" : "sale_ranking");
        // The propname filter is added to the caller's list only for this query and removed
        // afterwards, so the list is returned without it. The result is ordered by count, highest
        // first, and left open for the caller.
        filters.add(propNameFilter);
        DataSet dSet = QueryServiceHelper.queryDataSet("TaskIndexDataUtil.getIndexData()", entityName,
                "propvalue as count,user personid", filters.toArray(new QFilter[0]), null);
        filters.remove(propNameFilter);
        return dSet.orderBy(new String[] {"count desc"});
    }

    /**
     * 【共享中心】【首页指标】【个人人效】 日均个人任务数
     */
    public static DataSet getTaskNumDaily(Map<String, Object> dateMap, Long userID, Long sscId, boolean isQuality)
            throws KDException {
        Date startDate = null;
        Date endDate = null;
        try {
            // The start date is normalized with true and the end date with false through DateUtil.
            // A missing date, a value that is not a Date, or any failure in DateUtil is wrapped in
            // a KDException.
            startDate = DateUtil.getCurDateForm((Date) dateMap.get("startDate"), true);
            endDate = DateUtil.getCurDateForm((Date) dateMap.get("endDate"), false);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.fulltextException, new Object[] {e});
        }
        String algoKey = "TaskIndexDataUtil.getPersonTaskNumDaily()";
        String entityName = "task_saleindex_avgdaily";
        QFilter timeFilter = QFilter.of("date >= ? and date <= ?", new Object[] {startDate, endDate});
        QFilter sscFilter = new QFilter("sscid", "=", sscId);
        QFilter isQuaFilter = null;
        QFilter[] qFilters = null;
        // isquality is compared with the char '1' for quality data and '0' otherwise.
        if (isQuality) {
            isQuaFilter = new QFilter("isquality", "=", '1');
        } else {
            isQuaFilter = new QFilter("isquality", "=", '0');
        }

        // A null user returns rows for every user in the center within the date range. Otherwise a
        // user filter is added in front of the others.
        if (userID == null) {
            qFilters = new QFilter[] {timeFilter, isQuaFilter, sscFilter};
        } else {
            QFilter userFilter = new QFilter("user", "=", userID);
            qFilters = new QFilter[] {userFilter, timeFilter, isQuaFilter, sscFilter};
        }

        return QueryServiceHelper.queryDataSet(algoKey, entityName, "id,user,normalnum,expirenum,date", qFilters,
                null);
    }
}
