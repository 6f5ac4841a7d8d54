// Stand-in of the host platform's API (kd.bos.*), not the host: an entry's grid.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    /** The entry the grid shows (the grid's key). */
    public String getEntryKey() {
        return key;
    }
}
