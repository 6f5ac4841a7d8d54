// Stand-in of the host platform's API (kd.bos.*), not the host: a form's design: its controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The control with the id, or null. */
    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
