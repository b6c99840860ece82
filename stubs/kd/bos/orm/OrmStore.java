// Stand-in for the host platform's API (kd.bos): the store behind the ORM stand-ins. Entities live in
// tables of the one H2 database (TX.connection()): main table per the metadata, column "f" + field,
// pk "fid"; entries and multi-reference fields in child tables "<table>_<field>" with "fparentid" and
// "fseq". Tables are made on first use. Reads load whole objects, filter them in Java (QFilter.test on
// property paths), sort and, for flat queries, project the select list.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final Set<EntityType> READY = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern MODULO = Pattern.compile("(.+)%(\\d+)");

    private OrmStore() {
    }

    // ---------------------------------------------------------------- tables

    /** The entity's metadata, its tables made if they are not yet. */
    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ensureTables(type);
        return type;
    }

    /** Makes the tables of the entity (and adds missing columns), on a connection of its own. */
    public static synchronized void ensureTables(MainEntityType type) {
        if (READY.contains(type)) {
            return;
        }
        try (Connection conn = TX.open(true)) {
            createTable(conn, type, type.isStringPk() ? "varchar" : "bigint", null);
        } catch (SQLException e) {
            throw new KDBizException("cannot create the tables of " + type.getName() + ": " + e.getMessage());
        }
        READY.add(type);
    }

    /** Drops every table and forgets every entity definition (a fresh store). */
    public static synchronized void reset() {
        try (Connection conn = TX.open(true); Statement st = conn.createStatement()) {
            st.execute("drop all objects");
        } catch (SQLException e) {
            throw new KDBizException("cannot reset the store: " + e.getMessage());
        }
        READY.clear();
        EntityMetadataCache.clear();
    }

    private static void createTable(Connection conn, EntityType type, String pkSql, String parentSql) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (Statement st = conn.createStatement()) {
            st.execute("create table if not exists " + type.getTable() + " (fid " + pkSql + " primary key"
                    + (parentSql == null ? "" : ", fparentid " + parentSql + ", fseq int default 0") + ")");
            try (PreparedStatement ps = conn.prepareStatement(
                    "select column_name from information_schema.columns where table_name = ?")) {
                ps.setString(1, type.getTable().toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        columns.add(rs.getString(1));
                    }
                }
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    createTable(conn, (EntityType) ((EntryProp) p)._collectionItemPropertyType, "bigint", pkSql);
                } else if (!columns.contains(("f" + p.getName()).toUpperCase())) {
                    st.execute("alter table " + type.getTable() + " add column f" + p.getName() + " " + columnSql((FieldProp) p));
                }
            }
        }
    }

    private static String columnSql(FieldProp p) {
        DataType t = p.getDataType();
        if (t == DataType.BooleanType) {
            return "char(1) default '0'";
        }
        if (t == DataType.IntegerType) {
            return "int default 0";
        }
        if (t == DataType.LongType) {
            return "bigint default 0";
        }
        if (t == DataType.BigDecimalType) {
            return "decimal(38,10) default 0";
        }
        return t == DataType.StringType ? "varchar default ' '" : "timestamp";
    }

    // ---------------------------------------------------------------- reads

    /** The object of the entity with that pk, or null. */
    public static DynamicObject loadRef(String entity, Object pk) {
        MainEntityType type = type(entity);
        List<DynamicObject> found = readRows(type, "select * from " + type.getTable() + " where fid = ?",
                ((FieldProp) type.getProperty("id")).convert(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The objects of the entity that pass all filters (null elements skipped), in orderBy order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : readRows(type, "select * from " + type.getTable() + " order by fid", null)) {
            if (matches(obj, filters)) {
                result.add(obj);
            }
        }
        sort(result, orderBy);
        return result;
    }

    private static List<DynamicObject> readRows(EntityType type, String sql, Object param) {
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = TX.connection().prepareStatement(sql)) {
            if (param != null) {
                ps.setObject(1, param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(type);
                    for (IDataEntityProperty p : type.getProperties()) {
                        if (p instanceof FieldProp) {
                            Object v = rs.getObject("f" + p.getName());
                            // empty texts are stored as ' ' and read as ""
                            row.set(p.getName(), v instanceof String && ((String) v).trim().isEmpty() ? "" : v);
                        }
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new KDBizException("SQL failed: " + sql + ": " + e.getMessage());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p)._collectionItemPropertyType;
                for (DynamicObject row : rows) {
                    row.getDynamicObjectCollection(p.getName()).addAll(readRows(item,
                            "select * from " + item.getTable() + " where fparentid = ? order by fseq, fid", row.getPkValue()));
                }
            }
        }
        return rows;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> values(obj, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Sorts by "path [asc|desc], ..." (first value of each path). */
    public static void sort(List<DynamicObject> objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Object> values = Comparator.nullsFirst(QFilter::compare);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                values = values.reversed();
            }
            Comparator<DynamicObject> next = Comparator.comparing(o -> values(o, words[0]).get(0), values);
            order = order == null ? next : order.thenComparing(next);
        }
        objs.sort(order);
    }

    /**
     * The values of a property path in an object: a reference gives its pk, a multi-language text its
     * text; a path through entries or multi-reference rows gives one value per row; never empty (null
     * when nothing is there). Also a number literal ("1") and "path%N".
     */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        if (NUMBER.matcher(path).matches()) {
            out.add(new BigDecimal(path));
            return out;
        }
        Matcher modulo = MODULO.matcher(path);
        if (modulo.matches()) {
            for (Object v : values(obj, modulo.group(1))) {
                out.add(v == null ? null : new BigDecimal(v.toString()).remainder(new BigDecimal(modulo.group(2))));
            }
            return out;
        }
        collect(obj, path, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(DynamicObject obj, String path, List<Object> out) {
        DynamicObjectType type = obj.getDataEntityType();
        IDataEntityProperty p = type.getProperty(path);
        int dot = path.indexOf('.');
        if (p instanceof MulBasedataProp) {
            for (DynamicObject row : obj.getDynamicObjectCollection(path)) {
                out.add(row.get("fbasedataid_id"));
            }
        } else if (p != null || dot < 0) {
            Object v = obj.get(p instanceof BasedataProp ? path + "_id" : path);
            out.add(v instanceof LocaleString ? v.toString() : v);
        } else {
            String head = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
                out.add(obj.get(head + "_id"));
                return;
            }
            Object v = obj.get(head);
            if (v instanceof DynamicObject) {
                collect((DynamicObject) v, rest, out);
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    collect(row, rest, out);
                }
            }
        }
    }

    // ---------------------------------------------------------------- flat queries

    /** The select list "path [alias], ..." as {path, name} pairs (name = alias, else the path). */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                items.add(new String[]{words[0], words[words.length - 1]});
            }
        }
        return items;
    }

    /** The field a select path ends at (a reference's pk field for "x_id"). */
    public static FieldProp field(MainEntityType main, String path) {
        DynamicObjectType type = main;
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length - 1; i++) {
            IDataEntityProperty p = type.getProperty(segments[i]);
            if (p instanceof EntryProp) {
                type = ((EntryProp) p)._collectionItemPropertyType;
            } else if (p instanceof BasedataProp) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                throw new KDBizException("no field " + path + " in " + main.getName());
            }
        }
        String last = segments[segments.length - 1];
        IDataEntityProperty p = type.getProperty(last);
        if (p == null && last.endsWith("_id")) {
            p = type.getProperty(last.substring(0, last.length() - 3));
        }
        if (!(p instanceof FieldProp)) {
            throw new KDBizException("no field " + path + " in " + main.getName());
        }
        return (FieldProp) p;
    }

    public static RowMeta rowMeta(MainEntityType type, List<String[]> select) {
        Field[] fields = new Field[select.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(select.get(i)[1], field(type, select.get(i)[0]).getDataType());
        }
        return new RowMeta(fields);
    }

    /** The select list's values for each object; entries named in the list give one row per entry row. */
    public static List<Object[]> project(MainEntityType type, List<DynamicObject> objs, List<String[]> select) {
        String[] prefixes = new String[select.size()];
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < prefixes.length; i++) {
            prefixes[i] = entryPrefix(type, select.get(i)[0]);
            for (int dot = prefixes[i].indexOf('.'); ; dot = prefixes[i].indexOf('.', dot + 1)) {
                String entry = dot < 0 ? prefixes[i] : prefixes[i].substring(0, dot);
                if (!entry.isEmpty() && !entries.contains(entry)) {
                    entries.add(entry);
                }
                if (dot < 0) {
                    break;
                }
            }
        }
        entries.sort(Comparator.comparingInt(String::length));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            contexts.add(new HashMap<>(Collections.singletonMap("", obj)));
            for (String entry : entries) {
                int dot = entry.lastIndexOf('.');
                String parent = dot < 0 ? "" : entry.substring(0, dot);
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> context : contexts) {
                    DynamicObject owner = context.get(parent);
                    List<DynamicObject> entryRows = owner == null ? Collections.emptyList()
                            : owner.getDynamicObjectCollection(entry.substring(dot + 1));
                    for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                        Map<String, DynamicObject> more = new HashMap<>(context);
                        more.put(entry, entryRow);
                        next.add(more);
                    }
                }
                contexts = next;
            }
            for (Map<String, DynamicObject> context : contexts) {
                Object[] row = new Object[prefixes.length];
                for (int i = 0; i < row.length; i++) {
                    DynamicObject base = context.get(prefixes[i]);
                    String path = select.get(i)[0];
                    row[i] = base == null ? null : values(base, prefixes[i].isEmpty() ? path : path.substring(prefixes[i].length() + 1)).get(0);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The entry path (through entries only, from the main entity) a select path reads from; "" for the header. */
    private static String entryPrefix(MainEntityType main, String path) {
        DynamicObjectType type = main;
        String prefix = "";
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length - 1; i++) {
            IDataEntityProperty p = type.getProperty(segments[i]);
            if (!(p instanceof EntryProp) || p instanceof MulBasedataProp) {
                break;
            }
            prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            type = ((EntryProp) p)._collectionItemPropertyType;
        }
        return prefix;
    }

    /** Flat query rows: objects whose properties are the select names, typed as the fields they read. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = type(entity);
        List<String[]> select = parseSelect(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(type.getName(), type.getDisplayName().toString());
        for (String[] item : select) {
            FieldProp f = field(type, item[0]);
            rowType.addProperty(new FieldProp(item[1], item[1], f.getDataType() == DataType.StringType ? "text"
                    : f.getDataType() == DataType.LongType ? "long" : f.getType()));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] values : project(type, load(entity, filters, orderBy), select)) {
            DynamicObject row = result.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(select.get(i)[1], values[i]);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- writes

    /** Inserts the object (a new long pk when it has none) or, when its pk is stored, updates it; entries are rewritten. */
    public static void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        ensureTables(type);
        if (isEmptyPk(obj.getPkValue())) {
            if (type.isStringPk()) {
                throw new KDBizException("no pk given for " + type.getName());
            }
            obj.set("id", DB.genGlobalLongId());
        }
        Connection conn = TX.connection();
        Object pk = obj.getPkValue();
        try {
            boolean exists;
            try (PreparedStatement ps = conn.prepareStatement("select count(*) from " + type.getTable() + " where fid = ?")) {
                ps.setObject(1, pk);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next() && rs.getLong(1) > 0;
                }
            }
            if (exists) {
                write(conn, type, obj, null, true);
                deleteChildren(conn, type, pk);
            } else {
                write(conn, type, obj, null, false);
            }
            insertChildren(conn, type, obj);
        } catch (SQLException e) {
            throw new KDBizException("cannot save " + type.getName() + " " + pk + ": " + e.getMessage());
        }
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || pk.toString().trim().isEmpty() || pk instanceof Number && ((Number) pk).longValue() == 0;
    }

    private static void write(Connection conn, EntityType type, DynamicObject obj, Object parentPk, boolean update) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !(update && "id".equals(p.getName()))) {
                columns.add("f" + p.getName());
                params.add(toDb((FieldProp) p, obj.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName())));
            }
        }
        if (parentPk != null) {
            columns.add("fparentid");
            params.add(parentPk);
        }
        String sql;
        if (update) {
            sql = "update " + type.getTable() + " set " + String.join(" = ?, ", columns) + " = ? where fid = ?";
            params.add(obj.getPkValue());
        } else {
            sql = "insert into " + type.getTable() + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.executeUpdate();
        }
    }

    /** A value as stored: null and empty texts as the column defaults (' ', 0, '0'). */
    private static Object toDb(FieldProp p, Object v) {
        if (v instanceof LocaleString) {
            v = v.toString();
        }
        DataType t = p.getDataType();
        if (t == DataType.StringType && (v == null || v.toString().isEmpty())) {
            return " ";
        }
        if (v == null && t != DataType.DateType && t != DataType.TimestampType) {
            return t == DataType.BooleanType ? "0" : 0;
        }
        return DB.toJdbc(v);
    }

    private static void insertChildren(Connection conn, EntityType type, DynamicObject obj) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p)._collectionItemPropertyType;
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (isEmptyPk(row.getPkValue())) {
                        row.set("id", DB.genGlobalLongId());
                    }
                    row.set("seq", ++seq);
                    write(conn, item, row, obj.getPkValue(), false);
                    insertChildren(conn, item, row);
                }
            }
        }
    }

    private static void deleteChildren(Connection conn, EntityType type, Object pk) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p)._collectionItemPropertyType;
                List<Object> ids = new ArrayList<>();
                try (PreparedStatement ps = conn.prepareStatement("select fid from " + item.getTable() + " where fparentid = ?")) {
                    ps.setObject(1, pk);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            ids.add(rs.getObject(1));
                        }
                    }
                }
                for (Object id : ids) {
                    deleteChildren(conn, item, id);
                }
                try (PreparedStatement ps = conn.prepareStatement("delete from " + item.getTable() + " where fparentid = ?")) {
                    ps.setObject(1, pk);
                    ps.executeUpdate();
                }
            }
        }
    }
}
