/*
 * Allocates a newly generated task at once: it loads the task, places it in ctx for the shared
 * single-task allocation, and runs batch after-processing for that one task only on success.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * 预分配：任务生成后立即按规则分配，成功后做分配后处理
 */
public class Distribution4Predist {

    public static boolean preDistribution(long taskId, DisRequestCtx ctx) {
        // A task that does not load leaves null in ctx; distribute4Single then fails inside its
        // try, records a monitor entry and returns false.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        ctx.setDisTaskId(taskId);
        ctx.setDisTask(task);
        boolean success = Distribution4DifferentSSC.distribute4Single(ctx, taskId, new ProxyPOJO());
        if (success) {
            OtherUtil.afterDisBatch(ctx.getDisType(), Collections.singletonList(task));
        }
        return success;
    }
}
