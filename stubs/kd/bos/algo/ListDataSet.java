// Stand-in for the host platform's API (kd.bos): a DataSet over rows held in memory, the form every
// stand-in query returns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new ArrayRow(rowMeta, it.next());
            }
        };
    }

    @Override
    public DataSet filter(FilterFunction filter) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] values : rows) {
            if (filter.test(new ArrayRow(rowMeta, values))) {
                kept.add(values);
            }
        }
        return new ListDataSet(rowMeta, kept);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields);
    }

    @Override
    public void close() {
        // rows are in memory: nothing to release
    }

    /** Groups by the key columns; each summed column keeps its name and becomes a decimal. */
    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        @Override
        public DataSet finish() {
            int[] keyIndexes = Arrays.stream(keys).mapToInt(rowMeta::getFieldIndex).toArray();
            int[] sumIndexes = sums.stream().mapToInt(rowMeta::getFieldIndex).toArray();
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] values : rows) {
                List<Object> key = new ArrayList<>();
                for (int i : keyIndexes) {
                    key.add(values[i]);
                }
                Object[] group = groups.computeIfAbsent(key, k -> {
                    Object[] g = new Object[keyIndexes.length + sumIndexes.length];
                    System.arraycopy(k.toArray(), 0, g, 0, keyIndexes.length);
                    return g;
                });
                for (int s = 0; s < sumIndexes.length; s++) {
                    Object v = values[sumIndexes[s]];
                    if (v != null) {
                        BigDecimal add = (BigDecimal) DataType.BigDecimalType.convert(v);
                        Object old = group[keyIndexes.length + s];
                        group[keyIndexes.length + s] = old == null ? add : ((BigDecimal) old).add(add);
                    }
                }
            }
            Field[] fields = new Field[keyIndexes.length + sumIndexes.length];
            for (int i = 0; i < keyIndexes.length; i++) {
                fields[i] = rowMeta.getField(keyIndexes[i]);
            }
            for (int s = 0; s < sumIndexes.length; s++) {
                fields[keyIndexes.length + s] = new Field(sums.get(s), DataType.BigDecimalType);
            }
            return new ListDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
        }
    }
}
