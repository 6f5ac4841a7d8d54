// Stand-in of the host platform's API (kd.bos.*), not the host: an approval-record list control: the record groups it shows and its parameters.
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {
    private List<IApprovalRecordGroup> arData = new ArrayList<>();
    private Map<String, Object> parameters;

    public List<IApprovalRecordGroup> getArData() {
        return arData;
    }

    public void setArData(List<IApprovalRecordGroup> arData) {
        this.arData = arData;
        view.log("records " + key + " " + arData);
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
