/*
 * Declares a remaining-time computation that turns a task DataSet, a quality flag, a caller source
 * and extra parameters into RemainingTimeInfo keyed by Long.
 */
package kd.ssc.task.service.overdue;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

/**
 * 计算任务剩余时间与超期状态（扩展点 kd.ssc.task.common.workcalendar.CalRemainingTime.calRemainingTimeExt）
 */
public interface IRemainingTimeService {

    Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskData, boolean isQuality, String callSource,
            Map<String, Object> paramMap);
}
