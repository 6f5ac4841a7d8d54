// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
