/*
 * Buffers rows and sends them to DB.executeBatch with one SQL statement on the given route, 5000
 * at a time. open creates the buffer and so has to run before write, and close sends the
 * remainder.
 */
package kd.fi.pa.algox;

import java.util.ArrayList;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * @description PA xdb自定义output 批量写入
 * 
 **/
public class XDbOutput implements CustomizedOutput {
    private static final long serialVersionUID = 1553432677433L;
    private RowMeta rowMeta;
    private String sql;
    private String routeKey;
    /**
     * Created in open and reused after each batch by clearing it.
     */
    private ArrayList<Object[]> batchData = null;
    private int batchSize = 5000;
    private int count;

    public XDbOutput(String routeKey, String sql, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.sql = sql;
        this.routeKey = routeKey;
    }

    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public boolean isSingleParallel() {
        return false;
    }

    public void open() {
        this.batchData = new ArrayList<>(batchSize);
    }

    public void write(Object[] row) {
        ++this.count;
        this.batchData.add(row);
        // count always equals batchData's size, and both are reset after each batch.
        if (this.count == this.batchSize) {
            DB.executeBatch(DBRoute.of(this.routeKey), this.sql, this.batchData);
            this.count = 0;
            this.batchData.clear();
        }
    }

    /**
     * Nothing is executed when no rows are pending.
     */
    public void close() {
        if (this.count > 0) {
            DB.executeBatch(DBRoute.of(this.routeKey), this.sql, this.batchData);
            this.count = 0;
            this.batchData.clear();
        }
    }
}
