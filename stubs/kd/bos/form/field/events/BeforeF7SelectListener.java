// Stand-in of the host platform's API (kd.bos.*), not the host: a listener called before a basedata F7 list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent);
}
