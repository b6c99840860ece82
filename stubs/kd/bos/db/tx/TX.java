// Stand-in for the host platform's API (kd.bos): transaction scopes on the stand-in's one in-memory H2
// database. Each thread has a stack of scopes; required() joins the current transaction or starts one,
// requiresNew() always starts one on its own connection, notSupported() runs outside any (auto-commit).
// Every ORM and DB call on the thread runs on connection(): the current transaction's, else an
// auto-commit one of the thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.exception.KDBizException;

public final class TX {
    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Connection> AUTO_COMMIT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required(String name) {
        TXHandle current = SCOPES.get().peek();
        return push(current != null && current.owner != null ? new TXHandle(current.owner) : new TXHandle(open(false)));
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(open(false)));
    }

    public static TXHandle notSupported(String name) {
        return push(new TXHandle((TXHandle) null));
    }

    /** Stand-in: the connection the thread's SQL runs on now. */
    public static Connection connection() {
        TXHandle current = SCOPES.get().peek();
        if (current != null && current.owner != null) {
            return current.conn;
        }
        Connection conn = AUTO_COMMIT.get();
        try {
            if (conn == null || conn.isClosed()) {
                conn = open(true);
                AUTO_COMMIT.set(conn);
            }
        } catch (SQLException e) {
            throw new KDBizException("database unavailable: " + e.getMessage());
        }
        return conn;
    }

    /** Stand-in: a new connection to the database. */
    public static Connection open(boolean autoCommit) {
        try {
            Connection conn = DriverManager.getConnection(URL, "sa", "");
            conn.setAutoCommit(autoCommit);
            return conn;
        } catch (SQLException e) {
            throw new KDBizException("database unavailable: " + e.getMessage());
        }
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
