/*
 * Returns a new WorkflowTaskFacade for every external system number; no other facade type is ever
 * chosen.
 */
package kd.ssc.task;

import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.face.impl.WorkflowTaskFacade;

/**
 * 按任务单据关联的外部系统编号取任务接口
 */
public class ErpFactory {

    public static TaskFacade getTaskFacade(String erpNumber) {
        return new WorkflowTaskFacade(erpNumber);
    }
}
