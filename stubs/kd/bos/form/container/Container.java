// Stand-in of the host platform's API (kd.bos.*), not the host: a container control (panel) on a form.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
