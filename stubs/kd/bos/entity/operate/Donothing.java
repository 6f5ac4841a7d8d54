// Stand-in of the host platform's API (kd.bos.*), not the host: an operation that only fires the events.
package kd.bos.entity.operate;

public class Donothing extends AbstractOperate {
    public Donothing(String operateKey) {
        super(operateKey);
    }
}
