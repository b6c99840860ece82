// Stand-in for the host platform's API (kd.bos): the text column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String");
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
