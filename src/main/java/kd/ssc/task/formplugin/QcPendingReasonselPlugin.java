/*
 * Pauses quality-check tasks from a dialog in which the user picks one or more pending reasons and
 * enters an opinion, using task ids passed in the "taskIds" custom parameter. beforeF7Select
 * limits the selectable reasons with the base-data filter for the first "sscid" value of those
 * tasks. On btnok, click loads the tasks, moves each task accepted by
 * QualityApprovalPendingHelper.isPause into its paused state, builds a pending record and an
 * operation record for it, and saves the three lists in one new transaction. It then returns the
 * counts, a digest and the collected error lines to the parent view and closes the dialog. Both
 * handlers throw KDBizException when taskIds is absent.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.quality.QcPendingRecordOperationEnum;
import kd.ssc.enums.quality.QualityOperationEnum;
import kd.ssc.task.business.task.TaskQcOperationRecordHelper;
import kd.ssc.task.business.task.TaskQcPendingRecordHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;

/**
 * @Description 质检暂停原因填写界面
 */
public class QcPendingReasonselPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only to record a failed save before the exception is rethrown.
     */
    private static final Log log = LogFactory.getLog(QcPendingReasonselPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the btnok click and the before-F7 hook on pendingopinions, so beforeF7Select
        // runs whenever that field's selector opens.
        this.addClickListeners(new String[]{"btnok"});
        BasedataEdit pendingopinions = this.getControl("pendingopinions");
        pendingopinions.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The cast is unchecked; only the null case is tested next.
        List<Long> taskIds = (List<Long>) showParameter.getCustomParam("taskIds");
        // This check runs before the button key is tested, so a click on any button throws when
        // taskIds is missing.
        if (taskIds == null) {
            throw new KDBizException(ResManager.loadKDString("缺少任务ID入参，请联系管理员。", "QcPendingReasonselPlugin_0", "ssc-task-formplugin",
                    new Object[0]));
        }
        if ("btnok".equalsIgnoreCase(key)) {
            Map<String,Object> returnData = new HashMap<String, Object>(15);
            DynamicObjectCollection pendingopinions = (DynamicObjectCollection) this.getModel().getValue("pendingopinions");
            // With no reason selected, a tip is shown and the method returns, leaving the dialog
            // open and nothing saved.
            if (CollectionUtils.isEmpty(pendingopinions)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择质检暂挂原因。", "QualityApprovalPendingListPlugin_0",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            //任务总数
            Integer totalTaskCount = taskIds.size();
            //成功数
            Integer totalSuccessCount = 0;
            // totalTaskCount is the number of ids passed in, not the number of loaded tasks, so an
            // id that loads no task is counted as a failure in the digest.
            StringBuilder errorMsg = new StringBuilder();

            QFilter idFilter = new QFilter("id", "in", taskIds);
            //id,billnumber,state,pendingopinion多个字段
            DynamicObject[] taskDos = BusinessDataServiceHelper.load("task_task",
                    "id,billnumber,state,pendingopinion",
                    new QFilter[]{idFilter});
            // When no task loads, the success count stays 0 and the dialog still returns its
            // summary.
            if (taskDos != null && taskDos.length > 0) {

                List<DynamicObject> taskDyos_ = new ArrayList<DynamicObject>(taskDos.length);
                List<DynamicObject> pendingRecordDyos_ = new ArrayList<DynamicObject>(taskDos.length);
                List<DynamicObject> taskQcOpRecordDoList = new ArrayList<DynamicObject>(taskDos.length);
                long currUserId = RequestContext.get().getCurrUserId();

                for (DynamicObject task : taskDos) {
                    long taskId = task.getLong("id");

                    String state = task.getString("state");
                    String billNumber = task.getString("billnumber");
                    // A rejected task adds one line with its bill number to errorMsg and gets no
                    // records, so it is neither saved nor counted as a success.
                    if (!QualityApprovalPendingHelper.isPause(state)) {
                        String result = String.format(ResManager.loadKDString("%s：请选择待质检、待整改或待复核的质检任务。",
                                "QualityApprovalPendingListPlugin_1", "ssc-task-formplugin", new Object[0]), billNumber);
                        errorMsg.append(result).append("\n");
                        continue;
                    }

                    // These defaults stay in place when the state matches none of the three
                    // branches, in which case the task's state is saved unchanged.
                    QcPendingRecordOperationEnum pendingRecordOp = QcPendingRecordOperationEnum.PAUSE_CHECKING;
                    QualityOperationEnum qaRecordOp = QualityOperationEnum.CHECKING_PAUSE;
                    //设置暂停状态
                    if (TaskStateEnum.CHECKING.getValue().equals(state)) {
                        pendingRecordOp = QcPendingRecordOperationEnum.PAUSE_CHECKING;
                        qaRecordOp = QualityOperationEnum.CHECKING_PAUSE;
                        task.set("state", TaskStateEnum.PAUSE_CHECKING.getValue());
                    } else if (TaskStateEnum.RECTIFYING.getValue().equals(state)) {
                        pendingRecordOp = QcPendingRecordOperationEnum.PAUSE_RECTIFYING;
                        qaRecordOp = QualityOperationEnum.RECTIFYING_PAUSE;
                        task.set("state", TaskStateEnum.PAUSE_RECTIFYING.getValue());
                    } else if (TaskStateEnum.REVIEW.getValue().equals(state)) {
                        pendingRecordOp = QcPendingRecordOperationEnum.PAUSE_REVIEW;
                        qaRecordOp = QualityOperationEnum.REVIEW_PAUSE;
                        task.set("state", TaskStateEnum.PAUSE_REVIEW.getValue());
                    }
                    // The same list of selected reason ids, read from each row's fbasedataid, is
                    // rebuilt on every pass and attached to each task's pending record.
                    List<Long> pendingIdList = pendingopinions.stream()
                            .map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    // The free-text opinion is read from the model and is the same for every task
                    // in the batch.
                    String pendingopinion = (String) this.getModel().getValue("pendingopinion");
                    DynamicObject pendingRecordDyo = TaskQcPendingRecordHelper.buildPendingRecordDyo(taskId, currUserId,
                            pendingRecordOp, pendingIdList, pendingopinion);
                    pendingRecordDyos_.add(pendingRecordDyo);
                    taskDyos_.add(task);
                    //质检任务操作记录表
                    DynamicObject taskQcOpRecordDo = TaskQcOperationRecordHelper.buildOpRecordDo(taskId, currUserId,
                            qaRecordOp, null);
                    taskQcOpRecordDoList.add(taskQcOpRecordDo);
                }

                // Nothing is saved when every task was rejected.
                if (taskDyos_.size() > 0) {

                    // requiresNew runs the three saves in their own transaction, named after the
                    // class plus ".click()".
                    try (TXHandle txHandle = TX.requiresNew(QcPendingReasonselPlugin.class + ".click()")) {
                        try {
                            //保存质检操作暂停原因
                            SaveServiceHelper.save(pendingRecordDyos_.toArray(new DynamicObject[pendingRecordDyos_.size()]));
                            //保存任务表
                            Object[] saveResult = SaveServiceHelper.save(taskDyos_.toArray(new DynamicObject[taskDyos_.size()]));
                            //保存质检任务操作记录
                            SaveServiceHelper.save(taskQcOpRecordDoList.toArray(new DynamicObject[0]));
                            // Success is the number of results from the task save; for example 4
                            // ids with 1 rejected and 3 saved gives 3.
                            totalSuccessCount = saveResult != null ? saveResult.length : 0;
                        } catch (Exception ex) {
                            // Any save failure rolls back all three saves and is rethrown, so no
                            // data is returned and the dialog stays open.
                            txHandle.markRollback();
                            log.error("an error occurred: save 'taskDyos_' and 'pendingRecordDyos_'.", ex);
                            throw ex;
                        }
                    }
                }
            }
            returnData.put("totalTaskCount", totalTaskCount);
            returnData.put("totalSuccessCount", totalSuccessCount);
            //摘要
            returnData.put("digest", createTipDigest(totalTaskCount, totalSuccessCount));
            returnData.put("errorMsg", errorMsg.toString());
            // The parent receives totalTaskCount, totalSuccessCount, digest and errorMsg, then the
            // dialog closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Fills the three placeholders with total, successes and their difference; for example 5 and 3
     * give a digest of 5 tasks, 3 paused and 2 failed.
     */
    public String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount) {
        String digest = ResManager.loadKDString("共%1$s条任务，暂挂成功%2$s条，失败%3$s条。", "QualityApprovalPendingListPlugin_2",
                "ssc-task-formplugin", new Object[0]);
        digest = String.format(digest, totalTaskCount, totalSuccessCount, totalTaskCount - totalSuccessCount);
        return digest;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Long> taskIds = (List<Long>) showParameter.getCustomParam("taskIds");
        if (taskIds == null) {
            throw new KDBizException(ResManager.loadKDString("缺少任务ID入参，请联系管理员。", "QcPendingReasonselPlugin_0", "ssc-task-formplugin",
                    new Object[0]));
        }
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        // Only the first "sscid" value from the tasks' bill info decides which
        // task_qcpendingreason records are offered.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_qcpendingreason", billInfo.get("sscid").get(0));
        // Adding the filter to the event's custom filters narrows the list the selector shows.
        beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
    }
}
