// Stand-in for the host platform's API (kd.bos): a multi-reference field: child rows whose property
// "fbasedataid" references the entity (fbasedataid_id gives its pk).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private static final long serialVersionUID = 1L;

    public MulBasedataProp(String name, String caption, DynamicObjectType itemType) {
        super(name, caption, itemType);
    }
}
