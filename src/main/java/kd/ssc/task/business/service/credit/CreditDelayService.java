/*
 * Contract for credit-based delayed assignment. Callers set the base task filter and the
 * undistributed tasks, call prepareData, and then ask match about each task.
 */
package kd.ssc.task.business.service.credit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 信用延迟分配：准备数据后判断任务现在是否可以分配
 */
public interface CreditDelayService {

    void setTaskBaseFilter(QFilter taskBaseFilter);

    void setUnDisTaskCol(DynamicObject[] unDisTaskCol);

    void prepareData();

    boolean match(DynamicObject task);
}
