// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
