// Stand-in of the host platform's API (kd.bos.*), not the host: the list's copy operation (its events carry it as their source).
package kd.bos.form.operate;

public class Copy extends kd.bos.entity.operate.AbstractOperate {
    public Copy(String operateKey) {
        super(operateKey);
    }
}
