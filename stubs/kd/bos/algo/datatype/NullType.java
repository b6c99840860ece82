// Stand-in for the host platform's API (kd.bos): the type of a column that only holds null.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NullType extends DataType {
    private static final long serialVersionUID = 1L;

    public NullType() {
        super("Null");
    }

    @Override
    public Object convert(Object value) {
        return null;
    }
}
