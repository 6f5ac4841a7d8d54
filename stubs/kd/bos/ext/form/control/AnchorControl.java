// Stand-in of the host platform's API (kd.bos.*), not the host: an anchor list that scrolls the page to a panel.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    private final List<AnchorItems> items = new ArrayList<>();

    /**
     * Ignored in this stub; the platform's control applies the setting.
     */
    public void setHighlight(boolean highlight) {
    }

    public void addItems(List<AnchorItems> anchorItems) {
        items.addAll(anchorItems);
        view.log("anchors " + key + " " + anchorItems);
    }
}
