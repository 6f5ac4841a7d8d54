/*
 * Declares remaining-time, completion-time and expiry computations over tasks given as id lists or
 * query filters. The two countExpiredJob overloads differ in returning id lists grouped under
 * string keys or the ids for one given expireState.
 */
package kd.ssc.task.workcalendar;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

/**
 * 计算任务剩余时间
 */
public interface RemainingTimeCalculate {

    void calRemainingTime(List<Long> jobIds);

    void calRemainTimeOfQuaCheckTask(List<Long> jobIds);

    void calRemainingTimeWithQFilter(List<QFilter> filters);

    void calCompletedTime(List<Long> jobIds);

    Map<Long, RemainingTimeInfo> getRemainingTime(List<Long> jobIds);

    Map<String, List<Long>> countExpiredJob(List<QFilter> filters);

    List<Long> countExpiredJob(List<QFilter> filters, String expireState);
}
