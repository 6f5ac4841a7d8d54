// Stand-in of the host platform's API (kd.bos.*), not the host: the event after an entry row was added.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final int insertRow;

    public AfterAddRowEventArgs(EntryProp entryProp, int insertRow) {
        this.entryProp = entryProp;
        this.insertRow = insertRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    /** The added row (the stand-in adds one row at a time). */
    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        // The row's data entity is null in this stub; the host's carries the added row.
        return new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(insertRow, null)};
    }

    public int getInsertRow() {
        return insertRow;
    }
}
