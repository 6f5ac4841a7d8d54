// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail
}
