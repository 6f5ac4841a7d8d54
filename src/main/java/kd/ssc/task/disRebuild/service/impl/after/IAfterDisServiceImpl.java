/*
 * Runs the follow-up steps after a batch of tasks has been distributed. afterDisBatch first drops
 * image tasks. It then raises a task-sync event and a person-change event through triggerSscEvent,
 * always in that order. Automatic and manual distribution also send messages for the remaining
 * tasks. triggerSscEvent skips spot-check tasks and groups the rest by shared-service-center id,
 * so each center gets one event call per event type.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.EventTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.helper.MessageHelper;

public class IAfterDisServiceImpl  implements IAfterDisService {
    /**
     * Logger used only for the invalid-input and invalid-type errors below.
     */
    Log log= LogFactory.getLog(IAfterDisServiceImpl.class);
    @Override
    @SdkDeprecated
    public void afterDisSingle(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess) {

    }

    @Override
    public void afterDisBatch(DisTypeEnum disType, List<DynamicObject> disTaskList) {
        // A null type or an empty or null list is logged and ignored, so no event or message is
        // produced.
        if(disType==null||CollectionUtils.isEmpty(disTaskList)){
            log.error("分配类型或分配任务为空");
            return;
        }
        //过滤掉影像任务
        disTaskList = disTaskList.stream().filter(d -> (!OtherUtil.isUpImageTask(d))).collect(Collectors.toList());
        switch (disType){
            // Automatic and manual distribution (this case and the next) both raise the events and
            // then send messages. Manual pickup and not-passed distribution raise the same two
            // events but send no message.
            case AUTO_DIS:
            {
                //0.触发任务同步事件
                triggerSscEvent(EventTypeEnum.TASK_SYN,disTaskList,null);
                //1.触发人变更事件
                triggerSscEvent(EventTypeEnum.PERSON_CHANGE,disTaskList,PersonChangeTypeEnum.AUTO_DIS);
                //2.发送消息
                MessageHelper.sendMessage(disTaskList.toArray(new DynamicObject[0]));
                break;
            }
            case MANUAL_DIS:
            {
                //0.触发任务同步事件
                triggerSscEvent(EventTypeEnum.TASK_SYN,disTaskList,null);
                //1.触发人变更事件
                triggerSscEvent(EventTypeEnum.PERSON_CHANGE,disTaskList,PersonChangeTypeEnum.MANUAL_DIS);
                //2.发送消息
                MessageHelper.sendMessage(disTaskList.toArray(new DynamicObject[0]));
                break;
            }
            case MANUAL_GET:{
                //0.触发任务同步事件
                triggerSscEvent(EventTypeEnum.TASK_SYN,disTaskList,null);
                //1.触发人变更事件
                triggerSscEvent(EventTypeEnum.PERSON_CHANGE,disTaskList,PersonChangeTypeEnum.MANUAL_GET);
                break;
            }
            case NOPASS_DIS:{
                //0.触发任务同步事件
                triggerSscEvent(EventTypeEnum.TASK_SYN,disTaskList,null);
                //1.触发人变更事件
                triggerSscEvent(EventTypeEnum.PERSON_CHANGE,disTaskList,PersonChangeTypeEnum.NOPASS_DIS);
                break;
            }
            // Any other enum value is only logged, and no event is raised.
            default:
                log.error("无效分配类型:"+disType);
                break;
        }
    }

    /**
     * 触发共享中心事件
     * @param eType 事件类型
     * @param disTaskList 任务结果,需要剔除影像任务
     * @param personChangeType 人员变更类型
     */
    private void triggerSscEvent(EventTypeEnum eType,List<DynamicObject> disTaskList,PersonChangeTypeEnum personChangeType){
        // An empty list is checked again here because the caller may pass a list whose image tasks
        // were all filtered out.
        if (CollectionUtils.isEmpty(disTaskList)) {
            return;
        }
        // 触发分配事件(按共享中心分组,触发事件)
        Map<Long,List<Long>> taskIdMap=new HashMap<>(8);
        for(DynamicObject disTask:disTaskList){
            // The qualityjudge value on the task type decides whether a task is a spot-check task.
            // Spot-check tasks are excluded from both event types.
            String taskProperty = disTask.getString("tasktypeid.qualityjudge");
            //抽检任务不发送
            if(TaskPropertyEnum.QUACHECKTASK.getValue().equals(taskProperty)){
                continue;
            }
            Long sscId = disTask.getLong("sscid.id");
            Long taskId=disTask.getLong("id");
            // Each task id is added to the list for its center. For example, tasks 1 and 2 in
            // center 10 and task 3 in center 20 give {10:[1,2], 20:[3]}, which means two
            // distributor calls. Each list is sized to the whole batch, so it never needs to grow.
            taskIdMap.computeIfAbsent(sscId,v->new ArrayList<>(disTaskList.size())).add(taskId);
        }
        for(Map.Entry<Long,List<Long>> entry:taskIdMap.entrySet()){
            Long sscId = entry.getKey();
            List<Long> taskIdList=entry.getValue();
            // personChangeType is used only for PERSON_CHANGE and is null for TASK_SYN. Any other
            // event type matches neither branch and sends nothing.
            if(eType==EventTypeEnum.TASK_SYN){
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE, sscId, taskIdList);
            }else if(eType==EventTypeEnum.PERSON_CHANGE){
                SscEventDistributor.personChangeNotify(sscId, taskIdList, personChangeType);
            }
        }
    }
}
