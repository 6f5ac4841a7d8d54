/*
 * Hooks the workflow notification into the distribution of a single task. notifyWf returns early
 * when the type or task is null, when distribution failed, or when the task is an image task, and
 * then branches on the distribution type. Each of the two private helpers handles one task in two
 * steps: it notifies the external workload system, then updates the handover executor through the
 * workflow utility. The automatic-distribution helper skips tasks linked to a quality sample
 * library, and the manual-pickup helper acts only on tasks that carry a workflow assignment id.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.common.OutSystemWorkLoadNodeChangeUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

/**
 * 通知工作流场景
 */
public class INotifyWfServiceImpl implements INotifyWfService {
    Log log=LogFactory.getLog(INotifyWfServiceImpl.class);
    @Override
    public void notifyWf(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess) {
        // Missing input is logged rather than thrown, so the distribution flow that calls this is
        // not interrupted.
        if(disType==null||disTask==null){
            log.error("分配类型或分配任务为空");
            return;
        }
        // A failed distribution and an image task are not errors, so they return without logging.
        if(!isSuccess||OtherUtil.isUpImageTask(disTask)){
            return;
        }
        switch (disType) {
            case AUTO_DIS: {
                break;
            }
            case MANUAL_DIS: {
                break;
            }
            case MANUAL_GET: {
                break;
            }
            case NOPASS_DIS: {
                break;
            }
            // Any other enum value is only logged.
            default:
                log.error("无效分配类型:" + disType);
                break;
        }
    }

    /**
     * 触发自动分配工作流
     * 1.工作负荷通知
     * 2.转交工作流接口
     * @param disType
     * @param disTask
     */
    private void notifyWfByAutoDis(DisTypeEnum disType, DynamicObject disTask) {
        // A sample library id above zero marks a spot-check task. Such tasks return before either
        // notification.
        if (disTask.getLong("qualitysamplelibrary.id") > 0) { // 抽检任务不用更新
            return;
        }
        // The utilities take arrays, so the single task is wrapped once. The same array is used
        // for the workload change and then for the executor update.
        DynamicObject[] normalTask = new DynamicObject[] { disTask };
        // 通知外部系统负荷变动
        OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(normalTask, null);
        // 更新转交执行人
        TaskWorkFlowUtil.updatePersonAndMsgDisTask(normalTask,
                ResManager.loadKDString("一级审批", "TaskAutoDisTask_3", "ssc-task-formplugin", new Object[0]));

    }

    /**
     * 触发手动领取工作流
     * 1.工作负荷通知
     * 2.转交工作流接口
     * @param task
     */
    private void notifyWfByManualGet(DynamicObject task) {
        // An empty or null assignid means no workflow step is linked, so neither call is made.
        String wfTaskId = task.getString("assignid");
        if(StringUtils.isNotEmpty(wfTaskId)){//工作流任务
            // 通知外部系统负荷变动
            OutSystemWorkLoadNodeChangeUtil.changeWorkLoadNode(new DynamicObject[] { task }, null);
            // 更新转交执行人
            TaskWorkFlowUtil.updatePersonAndMsgDisTask(new DynamicObject[] { task }, ResManager.loadKDString("一级审批",
                    "TaskAdministrateListPlugin_46", "ssc-task-formplugin", new Object[0]));
        }
    }
}
