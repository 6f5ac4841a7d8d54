// Stand-in of the host platform's API (kd.bos.*), not the host: a listener called after a basedata F7 selection.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent afterF7SelectEvent);
}
