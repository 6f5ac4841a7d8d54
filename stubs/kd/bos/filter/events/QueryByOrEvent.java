// Stand-in of the host platform's API (kd.bos.*), not the host: whether the fast filter's text is combined with OR.
package kd.bos.filter.events;

import java.util.EventObject;

public class QueryByOrEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean queryByOr = true;

    public QueryByOrEvent(Object source) {
        super(source);
    }

    public boolean isQueryByOr() {
        return queryByOr;
    }

    public void setQueryByOr(boolean queryByOr) {
        this.queryByOr = queryByOr;
    }
}
