// Stand-in for the host platform's API (kd.bos): the boolean column type ("1"/"0" and numbers accepted).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("Boolean");
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
