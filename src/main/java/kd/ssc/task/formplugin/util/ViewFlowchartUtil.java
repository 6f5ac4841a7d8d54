/*
 * Logs the bill id, then opens the workflow flowchart for that bill on the sub view's page, or on
 * the main view's page when subView is null.
 */
package kd.ssc.task.formplugin.util;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 查看单据的流程图
 */
public class ViewFlowchartUtil {

    /**
     * 在单据页（子页面）上打开单据的流程图；没有单据页时在审核页上打开
     */
    public static void viewFlowchart(Log log, IFormView subView, String billId, IFormView view) {
        log.info("viewFlowchart billId = " + billId);
        IFormView target = subView != null ? subView : view;
        WorkflowServiceHelper.viewFlowchart(target.getPageId(), billId);
    }
}
