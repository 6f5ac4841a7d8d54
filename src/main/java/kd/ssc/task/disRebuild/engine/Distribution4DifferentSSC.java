/*
 * Runs allocation for one shared centre. run loads each task, puts it into the shared
 * DisRequestCtx and calls distribute4Single. distribute4Single locks the task, finds a rule, group
 * and handler through match, rewrites and saves the task, and reports whether it succeeded. match
 * first tries the handler of a returned task, then walks the context's rules through ruleFitTask
 * and the group service, picking the handler with getPerson. The same ctx and ProxyPOJO serve
 * every task of a batch, and batch after-processing runs once over the successful tasks.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.OrgSetUserGroupPojo;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.impl.GroupMatchRuleServiceImpl;
import kd.ssc.task.disRebuild.service.impl.TaskReturnMatchRuleServiceImpl;
import kd.ssc.task.disRebuild.util.DisExceptionUtil;
import kd.ssc.task.disRebuild.util.DistributionLockUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.disRebuild.util.RobertUserGroupUtil;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * 一个共享中心的自动分配：逐个任务匹配规则、用户组和处理人，分配成功的任务最后统一做分配后处理
 */
public class Distribution4DifferentSSC implements Runnable {
    private static final Log log = LogFactory.getLog(Distribution4DifferentSSC.class);

    private final Long sscId;
    private final DisRequestCtx ctx;
    private final List<Long> taskIds;

    public Distribution4DifferentSSC(Long sscId, DisRequestCtx ctx, List<Long> taskIds) {
        this.sscId = sscId;
        this.ctx = ctx;
        this.taskIds = taskIds;
    }

    @Override
    public void run() {
        log.info("共享中心" + sscId + "自动分配开始，任务数：" + taskIds.size());
        ProxyPOJO proxy = new ProxyPOJO();
        List<DynamicObject> successTasks = new ArrayList<>(taskIds.size());
        for (Long taskId : taskIds) {
            // Tasks that no longer load are skipped without a monitor record.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
            if (task == null) {
                continue;
            }
            // These must be set before distribute4Single, which takes the task from ctx.
            ctx.setDisTaskId(taskId);
            ctx.setDisTask(task);
            if (distribute4Single(ctx, taskId, proxy)) {
                successTasks.add(task);
            }
        }
        OtherUtil.afterDisBatch(DisTypeEnum.AUTO_DIS, successTasks);
        log.info("共享中心" + sscId + "自动分配结束，分配成功：" + successTasks.size());
    }

    /**
     * 分配上下文中的当前任务：加分配锁，匹配处理人，改写并保存任务，再依次通知工作流、记录状态变更、分配后处理。
     * 失败时记录分配异常监控；自动分配和转人工分配的任务未匹配到时待手工分配，出错时为分配异常。主动获取未匹配时不记录。
     */
    static boolean distribute4Single(DisRequestCtx ctx, long taskId, ProxyPOJO proxy) {
        DisTypeEnum disType = ctx.getDisType();
        DynamicObject task = ctx.getDisTask();
        DistributionLockUtil lock = new DistributionLockUtil();
        boolean locked = false;
        try {
            // The lock result is kept in locked; only a true value releases the lock in finally
            // and lets the failure path rewrite the task's state, and if getLock throws, locked
            // stays false.
            locked = lock.getLock(taskId, task.getString("pooltype"), task.getString("state"), disType);
            MatchRuleResult result = match(ctx, taskId);
            if (!result.isSuccess()) {
                // A failed match becomes a KDException with the NOTMATCHED code, so the catch
                // block can tell it apart from other errors by its code.
                throw new KDException(new ErrorCode(DisExceptionEnum.NOTMATCHED.getCode(), result.getMessage()));
            }
            long group = result.getMatchGroupId();
            long person = result.getMatchPersonId();
            boolean isRobertGroup = RobertUserGroupUtil.isRobort(ctx.getSscid(), group);
            // Taken before the task is changed and saved; the returned map is handed to
            // stateChange after the save.
            java.util.Map<String, Object> oldValue = OtherUtil.transDyn(0L, group, person, task, isRobertGroup);
            task.set("matchrule", result.getMatchRuleId());
            // Raises the handler's load in the workload held by ctx, which getPerson consults for
            // later tasks of the same batch.
            ctx.getWorkload().addWorkLoad(person);
            // The steps run in this order: workflow notice, save, state-change record, then
            // single-task after-processing; a throw at any step lands in the catch with the
            // earlier steps already done.
            OtherUtil.notifyWf(disType, task, proxy);
            OtherUtil.saveTask(disType, task, proxy);
            OtherUtil.stateChange(disType, task, oldValue, proxy);
            OtherUtil.afterDisSingle(disType, task, proxy);
            log.info("任务" + taskId + "分配给" + person + "，用户组：" + group + "，规则：" + result.getMatchRuleId());
            return true;
        } catch (Throwable e) {
            // Only KDException carries a code; any other throwable yields null and is handled as
            // an allocation exception.
            String code = e instanceof KDException ? ((KDException) e).getErrorCode().getCode() : null;
            boolean notMatched = DisExceptionEnum.NOTMATCHED.getCode().equals(code);
            // When claiming, a task with no match, or one held by another allocation, is simply
            // skipped, with no monitor record and no state change.
            if (disType == DisTypeEnum.MANUAL_GET && (notMatched || DisExceptionEnum.SYNCHRONIZEDERROR.getCode().equals(code))) {
                return false;
            }
            DisExceptionUtil.saveMonitorException(taskId, disType, e);
            // Only automatic and no-pass allocation that held the lock move the task on; for
            // example, AUTO_DIS with no matching rule sets TO_BE_MANUAL_DIS, and any other error
            // sets DIS_EXCEPTION, while other allocation types keep the task's state.
            if (locked && (disType == DisTypeEnum.AUTO_DIS || disType == DisTypeEnum.NOPASS_DIS)) {
                task.set("state", notMatched ? TaskStateEnum.TO_BE_MANUAL_DIS.getValue() : TaskStateEnum.DIS_EXCEPTION.getValue());
                SaveServiceHelper.save(new DynamicObject[] {task});
            }
            return false;
        } finally {
            if (locked) {
                lock.releaseLock(taskId);
            }
        }
    }

    /**
     * 匹配处理人：打回的任务先给原处理人；否则按顺序找适用于任务的规则，在规则的用户组中找组织匹配、有可分配处理人的第一个组
     */
    static MatchRuleResult match(DisRequestCtx ctx, long taskId) {
        MatchRuleResult result = new MatchRuleResult();
        DynamicObject task = ctx.getDisTask();
        // The return path applies only to automatic allocation (user id 0) of tasks outside the
        // quality set; a success there skips all rules.
        if (!ctx.getQualityTaskIds().contains(taskId) && ctx.getUserId() == 0L) {
            TaskReturnMatchRuleServiceImpl returnService = new TaskReturnMatchRuleServiceImpl();
            returnService.setRequestCtx(ctx);
            if (returnService.match(taskId, result).isSuccess()) {
                return result;
            }
        }
        GroupMatchRuleServiceImpl groupService = new GroupMatchRuleServiceImpl();
        groupService.setRequestCtx(ctx);
        // Rules are tried in the iteration order of the ctx map, and the first rule and group that
        // yield a handler win.
        for (CusDisrulePojo rule : ctx.getRuleInfos().values()) {
            if (!ruleFitTask(ctx, rule, task)) {
                continue;
            }
            for (OrgSetUserGroupPojo groupPojo : rule.getOrgSetUserGroupPojoList()) {
                // The group service reads the current rule and group from ctx, so both are set
                // before each call.
                ctx.setCurrentRuleId(rule.getId());
                ctx.setUsergroupId(groupPojo.getGroup());
                if (!groupService.match(taskId, result).isSuccess()) {
                    continue;
                }
                long person = getPerson(ctx, groupPojo.getGroup(), task.getString("billnumber"));
                // An id of zero or below means no handler is available, and the next group is
                // tried.
                if (person > 0) {
                    result.setMatchPersonId(person);
                    result.setMessage(String.format(ResManager.loadKDString("匹配成功：规则%s。",
                            "Distribution4DifferentSSC_0", "ssc-task-formplugin"), rule.getNumber()));
                    return result;
                }
                // The result object is shared across groups, so the failure flag and the per-rule,
                // per-group detail message are recorded before moving on.
                result.setSuccess(false);
                result.getDetail().getJSONObject(String.valueOf(rule.getId()))
                        .getJSONObject(String.valueOf(groupPojo.getGroup()))
                        .put("message", ResManager.loadKDString("用户组内没有可分配的处理人。",
                                "Distribution4DifferentSSC_1", "ssc-task-formplugin"));
            }
        }
        // Reached when no rule fits or no fitting group has a handler; the message names the bill
        // number.
        result.setSuccess(false);
        result.setMessage(String.format(ResManager.loadKDString("未匹配到分配规则，任务：%s。",
                "Distribution4DifferentSSC_2", "ssc-task-formplugin"), task.getString("billnumber")));
        return result;
    }

    /** 规则的共享中心、任务类型与任务相同，且有一个业务单据条件（单据类型、信用等级、单据过滤）满足 */
    static boolean ruleFitTask(DisRequestCtx ctx, CusDisrulePojo rule, DynamicObject task) {
        // Both the centre and the task type must equal the task's; otherwise no bill condition is
        // checked.
        if (rule.getSscId() != task.getLong("sscid.id") || rule.getTaskTypeId() != task.getLong("tasktypeid.id")) {
            return false;
        }
        for (BillTypeCusFilterPojo billFilter : rule.getBillTypeCusFilterList()) {
            // Because of short-circuit order, the credit-level query runs only for a matching bill
            // type, and the bill filter query only after the credit level has passed; an empty
            // bill list never fits.
            if (billFilter.getBillType() == task.getLong("billtype.id")
                    && ctx.getApplyCreditLevel().match(task, billFilter.getApplycreditleveljoson())
                    && ctx.getSourceBillMatch().match(task, billFilter.getFilterrulejson(), rule.getId())) {
                return true;
            }
        }
        return false;
    }

    /** 主动获取时为获取人本人（负载允许时），否则为组内负载最小的处理人；没有时为-1 */
    private static long getPerson(DisRequestCtx ctx, long group, String billnumber) {
        WorkLoadService workload = ctx.getWorkload();
        if (ctx.getUserId() > 0L) {
            // In claim mode the key joins user and group, so user 7 in group 12 checks "7_12", and
            // the user is returned only when isPresent answers true for this bill number.
            return workload.isPresent(ctx.getUserId() + "_" + group, billnumber) ? ctx.getUserId() : -1L;
        }
        return workload.getMinWorkLoadPerson(group, billnumber);
    }
}
