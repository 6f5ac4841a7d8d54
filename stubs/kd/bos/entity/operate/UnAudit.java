// Stand-in of the host platform's API (kd.bos.*), not the host: the unaudit operation (its events carry it as their source).
package kd.bos.entity.operate;

public class UnAudit extends AbstractOperate {
    public UnAudit(String operateKey) {
        super(operateKey);
    }
}
