// Stand-in for the host platform's API (kd.bos): the long column type (also holds ints).
package kd.bos.algo.datatype;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long");
    }

    @Override
    public boolean acceptsType(DataType other) {
        return super.acceptsType(other) || other == IntegerType;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }
}
