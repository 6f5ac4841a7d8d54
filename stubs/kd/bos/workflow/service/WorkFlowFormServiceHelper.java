// Stand-in of the host platform's API (kd.bos.*), not the host: workflow dialogs opened on a form.
package kd.bos.workflow.service;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class WorkFlowFormServiceHelper {
    public static void openAddSignView(String taskId, IFormView view, CloseCallBack callBack, Map<String, Object> customNodeProp) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_addsign");
        p.setCustomParam("taskId", taskId);
        if (customNodeProp != null) {
            p.getCustomParams().putAll(customNodeProp);
        }
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }
}
