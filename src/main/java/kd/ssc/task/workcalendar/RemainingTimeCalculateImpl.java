/*
 * Computes, for shared-service tasks, how many working hours remain before their time limit, how
 * many have been spent, and from these an expiry state. Each public entry point loads task rows
 * through getCalculateJob or getCalculateQuaCheckJob. parseJobData turns those rows into SimpleJob
 * objects and per-task lists of state changes, and getReminderTimeMap measures elapsed work time
 * on them with one WorkDateUtil per shared center. The results are then returned, sorted by expiry
 * state, or written to t_tk_task by updateToDB or updateToDB2. The WorkDateUtil cache and the
 * RemainingTimeInfo being filled are instance state that persists across calls on one object.
 */
package kd.ssc.task.workcalendar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;
import kd.ssc.task.workcalendar.pojo.SimpleJobStateTime;

public class RemainingTimeCalculateImpl implements RemainingTimeCalculate {

	private static final Log logger = LogFactory.getLog(RemainingTimeCalculateImpl.class);

	/**
	 * Replaced by a new object for every task inside getReminderTimeMap. It only holds the object
	 * being filled until it is put in the result map, so each map value is a distinct object.
	 */
	private RemainingTimeInfo remainingTimeInfo = null;

	private static final String T_TK_TASK = "task_task";
	
	/**
	 * Caches one WorkDateUtil per shared center id for the life of this object. An entry is built
	 * with the current time as its end date, and later calls on the same instance reuse it
	 * unchanged.
	 */
	private Map<Long,WorkDateUtil> instanceMap = new HashMap<Long,WorkDateUtil>();
	
	@Override
	public void calRemainingTime(List<Long> jobIds) {
		// Loads the tasks by id, then computes and writes rest time and expiry state. parseJobData
		// closes the data set, and so does this try block.
		try (DataSet dataset = getCalculateJob(jobIds, null);){
			calRemainingTime(dataset);
		}
	}
	
	@Override
	public void calRemainTimeOfQuaCheckTask(List<Long> jobIds){
		// Timeliness and warning time come from the task's quality check scheme instead of its
		// priority level.
		DataSet quaCheckJobData = getCalculateQuaCheckJob(jobIds, null);
		try (DataSet dataSet = quaCheckJobData) {
			Map<Long, RemainingTimeInfo> remainingTimeInfo = calRemainingTime(dataSet);
			// The map passed on holds only tasks that were calculated successfully, and it is
			// passed after the database update has run.
			QualityCheckSchemeUtil.changeQualitySampleLib(remainingTimeInfo);
		}
	}

	@Override
	public void calRemainingTimeWithQFilter(List<QFilter> filters) {
		Map<Long, SimpleJob> jobId_simpleJob = new HashMap();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap();
		Map<Long, RemainingTimeInfo> remainingTime;

		long begin = System.currentTimeMillis();
		try (DataSet dataset = getCalculateJob(null, filters);) {
			parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dataset);
		}

		remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);
		long end = System.currentTimeMillis();
		// The calculation and the database update are timed and logged separately, in
		// milliseconds.
		logger.info(String.format("计算过程耗时：begin:%s == end:%s  == total time:%s", begin, end, end - begin));
		begin = System.currentTimeMillis();
		updateToDB(remainingTime);
		end = System.currentTimeMillis();
		logger.info(String.format("update方法：begin:%s == end:%s  == total time:%s", begin, end, end - begin));
	}

	@Override
	public void calCompletedTime(List<Long> jobIds) {
		Map<Long, SimpleJob> jobId_simpleJob = new HashMap();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap();
		Map<Long, RemainingTimeInfo> remainingTime;

		try (DataSet dateset = getCalculateJob(jobIds, null);) {
			parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset);
		}

		remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);

		// Unlike the other entry points, this writes the expiry state and the spent work time, not
		// the remaining time.
		updateToDB2(remainingTime);

	}

	@Override
	public Map<Long, RemainingTimeInfo> getRemainingTime(List<Long> jobIds) {
		Map<Long, SimpleJob> jobId_simpleJob = new HashMap();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap();
		Map<Long, RemainingTimeInfo> remainingTime;

		try (DataSet dateset = getCalculateJob(jobIds, null);) {
			parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset);
		}

		// Nothing is written back; the caller only receives the computed map.
		remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);

		return remainingTime;

	}

	@Override
	public Map<String, List<Long>> countExpiredJob(List<QFilter> filters) {
		Map<String, List<Long>> map = new HashMap();
		List<Long> OutOfDate = new ArrayList();
		List<Long> InOfDate = new ArrayList();

		Map<Long, SimpleJob> jobId_simpleJob = new HashMap();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap();
		Map<Long, RemainingTimeInfo> remainingTime;

		try (DataSet dateset = getCalculateJob(null, filters);) {
			parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset);
		}

		remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);

		for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
			long jobId = entry.getKey().longValue();
			RemainingTimeInfo remainingTimeInfo = entry.getValue();
			// Only state "2" (no remaining time) counts as out of date, so states "1" and "3" both
			// go to InOfDate. Tasks skipped during calculation appear in neither list.
			if (remainingTimeInfo.getExpireState().equals("2"))
				OutOfDate.add(Long.valueOf(jobId));
			else {
				InOfDate.add(Long.valueOf(jobId));
			}

		}

		map.put("OutOfDate", OutOfDate);
		map.put("InOfDate", InOfDate);
		return map;
	}

	@Override
	public List<Long> countExpiredJob(List<QFilter> filters, String expireState) {
		List<Long> ids = new ArrayList();

		Map<Long, SimpleJob> jobId_simpleJob = new HashMap();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap();
		Map<Long, RemainingTimeInfo> remainingTime;

		try (DataSet dateset = getCalculateJob(null, filters);) {
			parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, dateset);
		}

		remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);

		for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
			long jobId = entry.getKey().longValue();
			RemainingTimeInfo remainingTimeInfo = entry.getValue();
			// Matched by exact string, so tasks with no calculated result are never included.
			if (expireState.equals(remainingTimeInfo.getExpireState())) {
				ids.add(Long.valueOf(jobId));
			}
		}

		return ids;
	}

	/**
	 * Builds one row per task with id, receive time, shared center, timeliness, warning time and
	 * latest priority change time. When jobIds is given, the id filter is appended to the list
	 * passed in, so a caller's list grows by one entry.
	 */
	private DataSet getCalculateJob(List<Long> jobIds, List<QFilter> qfilter) {
		if (qfilter == null) {
			qfilter = new ArrayList();
		}
		if (jobIds != null) {
			QFilter fjobId = new QFilter("id", "in", jobIds);
			qfilter.add(fjobId);
		}
		
		QFilter[] filter = qfilter.toArray(new QFilter[0]);
		ORM orm = ORM.create();
		String selectField1 = "id,entryentitylevel.priority priority,entryentitylevel.timeliness timeliness,entryentitylevel.warningtime warntime";
		String selectField = "id,receivetime,tasklevelid.id,tasktypeid.id,sscid,billtype.entryentity.tasktype childtasktype,billtype.entryentity.childpkid childpkid";
		String selectfield2 = "job,changetime";

		DataSet dataSet1 = orm.queryDataSet("ssc.getCreateRule", "task_taskbill_child", selectField1, null);
		// Each task is expanded to the child entries of its bill type, and only the entry whose
		// task type equals the task's own task type is kept.
		DataSet dataSet2 = orm.queryDataSet("ssc.getCalculateJob", "task_task", selectField, filter)
				.filter("tasktypeid.id = childtasktype");
		// Joins those entries to their level settings and keeps the row whose priority equals the
		// task's level; that row supplies timeliness and warning time.
		DataSet dataSet = dataSet2.join(dataSet1).on("childpkid", "id")
				.select(new String[]{"id", "receivetime", "tasklevelid.id", "sscid"}, new String[]{"priority", "timeliness", "warntime"}).finish().filter("tasklevelid.id = priority");
		// Takes the latest priority change per job. The left join below leaves changetime null for
		// jobs that never had one.
		DataSet dataSet_pri = orm.queryDataSet("ssc.getJobPriorityChange", "task_prioritychangerecord", selectfield2, null)
				.groupBy(new String[]{"job"})
				.max("changetime")
				.finish();

		DataSet resultSet = dataSet
			.join(dataSet_pri, JoinType.LEFT)
			.on("id", "job")
			.select(new String[]{"id", "receivetime", "sscid", "timeliness", "warntime"}, new String[]{"changetime"})
			.finish();

		return resultSet;
	}
	
	private DataSet getCalculateQuaCheckJob(List<Long> jobIds, List<QFilter> qfilter) {
		if (qfilter == null) {
			qfilter = new ArrayList();
		}
		// The quality check filter is added only together with the id filter. With jobIds null,
		// the query uses the given filters alone.
		if (jobIds != null) {
			QFilter fjobId = new QFilter("id", "in", jobIds);
			QFilter qualityFil = new QFilter("tasktypeid.qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue());
			qfilter.add(fjobId);
			qfilter.add(qualityFil);
		}
		String algoKey = "RemainingTimeCalculateImpl.getCalculateQualityJob()";
		String selectFields = "id,receivetime,sscid,qualitysamplelibrary.checkscheme.taskduration as timeliness,qualitysamplelibrary.checkscheme.warningtime warntime";
		DataSet taskData = QueryServiceHelper.queryDataSet(algoKey, T_TK_TASK, selectFields, qfilter.toArray(new QFilter[qfilter.size()]), null);
		// changetime is added as an empty column so that parseJobData can read it, which sends
		// every task down the no-priority-change branch.
		return taskData.addNullField("changetime");
	}

	/**
	 * Used by the id-based entry points: parses the rows, calculates, writes to the database, then
	 * returns the map. parseJobData closes the data set.
	 */
	private Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskPrepareData) {
		Map<Long, SimpleJob> jobId_simpleJob = new HashMap();
		Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList = new HashMap();
		Map<Long, RemainingTimeInfo> remainingTime;

		parseJobData(jobId_simpleJob, jobId_simpleJobStaTimList, taskPrepareData);

		remainingTime = getReminderTimeMap(jobId_simpleJob, jobId_simpleJobStaTimList);
		updateToDB(remainingTime);
		return remainingTime;
	}

	/**
	 * Produces one RemainingTimeInfo per task that could be calculated; tasks without a shared
	 * center, without a WorkDateUtil, or failing during calculation are left out. Example with no
	 * priority change: limit 8 h, 5 h of work time since receipt and 1 h excluded by state changes
	 * give a cost of 4 h and 4 h remaining. With a warning time of 5, the state is "3".
	 */
	private Map<Long, RemainingTimeInfo> getReminderTimeMap(Map<Long, SimpleJob> jobId_simpleJob,
			Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList) {
		Map<Long, RemainingTimeInfo> jobId_reminderTime = new HashMap(16);
		if ((jobId_simpleJob == null) || (jobId_simpleJob.isEmpty())) {
			return jobId_reminderTime;
		}
		for (Map.Entry<Long, SimpleJob> entry : jobId_simpleJob.entrySet()) {
			this.remainingTimeInfo = new RemainingTimeInfo();
			long jobId = entry.getKey().longValue();
			SimpleJob simpleJob = entry.getValue();
			List<SimpleJobStateTime> listSimpleJobStateTime = (List) jobId_simpleJobStaTimList.get(Long.valueOf(jobId));

			WorkDateUtil util = null;
			if(simpleJob.getShareCenterId() == 0) {
				logger.info("该任务没有设置共享中心组织,继续下条任务计算！任务ID：" + jobId );
				continue;
			}
			try {
				// The first task seen for a shared center builds its WorkDateUtil, spanning from
				// the receive time returned by getStartDate up to now.
				util = this.instanceMap.get(simpleJob.getShareCenterId());
				if (util == null) {
					Date startDate = getStartDate(simpleJob.getShareCenterId());
					util = WorkDateUtil.getInstance(simpleJob.getShareCenterId(), startDate, new Date(System.currentTimeMillis()));
					this.instanceMap.put(simpleJob.getShareCenterId(), util);
				}
			} catch (Exception e) {
				// A failure is logged here, and the null check that follows then skips the task.
				logger.info("初始化共享中心出错！任务ID" + jobId + "==错误信息：" + Arrays.toString(e.getStackTrace()));
			}if (util == null) {
				continue;
			}

			long costTime_rec = 0L;

			long limitTime = 0L;

			long remainTime = 0L;

			long allCostTime = 0L;
			try {
				// A missing timeliness means a zero limit, so the remaining time comes out zero or
				// negative.
				limitTime = hourToMillisecond(simpleJob.getTaskduration() == null ? 0.0D : simpleJob.getTaskduration().doubleValue());

				// After a priority change, the limit counts from the change time: only work time
				// since then, minus excluded intervals after it, is charged against the limit.
				// Spent time still runs from receipt.
				if (simpleJob.getChangeTime() != null) {
					List<SimpleJobStateTime> simpleJobStateFromChange = getSimpleJobStateFromChange(listSimpleJobStateTime,
							simpleJob.getChangeTime());
					long costTime_pro = util.calWorkTime(simpleJob.getChangeTime(),
							new Date(System.currentTimeMillis()), 0);
					long stateChangeCost = getStateChangeCost(simpleJobStateFromChange, util);
					costTime_rec = util.calWorkTime(simpleJob.getReceiveTime(), new Date(System.currentTimeMillis()),
							0);
					long allStateChangeCost = getStateChangeCost(listSimpleJobStateTime, util);

					long costTime = costTime_pro - stateChangeCost;

					remainTime = limitTime - costTime;

					allCostTime = costTime_rec - allStateChangeCost;
				} else {
					costTime_rec = util.calWorkTime(simpleJob.getReceiveTime(), new Date(System.currentTimeMillis()),
							0);
					long stateChangeCost = getStateChangeCost(listSimpleJobStateTime, util);
					allCostTime = costTime_rec - stateChangeCost;
					remainTime = limitTime - allCostTime;
				}

				// 36000 ms is 0.01 h, so the stored spent time is at least 0.01 after rounding.
				if (allCostTime < 36000L) {
					allCostTime = 36000L;
				}

				// Both values are converted to hours and rounded half-up to two decimals. The
				// expiry check below uses the rounded remaining time.
				this.remainingTimeInfo.setReminderTime(
						BigDecimal.valueOf(millisecondToHour(remainTime)).setScale(2, RoundingMode.HALF_UP));
				this.remainingTimeInfo.setCostWorkTime(
						BigDecimal.valueOf(millisecondToHour(allCostTime)).setScale(2, RoundingMode.HALF_UP));

				BigDecimal tipLimit = simpleJob.getTipLimit();
				BigDecimal remainTime2 = this.remainingTimeInfo.getReminderTime();

				String expireState = null;

				// Remaining time at or below zero gives "2", and positive time under the warning
				// time gives "3". Anything else, including a missing warning time, gives "1".
				if (remainTime2.compareTo(new BigDecimal("0")) <= 0) {
					expireState = "2";
				} else if ((tipLimit != null) && (remainTime2.compareTo(tipLimit) < 0)) {
					expireState = "3";
				} else {
					expireState = "1";
				}
				this.remainingTimeInfo.setExpireState(expireState);
			} catch (Exception e) {
				logger.error("任务:" + jobId + "计算剩余时间时出错==错误信息："+e.getCause(),e);
				continue;
			}
			jobId_reminderTime.put(Long.valueOf(jobId), this.remainingTimeInfo);
		}
		return jobId_reminderTime;
	}

	/**
	 * Keeps the state changes strictly after the priority change time. A null list yields an empty
	 * one.
	 */
	private List<SimpleJobStateTime> getSimpleJobStateFromChange(List<SimpleJobStateTime> listSimpleJobStateTime,
			Timestamp priChangeTime) {
		List<SimpleJobStateTime> list = new ArrayList();
		if (listSimpleJobStateTime == null) {
			return list;
		}
		for (SimpleJobStateTime s : listSimpleJobStateTime) {
			Timestamp time = s.getChangeTime();
			if (time.after(priChangeTime)) {
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * Returns the receive time of the first task by receivetime among pool type 1 tasks in states
	 * 1, 7, 0 or 2 that have a receive time, or null when no task matches.
	 */
	private Date getStartDate(Long sscId) {
		Date startDate = null;

		QFilter fjobtype = new QFilter("pooltype", "=", "1");
		QFilter fjobstate1 = new QFilter("state", "=", "1");
		QFilter fjobstate2 = new QFilter("state", "=", "7");
		QFilter fjobstate3 = new QFilter("state", "=", "0");
		QFilter fjobstate4 = new QFilter("state", "=", "2");
		QFilter f = QFilter.and(fjobstate1.or(fjobstate2).or(fjobstate3).or(fjobstate4), new QFilter[] { fjobtype });
		QFilter fdate = QFilter.isNotNull("receivetime");
		QFilter[] filter = { f, fdate };
		String selectField = "id,receivetime";
		try (DataSet dataSet = ORM.create().queryDataSet("ssc.getStartDate", "task_task", selectField, filter, "receivetime", 1);) {
			for (Row row : dataSet) {
				startDate = row.getDate("receivetime");
			}
		}

		return startDate;
	}

	/**
	 * Sums the work time excluded from a task's cost, checking each pair of consecutive changes
	 * with getOneCost. The list is sorted by change time in place, so the caller's list is
	 * reordered too.
	 */
	private long getStateChangeCost(List<SimpleJobStateTime> listSimpleJobStateTime, WorkDateUtil util) {
		if ((listSimpleJobStateTime == null) || (listSimpleJobStateTime.size() == 0)) {
			return 0L;
		}
		listSimpleJobStateTime.sort(Comparator.comparing(SimpleJobStateTime::getChangeTime));
		long stateChangeCost = 0L;
		int len = listSimpleJobStateTime.size();
		// With a single change, the loop does nothing and only the trailing check below applies.
		for (int i = 0; i < len - 1; i++) {
			stateChangeCost += getOneCost(listSimpleJobStateTime.get(i), listSimpleJobStateTime.get(i + 1), util);
		}
		SimpleJobStateTime simpleJobState = listSimpleJobStateTime.get(listSimpleJobStateTime.size() - 1);
		// a job still in state 0 or 2 keeps accruing excluded time up to now
		if ((simpleJobState.getNewJobState().equals("0")) || (simpleJobState.getNewJobState().equals("2"))) {
			stateChangeCost += util.calWorkTime(simpleJobState.getChangeTime(), new Date(System.currentTimeMillis()),
					0);
		}
		return stateChangeCost;
	}

	// Work time between two consecutive state changes that is excluded from the cost:
	// 1/7 -> 0 followed by 0 -> 1/7, or 1/7 -> 2 followed by 2 -> 1/9
	private long getOneCost(SimpleJobStateTime state, SimpleJobStateTime nextstate, WorkDateUtil util) {
		if (((state.getOldJobState().equals("1")) || (state.getOldJobState().equals("7")))
				&& (state.getNewJobState().equals("0")) && (nextstate.getOldJobState().equals("0"))
				&& ((nextstate.getNewJobState().equals("1")) || (nextstate.getNewJobState().equals("7")))) {
			return util.calWorkTime(state.getChangeTime(), nextstate.getChangeTime(), 0);
		}if (((state.getOldJobState().equals("1")) || (state.getOldJobState().equals("7")))
				&& (state.getNewJobState().equals("2")) && (nextstate.getOldJobState().equals("2"))
				&& ((nextstate.getNewJobState().equals("1")) || (nextstate.getNewJobState().equals("9")))) {
			return util.calWorkTime(state.getChangeTime(), nextstate.getChangeTime(), 0);
		}
		return 0L;
	}

	/**
	 * The cast truncates toward zero; 1.5 h gives 5,400,000 ms.
	 */
	private long hourToMillisecond(double hour) {
		return (long) (hour * 3600.0D * 1000.0D);
	}

	private double millisecondToHour(long millisecond) {
		return millisecond / (3600.0D * 1000.0D);
	}

	/**
	 * Writes rest time and expiry state in batches of 500 rows, each in its own new transaction. A
	 * failing batch is rolled back and its error is not rethrown, so later batches still run.
	 */
	public void updateToDB(Map<Long, RemainingTimeInfo> remainingTime) {
		if ((remainingTime == null) || (remainingTime.isEmpty())) {
			return;
		}

		String sql = "update " + "t_tk_task" + " set FRestTime=?,FExpireState=? where fid=?";
		List<Object[]> params = new ArrayList(10);
		DBRoute ssc = DBRoute.of("ssc");
		for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
			long jobId = entry.getKey().longValue();
			RemainingTimeInfo remainingTimeInfo = entry.getValue();
			Object[] param = { remainingTimeInfo.getReminderTime(), remainingTimeInfo.getExpireState(),
					Long.valueOf(jobId) };
			params.add(param);
			// With 1,200 entries this fires at 500 and 1,000, leaving 200 rows for the final batch
			// below.
			if (params.size() % 500 == 0) {
				try(TXHandle h = TX.requiresNew();){
					try {
						DB.executeBatch(ssc, sql, params);
					} catch (Throwable e) {
						h.markRollback();
					}
				}
				params.clear();
			}
		}
		if (params.size() > 0) {
			try(TXHandle h = TX.requiresNew();){
				try {
					DB.executeBatch(ssc, sql, params);
				} catch (Throwable e) {
					h.markRollback();
				}
			}
		}
	}

	/**
	 * Fills the two maps from the task rows and their state changes, and closes job_data in the
	 * finally block, including on error. A repeated task id replaces the earlier SimpleJob. Tasks
	 * with no state change rows get no list, which getReminderTimeMap treats as zero excluded
	 * time.
	 */
	private void parseJobData(Map<Long, SimpleJob> jobId_simpleJob,
			Map<Long, List<SimpleJobStateTime>> jobId_simpleJobStaTimList, DataSet job_data) {
		try {
			SimpleJob simpleJob = null;
			List<Long> idList = new ArrayList();
			for (Row row : job_data) {
				long jobId = row.getLong("id").longValue();
				Timestamp receiveTime = row.getTimestamp("receivetime");
				BigDecimal taskduration = row.getBigDecimal("timeliness");
				BigDecimal tipLimit = row.getBigDecimal("warntime");
				long centerId = row.getLong("sscid").longValue();
				Timestamp priorityChangeTime = row.getTimestamp("changetime");
				simpleJob = new SimpleJob(receiveTime, tipLimit, taskduration, priorityChangeTime, centerId);

				jobId_simpleJob.put(Long.valueOf(jobId), simpleJob);
				idList.add(Long.valueOf(jobId));
			}
			// With no tasks, the state change query is not run.
			if ((jobId_simpleJob == null) || (jobId_simpleJob.size() == 0)) {
				return;
			}
			logger.info("任务数：" + idList.size());

			try (DataSet jobStatusChangeData = getJobStatusChangeData(idList);) {
				SimpleJobStateTime simpleJobStateTime = null;

				List<SimpleJobStateTime> list = new ArrayList();
				SimpleJob jobTemp = null;
				Set<Long> set = new HashSet();
				Long job_id;
				for(Row row1:jobStatusChangeData){
					job_id = row1.getLong("jobid");

					// add() is true only on a job's first row. This relies on the rows being
					// ordered by jobid.
					if (set.add(job_id)) {
						jobTemp = jobId_simpleJob.get(job_id);
						list = new ArrayList();
						jobId_simpleJobStaTimList.put(job_id, list);
					}
					// Rows for job ids that are not in the task map are skipped.
					if (jobTemp == null) {
						continue;
					}

					Timestamp timetemp = jobTemp.getReceiveTime();
					Timestamp changeTime = row1.getTimestamp("changetime");
					// State changes before the task's receive time are ignored.
					if (changeTime.before(timetemp)) {
						continue;
					}
					String oldStatus = row1.getString("oldjobstate");
					String newStatus = row1.getString("newjobstate");
					simpleJobStateTime = new SimpleJobStateTime(changeTime, oldStatus, newStatus);

					list.add(simpleJobStateTime);
				}

			}

		} finally {
			job_data.close();
		}
	}

	/**
	 * Returns the state changes for the given jobs, excluding operation 26, ordered by job and
	 * then by time, which is the order parseJobData needs.
	 */
	private DataSet getJobStatusChangeData(List<Long> jobId) {
		QFilter f1 = new QFilter("jobid", "in", jobId);
		QFilter f2 = new QFilter("operation", "!=", "26");
		QFilter[] filter = { f1, f2 };
		String selectField = "jobid,oldjobstate,newjobstate,changetime";
		String orderby = "jobid,changetime";
		return ORM.create().queryDataSet("ssc.getJobStatusChangeData", "task_statechange", selectField, filter,
				orderby);
	}

	/**
	 * Writes the expiry state, and the spent work time to FCostWaitTime, in batches of 500. Full
	 * batches go straight to DB.executeBatch, and only the last partial batch runs in its own
	 * transaction that rolls back on error.
	 */
	private void updateToDB2(Map<Long, RemainingTimeInfo> remainingTime) {
		if ((remainingTime == null) || (remainingTime.isEmpty())) {
			return;
		}

		String sql = "update " + "t_tk_task" + " set FExpireState=?,FCostWaitTime=? where fid=?";
		List<Object[]> params = new ArrayList(10);
		remainingTime.entrySet().iterator();
		DBRoute ssc = DBRoute.of("ssc");
		for (Map.Entry<Long, RemainingTimeInfo> entry : remainingTime.entrySet()) {
			long jobId = entry.getKey().longValue();
			RemainingTimeInfo remainingTimeInfo = entry.getValue();

			Object[] param = { remainingTimeInfo.getExpireState(), remainingTimeInfo.getCostWorkTime(),
					Long.valueOf(jobId) };
			params.add(param);
			if (params.size() % 500 == 0) {
				DB.executeBatch(ssc, sql, params);
				params.clear();
			}
		}

		if (params.size() > 0) {
			try(TXHandle h = TX.requiresNew();){
				try {
					DB.executeBatch(ssc, sql, params);
				} catch (Throwable e) {
					h.markRollback();
				}
			}
		}
	}
}
