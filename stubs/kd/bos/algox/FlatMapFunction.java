// Stand-in for the host platform's API (kd.bos): one row in, any number of rows out.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
