/*
 * Stand-in for the host platform: one transaction scope. Closing the scope that began the
 * transaction commits it, or rolls it back when any scope of it was marked for rollback; a
 * rollback also puts the in-memory record store back as it was when the transaction began.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.orm.ORM;

public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private final Connection connection;
    private final Object storeSnapshot;
    private boolean rollback;

    TXHandle(TXHandle owner, Connection connection) {
        this.owner = owner;
        this.connection = connection;
        this.storeSnapshot = owner == null ? ORM.snapshot() : null;
    }

    public void markRollback() {
        owner().rollback = true;
    }

    TXHandle owner() {
        return owner == null ? this : owner;
    }

    Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        TX.closed(this);
        if (owner != null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
                ORM.restore(storeSnapshot);
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
