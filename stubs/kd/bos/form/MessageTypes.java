// Stand-in of the host platform's API (kd.bos.*), not the host: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete
}
