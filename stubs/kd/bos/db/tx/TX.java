// Stand-in of the host platform's API (kd.bos.*), not the host: transaction scopes on the store's
// connection. requiresNew opens a scope of its own; required joins the enclosing scope (one of its
// own when none is open).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(false);
    }

    public static TXHandle required() {
        return new TXHandle(true);
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(false);
    }

    public static TXHandle required(String name) {
        return new TXHandle(true);
    }
}
