// Stand-in of the host platform's API (kd.bos.*), not the host: a button-like picture control (a toolbar icon).
package kd.bos.form.control;

public class Vector extends Control {
}
