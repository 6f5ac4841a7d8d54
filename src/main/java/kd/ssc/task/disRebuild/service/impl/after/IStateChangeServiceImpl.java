/*
 * Records what happens after a single task has been distributed successfully. stateChange skips
 * failed and image tasks. It then asks the handler for the distribution type to build a
 * task_statechange record from the task's pre-change values, and saves that record only if one was
 * built. Automatic distribution of a quality task also writes a quality operation log and updates
 * the batch times and the sample-library status. Finally, every task whose type is not a
 * spot-check type has its approval-node information updated, whether or not a record was saved.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.quality.QualityOperationEnum;
import kd.ssc.task.business.task.TaskQcOperationRecordHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;

public class IStateChangeServiceImpl implements IStateChangeService {
    Log log=LogFactory.getLog(IStateChangeServiceImpl.class);

    @Override
    public void stateChange(DisTypeEnum disType, DynamicObject disTask, boolean isSuccess, Map<String, Object> disTaskOldValue) {
        if(disType==null||disTask==null){
            log.error("分配类型或分配任务为空");
            return;
        }
        if(!isSuccess||OtherUtil.isUpImageTask(disTask)){
            return;
        }
        // taskId and personId are read from the task after distribution. They are used only for
        // the quality operation log below.
        Long taskId = disTask.getLong("id");
        Long personId = disTask.getLong("personid");
        DynamicObject stateChangeDyObj=null;
        switch (disType){
            case AUTO_DIS:
            {
                // The record is built before the quality steps. It uses the old values captured
                // before distribution, not the fields those steps may change.
                stateChangeDyObj = stateChangeByAutoDis(disTask, disTaskOldValue);
                if(OtherUtil.isQualityTask(disTask)){
                    // 记录质检日志
                    TaskQcOperationRecordHelper.createOpRecord(taskId, RequestContext.get().getCurrUserId(),
                            QualityOperationEnum.CHECKING, personId);
                    // The sample library id is read before the batch start and plan end times are
                    // set. It is then used to change that library's batch status.
                    Long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
                    // 设置批次开始时间
                    QualityCheckSchemeUtil.setStartTimeBatch(disTask);
                    QualityCheckSchemeUtil.setPlanEndTime(disTask);
                    // 修改对应任务抽检批次状态
                    QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(sampleLibraryId);
                }
                break;
            }
            // This branch leaves stateChangeDyObj null, so no state-change record is saved for
            // manual distribution.
            case MANUAL_DIS:
            {
                break;
            }
            case MANUAL_GET:{
                stateChangeDyObj = stateChangeByManualGet(disTask, disTaskOldValue);
                break;
            }
            case  NOPASS_DIS:{
                stateChangeDyObj = stateChangeByNoPassDis(disTask, disTaskOldValue);
                break;
            }
            default:
                log.error("无效分配类型:"+disType);
                break;
        }
        // The record is null when the old-value map was null or empty, or for manual distribution.
        // In those cases nothing is saved.
        if(stateChangeDyObj!=null){
            SaveServiceHelper.save(new DynamicObject[]{stateChangeDyObj});
        }

        // This check uses the task type's qualityjudge value. It is a different test from the
        // OtherUtil quality check and the sample-library id used above.
        String taskProperty = disTask.getString("tasktypeid.qualityjudge");
        //非抽检任务更新审批节点信息
        if(!TaskPropertyEnum.QUACHECKTASK.getValue().equals(taskProperty)){
            ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterDisTask(disTask);
        }
    }

    /**
     * 自动分配
     *
     * @param disTask
     * @param disTaskOldValue
     *            分配任务变更前属性值
     * @return 流转记录，无变更前值时为null
     */
    private DynamicObject stateChangeByAutoDis(DynamicObject disTask, Map<String, Object> disTaskOldValue) {
        // Without old values there is no earlier state to record, so no record is built.
        if (disTaskOldValue == null || disTaskOldValue.isEmpty()) {
            return null;
        }
        String oldState = (String) getTaskOldValue(disTask, disTaskOldValue, "state");
        // A non-null state in the old-value map takes priority. Otherwise the task's current state
        // from getTaskOldValue is kept.
        if (disTaskOldValue != null) {
            Object state = disTaskOldValue.get("state");
            if (state != null) {
                oldState = (String) state;
            }
        }
        String newState = getNewState(disTask);
        String innerMsg_new = null;
        Long allocatedpersonid = (Long)disTaskOldValue.get("allocatedpersonid");

        // The operator id is 0 here. The person allocated before distribution is taken straight
        // from the old-value map and may be null.
        DynamicObject stateChangeDyObj = newSateChangeAfterDis(disTask,
                0, 8L, oldState, newState, innerMsg_new, allocatedpersonid);

        return stateChangeDyObj;
    }

    /**
     * 手动领取
     * @param disTask
     * @param disTaskOldValue
     * @return 流转记录，无变更前值时为null
     */
    private DynamicObject stateChangeByManualGet(DynamicObject disTask, Map<String, Object> disTaskOldValue) {
        if (disTaskOldValue == null || disTaskOldValue.isEmpty()) {
            return null;
        }
        String oldState = (String) getTaskOldValue(disTask, disTaskOldValue, "state");
        String newState = getNewState(disTask);
        String innerMsg_new = null;
        long operation = 14L;
        Long allocatedpersonid = (Long)disTaskOldValue.get("allocatedpersonid");
        // The current user is recorded as the operator, because that user picked the task up.
        return newSateChangeAfterDis(disTask, RequestContext.get().getCurrUserId(), operation, oldState,
                newState, innerMsg_new, allocatedpersonid);
    }

    /**
     * 未通过转交
     * @param disTask
     * @param disTaskOldValue
     * @return 流转记录，无变更前值时为null
     */
    private DynamicObject stateChangeByNoPassDis(DynamicObject disTask, Map<String, Object> disTaskOldValue) {
        if (disTaskOldValue == null || disTaskOldValue.isEmpty()) {
            return null;
        }
        String oldState = (String) getTaskOldValue(disTask, disTaskOldValue, "state");
        // The new state is set equal to the old state, so this record shows no state transition.
        String newState = oldState;// 预留
        // The operator is the person who held the task before it was handed over. The internal
        // message is also taken from the old values when present.
        Long personId = (Long)getTaskOldValue(disTask, disTaskOldValue, "personid");
        String innerMsg = (String)getTaskOldValue(disTask, disTaskOldValue, "innermsg");
        Long allocatedpersonid = (Long)disTaskOldValue.get("allocatedpersonid");
        return newSateChangeAfterDis(disTask, personId,
                25L, oldState, newState, innerMsg, allocatedpersonid);
    }

    /**
     * 获取状态变更字段值
     * @return 分配后的任务状态
     */
    private static String getNewState(DynamicObject disTask) {
        // The state defaults to waiting for audit. Any task with a sample library id above zero
        // gets the checking state instead. For example, an id of 0 gives TO_BE_AUDIT and an id of
        // 5 gives CHECKING.
        String newState = TaskStateEnum.TO_BE_AUDIT.getValue();
        boolean isQualityTask=disTask.getLong("qualitysamplelibrary.id")>0;
        // 抽检任务为质检中
        if (isQualityTask) {
            newState = TaskStateEnum.CHECKING.getValue();
        }
        return newState;
    }
    /**
     * 获取任务属性的变更前值(优先变更前值，不能获取再从变更后获取属性值)
     * @param disTask
     * @param disTaskOldValue 分配任务变更前属性值
     * @param propertyName 属性名称
     * @return
     */
    private Object getTaskOldValue(DynamicObject disTask,Map<String, Object> disTaskOldValue,String propertyName){
        // A non-null old value wins; otherwise the task's current value is returned. For example,
        // old map {state:"A"} with the task in state "B" gives "A", and a missing key gives "B".
        Object property = disTask.get(propertyName);
        if (disTaskOldValue != null) {
            Object propertyOld = disTaskOldValue.get(propertyName);
            if (propertyOld != null) {
                property = propertyOld;
            }
        }
        return property;
    }

    /**
     * 插入流转记录
     *
     * @param operatorId
     *            操作人
     * @param operation
     *            操作
     * @param innerMsg
     * @param person
     * @return
     */
    private DynamicObject newSateChangeAfterDis(DynamicObject disTask, long operatorId, long operation, String oldState,
            String newState, String innerMsg, Long person) {
        // Builds the record in memory only; the caller saves it. The change time is the moment the
        // record is built, and person is stored as allocatedpersonid.
        ORM orm = ORM.create();
        DynamicObject stateChangeDyObj=orm.newDynamicObject("task_statechange");
        stateChangeDyObj.set("jobid",disTask.get("id"));
        stateChangeDyObj.set("newjobstate",newState);
        stateChangeDyObj.set("oldjobstate",oldState);
        stateChangeDyObj.set("changetime",new Date());
        stateChangeDyObj.set("operatorid",operatorId);
        stateChangeDyObj.set("allocatedpersonid",person);
        stateChangeDyObj.set("operation",operation);
        stateChangeDyObj.set("tasktype",disTask.get("tasktypeid"));
        stateChangeDyObj.set("billtype",disTask.get("billtype"));
        stateChangeDyObj.set("innermsg",innerMsg);
        stateChangeDyObj.set("billid",disTask.get("billid"));
        return stateChangeDyObj;
    }
}
