/*
 * Declares one no-argument, no-result operation that runs indicator statistics.
 */
package kd.ssc.task.service.ve;

public interface VEIndicatStatisticsService {

    /**
     * 指标统计
     */
    void indicatStatistics();
}
