// Stand-in of the host platform's API (kd.bos.*), not the host: listens before a basedata field's detail
// view opens.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
