/*
 * Shared steps of distribution. It loads the tasks waiting to be distributed and rewrites a task's
 * handler, group, pool and state when it is assigned, returning the earlier values. It builds the
 * flow record for manual assignment, and it forwards to the after-distribution services of a
 * ProxyPOJO. The usual order is transDyn, which captures the old values, then save, notification
 * and state change with those old values, and finally batch post-processing.
 */
package kd.ssc.task.disRebuild.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;

/**
 * 分配的公共处理：取待分配任务、改写任务的处理人、调用分配后处理服务
 */
public class OtherUtil {
    /** 手工分配的流转记录操作 */
    private static final long OPERATION_MANUAL_DIS = 9L;

    /**
     * 待分配的任务（待分配或待上传影像任务池，未回收、不待手工分配），sscid大于0时只取该共享中心的
     */
    public static List<DynamicObject> getAllTask(long sscid, QFilter taskExtFilter, DisTaskSourceEnum disTaskSource) {
        // Tasks must be in the to-be-distributed or upload-image pool, and recycled or
        // manual-distribution tasks are left out.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("pooltype", "in",
                Arrays.asList(TaskPoolTypeEnum.TO_BE_DIS.getValue(), TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue())));
        filters.add(new QFilter("state", "not in",
                Arrays.asList(TaskStateEnum.RECYCLE.getValue(), TaskStateEnum.TO_BE_MANUAL_DIS.getValue())));
        // A sscid of 0 or less loads the tasks of every centre, as automatic distribution does
        // before it groups them by centre.
        if (sscid > 0) {
            filters.add(new QFilter("sscid", "=", sscid));
        }
        if (taskExtFilter != null) {
            filters.add(taskExtFilter);
        }
        // Oldest first, with id breaking ties; the list from Arrays.asList is fixed-size, so
        // callers cannot add or remove tasks.
        return Arrays.asList(BusinessDataServiceHelper.load("task_task", "id,sscid,billid,qualitysamplelibrary",
                filters.toArray(new QFilter[0]), "createtime,id"));
    }

    /** 分配后删除任务的优先级调整记录 */
    public static void deletePriorityLog(List<Long> taskIds) {
        DeleteServiceHelper.delete("task_prioritylog", new QFilter[] {new QFilter("taskid", "in", taskIds)});
    }

    /**
     * 把任务分给用户组的处理人，返回分配前的状态、处理人、用户组、任务池、内部信息和这次分配到的处理人（allocatedpersonid）
     * 影像任务仍留在待上传影像任务池，其他任务进入处理中：抽检任务待质检，其余待审核
     */
    public static Map<String, Object> transDyn(long operatorId, Long userGroupId, Long userId, DynamicObject task,
            boolean isRobertGroup) {
        // The earlier values are read before any change, so callers can pass them to stateChange
        // and to the flow record.
        Map<String, Object> oldValue = new HashMap<>(8);
        oldValue.put("state", task.getString("state"));
        oldValue.put("pooltype", task.getString("pooltype"));
        oldValue.put("personid", task.getLong("personid"));
        oldValue.put("usergroup", task.getLong("usergroup"));
        oldValue.put("innermsg", task.getString("innermsg"));
        // Unlike the other keys, this holds the new handler, not a previous value.
        oldValue.put("allocatedpersonid", userId);

        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        // Stores the cached user object when one is found, and falls back to the raw id otherwise.
        task.set("personid", user == null ? userId : user);
        task.set("usergroup", userGroupId);
        task.set("operatorid", operatorId);
        task.set("autoprocess", isRobertGroup);
        Date now = new Date();
        task.set("receivetime", now);
        // Set only on the first assignment; later redistributions update receivetime alone.
        if (task.get("firstreceivetime") == null) {
            task.set("firstreceivetime", now);
        }
        // Upload-image tasks keep their pool and state. Other tasks move to processing: to
        // checking when the task is a quality sample, to awaiting audit otherwise.
        if (!isUpImageTask(task)) {
            task.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
            task.set("state", isQualityTask(task) ? TaskStateEnum.CHECKING.getValue() : TaskStateEnum.TO_BE_AUDIT.getValue());
        }
        return oldValue;
    }

    /** 手工分配的流转记录：当前用户把任务从原状态分给处理人 */
    public static DynamicObject buildTaskSateChange4ManualDis(DynamicObject task, Map<String, Object> oldValue) {
        DynamicObject stateChange = ORM.create().newDynamicObject("task_statechange");
        stateChange.set("jobid", task.get("id"));
        stateChange.set("oldjobstate", oldValue.get("state"));
        // The new state is read from the task, so this must be called after transDyn has changed
        // it.
        stateChange.set("newjobstate", task.getString("state"));
        stateChange.set("changetime", new Date());
        // The operator is the current request user, not the operatorId given to transDyn.
        stateChange.set("operatorid", RequestContext.get().getCurrUserId());
        stateChange.set("allocatedpersonid", oldValue.get("allocatedpersonid"));
        stateChange.set("operation", OPERATION_MANUAL_DIS);
        stateChange.set("tasktype", task.get("tasktypeid"));
        stateChange.set("billtype", task.get("billtype"));
        stateChange.set("billid", task.get("billid"));
        return stateChange;
    }

    public static void notifyWf(DisTypeEnum disType, DynamicObject task, ProxyPOJO proxy) {
        // Each forwarder passes true as the success flag to its service.
        proxy.getNotifyWfService().notifyWf(disType, task, true);
    }

    public static void saveTask(DisTypeEnum disType, DynamicObject task, ProxyPOJO proxy) {
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    public static void stateChange(DisTypeEnum disType, DynamicObject task, Map<String, Object> oldValue, ProxyPOJO proxy) {
        proxy.getStateChangeService().stateChange(disType, task, true, oldValue);
    }

    public static void afterDisSingle(DisTypeEnum disType, DynamicObject task, ProxyPOJO proxy) {
        proxy.getAfterDisService().afterDisSingle(disType, task, true);
    }

    public static void afterDisBatch(DisTypeEnum disType, List<DynamicObject> tasks) {
        // Builds a fresh ProxyPOJO on every call, so the configuration is read and the classes
        // reflected again each time.
        new ProxyPOJO().getAfterDisService().afterDisBatch(disType, tasks);
    }

    /** 待上传影像任务池中的任务 */
    public static boolean isUpImageTask(DynamicObject task) {
        // Compares against the pool value, so a null pooltype simply gives false.
        return TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(task.getString("pooltype"));
    }

    /** 抽检任务 */
    public static boolean isQualityTask(DynamicObject task) {
        return task.getLong("qualitysamplelibrary.id") > 0;
    }
}
