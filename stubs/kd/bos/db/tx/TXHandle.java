// Stand-in for the host platform's API (kd.bos): one transaction scope opened by TX. close() ends the
// scope: the scope that started the transaction commits it, or rolls it back if any scope that shares
// it called markRollback(); the outer scope becomes current again.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;

public class TXHandle implements AutoCloseable {
    /** The scope that started the transaction this one runs in; null outside any transaction. */
    final TXHandle owner;
    final Connection conn;
    private boolean rollback;
    private boolean closed;

    /** A scope that starts a transaction on its own connection. */
    TXHandle(Connection conn) {
        this.owner = this;
        this.conn = conn;
    }

    /** A scope that joins the owner's transaction, or (owner null) runs outside any transaction. */
    TXHandle(TXHandle owner) {
        this.owner = owner;
        this.conn = owner == null ? null : owner.conn;
    }

    public void markRollback() {
        if (owner != null) {
            owner.rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != this) {
            return;
        }
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new KDBizException("transaction end failed: " + e.getMessage());
        } finally {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // the connection is gone either way
            }
        }
    }
}
