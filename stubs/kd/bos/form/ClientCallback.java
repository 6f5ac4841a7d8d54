// Stand-in of the host platform's API (kd.bos.*), not the host: client call-back kinds.
package kd.bos.form;

public class ClientCallback {
    public enum SignClientType {
        Primary, Secondry
    }
}
