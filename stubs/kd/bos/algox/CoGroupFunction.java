// Stand-in for the host platform's API (kd.bos): called once per key with the rows of both sides
// that have the key (either side may be empty).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class CoGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
