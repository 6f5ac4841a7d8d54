/*
 * Thin entry point that passes the pending-task filter, the allocation source and the sync flag
 * unchanged to Distribution.autoDistribution, adding no logic of its own.
 */
package kd.ssc.task.dis;

import kd.bos.orm.query.QFilter;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.task.disRebuild.engine.Distribution;

/**
 * 快速派单：把满足条件的待分配任务交给分配引擎自动分配
 */
public class TaskAutoDisTaskPro {

    /**
     * 自动分配
     *
     * @param unDisFilter   待分配任务条件
     * @param disTaskSource 分配来源
     * @param sync          是否同步分配
     */
    public void autdoDis(QFilter unDisFilter, DisTaskSourceEnum disTaskSource, boolean sync) {
        Distribution.autoDistribution(unDisFilter, disTaskSource, sync);
    }
}
