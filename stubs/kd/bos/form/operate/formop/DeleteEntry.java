// Stand-in of the host platform's API (kd.bos.*), not the host: the delete-entry-row operation (its events
// carry it as their source).
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.AbstractOperate;

public class DeleteEntry extends AbstractOperate {
    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
