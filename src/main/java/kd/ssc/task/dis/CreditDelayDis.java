/*
 * Default credit delay filter used during allocation. Callers set the base task filter and the
 * unallocated tasks, call prepareData, and then ask match for each task. prepareData rebuilds
 * waitingTaskIds with a single query for tasks that are both in the batch and still meet the base
 * filter. match is only a set lookup, so it answers false for every task until prepareData has
 * run.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.business.service.credit.CreditDelayService;

/**
 * 默认的信用延迟分配：只放行仍满足待分配基础条件的任务
 */
public class CreditDelayDis implements CreditDelayService {
    private QFilter taskBaseFilter;
    private DynamicObject[] unDisTaskCol;
    private final Set<Long> waitingTaskIds = new HashSet<>();

    @Override
    public void setTaskBaseFilter(QFilter taskBaseFilter) {
        this.taskBaseFilter = taskBaseFilter;
    }

    @Override
    public void setUnDisTaskCol(DynamicObject[] unDisTaskCol) {
        this.unDisTaskCol = unDisTaskCol;
    }

    @Override
    public void prepareData() {
        // Cleared first, so ids from an earlier batch never match; an empty or null batch leaves
        // the set empty.
        waitingTaskIds.clear();
        if (unDisTaskCol == null || unDisTaskCol.length == 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(unDisTaskCol.length);
        for (DynamicObject task : unDisTaskCol) {
            ids.add(task.getPkValue());
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        for (DynamicObject row : QueryServiceHelper.query("task_task", "id",
                new QFilter[] {idFilter, taskBaseFilter})) {
            waitingTaskIds.add(row.getLong("id"));
        }
    }

    @Override
    public boolean match(DynamicObject task) {
        return waitingTaskIds.contains(task.getLong("id"));
    }
}
