// Stand-in of the host platform's API (kd.bd.*), not the host: one indicator value for a period and an organisation.
package kd.bd.gbs.core.common.args;

public class IndicatBizArgs {
    private String indicatCode;
    private String period;
    private String value;
    private IndicatBizOrgArgs org;

    public void setIndicatCode(String indicatCode) {
        this.indicatCode = indicatCode;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setOrg(IndicatBizOrgArgs org) {
        this.org = org;
    }

    @Override
    public String toString() {
        return indicatCode + "@" + period + "[" + org + "]=" + value;
    }
}
