// Stand-in for the host platform's API (kd.bos): the type of a stored entity or of its entry rows,
// with the table its rows live in (column of a field: "f" + field name, pk column "fid").
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    private final String table;
    private final boolean stringPk;

    public EntityType(String name, String caption, String table, boolean stringPk) {
        super(name, caption);
        this.table = table;
        this.stringPk = stringPk;
    }

    /** The table of the rows (child tables of entries have the parent row's pk in "fparentid"). */
    public String getTable() {
        return table;
    }

    /** Whether the pk is a text (e.g. an entity number) rather than a long. */
    public boolean isStringPk() {
        return stringPk;
    }
}
