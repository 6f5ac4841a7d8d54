/*
 * Maps the two sampling types to the codes "1" and "2"; dimension-average sampling spreads its
 * picks over the DimensionEnum dimensions.
 */
package kd.ssc.enums.quality;

/**
 * 质检方案抽样类型（samplingtype）：随机抽样或维度平均抽样
 */
public enum SamplingTypeEnum {

    /**
     * 随机抽样：“1”
     */
    RANDOM("1"),
    /**
     * 维度平均：“2”
     */
    DIMENSION_AVERAGE("2");

    private final String value;

    SamplingTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
