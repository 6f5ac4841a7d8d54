// Stand-in of the host platform's API (kd.sdk.*), not the host: how a task is being distributed.
package kd.sdk.fi.ssc.extpoint.disRebuild.disenum;

public enum DisTypeEnum {
    AUTO_DIS(1), MANUAL_DIS(2), MANUAL_GET(3), NOPASS_DIS(4);

    private final int value;

    DisTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
