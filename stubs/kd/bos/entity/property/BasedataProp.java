// Stand-in for the host platform's API (kd.bos): a reference (basedata) field. It stores the pk of the
// referenced entity; DynamicObject.get() gives the referenced object.
package kd.bos.entity.property;

import kd.bos.algo.DataType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String name, String caption, String baseEntityId) {
        super(name, caption, "basedata");
        this.baseEntityId = baseEntityId;
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced pk: text for entities with string pks, else long. */
    @Override
    public DataType getDataType() {
        return EntityMetadataCache.isStringPk(baseEntityId) ? DataType.StringType : DataType.LongType;
    }

    @Override
    public Object convert(Object value) {
        return getDataType().convert(value);
    }
}
