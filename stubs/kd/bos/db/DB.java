// Stand-in for the host platform's API (kd.bos): ids and raw SQL. Ids come from one counter of the
// JVM; SQL runs on the stand-in's H2 database in the thread's current transaction (TX.connection()).
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

public final class DB {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    private DB() {
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    /** Runs the statement once per parameter row (positional "?"). */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = TX.connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, toJdbc(row[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
    }

    /** Stand-in: a value as the stand-in's columns take it (dates as timestamps, booleans as '1'/'0'). */
    public static Object toJdbc(Object value) {
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof LocaleString ? value.toString() : value;
    }
}
