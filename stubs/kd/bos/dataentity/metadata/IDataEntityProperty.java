// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The Java type of the property's value. */
    default Class<?> getPropertyType() {
        return Object.class;
    }
}
