// Stand-in for the host platform's API (kd.bos): a dataflow input reading an entity through the
// store: the layout of the select list is known at once, the rows matching all filters are read
// when the job runs.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {
    private static final long serialVersionUID = 1L;

    private final String algoKey;
    private final String entityNumber;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityNumber = entityNumber;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = ORM.create().createRowMeta(entityNumber, selectFields);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet read() {
        return QueryServiceHelper.queryDataSet(algoKey, entityNumber, selectFields, filters, null);
    }
}
