// Stand-in for the host platform's API (kd.bos): the decimal column type (also holds ints and longs).
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("BigDecimal");
    }

    @Override
    public boolean acceptsType(DataType other) {
        return super.acceptsType(other) || other == IntegerType || other == LongType;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
