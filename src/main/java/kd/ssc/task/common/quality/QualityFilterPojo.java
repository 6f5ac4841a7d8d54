/*
 * Carries one sampling condition of a quality scheme entry as plain fields: a bill filter object,
 * plus a credit condition json and the object that condition applies to. It has no logic; callers
 * set the parts they have and read them back, and null means a part was never set.
 */
package kd.ssc.task.common.quality;

import kd.bos.entity.filter.FilterObject;

/**
 * 质检方案单据分录的抽检条件：单据过滤对象、报账信用条件 json 及其应用对象
 */
public class QualityFilterPojo {

    /**
     * 单据过滤对象；未设置单据条件时为 null
     */
    private FilterObject billFilterObject;

    /**
     * 报账信用条件的应用对象
     */
    private String appObj;

    /**
     * 报账信用条件 json
     */
    private String creditFilterJson;

    public FilterObject getBillFilterObject() {
        return billFilterObject;
    }

    public void setBillFilterObject(FilterObject billFilterObject) {
        this.billFilterObject = billFilterObject;
    }

    public String getAppObj() {
        return appObj;
    }

    public void setAppObj(String appObj) {
        this.appObj = appObj;
    }

    public String getCreditFilterJson() {
        return creditFilterJson;
    }

    public void setCreditFilterJson(String creditFilterJson) {
        this.creditFilterJson = creditFilterJson;
    }
}
