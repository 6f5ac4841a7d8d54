// Stand-in of the host platform's API (kd.bos.*), not the host: a group of approval records.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordGroup implements IApprovalRecordGroup {
    private String group;
    private String groupDecisionType;
    private List<IApprovalRecordItem> children = new ArrayList<>();

    @Override
    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public void setGroupDecisionType(String type) {
        this.groupDecisionType = type;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<IApprovalRecordItem> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return group + children;
    }
}
