// Stand-in of the host platform's API (kd.bos.*), not the host: a common filter of a list's filter panel: its choices,
// default value(s), whether it must be filled and whether it can be removed.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.list.ControlContext;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private String defValue;
    private boolean mustInput;
    private final ControlContext context = new ControlContext();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public void setDefaultValues(Object... values) {
        putDefault(values == null ? null : new ArrayList<>(Arrays.asList(values)));
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    private boolean canRemove = true;

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    public ControlContext getContext() {
        return context;
    }

    @Override
    public String toString() {
        return super.toString() + " " + comboItems + (mustInput ? " required" : "");
    }
}
