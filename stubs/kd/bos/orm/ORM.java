// Stand-in for the host platform's API (kd.bos): the row meta a query with a select list would give
// (one field per item, named by alias or path, typed from the entity metadata; references by their pk).
package kd.bos.orm;

import kd.bos.algo.RowMeta;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public RowMeta createRowMeta(String entityName, String selectFields) {
        return OrmStore.rowMeta(OrmStore.type(entityName), OrmStore.parseSelect(selectFields));
    }
}
