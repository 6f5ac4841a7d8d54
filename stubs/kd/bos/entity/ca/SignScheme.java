// Stand-in of the host platform's API (kd.bos.*), not the host: an entity's electronic-signature scheme.
package kd.bos.entity.ca;

public class SignScheme {
    private String signOperate;

    public String getSignOperate() {
        return signOperate;
    }

    public void setSignOperate(String signOperate) {
        this.signOperate = signOperate;
    }
}
