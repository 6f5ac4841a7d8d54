// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    default void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
    }
}
