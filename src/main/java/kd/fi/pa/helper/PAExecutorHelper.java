package kd.fi.pa.helper;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionNecessityEnum;

/**
 * 执行器的取数条件与数据处理
 */
public final class PAExecutorHelper {

    private PAExecutorHelper() {
    }

    /**
     * 期间维度按日期范围过滤：期间的开始日期不早于开始日期、结束日期不晚于结束日期
     */
    public static void processTimeDimFilter(QFilter qFilter, String dimNumber, Date startDate, Date endDate) {
        if (startDate != null) {
            qFilter.and(dimNumber + ".begindate", ">=", startDate);
        }
        if (endDate != null) {
            qFilter.and(dimNumber + ".enddate", "<=", endDate);
        }
    }

    public static void processCommonFilter(QFilter qFilter, String dimNumber, Long id) {
        qFilter.and(dimNumber, "=", id);
    }

    /**
     * 维度在给定范围内，范围为空时不过滤
     */
    public static void processCommonFilter(QFilter qFilter, String dimNumber, Set<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            qFilter.and(dimNumber, "in", ids);
        }
    }

    /**
     * 模型组织、期间(或日期范围)、科目维度的条件；组织为null时不限组织
     */
    public static QFilter buildOrgPeriodAccountQFilter(DynamicObject analysisModel, List<Long> orgIds, Long periodId,
                                                       Date startDate, Date endDate, Set<Object> accountIds) {
        QFilter qFilter = QFilter.of("1=1");
        for (DynamicObject dimEntry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            String dimNumber = dimEntry.getDynamicObject("dimension").getString("number");
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(dimEntry.getString("necessity_dim"));
            if (DimensionNecessityEnum.ORG == necessity && orgIds != null) {
                qFilter.and(dimNumber, "in", orgIds);
            } else if (DimensionNecessityEnum.PERIOD == necessity) {
                if (periodId == null) {
                    processTimeDimFilter(qFilter, dimNumber, startDate, endDate);
                } else {
                    processCommonFilter(qFilter, dimNumber, periodId);
                }
            } else if (DimensionNecessityEnum.ACCOUNT == necessity) {
                qFilter.and(dimNumber, "in", accountIds);
            }
        }
        return qFilter;
    }
}
