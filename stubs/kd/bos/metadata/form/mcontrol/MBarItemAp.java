// Stand-in of the host platform's API (kd.bos.*), not the host: a mobile toolbar button in a form's design.
package kd.bos.metadata.form.mcontrol;

public class MBarItemAp extends kd.bos.metadata.form.control.ButtonAp<Object> {
}
