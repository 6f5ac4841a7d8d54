// Stand-in of the host platform's API (kd.bos.*), not the host: one record in an approval-record list.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordItem {
    List<ApprovalAttachmentInfo> getAttachments();

    String getState();

    void setState(String state);

    String getMessage();

    String getResult();

    String getAssignee();
}
