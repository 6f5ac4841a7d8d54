// Stand-in of the host platform's API (kd.bos.*), not the host: a plugin that the host calls back after an e-signature.
package kd.bos.form;

public interface SignCallbackLisenter {
    void signCallback(SignCallbackEvent evt);
}
