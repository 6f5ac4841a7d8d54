/*
 * Declares one parameterless operation that produces task count statistics.
 */
package kd.ssc.task.service.rpt;

/**
 * 任务统计服务：按各时间维度生成统计数据
 */
public interface TaskCountService {

    void countTask();
}
