// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK, None;

    /** The result's code (as the host's message box gives it). */
    public int getValue() {
        switch (this) {
            case OK:
                return 1;
            case Cancel:
                return 2;
            case Yes:
                return 6;
            case No:
                return 7;
            default:
                return 0;
        }
    }
}
