// Stand-in of the host platform's API (kd.bos.*), not the host: a combo field's editor: the choices it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        view.log("combo " + key + " items " + comboItems);
    }
}
