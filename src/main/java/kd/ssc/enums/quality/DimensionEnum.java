/*
 * Names the dimensions available for even sampling. getValue gives the text that appears between
 * commas in a scheme's dimension setting, such as "orgid,personid".
 */
package kd.ssc.enums.quality;

/**
 * 维度平均抽检的维度（质检方案 dimension，多个以“,”分隔）
 */
public enum DimensionEnum {

    /**
     * 公司：任务的 orgid
     */
    ORGID("orgid"),
    /**
     * 处理人：任务的 personid
     */
    PERSONID("personid"),
    /**
     * 完成月份：任务 completetime 的年月
     */
    COMPLETETIME_MONTH("completetime_month");

    private final String value;

    DimensionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
