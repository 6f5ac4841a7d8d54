// Stand-in of the host platform's API (kd.bos.*), not the host: the selection made in a basedata F7 list.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }

    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    /** The rows picked in the F7 list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
