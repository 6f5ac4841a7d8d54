// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.form.control;

public class Toolbar extends Control {
}
