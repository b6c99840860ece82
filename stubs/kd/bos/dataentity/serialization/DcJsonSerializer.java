// Stand-in for the host platform's API (kd.bos): writes a DynamicObject as plain JSON: its fields in
// definition order, references as their pk, multi-language texts as text, dates as
// "yyyy-MM-dd[ HH:mm:ss]", entries as arrays of rows, multi-reference fields as arrays of pks.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class DcJsonSerializer {

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        // the object written carries its own type
    }

    public String serializeToString(Object obj, Object option) {
        return JSON.toJSONString(obj instanceof DynamicObject ? toMap((DynamicObject) obj) : obj);
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof MulBasedataProp) {
                List<Object> pks = new ArrayList<>();
                obj.getDynamicObjectCollection(name).forEach(row -> pks.add(row.get("fbasedataid_id")));
                map.put(name, pks);
            } else if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                obj.getDynamicObjectCollection(name).forEach(row -> rows.add(toMap(row)));
                map.put(name, rows);
            } else {
                Object v = obj.get(p instanceof BasedataProp ? name + "_id" : name);
                if (v instanceof LocaleString) {
                    v = v.toString();
                } else if (v instanceof BigDecimal) {
                    v = new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString());
                } else if (v instanceof Date) {
                    v = new SimpleDateFormat("date".equals(((FieldProp) p).getType()) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
                }
                map.put(name, v);
            }
        }
        return map;
    }
}
