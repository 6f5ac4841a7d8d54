// Stand-in of the host platform's API (kd.bos.*), not the host: an entry grid in a form's design.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends kd.bos.metadata.form.ControlAp<Object> {
}
