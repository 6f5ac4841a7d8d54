/*
 * Handles pausing and un-pausing quality-check tasks. isPause and isCancelPause tell which states
 * allow each action, and qualityCancelPending returns paused tasks to the state they were paused
 * from. For each task whose state it can map, it builds a pending record and a quality operation
 * record, then saves all records and tasks together in a new transaction. Tasks in other states
 * are skipped and named in errorMsg. The two action methods show the summary map that comes back.
 */
package kd.ssc.task.formplugin.quality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;
import kd.ssc.enums.quality.QualityOperationEnum;
import kd.ssc.task.business.task.TaskQcOperationRecordHelper;
import kd.ssc.task.business.task.TaskQcPendingRecordHelper;

/**
 * 质检任务暂挂、取消暂挂
 */
public final class QualityApprovalPendingHelper {

    private QualityApprovalPendingHelper() {
    }

    /** 可暂挂：待质检、待整改、待复核 */
    public static boolean isPause(String state) {
        // A null state matches none of the values and gives false.
        return TaskStateEnum.CHECKING.getValue().equals(state) || TaskStateEnum.RECTIFYING.getValue().equals(state)
                || TaskStateEnum.REVIEW.getValue().equals(state);
    }

    /** 可取消暂挂：质检暂挂、整改暂挂、复核暂挂 */
    public static boolean isCancelPause(String state) {
        return TaskStateEnum.PAUSE_CHECKING.getValue().equals(state) || TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)
                || TaskStateEnum.PAUSE_REVIEW.getValue().equals(state);
    }

    /**
     * 暂挂原因界面返回后显示结果
     */
    public static void qualityPauseAction(IFormView view, Map<String, Object> returnData) {
        showResult(view, returnData);
    }

    /**
     * 取消暂挂后显示结果
     */
    public static void qualityCancelPauseAction(IFormView view, Map<String, Object> returnData) {
        showResult(view, returnData);
    }

    /**
     * returnData must hold digest and errorMsg as strings. An empty errorMsg shows the digest as a
     * success; otherwise both are shown as an error, joined by a newline.
     */
    private static void showResult(IFormView view, Map<String, Object> returnData) {
        String digest = (String) returnData.get("digest");
        String errorMsg = (String) returnData.get("errorMsg");
        if (StringUtils.isEmpty(errorMsg)) {
            view.showSuccessNotification(digest);
        } else {
            view.showErrorNotification(digest + "\n" + errorMsg);
        }
    }

    /**
     * 取消暂挂：暂挂状态的任务回到暂挂前的状态，记录暂挂记录和质检操作记录
     *
     * @return totalTaskCount、totalSuccessCount、digest、errorMsg
     */
    public static Map<String, Object> qualityCancelPending(List<Long> taskIds) {
        // Tasks are loaded as full objects because their state is changed and saved below.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task", "id,billnumber,state",
                new QFilter[]{new QFilter("id", "in", taskIds)});
        long currUserId = RequestContext.get().getCurrUserId();
        StringBuilder errorMsg = new StringBuilder();
        List<DynamicObject> saveTasks = new ArrayList<>(tasks.length);
        List<DynamicObject> pendingRecords = new ArrayList<>(tasks.length);
        List<DynamicObject> opRecords = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            String state = task.getString("state");
            QcPendingRecordOperationEnum pendingOp;
            QualityOperationEnum qcOp;
            // Each paused state maps to its active state and to the matching pending and quality
            // operation values; for example, PAUSE_RECTIFYING goes back to RECTIFYING.
            if (TaskStateEnum.PAUSE_CHECKING.getValue().equals(state)) {
                task.set("state", TaskStateEnum.CHECKING.getValue());
                pendingOp = QcPendingRecordOperationEnum.CANCEL_PAUSE_CHECKING;
                qcOp = QualityOperationEnum.CHECKING_CANCEL_PAUSE;
            } else if (TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)) {
                task.set("state", TaskStateEnum.RECTIFYING.getValue());
                pendingOp = QcPendingRecordOperationEnum.CANCEL_PAUSE_RECTIFYING;
                qcOp = QualityOperationEnum.RECTIFYING_CANCEL_PAUSE;
            } else if (TaskStateEnum.PAUSE_REVIEW.getValue().equals(state)) {
                task.set("state", TaskStateEnum.REVIEW.getValue());
                pendingOp = QcPendingRecordOperationEnum.CANCEL_PAUSE_REVIEW;
                qcOp = QualityOperationEnum.REVIEW_CANCEL_PAUSE;
            } else {
                // A task in any other state adds a line with its bill number and is left
                // untouched.
                errorMsg.append(String.format(ResManager.loadKDString("%s：请选择“质检暂挂”、“整改暂挂”或“复核暂挂”的质检任务。",
                        "QualityApprovalPendingHelper_0", "ssc-task-formplugin"), task.getString("billnumber"))).append("\n");
                continue;
            }
            long taskId = task.getLong("id");
            saveTasks.add(task);
            pendingRecords.add(TaskQcPendingRecordHelper.buildPendingRecordDyo(taskId, currUserId, pendingOp, null, null));
            opRecords.add(TaskQcOperationRecordHelper.buildOpRecordDo(taskId, currUserId, qcOp, null));
        }
        int successCount = 0;
        // With nothing to save, the transaction is skipped and successCount stays 0.
        if (!saveTasks.isEmpty()) {
            // requiresNew runs the saves in their own transaction, apart from any transaction the
            // caller holds.
            try (TXHandle txHandle = TX.requiresNew(QualityApprovalPendingHelper.class.getName() + ".qualityCancelPending")) {
                try {
                    // Pending records, tasks and operation records are saved in this order inside
                    // one transaction; successCount is the number of saved tasks.
                    SaveServiceHelper.save(pendingRecords.toArray(new DynamicObject[0]));
                    successCount = SaveServiceHelper.save(saveTasks.toArray(new DynamicObject[0])).length;
                    SaveServiceHelper.save(opRecords.toArray(new DynamicObject[0]));
                } catch (RuntimeException e) {
                    // Marking rollback before rethrowing makes closing the handle undo all three
                    // saves; the caller then gets the exception instead of a result map.
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
        // total counts the requested ids, so an id with no loaded task counts as failed but gets
        // no errorMsg line. Example: 5 ids covering 3 paused tasks, 1 task in another state and 1
        // missing id give 3 succeeded and 2 failed.
        int total = taskIds.size();
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("totalTaskCount", total);
        returnData.put("totalSuccessCount", successCount);
        returnData.put("digest", String.format(ResManager.loadKDString("共%1$s条任务，取消暂挂成功%2$s条，失败%3$s条。",
                "QualityApprovalPendingHelper_1", "ssc-task-formplugin"), total, successCount, total - successCount));
        // errorMsg is an empty string when no task was rejected.
        returnData.put("errorMsg", errorMsg.toString());
        return returnData;
    }
}
