// Stand-in of the host platform's API (kd.bos.*), not the host: a tab container: which page is active; activeTab selects a page and fires tabSelected.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener l) {
        listen("tabSelect", l);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Selects a page (also the current one again) and fires tabSelected. */
    public void selectTab(String tabKey) {
        activeTab(tabKey);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        view.log("tab " + key + " active " + tabKey);
        for (Object l : listeners("tabSelect")) {
            if (l instanceof TabSelectListener) {
                ((TabSelectListener) l).tabSelected(new TabSelectEvent(this, tabKey));
            }
        }
    }
}
