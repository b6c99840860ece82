/*
 * Collects SQL pieces for one table and renders insert, update, select and delete statements as
 * text. kvMap holds column-to-value text for insert and set, and whereMap holds
 * column-to-condition text, both in insertion order; a column added again keeps its first position
 * but takes the new text. The typed overloads also append one DataType per placeholder so
 * getRowMeta can describe the parameter row, while the untyped ones add none. params is a separate
 * value list returned by getParams and is not checked against the placeholders.
 */
package kd.fi.pa.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * @description SQL构建
 * 
 **/
public class PASQLBuilder {

    /**
     * Used verbatim as the table name in every statement.
     */
    private final String tableNumber;
    private final LinkedHashMap<String, String> kvMap;
    private final LinkedHashMap<String, String> whereMap;
    /**
     * Holds one DataType per typed placeholder, in call order. Since getRowMeta lists kvMap names
     * before whereMap names, typed set or insert calls need to come before typed where calls for
     * names and types to pair up.
     */
    private final List<DataType> dataTypes;
    private final List<Object> params;

    public PASQLBuilder(String tableNumber) {
        this.tableNumber = tableNumber;
        this.kvMap = new LinkedHashMap<>(10);
        this.whereMap = new LinkedHashMap<>(10);
        this.dataTypes = new ArrayList<>(10);

        this.params = new ArrayList<>(10);
    }

    public Object[] getParams() {
        return this.params.toArray();
    }

    /**
     * Appends the values in order, after any added earlier.
     */
    public PASQLBuilder params(Object... objects)  {
        this.params.addAll(Arrays.asList(objects));
        return this;
    }

    public PASQLBuilder addParams(Collection<?> objects) {
        this.params.addAll(objects);
        return this;
    }

    /**
     * Adds "?" placeholders without recording any DataType.
     */
    public PASQLBuilder insert(String... ks) {
        for(String k : ks) {
            this.kvMap.put(k, "?");
        }
        return this;
    }

    public PASQLBuilder insert(String k, DataType dataType) {
        this.kvMap.put(k, "?");
        this.dataTypes.add(dataType);
        return this;
    }

    /**
     * v goes into the SQL as raw text, so no parameter is bound for this column.
     */
    public PASQLBuilder insert(String k, String v) {
        this.kvMap.put(k, v);
        return this;
    }

    public PASQLBuilder set(String... ks) {
        for(String k : ks) {
            this.kvMap.put(k, "?");
        }
        return this;
    }

    public PASQLBuilder set(String k, DataType dataType) {
        this.kvMap.put(k, "?");
        this.dataTypes.add(dataType);
        return this;
    }

    public PASQLBuilder set(String k, String v) {
        this.kvMap.put(k, v);
        return this;
    }

    /**
     * Has no effect and returns the builder unchanged.
     */
    public PASQLBuilder where() {
        return this;
    }

    public PASQLBuilder where(String k) {
        this.whereMap.put(k, " = ? ");
        return this;
    }

    public PASQLBuilder where(String k, DataType dataType) {
        this.whereMap.put(k, " = ? ");
        this.dataTypes.add(dataType);
        return this;
    }

    /**
     * v follows " = " verbatim; for example, where("fdel", "0") renders fdel = 0.
     */
    public PASQLBuilder where(String k, String v) {
        this.whereMap.put(k, " = " + v);
        return this;
    }

    public PASQLBuilder eq(String k, String v) {
        this.whereMap.put(k, " = " + v);
        return this;
    }

    public PASQLBuilder eq(String k, DataType dataType) {
        this.whereMap.put(k, " = ? ");
        this.dataTypes.add(dataType);
        return this;
    }

    /**
     * Builds inSize untyped placeholders; for example, inSize 3 gives " in (?,?,?) " and inSize 0
     * gives " in () ".
     */
    public PASQLBuilder wherein(String k, int inSize) {
        String[] strs = new String[inSize];
        Arrays.fill(strs, "?");
        this.whereMap.put(k, " in (" + String.join(",", strs) + ") ");
        return this;
    }
    public PASQLBuilder in(String k, int inSize) {
        String[] strs = new String[inSize];
        Arrays.fill(strs, "?");
        this.whereMap.put(k, " in (" + String.join(",", strs) + ") ");
        return this;
    }

    /**
     * 时间段处理
     *
     * @param k 字段名
     * @param dateType 时间参数
     * @return PASQLBuilder
     */
    public PASQLBuilder betweenAnd(String k, DataType dateType) {
        // Repeats k so the condition is a half-open range; for example, k fdate renders "fdate >=
        // ? and fdate < ? ", which has two placeholders and so takes two types.
        this.whereMap.put(k, " >= ? and "+ k +" < ? ");
        this.dataTypes.add(dateType);
        this.dataTypes.add(dateType);
        return this;
    }

    public PASQLBuilder largeEquals(String k, DataType dateType) {
        this.whereMap.put(k, " >= ?");
        this.dataTypes.add(dateType);
        return this;
    }

    public PASQLBuilder lessThan(String k, DataType dateType) {
        this.whereMap.put(k, " < ? ");
        this.dataTypes.add(dateType);
        return this;
    }

    public PASQLBuilder type(DataType dataType) {
        this.dataTypes.add(dataType);
        return this;
    }

    /**
     * Values are joined as text with no quoting and no placeholders; for example, 1 and 2 give "
     * in (1,2) ", and null becomes null.
     */
    public PASQLBuilder wherein(String k, Object ...vs) {
        String collect = Arrays.stream(vs).map(o -> (o + "")).collect(Collectors.joining(","));
        this.whereMap.put(k, " in (" + collect +") ");
        return this;
    }
    public PASQLBuilder in(String k, Object ...vs) {
        String collect = Arrays.stream(vs).map(o -> (o + "")).collect(Collectors.joining(","));
        this.whereMap.put(k, " in (" + collect + ") ");
        return this;
    }

    /**
     * Keys and values are joined in kvMap order; for example, a with "?" and b with "0" give
     * insert into t(a,b) values(?,0).
     */
    public String toInsertSQL() {
        StringBuilder builder = new StringBuilder("insert into ");
        builder.append(this.tableNumber);
        builder.append('(');
        builder.append(String.join(",", this.kvMap.keySet()));
        builder.append(')');
        builder.append(" values(");
        builder.append(String.join(",", this.kvMap.values()));
        builder.append(')');
        return builder.toString();
    }

    /**
     * " where " is always appended, so an empty whereMap leaves the statement ending in " where ".
     */
    public String toUpdateSQL() {
        StringBuilder builder = new StringBuilder("update ");
        builder.append(this.tableNumber);

        builder.append(" set ");
        String setSQL = this.kvMap.entrySet().stream().map(entry -> entry.getKey() + " = " + entry.getValue()).collect(Collectors.joining(","));
        builder.append(setSQL);

        builder.append(" where ");
        String whereSQL = this.whereMap.entrySet().stream().map(entry -> entry.getKey() + entry.getValue()).collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public String toSelectSQL(String selectFields) {
        StringBuilder builder = new StringBuilder("select ");
        builder.append(selectFields);
        builder.append(" from ");
        builder.append(this.tableNumber);
        builder.append(" where ");
        String whereSQL = this.whereMap.entrySet().stream().map(entry -> entry.getKey() + entry.getValue()).collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public String toDeleteSQL() {
        StringBuilder builder = new StringBuilder("delete from ");
        builder.append(this.tableNumber);

        builder.append(" where ");
        String whereSQL = this.whereMap.entrySet().stream().map(entry -> entry.getKey() + entry.getValue()).collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    /**
     * Fixed text built from the table name only; kvMap and whereMap are ignored.
     */
    public String getCommonUpdateSQL() {
        StringBuilder builder = new StringBuilder("update ");
        builder.append(this.tableNumber);
        builder.append(" set fdel = 0 ");
        builder.append(" where fid = ? ");
        return builder.toString();
    }

    public String getCommonDeleteSQL() {
        StringBuilder builder = new StringBuilder("delete from ");
        builder.append(this.tableNumber);
        builder.append(" where fid = ? ");
        return builder.toString();
    }

    /**
     * Names the "?" parameters in order and pairs them with dataTypes. For example, set("fname",
     * t1) then where("fid", t2) gives fields fname:t1 and fid:t2, while a literal set entry such
     * as fdel = 0 is left out.
     */
    public RowMeta getRowMeta() {
        ArrayList<String> arrayList = new ArrayList<>(kvMap.size() + whereMap.size());
        for (Map.Entry<String, String> entry : kvMap.entrySet()) {
            // Only "?" entries are listed, kvMap first and then whereMap, to match placeholder
            // order; a where key is listed once per "?", so a betweenAnd key appears twice, as its
            // two types do.
            if (entry.getValue().contains("?")) {
                arrayList.add(entry.getKey());
            }
        }
        for (Map.Entry<String, String> entry : whereMap.entrySet()) {
            // Walks each '?' in the condition text, so a key with n placeholders is added n times.
            for (int i = entry.getValue().indexOf('?'); i >= 0; i = entry.getValue().indexOf('?', i + 1)) {
                arrayList.add(entry.getKey());
            }
        }
        return new RowMeta(arrayList.toArray(new String[0]), dataTypes.toArray(new DataType[0]));
    }

}
