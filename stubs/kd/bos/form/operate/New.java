// Stand-in of the host platform's API (kd.bos.*), not the host: the list's new operation (its events carry it as their source).
package kd.bos.form.operate;

public class New extends kd.bos.entity.operate.AbstractOperate {
    public New(String operateKey) {
        super(operateKey);
    }
}
