// Stand-in of the host platform's API (kd.bos.*), not the host: the save operation (its events carry it as their source).
package kd.bos.entity.operate;

public class Save extends AbstractOperate {
    public Save(String operateKey) {
        super(operateKey);
    }
}
