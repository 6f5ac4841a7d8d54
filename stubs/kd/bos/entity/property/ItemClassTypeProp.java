// Stand-in of the host platform's API (kd.bos.*), not the host: the type field of an item-class field (which entity the
// item-class field points to), with the entity types it offers.
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {
    public ItemClassTypeProp(String name) {
        super(name);
    }
}
