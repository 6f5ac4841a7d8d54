/*
 * Query helpers for the task approval page that read task rows and opinion or decision-item
 * settings. processDefaultOpinion looks up the task's centre, then that centre's default opinion.
 * getTaskBillInfo collects bill type, task type and centre for each task, falling back from live
 * tasks to history rows. getDecisionItemId feeds those triples one by one into the decision-item
 * query and merges the ids.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务审批页面的公共取数
 */
public class TaskApprevalPluginUtil {

    /**
     * 审批通过对应常用意见的审批操作"0"，不通过对应"1"
     */
    private static final String PASS_OPERATION = "0";

    private static final String NOT_PASS_OPERATION = "1";

    /**
     * 任务所在共享中心默认选中（isdisplay）的常用审批意见，按编码取第一条；没有时为空串
     *
     * @param taskId   任务id
     * @param isPassed 是否审批通过
     */
    public static String processDefaultOpinion(Long taskId, boolean isPassed) {
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "sscid",
                new QFilter[]{new QFilter("id", "=", taskId)});
        // An unknown task id gives an empty opinion rather than null.
        if (task == null) {
            return "";
        }
        QFilter sscFilter = new QFilter("sscid", "=", task.getLong("sscid"));
        // Only leaf opinion entries qualify.
        QFilter leafFilter = new QFilter("isleaf", "=", "1");
        QFilter defaultFilter = new QFilter("isdisplay", "=", true)
                .and("approvaloperation", "=", isPassed ? PASS_OPERATION : NOT_PASS_OPERATION);
        DynamicObjectCollection opinions = QueryServiceHelper.query("task_appropinions", "opinions",
                new QFilter[]{sscFilter, leafFilter, defaultFilter}, "number", 1);
        // A null opinion text is also turned into an empty string, so callers never receive null.
        return opinions.isEmpty() || opinions.get(0).getString("opinions") == null ? "" : opinions.get(0).getString("opinions");
    }

    /**
     * 任务的单据类型（billtype）、任务类型（tasktypeid）、共享中心（sscid），按任务顺序各一个列表；
     * 在途任务中没有的按源任务到历史任务中取
     */
    public static java.util.Map<String, java.util.List<Long>> getTaskBillInfo(java.util.List<Long> taskIds) {
        // Three parallel lists: the values at index i of each belong to the same task.
        java.util.Map<String, java.util.List<Long>> billInfo = new java.util.HashMap<>(4);
        billInfo.put("billtype", new java.util.ArrayList<>());
        billInfo.put("tasktypeid", new java.util.ArrayList<>());
        billInfo.put("sscid", new java.util.ArrayList<>());
        for (Long taskId : taskIds) {
            DynamicObject task = QueryServiceHelper.queryOne("task_task", "billtype,tasktypeid,sscid",
                    new QFilter[]{new QFilter("id", "=", taskId)});
            // History rows are matched on sourcetaskid instead of id.
            if (task == null) {
                task = QueryServiceHelper.queryOne("task_taskhistory", "billtype,tasktypeid,sscid",
                        new QFilter[]{new QFilter("sourcetaskid", "=", taskId)});
            }
            // Tasks found in neither table are skipped, so list positions can differ from
            // positions in taskIds. For example, three ids with the second missing give lists of
            // size two.
            if (task != null) {
                billInfo.get("billtype").add(task.getLong("billtype"));
                billInfo.get("tasktypeid").add(task.getLong("tasktypeid"));
                billInfo.get("sscid").add(task.getLong("sscid"));
            }
        }
        return billInfo;
    }

    /**
     * 任务可用的决策项：任务所在共享中心、单据类型、任务类型启用的决策项关系（task_decisionitem_re），去重
     *
     * @param operationKey 审批操作（bd_nopass 不通过、bar_repulse_mytask 退回）
     */
    public static java.util.List<Long> getDecisionItemId(String operationKey, java.util.List<Long> taskIds) {
        // A LinkedHashSet drops ids returned for several tasks and keeps the order in which they
        // were first seen.
        java.util.Set<Long> itemIds = new java.util.LinkedHashSet<>();
        java.util.Map<String, java.util.List<Long>> billInfo = getTaskBillInfo(taskIds);
        // Runs one decision-item query per found task, using that task's bill type, task type and
        // centre together.
        for (int i = 0; i < billInfo.get("billtype").size(); i++) {
            itemIds.addAll(kd.ssc.task.formplugin.util.TaskApproveFormUtil.queryDecisionItemIds(billInfo.get("billtype").get(i),
                    billInfo.get("tasktypeid").get(i), billInfo.get("sscid").get(i)));
        }
        return new java.util.ArrayList<>(itemIds);
    }
}
