// Stand-in for the host platform's API (kd.bos): flat queries. A row holds the select list's items by
// alias (else by path, dots kept); references give their pk; an entry named in the list gives one row
// per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmStore.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmStore.query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmStore.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The pks of the matches; limit -1 = all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int limit) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : OrmStore.load(entityName, filters, orderBy)) {
            if (limit >= 0 && pks.size() >= limit) {
                break;
            }
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    /** The rows as an in-memory DataSet whose row meta is ORM.createRowMeta of the same select list. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = OrmStore.type(entityName);
        List<String[]> select = OrmStore.parseSelect(selectFields);
        RowMeta rowMeta = OrmStore.rowMeta(type, select);
        List<Object[]> rows = OrmStore.project(type, OrmStore.load(entityName, filters, orderBy), select);
        Field[] fields = rowMeta.getFields();
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = fields[i].getDataType().convert(row[i]);
            }
        }
        return new ListDataSet(rowMeta, rows);
    }
}
