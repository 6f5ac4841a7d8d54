/*
 * Builds and opens task handling pages in a new main tab: either the quality-check page for one
 * task, or, through getNextTask, the next task in the current user's pool.
 * buildQualityCheckParameter reads the task from task_task or task_taskhistory. If the task is
 * gone, it shows a tip and returns null, so showFormToQualityCheck then opens nothing. getNextTask
 * picks the quality or the approve builder by the form id of the page it is called from. It opens
 * the task it finds and then closes the calling view, or shows a tip and closes the view when no
 * task is left.
 */
package kd.ssc.task.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;

/**
 * 打开任务处理页面、取下一条任务
 */
public final class TaskApprevalHelper {

    /** 质检任务处理页面 */
    public static final String QUALITY_CHECK_FORM = "task_qualitycheckhandle";

    private TaskApprevalHelper() {
    }

    /**
     * 打开质检任务处理页面
     *
     * @param isHisTask    任务在任务历史表中（已完成）
     * @param sourcePageId 打开来源页面，可为空
     * @param invoker      调用来源
     * @param isNext       是否由“下一条”打开
     */
    public static void showFormToQualityCheck(IFormView view, Long taskId, boolean isHisTask, String sourcePageId,
                                              String invoker, boolean isNext) {
        FormShowParameter parameter = buildQualityCheckParameter(view, taskId, isHisTask, sourcePageId, invoker, isNext);
        if (parameter != null) {
            view.showForm(parameter);
        }
    }

    private static FormShowParameter buildQualityCheckParameter(IFormView view, Long taskId, boolean isHisTask,
                                                                String sourcePageId, String invoker, boolean isNext) {
        // History tasks are read from task_taskhistory and pending ones from task_task; both are
        // looked up by id only.
        String entity = isHisTask ? "task_taskhistory" : "task_task";
        DynamicObject task = QueryServiceHelper.queryOne(entity, "id,subject,pooltype,state,sscid,qualitysamplelibrary",
                new QFilter[]{new QFilter("id", "=", taskId)});
        // A missing row yields a tip and null, so every caller must check for null before using
        // the result.
        if (task == null) {
            view.showTipNotification(ResManager.loadKDString("任务不存在或已被处理。", "TaskApprevalHelper_0", "ssc-task-formplugin"));
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(QUALITY_CHECK_FORM);
        parameter.setCaption(task.getString("subject"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("taskid", taskId);
        parameter.setCustomParam("ishistory", isHisTask);
        parameter.setCustomParam("state", task.getString("state"));
        parameter.setCustomParam("pooltype", task.getString("pooltype"));
        // sscid and qualitysamplelibrary are passed as Long values read from the task row; the
        // library id goes under the key sampralibid.
        parameter.setCustomParam("sscid", task.getLong("sscid"));
        parameter.setCustomParam("sampralibid", task.getLong("qualitysamplelibrary"));
        parameter.setCustomParam("invoker", invoker);
        parameter.setCustomParam("isnext", isNext);
        // sourcePageId is passed only when non-empty, so the key is absent otherwise.
        if (StringUtils.isNotEmpty(sourcePageId)) {
            parameter.setCustomParam("sourcePageId", sourcePageId);
        }
        return parameter;
    }

    /**
     * 打开当前用户任务池中的下一条同类任务（质检任务或审核任务），并关闭当前页面；没有时提示
     */
    public static void getNextTask(DynamicObject curTask, IFormView view, String poolType, String poolTask, String sourcePageId) {
        // The calling page decides the kind: from the quality-check page the next task must be a
        // quality task, and from any other page an ordinary one.
        boolean quality = QUALITY_CHECK_FORM.equals(view.getFormShowParameter().getFormId());
        QFilter filter = new QFilter("personid", "=", RequestContext.get().getCurrUserId());
        // An empty poolType falls back to the PROCESSING pool value.
        filter.and(new QFilter("pooltype", "=", StringUtils.isEmpty(poolType) ? TaskPoolTypeEnum.PROCESSING.getValue() : poolType));
        // Quality tasks are told apart by a sample library id above 0; ordinary tasks have 0.
        filter.and(new QFilter("qualitysamplelibrary", quality ? ">" : "=", 0L));
        // A task already moved to history is no longer in task_task, so none is left out.
        if (curTask != null) {
            filter.and(new QFilter("id", "!=", curTask.getLong("id")));
        }
        // At most one row is fetched, the first in receivetime order.
        DynamicObjectCollection nexts = QueryServiceHelper.query("task_task", "id,subject,billid,billnumber,billtype,tasktypeid,sscid,state",
                new QFilter[]{filter}, "receivetime", 1);
        DynamicObject next = nexts.isEmpty() ? null : nexts.get(0);
        if (next == null) {
            view.showTipNotification(ResManager.loadKDString("没有下一条任务。", "TaskApprevalHelper_1", "ssc-task-formplugin"));
            view.close();
            return;
        }
        // The next task always comes from task_task, hence isHisTask is false; isNext is true and
        // invoker is null. The quality builder queries the task again by id, while the approve
        // builder reuses the fields fetched above.
        FormShowParameter parameter = quality ? buildQualityCheckParameter(view, next.getLong("id"), false, sourcePageId, null, true)
                : buildApproveParameter(next, sourcePageId);
        // These keys are set after building, so the caller's poolType replaces the pool type the
        // quality builder took from the task row.
        parameter.setCustomParam("pooltype", poolType);
        parameter.setCustomParam("pooltype-mytask", poolTask);
        // The new page is shown before the current view closes.
        view.showForm(parameter);
        view.close();
    }

    /** 任务审核页面的参数（TaskApproveFormPlugin.afterCreateNewData 读取） */
    private static FormShowParameter buildApproveParameter(DynamicObject task, String sourcePageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getApproveFormId());
        parameter.setCaption(task.getString("subject"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("taskid", task.getLong("id"));
        parameter.setCustomParam("billid", task.getString("billid"));
        parameter.setCustomParam("billnumber", task.getString("billnumber"));
        parameter.setCustomParam("billtypeid", task.getLong("billtype"));
        parameter.setCustomParam("tasktypeid", task.getLong("tasktypeid"));
        parameter.setCustomParam("sscid", task.getLong("sscid"));
        parameter.setCustomParam("state", task.getString("state"));
        // Unlike the quality builder, this one sets sourcePageId even when it is empty.
        parameter.setCustomParam("sourcePageId", sourcePageId);
        return parameter;
    }

    /** 任务审核页面 */
    public static final String APPROVE_FORM = "task_approve";

    /**
     * 任务审核页面的表单标识
     */
    public static String getApproveFormId() {
        return APPROVE_FORM;
    }
}
