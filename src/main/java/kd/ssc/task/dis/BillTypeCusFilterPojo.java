/*
 * Immutable bill-level condition of an allocation rule. ruleFitTask matches billType against the
 * task's billtype.id, then passes the credit-level JSON to ApplyCreditLevel and the filter JSON to
 * BillCusFilter, where blank JSON means no condition.
 */
package kd.ssc.task.dis;

/**
 * 分配规则中的一个业务单据及其过滤条件、信用等级条件
 */
public class BillTypeCusFilterPojo {
    private long billType;
    private String filterrulejson;
    private String applycreditleveljoson;

    public BillTypeCusFilterPojo(long billType, String filterrulejson, String applycreditleveljoson) {
        this.billType = billType;
        this.filterrulejson = filterrulejson;
        this.applycreditleveljoson = applycreditleveljoson;
    }

    public long getBillType() {
        return billType;
    }

    public String getFilterrulejson() {
        return filterrulejson;
    }

    public String getApplycreditleveljoson() {
        return applycreditleveljoson;
    }
}
