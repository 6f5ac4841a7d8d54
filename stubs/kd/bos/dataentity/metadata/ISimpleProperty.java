// Stand-in of the host platform's API (kd.bos.*), not the host: a simple (column) property with its Java type.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    Class<?> getPropertyType();
}
