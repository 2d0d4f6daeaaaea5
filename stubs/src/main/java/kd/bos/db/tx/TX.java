/*
 * Stand-in for the host platform: opens transactions on the embedded database (see DB).
 * required() joins the transaction open on this thread, or begins one; requiresNew() always
 * begins its own. A rollback also restores the in-memory record store (see TXHandle).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        return push(open.isEmpty() ? begin() : new TXHandle(open.peek().owner(), null));
    }

    public static TXHandle requiresNew() {
        return push(begin());
    }

    /** The connection of the innermost transaction open on this thread, or null. */
    public static Connection connection() {
        TXHandle top = OPEN.get().peek();
        return top == null ? null : top.owner().getConnection();
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }

    private static TXHandle begin() {
        try {
            Connection connection = DB.open();
            connection.setAutoCommit(false);
            return new TXHandle(null, connection);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static TXHandle push(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }
}
