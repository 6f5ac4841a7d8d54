// Stand-in of the host platform's API (kd.bos.*), not the host: a button on an advanced container's toolbar in a form's design.
package kd.bos.metadata.form.container;

public class AdvConBarItemAp extends kd.bos.metadata.form.control.ButtonAp<Object> {
}
