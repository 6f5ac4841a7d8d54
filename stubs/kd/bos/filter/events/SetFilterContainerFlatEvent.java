// Stand-in of the host platform's API (kd.bos.*), not the host: whether the filter panel is shown flat (new style).
package kd.bos.filter.events;

public class SetFilterContainerFlatEvent {
    private boolean newFilter = true;

    public boolean isNewFilter() {
        return newFilter;
    }

    public void setNewFilter(boolean newFilter) {
        this.newFilter = newFilter;
    }
}
