// Stand-in of the host platform's API (kd.bos.*), not the host: a search box; keeps its enter listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener l) {
        listen("search", l);
    }
}
