// Stand-in for the host platform's API (kd.bos): one entity instance (or entry row, or query row) as a
// property bag typed by its DynamicObjectType. A reference field holds the referenced pk ("x_id") and
// gives the referenced object (loaded from the store on first access); entries and multi-reference
// fields are DynamicObjectCollections; "a.b.c" walks references. The getters convert as callers expect
// (getLong: null -> 0, Date -> millis; getDate: millis -> Date; getString of a multi-language text).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.OrmStore;

/**
 * Values live in a name-keyed map, with each entry property's collection created by the
 * constructor; set stores a reference field as its converted pk and keeps a passed object as the
 * loaded reference, while get resolves a property, then an "_id" suffix, then a dotted path, else
 * throws.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** Referenced objects already loaded, by reference field (null when the pk matches no row). */
    private final Map<String, DynamicObject> refs = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p)._collectionItemPropertyType));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            return ref((BasedataProp) p);
        }
        if (p != null) {
            return values.get(name);
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object v = values.get(name.substring(0, name.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
                return values.get(head);
            }
            Object v = get(head);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
        }
        throw new IllegalArgumentException("no property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        if (p instanceof BasedataProp) {
            refs.remove(p.getName());
            if (value instanceof DynamicObject) {
                refs.put(p.getName(), (DynamicObject) value);
                value = ((DynamicObject) value).getPkValue();
            }
            values.put(p.getName(), ((BasedataProp) p).convert(value));
        } else if (p instanceof FieldProp) {
            values.put(name, ((FieldProp) p).convert(value));
        } else {
            values.put(name, value);
        }
    }

    private DynamicObject ref(BasedataProp p) {
        Object pk = values.get(p.getName());
        // A null, empty-string or Long zero pk counts as no reference, so no load happens.
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            return null;
        }
        // containsKey rather than get, so a pk that loads as null is remembered and not looked up
        // again.
        if (!refs.containsKey(p.getName())) {
            refs.put(p.getName(), OrmStore.loadRef(p.getBaseEntityId(), pk));
        }
        return refs.get(p.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        Long l = (Long) DataType.LongType.convert(v instanceof LocaleString ? v.toString() : v);
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(DataType.BooleanType.convert(get(name)));
    }

    public Date getDate(String name) {
        return DateType.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
