/*
 * Builds SQL text for a table from a RowMeta through PASQLBuilder, prefixing each RowMeta field
 * name with "f" to get the column name, e.g. "datastatus" becomes "fdatastatus". Insert lists
 * every field, update sets every non-id field keyed on fid, and delete and select filter on every
 * field with its data type. Fields are handed to the builder in the RowMeta's own order.
 */
package kd.fi.pa.enginealgox.utils;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.pa.algox.PASQLBuilder;

/**
 * @Description algox拼接Sql object -> sql
 * 类名称	SqlUtil
 */
public class SqlUtil {

    private SqlUtil() {
    }

    /**
     * @param rowMeta
     * @param tableNumber
     * @Description 获取插入的Sql
     * @Return java.lang.String
     */
    public static String getInsertSQL(RowMeta rowMeta, String tableNumber) {
        // Every field of the RowMeta, id included, becomes an insert column.
        PASQLBuilder builder = new PASQLBuilder(tableNumber);
        for (String fieldName : rowMeta.getFieldNames()) {
            builder.insert("f".concat(fieldName));
        }
        return builder.toInsertSQL();
    }

    /**
     * @Description 获取删除的Sql
     * @Return java.lang.String
     */
    public static String getDeleteSQL(RowMeta rowMeta, String tableNumber) {
        PASQLBuilder builder = new PASQLBuilder(tableNumber);
        for (Field field : rowMeta.getFields()) {
            // Each field becomes a where condition with its data type, so a row is matched on all
            // columns, not on id alone.
            builder.where("f".concat(field.getName()), field.getDataType());
        }
        return builder.toDeleteSQL();
    }

    /**
     * @Description 获取更新的Sql
     * @Return java.lang.String
     */
    public static String getUpdateSQL(RowMeta rowMeta, String tableNumber) {
        PASQLBuilder builder = new PASQLBuilder(tableNumber);
        for (String fieldName : rowMeta.getFieldNames()) {
            // The id column is never set; the row is located through the fid condition added after
            // the loop.
            if (!"id".equals(fieldName)) { // 禁止更新主键
                builder.set("f".concat(fieldName));
            }
        }
        builder.where("fid");
        return builder.toUpdateSQL();
    }

    /**
     * @Description 获取更新的Sql 排除指定字段
     * @Return java.lang.String
     */
    public static String getUpdateSQLExcludeFields(RowMeta rowMeta, String tableNumber, Set<String> excludeFields) {
        PASQLBuilder builder = new PASQLBuilder(tableNumber);
        for (String fieldName : rowMeta.getFieldNames()) {
            // Same as getUpdateSQL but also skips excludeFields; a null set excludes nothing
            // beyond id.
            if (!"id".equals(fieldName) && (Objects.isNull(excludeFields) || !excludeFields.contains(fieldName))) { // 禁止更新主键
                builder.set("f".concat(fieldName));
            }
        }
        builder.where("fid");
        return builder.toUpdateSQL();
    }

    /**
     * @Description 获取查询的Sql
     * @Return java.lang.String
     */
    public static String getSelectSQL(RowMeta rowMeta, String tableNumber) {
        PASQLBuilder builder = new PASQLBuilder(tableNumber);
        for (Field field : rowMeta.getFields()) {
            builder.where("f".concat(field.getName()), field.getDataType());
        }
        // The selected columns are the same prefixed fields, joined with commas, used alongside
        // the all-field where clause.
        String selectFields = Stream.of(rowMeta.getFieldNames()).map(v -> "f".concat(v)).collect(Collectors.joining(","));
        return builder.toSelectSQL(selectFields);
    }

}
