// Stand-in of the host platform's API (kd.bos.*), not the host: the editor of an item-class type field: the entity types it
// offers (from the form's combo metadata, combos.properties).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassTypeProp;

public class ItemClassTypeEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public IDataEntityProperty getProperty() {
        ItemClassTypeProp prop = new ItemClassTypeProp(key);
        IDataEntityProperty meta = view.getModel().getProperty(key);
        if (meta instanceof ComboProp) {
            prop.getComboItems().addAll(((ComboProp) meta).getComboItems());
        }
        return prop;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        view.log("combo " + key + " items " + comboItems);
    }
}
