// Stand-in for the host platform's API (kd.bos): a dataflow row, values by position in its RowMeta.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataType;

/**
 * Row values by position; the array constructor shares the caller's array, and only copy()
 * detaches them.
 */
public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
