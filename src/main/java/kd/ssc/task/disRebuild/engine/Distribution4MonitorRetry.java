/*
 * Retries one task from the allocation exception monitor through the shared single-task
 * allocation, using a fresh proxy. ctx must already hold the task, because batch after-processing
 * reads it from ctx and runs only on success.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.Collections;

import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * 分配异常监控的重试：重新分配一个任务，成功后做分配后处理
 */
public class Distribution4MonitorRetry {

    public static boolean distribute4Single(DisRequestCtx ctx, long taskId) {
        boolean success = Distribution4DifferentSSC.distribute4Single(ctx, taskId, new ProxyPOJO());
        if (success) {
            OtherUtil.afterDisBatch(ctx.getDisType(), Collections.singletonList(ctx.getDisTask()));
        }
        return success;
    }
}
