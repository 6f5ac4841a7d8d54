// Stand-in of the host platform's API (kd.bos.*), not the host: a form-side operation (the source of
// the operation events); the entity operations extend it.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
