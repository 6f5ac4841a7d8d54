// Stand-in of the host platform's API (kd.bos.*), not the host: a toolbar button in a form's design.
package kd.bos.metadata.form.control;

public class BarItemAp extends ButtonAp<Object> {
}
