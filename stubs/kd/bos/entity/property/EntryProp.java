// Stand-in for the host platform's API (kd.bos): an entry (child rows) of an entity; the rows' type is
// the public field the callers read.
package kd.bos.entity.property;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final LocaleString displayName;
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp(String name, String caption, DynamicObjectType itemType) {
        this.name = name;
        this.displayName = new LocaleString(caption == null ? name : caption);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }
}
