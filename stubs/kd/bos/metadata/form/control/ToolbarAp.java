// Stand-in of the host platform's API (kd.bos.*), not the host: a toolbar in a form's design.
package kd.bos.metadata.form.control;

public class ToolbarAp extends kd.bos.metadata.form.ControlAp<Object> {
}
