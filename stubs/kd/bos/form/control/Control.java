// Stand-in of the host platform's API (kd.bos.*), not the host: a control on a form, keeping its
// listeners, one list for each kind of event; the runner fires an event on that kind's listeners only.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final Map<String, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The listeners registered for one kind of event ("click", "itemClick", "treeClick", ...). */
    public List<Object> listeners(String kind) {
        return listeners.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    protected void listen(String kind, Object l) {
        if (!listeners(kind).contains(l)) {
            listeners(kind).add(l);
        }
    }

    public void addClickListener(ClickListener l) {
        listen("click", l);
    }

    public void addItemClickListener(ItemClickListener l) {
        listen("itemClick", l);
    }
}
