/*
 * Plain holder for one credit condition entry: the application object code and the filter
 * condition JSON that belongs to it. Both are read and written through getters and setters, with
 * no checks on either value.
 */
package kd.ssc.task.business.quality.credit;

/**
 * 报账信用条件（质检方案分录 creditjson_tag 的 json）：应用对象及其信用过滤条件
 */
public class CreditFilterCondition {

    /**
     * 应用对象编码
     */
    private String appObj;

    /**
     * 信用过滤条件 json（过滤器条件）
     */
    private String filterCondition;

    public String getAppObj() {
        return appObj;
    }

    public void setAppObj(String appObj) {
        this.appObj = appObj;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }
}
