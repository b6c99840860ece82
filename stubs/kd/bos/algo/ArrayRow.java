// Stand-in for the host platform's API (kd.bos): a Row over an array of values.
package kd.bos.algo;

import java.math.BigDecimal;

public class ArrayRow implements Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    @Override
    public Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }
}
