/*
 * Records a task-distribution failure as a monitoring exception. saveMonitorException loads the
 * task's shared-service center, bill type, task type, bill id and bill number. It maps the
 * throwable to a preset scenario id through findDisScenario and returns early if that scenario is
 * not enabled. Otherwise it passes a JSON retry descriptor from buildMonitorRetry and a localized
 * label from buildBizAttribute to ExceptionSaveUtil. The helpers keep no shared state.
 */
package kd.ssc.task.disRebuild.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.monitor.util.ExceptionSaveUtil;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.engine.Distribution;

/**
 * 分配异常 监控信息配置
 */
public class DisExceptionUtil  {

	private static final Log log = LogFactory.getLog(DisExceptionUtil.class);
	private static final int LOG_LENGTH = 5000;

	/**
	 * 分配异常 添加监控信息
	 * @param taskId 任务Id
	 * @param disType enum 分配类型 {@link DisTypeEnum}
	 * @param e Throwable
	 */
	public static void saveMonitorException(Long taskId, DisTypeEnum disType, Throwable e) {
		log.info("分配异常,任务id:" + taskId + ",disType:" + disType.getValue(), e);
		QFilter idFilter = new QFilter("id", "=", taskId);
		// If no task row has this id, the method logs and returns without saving anything.
		DynamicObject task = QueryServiceHelper.queryOne("task_task",
				"sscid.id, billtype.id, tasktypeid.id, billid,billnumber", idFilter.toArray());
		if (task == null) {
			log.error("异常的共享任务不存在,taskId：", taskId);
			return;
		}
		Long scenarioId = findDisScenario(e);
		if (scenarioId == null || scenarioId == 0L) {
			log.error("找寻预置异常场景失败,scenarioId：", scenarioId);
			return;
		}
		QFilter scenarioIdFilter = new QFilter("id", "=", scenarioId);
		QFilter scenarioIdEnableFilter = new QFilter("enable", "=", "1");
		// Only a scenario definition with enable = "1" is recorded; a disabled scenario quietly
		// suppresses the save.
		if (!QueryServiceHelper.exists("ssc_scenario_def", new QFilter[] { scenarioIdFilter, scenarioIdEnableFilter })) {
			return;
		}

		long sscId = task.getLong("sscid.id");
		long billTypeId = task.getLong("billtype.id");
		long taskTypeId = task.getLong("tasktypeid.id");
		String billId = task.getString("billid");
		String billNumber = task.getString("billnumber");
		//构建监控重试监控
		String monitorRetry = buildMonitorRetry(Distribution.class.getCanonicalName(), "retryDistribution", disType);
		//构建业务属性信息
		String bizAttribute = buildBizAttribute(disType);
		ExceptionSaveUtil.saveMonitorException(scenarioId, taskId, sscId, billTypeId, taskTypeId , billId, billNumber, e, monitorRetry, bizAttribute);
	}

	/**
	 * 构建 监控重试
	 */
	public static String buildMonitorRetry(String className, String method, DisTypeEnum disType) {
		// The map becomes a JSON object with the keys className, method and disType, where disType
		// holds the enum's value rather than its name.
		Map<String, Object> param = new HashMap<>(16);
		param.put("className", className);
		param.put("method", method);
		param.put("disType", disType.getValue());
		return SerializationUtils.toJsonString(param);
	}


	/**
	 * A null disType, or a constant with no case below, yields null, and that null is passed on as
	 * the business attribute.
	 */
	public static String buildBizAttribute(DisTypeEnum disType){
		String bizAttribute = null;
		if(disType !=null) {
			switch (disType) {
				case AUTO_DIS:
					//自动分配
					bizAttribute =  ResManager.loadKDString("自动分配", "DisExceptionUtil_0", "ssc-task-formplugin", new Object[0]);
					break;
				case MANUAL_DIS:
					//手工分配与重分配
					bizAttribute =  ResManager.loadKDString("手工分配与重分配", "DisExceptionUtil_1", "ssc-task-formplugin", new Object[0]);
					break;
				case MANUAL_GET:
					//主动获取
					bizAttribute = ResManager.loadKDString("主动获取", "DisExceptionUtil_2", "ssc-task-formplugin", new Object[0]);
					break;
				case NOPASS_DIS:
					bizAttribute =  ResManager.loadKDString("智能审核未通过，需转为人工审核。", "DisExceptionUtil_3",
							"ssc-task-formplugin", new Object[0]);
					break;
				default:
					break;
			}
		}
		return bizAttribute;
	}

	/**
	 * 找寻预置异常场景Id
	 */
	public static Long findDisScenario(Throwable e){
		//异常code 对应 异常场景实体主键id
		String code = DisExceptionEnum.BIZERROR.getCode();
		// Only a KDException carries an error code; any other throwable keeps the BIZERROR code.
		if(e instanceof KDException){
			code = ((KDException) e).getErrorCode().getCode();
		}
		// Any code that matches none of the three enum codes falls back to 2. For example, a
		// KDException with the NOTMATCHED code gives 3, and a plain NullPointerException gives 2.
		Long scenarioId = 2L;
		if(StringUtils.isNotEmpty(code)){
			if (DisExceptionEnum.BIZERROR.getCode().equals(code)) {
				scenarioId = 2L;
			} else if (DisExceptionEnum.NOTMATCHED.getCode().equals(code)) {
				scenarioId = 3L;
			} else if (DisExceptionEnum.SYNCHRONIZEDERROR.getCode().equals(code)) {
				scenarioId = 4L;
			}
		}
		return scenarioId;
	}

}
