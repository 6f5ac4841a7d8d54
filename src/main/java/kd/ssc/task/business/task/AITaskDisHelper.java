/*
 * Works out how many more tasks each auditor can receive today. queryAITaskDis reads each person's
 * limit and ratio from the parameter map. queryTodayReceived counts, with one filter, the tasks
 * each person received today across current and history tasks. The remaining allowance is the
 * quota minus that count, and never below zero. Every value in the result is a string.
 */
package kd.ssc.task.business.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 智能分配：按每人日审核上限和日投入比例算出当日可分配的任务数
 */
public class AITaskDisHelper {

	/**
	 * @param paramMap auditDisInfoList：每人的 userId、dailyAuditLimit（日审核上限）、dailyInputRatio（日投入比例）
	 * @return 每人一行：userId、dailyQuota（上限×比例，四舍五入）、received（当日已领取）、disCount（还可分配）
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> queryAITaskDis(Map<String, Object> paramMap) {
		List<Map<String, Object>> infoList = (List<Map<String, Object>>) paramMap.get("auditDisInfoList");
		List<Map<String, String>> dataList = new ArrayList<>();
		if (infoList == null || infoList.isEmpty()) {
			return dataList;
		}
		List<Long> userIds = new ArrayList<>(infoList.size());
		for (Map<String, Object> info : infoList) {
			// Values are cast directly, so userId must be a Long, dailyAuditLimit an Integer and
			// dailyInputRatio a BigDecimal, or the cast throws.
			userIds.add((Long) info.get("userId"));
		}
		Map<Long, Integer> received = queryTodayReceived(userIds);
		for (Map<String, Object> info : infoList) {
			Long userId = (Long) info.get("userId");
			Integer limit = (Integer) info.get("dailyAuditLimit");
			BigDecimal ratio = (BigDecimal) info.get("dailyInputRatio");
			// A missing limit or ratio gives a quota of 0. Otherwise, for example, a limit of 25
			// and a ratio of 0.5 give 12.5, which rounds half up to 13.
			int quota = limit == null || ratio == null ? 0
					: new BigDecimal(limit).multiply(ratio).setScale(0, RoundingMode.HALF_UP).intValue();
			int got = received.getOrDefault(userId, 0);
			Map<String, String> data = new LinkedHashMap<>(8);
			data.put("userId", String.valueOf(userId));
			data.put("dailyQuota", String.valueOf(quota));
			data.put("received", String.valueOf(got));
			// With a quota of 13 and 15 received, the result is max(-2, 0) = 0. A user with
			// nothing received today defaults to 0 received.
			data.put("disCount", String.valueOf(Math.max(quota - got, 0)));
			dataList.add(data);
		}
		return dataList;
	}

	/**
	 * 当日（领取时间在今天0点之后）各人已领取的任务数
	 */
	private static Map<Long, Integer> queryTodayReceived(List<Long> userIds) {
		// Midnight today, in the JVM's default time zone, is the lower bound for receivetime.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date today = cal.getTime();
		QFilter filter = new QFilter("personid", "in", userIds).and(new QFilter("receivetime", ">=", today));
		Map<Long, Integer> counts = new HashMap<>(userIds.size());
		// Open tasks and tasks already moved to history are both counted, so finished work still
		// uses up the quota.
		for (String entity : new String[]{"task_task", "task_taskhistory"}) {
			for (DynamicObject row : QueryServiceHelper.query(entity, "personid", filter.toArray())) {
				counts.merge(row.getLong("personid"), 1, Integer::sum);
			}
		}
		return counts;
	}
}
