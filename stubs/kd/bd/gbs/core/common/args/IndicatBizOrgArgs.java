// Stand-in of the host platform's API (kd.bd.*), not the host: the organisation an indicator value is reported for.
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {
    private String orgNumber;
    private String orgName;
    private Boolean isRoot;

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setIsRoot(Boolean isRoot) {
        this.isRoot = isRoot;
    }

    @Override
    public String toString() {
        return orgNumber + "/" + orgName + (Boolean.TRUE.equals(isRoot) ? "/root" : "");
    }
}
