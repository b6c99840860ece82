// Stand-in for the host platform's API (kd.bos): a node of a dataflow graph. Its layout (RowMeta) is
// known when it is built; its rows are computed once per commit and shared by every node reading it.
// Functions get copies of the rows, so a function changing its input leaves other branches untouched.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetX {
    final JobSession session;
    private final RowMeta rowMeta;
    private final Consumer<List<RowX>> body;
    private List<RowX> rows;

    /** body fills the list with the node's rows when the job runs. */
    DataSetX(JobSession session, RowMeta rowMeta, Consumer<List<RowX>> body) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.body = body;
        session.nodes.add(this);
    }

    void compute(List<RowX> out) {
        body.accept(out);
    }

    final List<RowX> rows() {
        if (rows == null) {
            List<RowX> out = new ArrayList<>();
            compute(out);
            rows = out;
        }
        return rows;
    }

    void reset() {
        rows = null;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSetX filter(FilterFunction function) {
        return new DataSetX(session, rowMeta, out -> {
            for (RowX row : rows()) {
                if (function.test(row.copy())) {
                    out.add(row);
                }
            }
        });
    }

    /** Keeps the rows whose column equals the number: "field=N" (a null never matches). */
    public DataSetX filter(String expression) {
        int eq = expression.indexOf('=');
        if (eq <= 0) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        int index = rowMeta.getFieldIndex(expression.substring(0, eq).trim());
        BigDecimal number = new BigDecimal(expression.substring(eq + 1).trim());
        return new DataSetX(session, rowMeta, out -> {
            for (RowX row : rows()) {
                Object value = row.values[index];
                if (value instanceof Number || value instanceof String) {
                    try {
                        if (new BigDecimal(value.toString().trim()).compareTo(number) == 0) {
                            out.add(row);
                        }
                    } catch (NumberFormatException e) {
                        // not a number: no match
                    }
                }
            }
        });
    }

    public DataSetX map(MapFunction function) {
        return new DataSetX(session, function.getResultRowMeta(), out -> {
            for (RowX row : rows()) {
                RowX result = function.map(row.copy());
                if (result != null) {
                    out.add(result);
                }
            }
        });
    }

    public DataSetX flatMap(FlatMapFunction function) {
        return new DataSetX(session, function.getResultRowMeta(), out -> {
            for (RowX row : rows()) {
                function.flatMap(row.copy(), out::add);
            }
        });
    }

    /** Keys are given afterwards with on(..); this data set is the left side. */
    public CoGroupDataSetX coGroup(DataSetX right, CoGroupFunction function) {
        return new CoGroupDataSetX(this, right, function);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right);
    }

    /** Appends the fields, each filled with its constant. */
    public DataSetX addFields(Field[] fields, Object[] constValues) {
        int width = rowMeta.getFieldCount();
        return new DataSetX(session, concat(rowMeta.getFields(), fields), out -> {
            for (RowX row : rows()) {
                Object[] values = Arrays.copyOf(row.values, width + fields.length);
                System.arraycopy(constValues, 0, values, width, fields.length);
                out.add(new RowX(values));
            }
        });
    }

    public DataSetX removeFields(String... names) {
        Set<Integer> removed = new HashSet<>();
        for (String name : names) {
            removed.add(rowMeta.getFieldIndex(name));
        }
        int[] kept = new int[rowMeta.getFieldCount() - removed.size()];
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                kept[fields.size()] = i;
                fields.add(rowMeta.getField(i));
            }
        }
        return new DataSetX(session, new RowMeta(fields.toArray(new Field[0])), out -> {
            for (RowX row : rows()) {
                Object[] values = new Object[kept.length];
                for (int i = 0; i < kept.length; i++) {
                    values[i] = row.values[kept[i]];
                }
                out.add(new RowX(values));
            }
        });
    }

    /** Registers a sink, written at commit. */
    public void output(Output output) {
        session.addOutput(this, output);
    }

    static RowMeta concat(Field[] first, Field[] second) {
        Field[] fields = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, fields, first.length, second.length);
        return new RowMeta(fields);
    }

    /** A join key value: numbers of any class compare by value. */
    static Object keyOf(Object value) {
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value;
    }
}
