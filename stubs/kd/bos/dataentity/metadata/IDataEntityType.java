// Stand-in of the host platform's API (kd.bos.*), not the host: the type of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
