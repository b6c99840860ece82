// Stand-in for the host platform's API (kd.bos): a plain field of an entity. Its type is the type name
// of the metadata JSON (text, multilang, boolean, integer, long, decimal, date, datetime, combo,
// basedata); values set on a DynamicObject are converted to that type.
package kd.bos.entity.property;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final LocaleString displayName;
    private final String type;

    public FieldProp(String name, String caption, String type) {
        this.name = name;
        this.displayName = new LocaleString(caption == null ? name : caption);
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The type name of the metadata JSON. */
    public String getType() {
        return type;
    }

    /** The column type of this field's values in rows and data sets. */
    public DataType getDataType() {
        switch (type) {
            case "boolean":
                return DataType.BooleanType;
            case "integer":
                return DataType.IntegerType;
            case "long":
                return DataType.LongType;
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
                return DataType.DateType;
            case "datetime":
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    /** A value as this field holds it (multi-language texts as OrmLocaleValue). */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        if ("multilang".equals(type)) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).values().stream().findFirst().orElse(null);
            }
            return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value == null ? null : value.toString());
        }
        if (value instanceof BigDecimal && getDataType() == DataType.StringType) {
            return ((BigDecimal) value).toPlainString();
        }
        return getDataType().convert(value instanceof LocaleString ? value.toString() : value);
    }
}
