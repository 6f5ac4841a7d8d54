/*
 * Computes remaining time and overdue state for the tasks in a DataSet, then writes results back
 * according to a call-source code. CalRemainingTime first parses the rows into per-job data and
 * state-change lists. For quality checks it then computes times without suspension periods; for
 * other tasks it uses the state changes. The source code then chooses updateToDB, updateToDB2,
 * updateToDB plus a priority change log, or no write at all. The computed map is always returned
 * to the caller.
 */
package kd.ssc.task.service.overdue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;
import kd.ssc.task.workcalendar.pojo.SimpleJobStateTime;

public class RemainingTimeServiceImpl implements IRemainingTimeService{

    private static final Log log = LogFactory.getLog(RemainingTimeServiceImpl.class);
    @Override
    public Map<Long, RemainingTimeInfo> calRemainingTime(DataSet taskData,boolean isQuality, String callSource, Map<String, Object> paramMap) {
        log.info(String.format("计算剩余时间与超期状态start,isQuality:%s,callSource:%s",isQuality,callSource));

        // parseJobData fills both maps in place. The state-change map is used only on the
        // non-quality path.
        Map<Long, SimpleJob> simpleJobMap = new HashMap<Long, SimpleJob>(16);
        Map<Long, List<SimpleJobStateTime>> SimpleJobStateChangeMap = new HashMap<Long, List<SimpleJobStateTime>>(16);

        CalRemainingTime cal = new CalRemainingTime();
        cal.parseJobData(simpleJobMap,SimpleJobStateChangeMap,taskData, isQuality);

        Map<Long,RemainingTimeInfo> remainingTimeInfoMap = null;
        if (isQuality){//抽检单
            remainingTimeInfoMap = cal.getReminderTimeMapByQuality(simpleJobMap);//抽检任务计算剩余时间不需要考虑挂起时间
        }else {
            remainingTimeInfoMap = cal.getReminderTimeMap(simpleJobMap,SimpleJobStateChangeMap);
        }

        // A null or empty callSource computes the times without writing anything.
        if (StringUtils.isNotEmpty(callSource)){
            switch (callSource){
                //1创建 保存 编辑 7 调整优先级 8 手动签收
                case "1":
                case "7":
                case "8":
                    cal.updateToDB(remainingTimeInfoMap);
                    if (isQuality){
                        // For quality tasks, the sample library is changed only after the database
                        // update.
                        QualityCheckSchemeUtil.changeQualitySampleLib(remainingTimeInfoMap);
                    }
                    break;
                case "2":
                    // Source "2" writes the times and then logs one priority change record per
                    // parsed job, using the same computed map.
                    cal.updateToDB(remainingTimeInfoMap);
                    this.savePriorityChangeRecord(simpleJobMap,remainingTimeInfoMap);//保存变更日志
                    break;
                //3非自动签收 打开， 5业务状态改变 6影响签收方案单据标记更改
                case "3":
                case "5":
                case "6":
                    cal.updateToDB2(remainingTimeInfoMap);
                    break;
                // Source "4" and any unknown code only return the computed map.
                case "4":
                default:
                    break;
            }
        }
        log.info("计算剩余时间与超期状态end");
        return remainingTimeInfoMap;
    }

    /**
     * 保存优先级变更日志
     * @param simpleJobMap
     * @param remainingTimeInfoMap
     */
    public void savePriorityChangeRecord(Map<Long, SimpleJob> simpleJobMap,Map<Long, RemainingTimeInfo> remainingTimeInfoMap) {
        // Writes one record for every parsed job, even jobs with no computed info. limittime is
        // the smaller of the task duration and the remaining time. For example, duration 8 with
        // remaining 3 stores 3, while remaining 10 keeps 8. With no info, the duration is kept.
        if (simpleJobMap != null){
            log.info("保存优先级改变日志start");
            List<DynamicObject> changeRecordList = new ArrayList<DynamicObject>(8);
            for (Map.Entry<Long, SimpleJob> entry : simpleJobMap.entrySet()) {
                Long jobId = entry.getKey();
                SimpleJob row = entry.getValue();

                BigDecimal remainTime = null;
                BigDecimal taskDuration = row.getTaskduration();
                RemainingTimeInfo info = remainingTimeInfoMap.get(jobId);
                if (info != null){
                    remainTime = info.getReminderTime();
                }
                if (remainTime != null && remainTime.compareTo(taskDuration) < 0){
                    taskDuration = remainTime;
                }

                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("task_prioritychangerecord");
                obj.set("job", jobId);
                // Each record is stamped with the current time when it is built.
                obj.set("changetime", new Date());
                obj.set("limittime", taskDuration);

                changeRecordList.add(obj);
            }
            // 保存
            if (CollectionUtils.isNotEmpty(changeRecordList)) {
                SaveServiceHelper.save(changeRecordList.toArray(new DynamicObject[0]));
            }
            log.info("保存优先级改变日志end");
        }
    }
}
