// Stand-in of the host platform's API (kd.bos.*), not the host: a group of records in an approval-record list.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    void setGroup(String group);

    void setGroupDecisionType(String type);

    List<IApprovalRecordItem> getChildren();

    void setChildren(List<IApprovalRecordItem> children);
}
