/*
 * Publishes a message that updates the current performer on each workflow job it is given. For
 * each job it skips KDCC workflow or parallel-task bills and jobs tied to a quality sample
 * library. For each remaining job with a positive person id, it sends the external ERP number, job
 * id, assign id and person id to the "ssc" queue. When a job fails, the error is logged and
 * collected into one text that is shown on the form view.
 */
package kd.ssc.task.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.Source;

/**
 * 工作流任务当前处理环节变更时调用
 */
public class OutSystemWorkLoadNodeChangeUtil {
	private static Log log = LogFactory.getLog(OutSystemWorkLoadNodeChangeUtil.class);

	/**
	 * Null or empty input returns at once. The view may be null, in which case errors are only
	 * logged.
	 */
	public static void changeWorkLoadNode(DynamicObject[] jobs, IFormView view) {
		if(jobs == null || jobs.length == 0) return;
		updateWorkFlow(jobs,view);
	}

	private static void updateWorkFlow(DynamicObject[] jobs,IFormView view) {
		StringBuilder jobTipDisBuf = new StringBuilder();
		for (DynamicObject job : jobs) {
			if (isKdccBill(job))
				continue;
			// The containsProperty check stops getLong from being called on a field the job type
			// does not carry. Jobs with a positive sample library id are left alone.
			if (job.containsProperty("qualitysamplelibrary") && job.getLong("qualitysamplelibrary.id") > 0L)
				continue;
			long billTypeId = job.getLong("billtype.id");
			try {
				// personid may be loaded either as a reference object or as a raw id, so
				// instanceof picks ".id" or the plain value. Only ids above 0 lead to a publish.
				long personId = (job.get("personid") instanceof DynamicObject) ? job.getLong("personid.id")
						: job.getLong("personid");
				if (personId > 0L) {
					String extendNum = job.getString("billtype.externalerp.number");
					updateAssignmentPerformer(extendNum, job.getLong("id"), job.getString("assignid"),
							personId);
				}
			} catch (Exception e) {
				// Each failure appends a line ending in CRLF and the loop goes on to the next job,
				// so one bad job does not stop the rest.
				jobTipDisBuf.append(String.format(
						ResManager.loadKDString("更新工作流当前处理人异常，任务主题：%1$s，单据类型ID：%2$s，工作流任务：%3$s，分配人ID：%4$s，异常内容：%5$s",
								"OutSystemWorkLoadNodeChangeUtil_0", "ssc-task-formplugin", new Object[0]),
						job.getString("subject"), billTypeId, job.getString("assignid"), job.getString("personid"),
						e.getMessage() + "\r\n"));
				log.error(jobTipDisBuf.toString(), e);
			}

		}
		// A message is shown only when at least one job failed and a view exists.
		if (jobTipDisBuf.length() > 0 && view != null) {
			view.showMessage(jobTipDisBuf.toString());
		}
	}

	private static void updateAssignmentPerformer(String extendNum, Long jobid, String assignId, long userID) {
		Map<String,Object> updateAssignParam = new HashMap<String,Object>(8);
		updateAssignParam.put("extendNum",extendNum);
		updateAssignParam.put("jobid",jobid);
		updateAssignParam.put("assignId",assignId);
		updateAssignParam.put("userID",userID);

		log.info("入队MQ");
		log.info("assignId : " + assignId);
		// Each call creates its own publisher, and the finally block closes it even when publish
		// throws. A publish error is only logged here and is not rethrown, so it never reaches the
		// caller's error text.
		MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc","kd.ssc.task.eas.ssc_assignerup");
		log.info("创建MQ成功");
		try {
			pub.publish(updateAssignParam);
		}catch(Exception e){
			log.error("调用MQ失败");
		} finally {
			pub.close();
		}
	}

	/**
	 * Returns true only when the source equals the string form of the WorkFlow or ParTask value
	 * and the ERP number is "KDCC" in any letter case.
	 */
	private static boolean isKdccBill(DynamicObject job) {
		String source = job.getString("source");
		String extendNum = job.getString("billtype.externalerp.number");
		if ((source.equals(Integer.toString(Source.WorkFlow.getValue())) || source.equals(Integer.toString(Source.ParTask.getValue()))) && "KDCC".equalsIgnoreCase(extendNum))
			return true;
		return false;
	}

	/**
	 * Maps each task bill id to its external ERP number with one query on task_taskbill. The
	 * try-with-resources closes the DataSet, and an id that is not found is simply absent from the
	 * map.
	 */
	private static Map<Long,String> buildJobMapTaskBillIDErpNumMap(List<Long> jobIds) {
		ORM orm = ORM.create();
		Map<Long, String> billTypeErpNumberMap = new HashMap(16);
		QFilter billIdFilter = new QFilter("id", "in", jobIds);
		try (DataSet taskBillDataSet = orm.queryDataSet(OutSystemWorkLoadNodeChangeUtil.class.getSimpleName() + ".query taskbill erpNum", "task_taskbill",
						"id,externalerp.number", new QFilter[]{billIdFilter})){
			for (Row row : taskBillDataSet) {
				billTypeErpNumberMap.put(row.getLong("id"), row.getString("externalerp.number"));
			}
		}
		return billTypeErpNumberMap;
	}
}
