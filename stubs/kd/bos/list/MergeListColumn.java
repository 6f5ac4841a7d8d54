// Stand-in of the host platform's API (kd.bos.*), not the host: a list column that merges several columns under one header.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class MergeListColumn extends ListColumn {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "merge" + items + (getVisible() == 0 ? " hidden" : "");
    }
}
