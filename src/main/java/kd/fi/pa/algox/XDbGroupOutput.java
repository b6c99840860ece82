/*
 * Buffers rows in one list per group, keyed by the values of the group fields, and sends each list
 * to DB.executeBatch with one SQL statement on the given route. open has to run before write
 * because it creates the buffers, and close sends whatever is left. When the rows buffered since
 * the last flush reach totalBatchSize, or any one group reaches batchSize, every non-empty group
 * is sent. With groupFieldShardingHint set, each group's batch runs inside a ShardingHintContext
 * holding equality conditions on that group's field values. Excluded fields are dropped from each
 * row before it is buffered.
 */
package kd.fi.pa.algox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * @description PA xdb自定义output 按分组字段分组批处理
 * 
 **/
public class XDbGroupOutput implements CustomizedOutput {
    private static final long serialVersionUID = 1553432677433L;
    private RowMeta rowMeta;
    private String sql;
    private String routeKey;
    /**
     * Lists stay in the map after a flush and are cleared for reuse.
     */
    private Map<String, ArrayList<Object[]>> batchDataMap = null;
    private int batchSize = 5000;
    private int totalBatchSize = 50000;
    /**
     * Counts the rows buffered since the last flush, across all groups.
     */
    private int count;
    private String[] groupFields;
    private int[] groupFieldIndexes;
    private Set<Integer> excludeFieldIndexSet;
    private boolean groupFieldShardingHint;
    private String shardingHintTableName;
    /**
     * Holds the hint conditions for each group key, built from the first row of the group; open
     * creates this map only when hints are on.
     */
    private Map<String, HintCondition[]> shardingHintCache = null;

    public XDbGroupOutput(String routeKey, String sql, RowMeta rowMeta, String[] groupFields, String[] excludeFields) {
        this(routeKey, sql, rowMeta, groupFields, excludeFields, false, null);
    }

    public XDbGroupOutput(String routeKey, String sql, RowMeta rowMeta, String[] groupFields, String[] excludeFields,
            boolean groupFieldShardingHint, String shardingHintTableName) {
        this.rowMeta = rowMeta;
        this.sql = sql;
        this.routeKey = routeKey;
        this.groupFields = groupFields;
        this.groupFieldIndexes = initGroupFieldIndexes(groupFields);
        this.excludeFieldIndexSet = initExcludeFieldIndexes(excludeFields);
        this.groupFieldShardingHint = groupFieldShardingHint;
        this.shardingHintTableName = shardingHintTableName;
    }

    /**
     * A null or empty list, or any name missing from rowMeta, throws KDBizException.
     */
    private int[] initGroupFieldIndexes(String[] groupFields) {
        if (groupFields == null || groupFields.length == 0) {
            throw new KDBizException("groupFields should not be empty");
        }
        int[] tmpGroupFieldIndexes = new int[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            String field = groupFields[i];
            int index = rowMeta.getFieldIndex(field);
            if (index < 0) {
                throw new KDBizException(String.format("field %s is not in rowMeta", field));
            }
            tmpGroupFieldIndexes[i] = index;
        }
        return tmpGroupFieldIndexes;
    }

    /**
     * Unknown names are skipped. Returns null when no names are given, which filterRow treats as
     * nothing to drop.
     */
    private Set<Integer> initExcludeFieldIndexes(String[] excludeFields) {
        if (excludeFields == null || excludeFields.length == 0) {
            return null;
        }
        Set<Integer> tmpExcludeFieldIndexSet = new HashSet<>(excludeFields.length * 2);
        for (int i = 0; i < excludeFields.length; i++) {
            String field = excludeFields[i];
            int index = rowMeta.getFieldIndex(field, false);
            if (index >= 0) {
                tmpExcludeFieldIndexSet.add(index);
            }
        }
        return tmpExcludeFieldIndexSet;
    }

    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public boolean isSingleParallel() {
        return false;
    }

    public void open() {
        this.batchDataMap = new HashMap<>(256);
        if (groupFieldShardingHint) {
            this.shardingHintCache = new HashMap<>(256);
        }

    }

    public void write(Object[] row) {
        ++this.count;
        String groupKey = groupKey(row);
        if (groupFieldShardingHint) {
            cacheShardingHintCondition(groupKey, row);
        }
        // A group's list is created the first time the group is seen, with room for batchSize
        // rows.
        ArrayList<Object[]> list = batchDataMap.computeIfAbsent(groupKey, k -> new ArrayList<>(batchSize));
        list.add(filterRow(row));
        // With the defaults, either 5000 rows in one group or 50000 rows in total flushes all
        // groups, whichever comes first.
        if (this.count == this.totalBatchSize || list.size() == this.batchSize) {
            this.doWrite();
        }
    }

    /**
     * Each non-empty list goes out as one batch and is then cleared; count restarts at 0 once all
     * groups are sent.
     */
    private void doWrite() {
        batchDataMap.forEach((groupKey, list) -> {
            if (!list.isEmpty()) {
                if (groupFieldShardingHint) {
                    // The context is closed after each batch, so a hint applies to one group only.
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet(shardingHintTableName,
                            shardingHintCache.get(groupKey))) {
                        DB.executeBatch(DBRoute.of(this.routeKey), this.sql, list);
                    }
                } else {
                    DB.executeBatch(DBRoute.of(this.routeKey), this.sql, list);
                }
                list.clear();
            }
        });
        this.count = 0;
    }

    public void close() {
        if (this.count > 0) {
            this.doWrite();
        }
    }

    /**
     * Each condition names the column "f" plus the group field name, so group field org gives
     * forg, and takes its value from this row.
     */
    private void cacheShardingHintCondition(String groupKey, Object[] row) {
        if (shardingHintCache.containsKey(groupKey))
            return;
        HintCondition[] hintConditions = new HintCondition[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            hintConditions[i] = new HintCondition("f" + groupFields[i], FilterType.eq, row[groupFieldIndexes[i]]);
        }
        shardingHintCache.put(groupKey, hintConditions);
    }

    private Object[] filterRow(Object[] row) {
        if (excludeFieldIndexSet == null || excludeFieldIndexSet.isEmpty()) {
            return row;
        }
        // For example, a 5-value row excluding indexes 1 and 3 keeps the values at 0, 2 and 4.
        Object[] newRow = new Object[row.length - excludeFieldIndexSet.size()];
        int count = 0;
        for (int i = 0; i < row.length; i++) {
            if (!excludeFieldIndexSet.contains(i)) {
                newRow[count++] = row[i];
            }
        }
        return newRow;
    }

    /**
     * For example, the values "ab" and null give the key 2:ab_-.
     */
    private String groupKey(Object[] row) {
        String[] values = new String[groupFieldIndexes.length];
        for (int i = 0; i < groupFieldIndexes.length; i++) {
            String value = formatValue(row[groupFieldIndexes[i]]);
            values[i] = value == null ? "-" : value.length() + ":" + value;
        }
        // Each part carries its length and null has its own mark, so values "a_b","c" and "a","b_c",
        // or null and "", give distinct keys.
        return String.join("_", values);
    }

    /**
     * A Date becomes its epoch milliseconds, so equal instants share a key; other values use
     * toString.
     */
    private String formatValue(Object value) {
        if (value != null) {
            if (value instanceof String || value instanceof Long || value instanceof Integer) {
                return value.toString();
            } else if (value instanceof Date) {
                Date dateValue = (Date) value;
                return String.valueOf(dateValue.getTime());
            } else {
                return value.toString();
            }
        }
        return null;
    }

}
