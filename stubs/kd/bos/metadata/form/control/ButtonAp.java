// Stand-in of the host platform's API (kd.bos.*), not the host: a button in a form's design, with the
// operation it runs and its dropdown items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp<T> extends ControlAp<T> {
    private String operationKey;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
