// Stand-in of the host platform's API (kd.bos.*), not the host: one approval record: who did what, when, with which message and attachments.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public class ApprovalRecordItem implements IApprovalRecordItem {
    private String assignee;
    private String avatar;
    private String decisionType;
    private String message;
    private String openId;
    private String time;
    private String result;
    private String state;
    private String activityId;
    private String activityName;
    private List<ApprovalAttachmentInfo> attachments = new ArrayList<>();

    @Override
    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public List<ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    @Override
    public String toString() {
        return time + " " + assignee + " " + result + ": " + message;
    }
}
