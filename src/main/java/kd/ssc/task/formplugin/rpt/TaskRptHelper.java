/*
 * Report helpers. One picks the default shared-service center from the combo items. The other puts
 * dimension columns in front of a report's columns, according to the dimensions picked in the
 * query filter.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboItem;
import kd.ssc.task.helper.ComboItemHelper;

/**
 * 报表公共处理
 */
public final class TaskRptHelper {

    private TaskRptHelper() {
    }

    /**
     * 报表默认共享中心：当前组织在可选共享中心中时取当前组织，否则取第一个
     */
    public static String getDefSscId(List<ComboItem> sscItems, Long orgId) {
        return ComboItemHelper.getSscId(sscItems, orgId);
    }

    /**
     * 按查询参数中选择的维度（dimension）在报表列前加上维度列
     */
    @SuppressWarnings("unchecked")
    public static void createDimensionColumns(List<AbstractReportColumn> columnList, ReportQueryParam queryParam,
                                              List<AbstractReportColumn> columns) {
        // A null queryParam, a missing dimension item or a value that is not a List leaves the
        // columns unchanged.
        FilterItemInfo dimension = queryParam == null ? null : queryParam.getFilter().getFilterItem("dimension");
        if (dimension == null || !(dimension.getValue() instanceof List)) {
            return;
        }
        List<String> dims = (List<String>) dimension.getValue();
        List<AbstractReportColumn> dimColumns = new ArrayList<>(4);
        // Columns are added in this fixed order whatever the order of the list, and unknown
        // dimension values are ignored.
        if (dims.contains("tasktypedim")) {
            dimColumns.add(column("tasktypename", ResManager.loadKDString("任务类型", "TaskRptHelper_0", "ssc-task-formplugin")));
        }
        if (dims.contains("bussinessbilldim")) {
            dimColumns.add(column("billtypename", ResManager.loadKDString("单据类型", "TaskRptHelper_1", "ssc-task-formplugin")));
        }
        if (dims.contains("orgdim")) {
            dimColumns.add(column("orgname", ResManager.loadKDString("服务组织", "TaskRptHelper_2", "ssc-task-formplugin")));
        }
        if (dims.contains("handlepersondim")) {
            dimColumns.add(column("personname", ResManager.loadKDString("办理人", "TaskRptHelper_3", "ssc-task-formplugin")));
        }
        // Example: the dimensions orgdim and tasktypedim place tasktypename and then orgname ahead
        // of the existing columns.
        columnList.addAll(0, dimColumns);
    }

    /**
     * Every dimension column is a text column whose caption is the loaded resource string.
     */
    private static ReportColumn column(String key, String caption) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(key);
        column.setCaption(new LocaleString(caption));
        column.setFieldType(ReportColumn.TYPE_TEXT);
        return column;
    }
}
