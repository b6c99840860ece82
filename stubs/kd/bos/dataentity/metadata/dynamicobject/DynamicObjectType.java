// Stand-in for the host platform's API (kd.bos): an entity type with its properties in definition
// order; the type of every DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final LocaleString displayName;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String caption) {
        this.name = name;
        this.displayName = new LocaleString(caption == null ? name : caption);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /** The property of this type (not of its entries), or null. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The property of this type or, failing that, of one of its entries (depth first), or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        for (IDataEntityProperty e : properties.values()) {
            if (p == null && e instanceof EntryProp && !(e instanceof MulBasedataProp)) {
                p = ((EntryProp) e)._collectionItemPropertyType.findProperty(name);
            }
        }
        return p;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }
}
