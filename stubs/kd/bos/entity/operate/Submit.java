// Stand-in of the host platform's API (kd.bos.*), not the host: the submit operation (its events carry it as their source).
package kd.bos.entity.operate;

public class Submit extends AbstractOperate {
    public Submit(String operateKey) {
        super(operateKey);
    }
}
