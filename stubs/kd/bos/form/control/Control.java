// Stand-in of the host platform's API (kd.bos.*), not the host: a control on a form, keeping its
// listeners; the runner fires them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<Object> listeners = new ArrayList<>();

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

    public List<Object> listeners() {
        return listeners;
    }

    protected void listen(Object l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void addClickListener(ClickListener l) {
        listen(l);
    }

    public void addItemClickListener(ItemClickListener l) {
        listen(l);
    }
}
