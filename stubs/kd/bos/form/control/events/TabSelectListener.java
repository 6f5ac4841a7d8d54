// Stand-in of the host platform's API (kd.bos.*), not the host: a listener of tab page selection.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
