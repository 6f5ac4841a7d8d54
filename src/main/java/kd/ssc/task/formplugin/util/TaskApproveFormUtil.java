/*
 * Builds custom workflow node settings for an approval form from the task configuration. One path
 * finds the enabled decision items for a bill type, task type and center, then checks whether any
 * of them sends rejected work back to its node. Another path collects the advanced add/remove-sign
 * schemes tied to the bill's child entries for a task type. Both setters write their result into a
 * map the caller supplies, under fixed keys. Two further checks report whether a task bill creates
 * tasks in workflow mode and whether the workflow task service allows adding a signer.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @Description 审核表工具类
 **/
public class TaskApproveFormUtil {

    private static final Log log = LogFactory.getLog(TaskApproveFormUtil.class);

    /**
     * 根据单据、任务、共享服务中心，查询审核规则
     */
    public static List<Long> queryDecisionItemIds(long billTypeId, long taskTypeId, long sscId) {
        // Initial capacity 8 is only a sizing hint; the list grows as more rows are read.
        List<Long> decisionItemIds = new ArrayList<>(8);
        QFilter sscIdFilter = new QFilter("ssccenter", "=", sscId);
        QFilter billTypeFilter = new QFilter("billtypeid", "=", billTypeId);
        QFilter taskTypeFilter = new QFilter("tasktypeid", "=", taskTypeId);
        QFilter enableFilter = new QFilter("enable", "=", true);
        // All four filters must match together, and try-with-resources closes the DataSet even
        // when reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "task_decisionitem_re", "decisionitem.id", new QFilter[]{sscIdFilter, billTypeFilter, taskTypeFilter, enableFilter}, null)) {
            for (Row row : dataSet) {
                // Each relation row adds one decision item id, and repeated ids are kept rather
                // than merged.
                decisionItemIds.add(row.getLong("decisionitem.id"));
            }
            return decisionItemIds;
        }
    }

    // 驳回退回
    public static void setAllowRejectAndGoBack(Map<String, Object> customNodeProp, long billTypeId, long taskTypeId, long sscId) {
        List<Long> decisionItemIds = queryDecisionItemIds(billTypeId, taskTypeId, sscId);

        // The stored value is true only when at least one matched decision item has the
        // reject-back flag.
        customNodeProp.put("allowRejectAndGoBack", isExistRejectBack(decisionItemIds));
    }

    /**
     * 检查配置的审核规则里面是否有“驳回直接退回到节点”
     */
    public static boolean isExistRejectBack(List<Long> decisionItemIds) {
        // Both filters must hold, so the check is true only if some listed item also has
        // rejectbacktonode set.
        QFilter idFilter = new QFilter("id", "in", decisionItemIds);
        QFilter rejectFilter = new QFilter("rejectbacktonode", "=", true);
        return QueryServiceHelper.exists("task_decisionitem", new QFilter[]{idFilter, rejectFilter});
    }

    // 高级增减签方案
    public static void setAdvAppScheme(Map<String, Object> customNodeProp, long billTypeId, long taskTypeId) {
        Map<String, Object> advAppSchemeModel = new HashMap<>();

        DynamicObjectCollection idiSchemes = getIdiSchemes(billTypeId, taskTypeId);
        // With no schemes, the model holds just the false flag and no advAppSchemes entry, so
        // readers must test advAppSchemeWhenMatch first.
        if (idiSchemes == null || idiSchemes.size() == 0) {
            advAppSchemeModel.put("advAppSchemeWhenMatch", false);
            customNodeProp.put("advAppSchemeModel", advAppSchemeModel);
            return;
        }

        advAppSchemeModel.put("advAppSchemeWhenMatch", true);
        List<Map<String, Object>> advAppSchemes = new ArrayList<>();
        Map<String, Object> advAppScheme;
        // Each row becomes one map in query order; for example id 100, number S01 and name X give
        // {schemeId=100, schemeNumber=S01, showText=X}.
        for (DynamicObject idiScheme : idiSchemes) {
            advAppScheme = new HashMap<>();
            advAppScheme.put("schemeId", idiScheme.getLong("id"));
            advAppScheme.put("schemeNumber", idiScheme.getString("number"));
            advAppScheme.put("showText", idiScheme.getString("name"));
            advAppSchemes.add(advAppScheme);
        }
        advAppSchemeModel.put("advAppSchemes", advAppSchemes);

        customNodeProp.put("advAppSchemeModel", advAppSchemeModel);
    }

    // 高级增减签方案
    private static DynamicObjectCollection getIdiSchemes(long billTypeId, long taskTypeId) {
        QFilter[] filterTB = new QFilter("id", "=", billTypeId).toArray();
        // Child ids come from the task bill's entry rows, and they limit which child records the
        // second query may return.
        DynamicObjectCollection childPKCol = QueryServiceHelper.query("task_taskbill", "entryentity.childpkid childpkid", filterTB);
        List<Long> childPKs = childPKCol.stream().map(c -> c.getLong("childpkid")).collect(Collectors.toList());

        QFilter[] filterTT = {new QFilter("id", "in", childPKs),
                new QFilter("tasktype", "=", taskTypeId),
                QFilter.isNotNull("datainsightschema.FBasedataId")};
        // Aliasing the fields as id, number and name matches the keys that setAdvAppScheme reads
        // from each row.
        return QueryServiceHelper.query("task_taskbill_child", "datainsightschema.FBasedataId id,datainsightschema.FBasedataId.number number,datainsightschema.FBasedataId.name name", filterTT);
    }

    /**
     * 检查任务单据是否以“工作流模式”生成任务
     */
    public static boolean isWorkFlowModel(long billTypeId) {
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(billTypeId), "task_taskbill", "createtaskmodel");
        if (taskBill != null) {
            // Only the value "1" counts as workflow mode; any other value, or a bill not found,
            // gives false.
            return "1".equals(taskBill.getString("createtaskmodel")) ? true : false;
        }
        return false;
    }

    /**
     * 当前节点是否可以加签
     */
    public static boolean canAddSign(long assignId) {
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        // When the workflow service or its task service is unavailable, the method returns false
        // instead of failing.
        if (wfService != null && wfService.getTaskService() != null) {
            boolean flag = wfService.getTaskService().canAddSign(assignId);
            log.info("canAddSign: " + flag);
            return flag;
        }
        return false;
    }
}
