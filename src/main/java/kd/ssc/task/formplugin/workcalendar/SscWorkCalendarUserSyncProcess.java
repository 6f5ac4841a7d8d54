/*
 * Runs as a background task that applies a leave and/or overtime setting from a panel to a list of
 * users in one shared service center. doExecute groups the users by user group through
 * WorkCalendarServiceHelper, marks the center in SscDistributeCache under
 * "work_calendar_sync_other_group", and for each group records leave and/or saves overtime,
 * publishing a message per group to the work calendar queue for overtime. Progress and an
 * interruption flag live in a distributed cache under a per-task region, so the static accessors
 * let other code poll a task by its id. Any failure sets the interruption flag, and run removes
 * the center marker on every exit.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;

/**
 * description: 同步用户或者用户组上的班次设置
 */
public class SscWorkCalendarUserSyncProcess implements Runnable{

    private static final Log log = LogFactory.getLog(SscWorkCalendarUserSyncProcess.class);
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    /**
     * Parses the panel's date strings, which must have the pattern yyyy-MM-dd HH:mm:ss; each task
     * instance has its own formatter.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String taskId;
    private String sscId;
    private Map<String,Object> panelData;
    private String offFlag;
    private String overFlag;
    private List<Long> userIds;

    public SscWorkCalendarUserSyncProcess(String taskId, String sscId, Map<String, Object> panelData, String offFlag, String overFlag, List<Long> userIds) {
        this.taskId = taskId;
        this.sscId = sscId;
        this.panelData = panelData;
        this.offFlag = offFlag;
        this.overFlag = overFlag;
        this.userIds = userIds;
    }

    public SscWorkCalendarUserSyncProcess() {
    }

    @Override
    public void run() {
        try {
            doExecute();
        } catch (Exception e) {
            // Any exception, including a date ParseException or a bad numeric id, is reported to
            // pollers through the interruption flag; progress stays at its last value.
            setInterruption(taskId, true);
            log.error("sync date error :" + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, so the center marker never outlives the task.
            SscDistributeCache.remove("work_calendar_sync_other_group");
        }
    }

    private void doExecute() throws ParseException {
        log.info("update runtime data begin taskId = " + taskId);
        //批量根据userid查询出usergroupid
        Map<Long, List<Long>> groupUserMap = WorkCalendarServiceHelper.batchQueryUserGroupIdByUseId(userIds, Long.parseLong(sscId));
        SscDistributeCache.put("work_calendar_sync_other_group", sscId);
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");

        try {
            int totalIterations = groupUserMap.size();
            int currentIteration = 0;
            for (Map.Entry<Long, List<Long>> entry : groupUserMap.entrySet()) {
                Long userGroupId = entry.getKey();
                List<Long> userIdList = entry.getValue();
                // Progress is the share of groups finished before this one, so with 4 groups the
                // loop reports 0, 25, 50 and 75; with no groups the loop never divides and 100 is
                // set straight away.
                int progress = (int) (((double) currentIteration / totalIterations) * 100);
                setProgress(taskId, progress);
                syncSetting(userIdList, userGroupId, pub);
                currentIteration++;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The publisher is closed whether or not a group's sync throws.
            pub.close();
        }
        // 100 is reached only after every group has synced without an exception.
        setProgress(taskId, 100);
        log.info("update runtime data end taskId = " + taskId);
    }

    public static int getProgress(String taskId){
        String progress = CACHE.get(buildCacheType(taskId), "progress");
        // A task with no stored progress reads as 0.
        return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
    }

    public static void setProgress(String taskId, int progress){
        CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
    }

    public static boolean isInterruption(String taskId){
        String interruption = CACHE.get(buildCacheType(taskId), "interruption");
        // A missing or blank flag reads as not interrupted.
        return !StringUtils.isBlank(interruption) && Boolean.parseBoolean(interruption);
    }

    public static void setInterruption(String taskId, boolean interruption){
        CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
    }

    private static String buildCacheType(String taskId){
        // Prefixing the task id gives each task its own cache region, so concurrent tasks keep
        // separate progress and flags.
        return "SscWorkCalendarUserSyncProcess_" + taskId;
    }

    private void syncSetting(List<Long> userIds, Long userGroupId, MessagePublisher pub) throws ParseException {
        long sscIdLong = Long.parseLong(sscId);
        // Only the presence of offFlag matters, not its value; leave is recorded only when both
        // start and end dates are filled in.
        if(StringUtils.isNotEmpty(offFlag)){
            String offStartDateStr = (String) panelData.get("offstartdate");
            String offEndDateStr = (String) panelData.get("offenddate");
            if(StringUtils.isNotEmpty(offStartDateStr) && StringUtils.isNotEmpty(offEndDateStr)){
                Date offStartDate = dateFormat.parse(offStartDateStr);
                Date offEndDate = dateFormat.parse(offEndDateStr);
                String offStartTime = (String) panelData.get("offstarttime");
                String offEndTime = (String) panelData.get("offendtime");

                // The leave path writes through the service helper and publishes no queue message.
                WorkCalendarServiceHelper.askForLeaveAndCancel(sscIdLong, userGroupId, userIds, offStartDate, offStartTime, offEndDate, offEndTime, SscTimeOp.ASKFORLEAVE);
            }
        }
        if(StringUtils.isNotEmpty(overFlag)){
            String overworkStartDateStr = (String) panelData.get("overworkstartdate");
            String overworkEndDateStr = (String) panelData.get("overworkenddate");
            if(StringUtils.isNotEmpty(overworkStartDateStr) && StringUtils.isNotEmpty(overworkEndDateStr)){
                Date overworkStartDate = dateFormat.parse(overworkStartDateStr);
                Date overworkEndDate = dateFormat.parse(overworkEndDateStr);

                String overworkTimeStart = (String) panelData.get("overworktimestart");
                String overworkTimeEnd = (String) panelData.get("overworktimeend");

                // The start time, a hyphen and the end time form one interval string, the only
                // entry in the list passed on.
                String timeInterval = StringUtils.join(new String[]{overworkTimeStart, "-", overworkTimeEnd});
                List<String> timeIntervals = Collections.singletonList(timeInterval);

                WorkCalendarServiceHelper.saveDb4SingleGroup(sscIdLong, userGroupId, userIds, overworkStartDate, overworkEndDate, SscTimeOp.OVERTIME, timeIntervals);
                // Only the overtime path publishes, sending the center, group, users and date
                // range tagged "user" so the queue's consumer can process this group.
                pub.publish(new WorkCalendarTaskMessage(sscId, String.valueOf(userGroupId), userIds, overworkStartDate, overworkEndDate, "user"));
            }
        }
    }
}
