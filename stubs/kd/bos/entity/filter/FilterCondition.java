// Stand-in for the host platform's API (kd.bos): a saved filter condition (JSON bean), e.g.
// {"filterRow": [{"fieldName": "number", "compareType": "like", "value": [{"value": "6001%"}]},
//                {"logic": "or", "fieldName": "accounttype", "compareType": "in", "value": [{"value": "1"}, {"value": "2"}]}]}
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
