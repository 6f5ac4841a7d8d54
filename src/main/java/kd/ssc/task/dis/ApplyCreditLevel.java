/*
 * Evaluates the credit-level JSON with the same bill query as BillCusFilter, but logs nothing on a
 * mismatch.
 */
package kd.ssc.task.dis;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分配规则的申请人信用等级条件：条件为空时匹配，否则按条件查询任务对应的业务单据
 */
public class ApplyCreditLevel {

    public boolean match(DynamicObject task, String creditLevelJson) {
        return BillCusFilter.matchOnBill(task, creditLevelJson);
    }
}
