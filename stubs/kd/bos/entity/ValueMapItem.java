// Stand-in of the host platform's API (kd.bos.*), not the host: one value of a combo property with its name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    private boolean itemVisible = true;

    /**
     * Always true in this stub; the host's combo items can be hidden.
     */
    public boolean isItemVisible() {
        return itemVisible;
    }
}
