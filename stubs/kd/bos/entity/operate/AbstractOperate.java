// Stand-in of the host platform's API (kd.bos.*), not the host: a form operation about to run.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate extends kd.bos.form.operate.AbstractOperate {
    private final String operateKey;
    private final OperateOption option = new OperateOption();

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    private kd.bos.entity.datamodel.ListSelectedRow listFocusRow;

    /** The list row the cursor was on when the operation ran. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(kd.bos.entity.datamodel.ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }

    public OperateOption getOption() {
        return option;
    }
}
