// Stand-in of the host platform's API (kd.bos.*), not the host: one error or validation message of an
// operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
