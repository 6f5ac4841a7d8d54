// Part of the host stand-in, not the host: {"rowClick": gridKey, "row": n} focuses row n of the grid's
// entry and fires entryRowClick on the grid's row listeners.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import stub.Host;
import stub.Step;

public class RowClick implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        AbstractGrid grid = host.view.getControl(step.getString("rowClick"));
        int row = step.getIntValue("row");
        host.view.getModel().setEntryCurrentRowIndex(grid.getKey(), row);
        for (Object l : grid.listeners("rowClick")) {
            if (l instanceof RowClickEventListener) {
                ((RowClickEventListener) l).entryRowClick(new RowClickEvent(grid, row));
            }
        }
    }
}
