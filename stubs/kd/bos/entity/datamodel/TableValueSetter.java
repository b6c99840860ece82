// Stand-in for the host platform's API (kd.bos): the column-wise values of entry rows (field -> one value
// per row), as a form fills an entry from them or hands them out for an export.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    public void addField(String field, Object... values) {
        fields.put(field, Arrays.asList(values));
    }

    /** The number of rows: the longest field's count. */
    public int getCount() {
        return fields.values().stream().mapToInt(List::size).max().orElse(0);
    }

    /** The value of the field in the row, or null when the field or the row is not there. */
    public Object get(String field, int row) {
        List<Object> values = fields.get(field);
        return values == null || row >= values.size() ? null : values.get(row);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
