// Stand-in of the host platform's API (kd.bos.*), not the host: a transaction scope. A scope of its own
// is a transaction: the first on the store's connection (autocommit off until it closes), one inside
// another on a new connection, so it commits apart from the enclosing scope. A scope marked for
// rollback undoes its writes when it closes; a joined scope marks the scope it joined. Writes outside
// any scope commit at once.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public class TXHandle implements AutoCloseable {
    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();
    private final TXHandle joined;
    private Connection conn;
    private boolean nested;
    private boolean rollback;

    TXHandle(boolean join) {
        TXHandle enclosing = join ? OPEN.peek() : null;
        joined = enclosing == null ? null : enclosing.joined != null ? enclosing.joined : enclosing;
        if (joined == null) {
            try {
                nested = !OPEN.isEmpty();
                conn = nested ? stub.Store.connect() : stub.Store.conn();
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        OPEN.push(this);
    }

    /** The connection of the innermost open scope, or the store's own when none is open. */
    public static Connection connection(Connection store) {
        TXHandle h = OPEN.peek();
        return h == null ? store : h.joined != null ? h.joined.conn : h.conn;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (!OPEN.remove(this) || joined != null) {
            return;
        }
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            if (nested) {
                conn.close();
            } else {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
