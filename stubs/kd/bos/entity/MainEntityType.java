// Stand-in for the host platform's API (kd.bos): the type of a main entity, including its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name, String caption, String table, boolean stringPk) {
        super(name, caption, table, stringPk);
    }

    /** The main entity (by its number) and every entry at any depth (by entry key), as a new map. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        all.put(type.getName(), (EntityType) type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                collect(((EntryProp) p)._collectionItemPropertyType, all);
            }
        }
    }
}
