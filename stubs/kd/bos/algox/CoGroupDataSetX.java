// Stand-in for the host platform's API (kd.bos): the rows of two data sets grouped on key pairs given
// by on(..) (read when the job runs), full outer: the function gets every key found on either side.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;

public class CoGroupDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction function;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction function) {
        super(left.session, function.getResultRowMeta(), null);
        this.left = left;
        this.right = right;
        this.function = function;
    }

    /** Adds a key pair; several pairs make a composite key. */
    public CoGroupDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    void compute(List<RowX> out) {
        Map<List<Object>, List<RowX>> leftGroups = group(left, leftKeys);
        Map<List<Object>, List<RowX>> rightGroups = group(right, rightKeys);
        Set<List<Object>> keys = new LinkedHashSet<>(leftGroups.keySet());
        keys.addAll(rightGroups.keySet());
        for (List<Object> key : keys) {
            function.coGroup(leftGroups.getOrDefault(key, Collections.emptyList()),
                    rightGroups.getOrDefault(key, Collections.emptyList()), out::add);
        }
    }

    private static Map<List<Object>, List<RowX>> group(DataSetX dataSet, List<String> keyFields) {
        RowMeta rowMeta = dataSet.getRowMeta();
        int[] indexes = keyFields.stream().mapToInt(rowMeta::getFieldIndex).toArray();
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (RowX row : dataSet.rows()) {
            List<Object> key = new ArrayList<>(indexes.length);
            for (int index : indexes) {
                key.add(keyOf(row.values[index]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row.copy());
        }
        return groups;
    }
}
