// Stand-in for the host platform's API (kd.bos): tells DcJsonSerializer the type of what it writes
// (here the object written carries its own type).
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        // nothing to keep
    }
}
