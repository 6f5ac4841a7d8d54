package kd.ssc.task.dis;

import kd.bos.orm.query.QFilter;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.task.disRebuild.engine.Distribution;

/**
 * 快速派单：按条件对待分配任务立即执行自动分配
 */
public class TaskAutoDisTaskPro {

    /**
     * @param unDisFilter   待分配任务的条件
     * @param disTaskSource 分配来源
     * @param sync          是否同步执行
     */
    public void autdoDis(QFilter unDisFilter, DisTaskSourceEnum disTaskSource, boolean sync) {
        Distribution.autoDistribution(unDisFilter, disTaskSource, sync);
    }
}
