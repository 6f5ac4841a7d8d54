// Stand-in of the host platform's API (kd.bos.*), not the host: a list's filter panel; its entity and the listeners that
// decide whether fast-filter text is combined with OR.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.events.QueryByOrEvent;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final List<Consumer<QueryByOrEvent>> queryByOrListeners = new ArrayList<>();

    public void addQueryByOrListener(Consumer<QueryByOrEvent> listener) {
        queryByOrListeners.add(listener);
    }

    /** Fires the listeners as the host does when fast-filter text is searched; gives whether OR is used. */
    public boolean fireQueryByOr() {
        QueryByOrEvent e = new QueryByOrEvent(this);
        for (Consumer<QueryByOrEvent> l : queryByOrListeners) {
            l.accept(e);
        }
        return e.isQueryByOr();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(view.getEntityId());
    }
}
