// Stand-in for the host platform's API (kd.bos): a row predicate for DataSetX.filter; rows keep their layout.
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
