/*
 * Wraps one bd_period id to answer whether an amount that accumulates over periods carries over
 * from the previous period into this one. parsePeriodAggAttr is static and reduces a measure's
 * dimension attribute code to one of three aggregation keys. queryPreviousPeriod takes a set of
 * such keys. It loads the current period, finds the nearest earlier period of the same period
 * type, and returns that period only if at least one key lets the accumulation continue across the
 * gap.
 */
package kd.fi.pa.model;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间（bd_period）
 */
public class BdPeriod {

    private static final String ENTITY = "bd_period";

    /**
     * 期间聚合属性：不按期间清零（一直累计）
     */
    private static final String PERIOD_NONE = "periodnone";

    /**
     * 期间聚合属性：按年累计
     */
    private static final String PERIOD_YEAR = "periodyear";

    /**
     * 期间聚合属性：按季累计
     */
    private static final String PERIOD_QUARTER = "periodquarter";

    private static final List<String> AGG_ATTRS = Arrays.asList(PERIOD_NONE, PERIOD_YEAR, PERIOD_QUARTER);

    private final Long periodId;

    public BdPeriod(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * 计算度量的维度属性编码（可带"维度."前缀）对应的期间聚合属性，不是聚合属性时返回null
     */
    public static String parsePeriodAggAttr(String dimensionAttrNumber) {
        if (StringUtils.isEmpty(dimensionAttrNumber)) {
            return null;
        }
        // lastIndexOf gives -1 when there is no dot, so substring(0) keeps the whole text;
        // "dim.periodyear" becomes "periodyear", and "periodyear" stays as it is.
        String attr = dimensionAttrNumber.substring(dimensionAttrNumber.lastIndexOf('.') + 1);
        return AGG_ATTRS.contains(attr) ? attr : null;
    }

    /**
     * 同一期间类型中的上一期间，仅当按给定聚合属性累计的数延续到本期时返回：
     * periodnone总是延续，periodyear在同一年内延续，periodquarter在同一年同一季内延续；否则返回null
     */
    public DynamicObject queryPreviousPeriod(Set<String> aggAttrs) {
        DynamicObject current = BusinessDataServiceHelper.loadSingleFromCache(periodId, ENTITY);
        // A missing period or an empty key set gives null before any query runs, so nothing can
        // carry over.
        if (current == null || aggAttrs == null || aggAttrs.isEmpty()) {
            return null;
        }
        // Candidates share the current period type and start no later than it, with the current
        // period itself excluded; sorting by begindate descending puts the nearest earlier one
        // first.
        QFilter filter = new QFilter("periodtype", "=", current.getLong("periodtype_id"))
                .and("begindate", "<=", current.getDate("begindate"))
                .and("id", "!=", periodId);
        DynamicObjectCollection earlier = QueryServiceHelper.query(ENTITY, "id,periodyear,periodquarter",
                filter.toArray(), "begindate desc");
        if (earlier.isEmpty()) {
            return null;
        }
        DynamicObject previous = earlier.get(0);
        boolean sameYear = previous.getInt("periodyear") == current.getInt("periodyear");
        // Quarter numbers repeat every year, so the quarter only counts as the same when the year
        // matches too.
        boolean sameQuarter = sameYear && previous.getInt("periodquarter") == current.getInt("periodquarter");
        // && binds tighter than ||, so this reads none OR (year AND sameYear) OR (quarter AND
        // sameQuarter); with current 2024 Q2 and previous 2024 Q1, {periodquarter} gives null
        // while {periodyear} gives the previous period.
        boolean continued = aggAttrs.contains(PERIOD_NONE)
                || aggAttrs.contains(PERIOD_YEAR) && sameYear
                || aggAttrs.contains(PERIOD_QUARTER) && sameQuarter;
        // The query fetched only three fields, so the full previous period is loaded again by its
        // id.
        return continued ? BusinessDataServiceHelper.loadSingleFromCache(previous.get("id"), ENTITY) : null;
    }
}
