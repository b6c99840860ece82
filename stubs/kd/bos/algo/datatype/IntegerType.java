// Stand-in for the host platform's API (kd.bos): the int column type.
package kd.bos.algo.datatype;

import java.math.BigDecimal;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer");
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).intValue();
    }
}
