/*
 * Supports the manual checkpoint panel of the approval page. It reads which checkpoints a bill
 * type and task type pair is configured with, checks that the user ticked them all, and hands the
 * results to the ssc task service. Rows of the panel's entryentity carry articheckpointid and
 * checkboxfield, which isArtiCheckPointSelected and saveArtiCheckPointInfo both read.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 人工审核点（审核页的审核点面板）
 */
public class ArtiCheckPointUtil {

    /**
     * 审核点面板（辅助页 entryentity）的审核点是否都已勾选；有未勾选的给出提示
     */
    public static boolean isArtiCheckPointSelected(IFormView view, IDataModel assistModel) {
        DynamicObjectCollection rows = assistModel.getEntryEntity("entryentity");
        // A null or empty entry counts as all selected and returns true.
        if (rows != null) {
            for (DynamicObject row : rows) {
                // The loop stops at the first unticked row, so only one tip is shown.
                if (!row.getBoolean("checkboxfield")) {
                    view.showTipNotification(ResManager.loadKDString("请确认所有审核点后再提交。", "ArtiCheckPointUtil_0",
                            "ssc-task-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 单据类型、任务类型配置的审核点（articheckpointid、articheckpointname、articheckpointselected=未勾选）；
     * 未配置审核点时为 null
     */
    public static DynamicObjectCollection getArtiCheckPointByBillTypeId(Long billTypeId, String taskTypeId, Object billId) {
        // taskTypeId must be a numeric string, since Long.valueOf throws on anything else.
        DynamicObject child = QueryServiceHelper.queryOne("task_taskbill_child", "articheckpointconfig",
                new QFilter[] {new QFilter("billtype", "=", billTypeId), new QFilter("tasktype", "=", Long.valueOf(taskTypeId))});
        // A config id of 0 means no checkpoint config is linked and is treated like a missing row.
        if (child == null || child.getLong("articheckpointconfig") == 0L) {
            return null;
        }
        // Rows are ordered by entryentity.seq so the checkpoints keep their configured order.
        DynamicObjectCollection points = QueryServiceHelper.query("task_articheckpointconfig",
                "entryentity.articheckpoint as articheckpointid, entryentity.articheckpoint.name as articheckpointname",
                new QFilter[] {new QFilter("id", "=", child.getLong("articheckpointconfig"))}, "entryentity.seq");
        if (points.isEmpty()) {
            return null;
        }
        // The flag property is added to the row type first so the rows can store it; every row
        // then starts unticked.
        points.getDynamicObjectType().addProperty(new DynamicSimpleProperty("articheckpointselected", Boolean.class, Boolean.FALSE));
        for (DynamicObject point : points) {
            point.set("articheckpointselected", Boolean.FALSE);
        }
        return points;
    }

    /**
     * 保存审核点结果：由任务服务（ITaskService.saveArtiCheckPointInfo）记到任务上
     *
     * @param personId   处理人，为空时取当前用户
     * @param model      审核点面板所在的模型（entryentity 的 articheckpointid、checkboxfield）
     * @param allPass    全部审核点视为已达
     * @param recordList 审核点结果，为空时取自 model
     * @param extParam   其他参数，一并交给任务服务
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> saveArtiCheckPointInfo(Long personId, String taskId, IDataModel model,
            String operation, boolean allPass, List<Map<String, Object>> recordList, Map<String, Object> extParam) {
        Map<String, Object> paramMap = new HashMap<>();
        // extParam is copied first, so the fixed keys below replace any of its entries with the
        // same name.
        if (extParam != null) {
            paramMap.putAll(extParam);
        }
        paramMap.put("taskId", Long.valueOf(taskId));
        paramMap.put("currentPersonId", personId != null ? personId : RequestContext.get().getCurrUserId());
        paramMap.put("operation", operation);
        // allPass is put only when true, so otherwise the key is absent rather than false.
        if (allPass) {
            paramMap.put("allPass", true);
        }
        List<Map<String, Object>> records = recordList;
        // A given recordList, even an empty one, is sent as is. Only null makes the records come
        // from the model, and a null model gives an empty list.
        if (records == null) {
            records = new ArrayList<>();
            DynamicObjectCollection rows = model == null ? null : model.getEntryEntity("entryentity");
            if (rows != null) {
                for (DynamicObject row : rows) {
                    Map<String, Object> record = new HashMap<>(4);
                    record.put("artiCheckPointId", row.getLong("articheckpointid"));
                    record.put("isContented", row.getBoolean("checkboxfield"));
                    records.add(record);
                }
            }
        }
        paramMap.put("recordList", records);
        // The service result is cast to Map; its key and value types are not checked.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                "saveArtiCheckPointInfo", new Object[] {paramMap});
    }
}
