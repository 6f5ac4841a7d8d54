// Stand-in of the host platform's API (kd.bos.*), not the host: told of a list page before it is shown.
package kd.bos.list.events;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent event);
}
