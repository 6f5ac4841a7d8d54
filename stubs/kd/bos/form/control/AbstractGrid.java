// Stand-in of the host platform's API (kd.bos.*), not the host: a grid showing an entry of the form's
// model (the grid's key is the entry's); its focus row is the model's current row of that entry.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {
    public class EntryState {
        public int getFocusRow() {
            return view.getModel().getEntryCurrentRowIndex(key);
        }
    }

    /** The model of the form the grid is on. */
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    /** The selected rows: the model's current row of the entry. */
    public int[] getSelectRows() {
        // This always gives exactly one index, the model's current row, whereas the platform's
        // grid returns every row the user selected, which may be several.
        return new int[] {view.getModel().getEntryCurrentRowIndex(key)};
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /** Selects the row: it becomes the model's current row of the entry. */
    public void selectRows(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        view.log("select " + key + " row " + row);
    }

    public void addRowClickListener(RowClickEventListener l) {
        listen("rowClick", l);
    }
}
