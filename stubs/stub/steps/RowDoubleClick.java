// Part of the host stand-in, not the host: {"rowDoubleClick": gridKey, "row": n} focuses row n of the
// grid's entry and fires entryRowDoubleClick on the grid's row listeners.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import stub.Host;
import stub.Step;

public class RowDoubleClick implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        AbstractGrid grid = host.view.getControl(step.getString("rowDoubleClick"));
        int row = step.getIntValue("row");
        host.view.getModel().setEntryCurrentRowIndex(grid.getKey(), row);
        for (Object l : grid.listeners("rowClick")) {
            if (l instanceof RowClickEventListener) {
                ((RowClickEventListener) l).entryRowDoubleClick(new RowClickEvent(grid, row));
            }
        }
    }
}
