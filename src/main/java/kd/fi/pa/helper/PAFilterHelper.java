/*
 * Splits an org-filtered query into batches, so that no single filter carries more than maxCount
 * org ids.
 */
package kd.fi.pa.helper;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件处理
 */
public final class PAFilterHelper {

    private PAFilterHelper() {
    }

    /**
     * 按组织分批：每批为基础条件的副本并上该批组织；没有组织时返回一个不取任何组织的条件
     *
     * @param baseQFilter 基础条件(不变)
     * @param orgField    组织维度
     * @param orgIds      组织id
     * @param maxCount    每批最多组织数
     */
    public static QFilter[] splitQFilters(QFilter baseQFilter, String orgField, Object[] orgIds, int maxCount) {
        // This is ceiling division with a floor of one, so maxCount must be positive. For example,
        // 250 orgs at 100 per batch give 3 filters (100, 100, 50), while 0 orgs give one filter
        // with an empty in-list.
        int size = Math.max(1, (orgIds.length + maxCount - 1) / maxCount);
        QFilter[] qFilters = new QFilter[size];
        for (int i = 0; i < size; i++) {
            Object[] chunk = Arrays.copyOfRange(orgIds, Math.min(i * maxCount, orgIds.length), Math.min((i + 1) * maxCount, orgIds.length));
            qFilters[i] = baseQFilter.copy().and(new QFilter(orgField, "in", chunk));
        }
        return qFilters;
    }
}
