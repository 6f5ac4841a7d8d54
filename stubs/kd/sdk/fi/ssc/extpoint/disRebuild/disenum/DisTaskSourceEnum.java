// Stand-in of the host platform's API (kd.sdk.*), not the host: where a distribution run comes from
// (the scheduled auto run, a quality-check scheme's run, the quality-check list, a user's fetch).
package kd.sdk.fi.ssc.extpoint.disRebuild.disenum;

public enum DisTaskSourceEnum {
    AUTO_DIS_1(1), AUTO_DIS_2(2), AUTO_DIS_3(3), GET_DIS_1(4);

    private final int value;

    DisTaskSourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
