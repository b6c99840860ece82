// Stand-in for the host platform's API (kd.bos): a left join waiting for its key: every left row with
// each right row of an equal key, or once with nulls for the right fields when none matches.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSetX {
    private final DataSetX left;
    private final DataSetX right;

    JoinDataSetX(DataSetX left, DataSetX right) {
        this.left = left;
        this.right = right;
    }

    /** The result has the left fields, then the right fields. */
    public DataSetX on(String leftField, String rightField) {
        int leftIndex = left.getRowMeta().getFieldIndex(leftField);
        int rightIndex = right.getRowMeta().getFieldIndex(rightField);
        int leftWidth = left.getRowMeta().getFieldCount();
        int rightWidth = right.getRowMeta().getFieldCount();
        return new DataSetX(left.session, DataSetX.concat(left.getRowMeta().getFields(), right.getRowMeta().getFields()), out -> {
            Map<Object, List<RowX>> rightRows = new HashMap<>();
            for (RowX row : right.rows()) {
                Object key = DataSetX.keyOf(row.values[rightIndex]);
                if (key != null) {
                    rightRows.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
            }
            List<RowX> noMatch = Collections.singletonList(new RowX(rightWidth));
            for (RowX row : left.rows()) {
                Object key = DataSetX.keyOf(row.values[leftIndex]);
                for (RowX match : key == null ? noMatch : rightRows.getOrDefault(key, noMatch)) {
                    Object[] values = Arrays.copyOf(row.values, leftWidth + rightWidth);
                    System.arraycopy(match.values, 0, values, leftWidth, rightWidth);
                    out.add(new RowX(values));
                }
            }
        });
    }
}
