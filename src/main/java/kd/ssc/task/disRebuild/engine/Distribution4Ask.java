/*
 * Lets a user claim tasks. The second overload loads the centre's claimable tasks, builds a
 * claim-mode context for the user and passes the task ids to the first overload. The first
 * overload runs the shared single-task allocation until taskNum tasks succeed. Batch
 * after-processing then runs once, as MANUAL_GET, over the claimed tasks only.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.util.DisRequestCtxConstructUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * 主动获取：当前用户按所在用户组参与的规则领取任务，最多taskNum个
 */
public class Distribution4Ask {

    public static List<Long> distribute4GivenUser(DisRequestCtx ctx, List<Long> taskIds, int taskNum) {
        // One proxy is shared by every task of this claim.
        ProxyPOJO proxy = new ProxyPOJO();
        List<DynamicObject> successTasks = new ArrayList<>(taskNum);
        for (Long taskId : taskIds) {
            // Stops as soon as taskNum claims succeed; with five ids and taskNum 2, failures are
            // passed over and the loop ends at the second success, while taskNum 0 claims nothing.
            if (successTasks.size() >= taskNum) {
                break;
            }
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
            if (task == null) {
                continue;
            }
            // distribute4Single reads the current task from ctx, so both setters must run before
            // it.
            ctx.setDisTaskId(taskId);
            ctx.setDisTask(task);
            if (Distribution4DifferentSSC.distribute4Single(ctx, taskId, proxy)) {
                successTasks.add(task);
            }
        }
        OtherUtil.afterDisBatch(DisTypeEnum.MANUAL_GET, successTasks);
        // Ids come back in the order the tasks were claimed.
        return successTasks.stream().map(t -> (Long) t.getPkValue()).collect(Collectors.toList());
    }

    public static List<Long> distribute4GivenUser(Long userId, Long sscid, QFilter taskExtFilter, int taskNum) {
        List<DynamicObject> tasks = OtherUtil.getAllTask(sscid, taskExtFilter, DisTaskSourceEnum.GET_DIS_1);
        // With no claimable tasks, an empty list is returned before any context is built.
        if (tasks.isEmpty()) {
            return new ArrayList<>();
        }
        DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4AskTask(userId, sscid, tasks);
        return distribute4GivenUser(ctx, tasks.stream().map(t -> (Long) t.getPkValue()).collect(Collectors.toList()),
                taskNum);
    }
}
