/*
 * Names two human-resources shared-service apps by id; getValue returns the id string to compare
 * with.
 */
package kd.ssc.enums.approveRebuild;

/**
 * 应用（FormShowParameter.getAppId() 的值）：人力共享的应用只能用人力共享中心
 */
public enum AppTypeEnum {

    /**
     * 人力共享服务：“hstc”
     */
    HSTC("hstc"),
    /**
     * 人力共享运营：“hsom”
     */
    HSOM("hsom");

    private final String value;

    AppTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
