// Stand-in for the host platform's API (kd.bos): entity metadata, read from "metadata/<number>.json" on
// the classpath or registered at run time (definitions of a data file), in the JSON format of the
// project's rules. An unknown entity throws.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * Loads each entity once from its classpath JSON and caches hits in TYPES and misses in MISSING,
 * so a missed number stays unknown until register or clear. parse adds an id field first (text or
 * long by pkType) and makes the table "t_" + number when none is given. Each entry or
 * multi-reference field gets a child type with id and seq, on the table owner table + "_" + name.
 */
public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> MISSING = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = find(number);
        if (type == null) {
            throw new KDBizException("entity not found: " + number);
        }
        return type;
    }

    /** Stand-in: whether the entity is known and has a text pk. */
    public static boolean isStringPk(String number) {
        MainEntityType type = find(number);
        return type != null && type.isStringPk();
    }

    /** Stand-in: registers (or replaces) an entity from its JSON definition, parsed into a map. */
    public static MainEntityType register(Map<String, Object> definition) {
        MainEntityType type = parse(definition);
        TYPES.put(type.getName(), type);
        MISSING.remove(type.getName());
        return type;
    }

    /** Stand-in: forgets every registered or loaded definition. */
    public static void clear() {
        TYPES.clear();
        MISSING.clear();
    }

    private static MainEntityType find(String number) {
        if (number == null || MISSING.containsKey(number)) {
            return null;
        }
        MainEntityType type = TYPES.get(number);
        if (type != null) {
            return type;
        }
        synchronized (TYPES) {
            type = TYPES.get(number);
            if (type == null) {
                String text = resource("metadata/" + number + ".json");
                if (text == null) {
                    MISSING.put(number, Boolean.TRUE);
                    return null;
                }
                type = parse(JSON.parseObject(text, Feature.OrderedField));
                TYPES.put(number, type);
            }
            return type;
        }
    }

    private static String resource(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null || loader.getResource(path) == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("cannot read " + path + ": " + e.getMessage());
        }
    }

    private static MainEntityType parse(Map<String, Object> def) {
        String number = (String) def.get("number");
        String table = def.get("table") == null ? "t_" + number : (String) def.get("table");
        MainEntityType type = new MainEntityType(number, (String) def.get("caption"), table,
                "string".equals(def.get("pkType")));
        type.addProperty(new FieldProp("id", "id", type.isStringPk() ? "text" : "long"));
        addFields(type, list(def.get("fields")));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? Collections.emptyList() : (List<Map<String, Object>>) value;
    }

    private static void addFields(EntityType owner, List<Map<String, Object>> fields) {
        for (Map<String, Object> f : fields) {
            String name = (String) f.get("name");
            String caption = (String) f.get("caption");
            String type = (String) f.get("type");
            String ref = (String) f.get("ref");
            // A field without a type is taken as text; an unknown type throws, naming
            // entity.field.
            switch (type == null ? "text" : type) {
                case "text":
                case "multilang":
                case "boolean":
                case "integer":
                case "long":
                case "decimal":
                    owner.addProperty(new FieldProp(name, caption, type == null ? "text" : type));
                    break;
                case "date":
                case "datetime":
                    owner.addProperty(new DateTimeProp(name, caption, type));
                    break;
                case "combo":
                    owner.addProperty(new ComboProp(name, caption, list(f.get("items")).stream()
                            .map(i -> new ValueMapItem(String.valueOf(i.get("value")), new LocaleString((String) i.get("caption"))))
                            .collect(Collectors.toList())));
                    break;
                case "basedata":
                    owner.addProperty(new BasedataProp(name, caption, ref));
                    break;
                case "entry":
                    EntityType entry = childType(owner, name, caption);
                    addFields(entry, list(f.get("fields")));
                    owner.addProperty(new EntryProp(name, caption, entry));
                    break;
                case "mulbasedata":
                    EntityType rows = childType(owner, name, caption);
                    rows.addProperty(new BasedataProp("fbasedataid", caption, ref));
                    owner.addProperty(new MulBasedataProp(name, caption, rows));
                    break;
                default:
                    throw new KDBizException("unknown field type " + type + " of " + owner.getName() + "." + name);
            }
        }
    }

    private static EntityType childType(EntityType owner, String name, String caption) {
        EntityType child = new EntityType(name, caption, owner.getTable() + "_" + name, false);
        child.addProperty(new FieldProp("id", "id", "long"));
        child.addProperty(new FieldProp("seq", "seq", "integer"));
        return child;
    }
}
