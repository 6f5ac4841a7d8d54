// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
