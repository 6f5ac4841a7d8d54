/*
 * Scheduled job that recomputes the remaining time of every task in the processing pool, in two
 * groups that go to different CalRemainingTime methods. It opens two id queries on task_task, both
 * ordered newest receive time first. One query selects tasks whose quality sample library field
 * matches the not-quality-check filter value, and the other selects tasks whose task type is
 * flagged as a quality check. Each result set is streamed into batches of up to 1000 ids, all
 * tagged with call source "1", and the first group is fully processed before the second starts.
 */
package kd.ssc.task.workcalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.common.workcalendar.CalRemainingTime;

/**
 * 计算任务剩余时间
 */

public class RemainingTimeTask extends AbstractTask {
    private final static Log log = LogFactory.getLog(RemainingTimeTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //计算任务剩余时间
        String algoKey = RemainingTimeTask.class + ".execute()";
        String entityName = "task_task";
        String selectFields = "id";
        String orderBy = "receivetime desc";
        QFilter processFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter notQuaCheckTaskFil = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        QFilter quaCheckTaskFil = new QFilter("tasktypeid.qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue());
        // Both DataSets are closed by try-with-resources when the method ends, including when a
        // calculation throws.
        try (DataSet notQuaCheckTaskIDs = QueryServiceHelper.queryDataSet(algoKey+"_1", entityName, selectFields, new QFilter[]{processFilter, notQuaCheckTaskFil}, orderBy);) {
        	try (DataSet quaCheckTaskIDs = QueryServiceHelper.queryDataSet(algoKey+"_2", entityName, selectFields, new QFilter[]{processFilter,  quaCheckTaskFil}, orderBy);) {
        		CalRemainingTime cal = new CalRemainingTime();
                List<Long> idList = new ArrayList<>(); //存放任务id
                String callSource = "1"; //1：计算任务剩余时间定时任务触发
                //处理非质检任务剩余时间
                long begin = System.currentTimeMillis();
                for(Row row : notQuaCheckTaskIDs) {
                    idList.add(row.getLong("id"));
                    // The list is cleared after each flush, so this fires each time it reaches
                    // 1000; for 2500 ids it sends 1000 and 1000 here, and the last 500 go through
                    // the check after the loop.
                    if(idList.size() % 1000 == 0) { //每1000的倍数就作为一个批处理的单位
                    	cal.calRemainingTime(idList, callSource);
                        idList.clear();
                    }
                }
                // Sends the partial last batch; when no task matches, nothing is sent.
                if(idList.size() > 0) {
                	cal.calRemainingTime(idList, callSource);
                }
                long end = System.currentTimeMillis();
                log.info("计算非质检任务剩余时间结束，计算过程耗时："+(end-begin));

                //处理质检任务剩余时间
                idList.clear();
                begin = System.currentTimeMillis();
                for(Row row : quaCheckTaskIDs) {
                    idList.add(row.getLong("id"));
                    if(idList.size() % 1000 == 0) { //每1000的倍数就作为一个批处理的单位
                    	cal.calRemainTimeOfQuaCheckTask(idList, callSource);
                        idList.clear();
                    }
                }
                if(idList.size() > 0) {
                	cal.calRemainTimeOfQuaCheckTask(idList, callSource);
                }
                end = System.currentTimeMillis();
                log.info("计算质检任务剩余时间结束，计算过程耗时："+(end-begin));
			}
		}
    }
}
