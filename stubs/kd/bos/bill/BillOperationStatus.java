// Stand-in of the host platform's API (kd.bos.*), not the host: the status a bill page opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
