// Stand-in of the host platform's API (kd.bos.*), not the host: the value of a multi-select basedata field: rows whose
// fbasedataid is the chosen row.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
