/*
 * Collapses a bill's workflow approval records into one record per node. It walks every group and
 * every child item, and keys the typed items on their activityId in a plain HashMap.
 */
package kd.ssc.task.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * 工作流审批记录
 */
public class WorkflowApproveRecordHelper {

    /**
     * 单据每个节点（activityId）最新的一条审批记录；记录按时间先后给出，后出现的覆盖先出现的
     */
    public static Map<String, ApprovalRecordItem> getLatestApprovalRecordMap(String billId) {
        Map<String, ApprovalRecordItem> latest = new HashMap<>();
        List<IApprovalRecordGroup> groups = WorkflowServiceHelper.getAllApprovalRecord(billId);
        for (IApprovalRecordGroup group : groups) {
            for (IApprovalRecordItem item : group.getChildren()) {
                // Items of other IApprovalRecordItem types and items without an activityId are
                // skipped. A node therefore appears in the map only if it has at least one such
                // record.
                if (item instanceof ApprovalRecordItem && ((ApprovalRecordItem) item).getActivityId() != null) {
                    latest.put(((ApprovalRecordItem) item).getActivityId(), (ApprovalRecordItem) item);
                }
            }
        }
        return latest;
    }
}
