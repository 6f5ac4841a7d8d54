// Stand-in of the host platform's API (kd.bos.*), not the host: a multi-language text property (the
// stand-in keeps such text in one column, so its metadata never yields one).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name) {
        super(name);
    }
}
