// Stand-in for the host platform's API (kd.bos): one sharding-hint condition (column, comparison, value).
// The stand-in's tables are not sharded, so nothing reads it back.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String column, FilterType filterType, Object value) {
    }
}
