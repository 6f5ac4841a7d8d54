// Stand-in of the host platform's API (kd.bos.*), not the host: what a filter control was opened with (preset filters).
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;

public class ControlContext {
    private ControlFilters controlFilters;

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }
}
