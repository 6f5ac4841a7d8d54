// Stand-in of the host platform's API (kd.bos.*), not the host: the task centre's pages.
package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.FormShowParameter;

public class WorkflowTCDataPluginUtil {
    public static FormShowParameter getCirculateLogParameter(Long taskId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_circulatelog");
        p.setCustomParam("taskId", taskId);
        return p;
    }
}
