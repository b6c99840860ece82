/*
 * Builds the query filters executors use to select model data by org, by period or date range, and
 * by account, and performs write-off of selected detail rows. processResultData runs write-off in
 * a fixed order. First processCommonMeasures creates negated copies and flags the originals, and
 * processAdjustStatus resets the affected adjustment bills. Then bills, write-off rows and
 * originals are saved, and the write-off rows are handed to the summary handler. The filter
 * builders add conditions through and() on the QFilter passed in and ignore its return value.
 */
package kd.fi.pa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.handle.IDataSummaryHandler;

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
        // Either bound may be null and is then skipped; with both null, no period condition is
        // added.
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
        // A null set is treated like an empty one.
        if (ids != null && !ids.isEmpty()) {
            qFilter.and(dimNumber, "in", ids);
        }
    }

    /**
     * 模型组织、期间(或日期范围)、科目维度的条件；组织为null时不限组织
     */
    public static QFilter buildOrgPeriodAccountQFilter(DynamicObject analysisModel, List<Long> orgIds, Long periodId,
                                                       Date startDate, Date endDate, Set<Object> accountIds) {
        // Starting from "1=1" gives later and() calls a base, and leaves a valid filter even when
        // no dimension entry matches.
        QFilter qFilter = QFilter.of("1=1");
        for (DynamicObject dimEntry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            String dimNumber = dimEntry.getDynamicObject("dimension").getString("number");
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(dimEntry.getString("necessity_dim"));
            // A null orgIds leaves the org dimension open. A non-null periodId takes precedence
            // over the date range.
            if (DimensionNecessityEnum.ORG == necessity && orgIds != null) {
                qFilter.and(dimNumber, "in", orgIds);
            } else if (DimensionNecessityEnum.PERIOD == necessity) {
                if (periodId == null) {
                    processTimeDimFilter(qFilter, dimNumber, startDate, endDate);
                } else {
                    processCommonFilter(qFilter, dimNumber, periodId);
                }
            } else if (DimensionNecessityEnum.ACCOUNT == necessity) {
                // The account condition is added whenever the model has an account dimension,
                // regardless of the accountIds value.
                qFilter.and(dimNumber, "in", accountIds);
            }
        }
        return qFilter;
    }

    /**
     * 按组织(orgId)、期间(periodId，为空时按startDate/endDate)、科目(isAccount为true时按accounts)过滤模型数据
     */
    @SuppressWarnings("unchecked")
    public static QFilter processCommonFilters(Map<String, Object> param, DynamicObjectCollection dimensionEntry) {
        QFilter qFilter = QFilter.of("1=1");
        for (DynamicObject dimEntry : dimensionEntry) {
            String dimNumber = dimEntry.getDynamicObject("dimension").getString("number");
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(dimEntry.getString("necessity_dim"));
            // The keys read from param are orgId (Long), periodId (Long), startDate/endDate
            // (Date), isAccount (Boolean) and accounts (Set<Long>). A value of another type fails
            // with ClassCastException.
            if (DimensionNecessityEnum.ORG == necessity && param.get("orgId") != null) {
                processCommonFilter(qFilter, dimNumber, (Long) param.get("orgId"));
            } else if (DimensionNecessityEnum.PERIOD == necessity) {
                if (param.get("periodId") == null) {
                    processTimeDimFilter(qFilter, dimNumber, (Date) param.get("startDate"), (Date) param.get("endDate"));
                } else {
                    processCommonFilter(qFilter, dimNumber, (Long) param.get("periodId"));
                }
            } else if (DimensionNecessityEnum.ACCOUNT == necessity && Boolean.TRUE.equals(param.get("isAccount"))) {
                processCommonFilter(qFilter, dimNumber, (Set<Long>) param.get("accounts"));
            }
        }
        return qFilter;
    }

    /**
     * 可冲销的数据：经业务处理(非源数据)且未冲销
     */
    public static QFilter getCommonOffFilter() {
        return new QFilter("offstatus", "=", 0).and("datastatus", "!=", DataStatusEnum.SOURCE.getLongCode());
    }

    public static DynamicObject[] processModelDataSet(String entityNumber, QFilter qFilter) {
        // Loads full objects with every property of the entity, so they can be copied field by
        // field and saved back.
        return BusinessDataServiceHelper.load(entityNumber, getPropByEntity(entityNumber), qFilter.toArray());
    }

    /**
     * 冲销数据并保存：冲销行、调整单状态、已冲销的原数据，随后汇总冲销行
     *
     * @param fields 冲销行取原数据的字段，为空时取实体的全部字段
     */
    public static void processResultData(long logId, DynamicObject analysisModel, String entityNumber, DynamicObject[] rows,
                                         String fields) {
        // processCommonMeasures fills writeOffs and adjustIds and modifies the originals in rows
        // in place; all three are saved below.
        List<DynamicObject> writeOffs = new ArrayList<>(rows.length);
        Set<Long> adjustIds = new HashSet<>();
        processCommonMeasures(entityNumber, fields == null ? getPropByEntity(entityNumber) : fields, rows,
                getMeasureListByModel(analysisModel), writeOffs, adjustIds, logId);
        // The save order is reset adjustment bills, then new write-off rows, then the flagged
        // originals. The summary runs last because the summary handler takes details that are
        // already saved.
        SaveServiceHelper.save(processAdjustStatus(entityNumber, adjustIds));
        SaveServiceHelper.save(writeOffs.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(rows);
        IDataSummaryHandler.getInstance().summary(writeOffs, analysisModel.getLong("id"));
    }

    /**
     * 实体的全部字段，逗号分隔
     */
    public static String getPropByEntity(String entityNumber) {
        // Properties id, org and amount give "id,org,amount".
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    /**
     * 模型的度量编码
     */
    public static List<String> getMeasureListByModel(DynamicObject analysisModel) {
        return analysisModel.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> entry.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
    }

    /**
     * 每行原数据生成一行冲销数据：取原数据的字段，度量取反，新id，记录本次执行日志，未汇总；
     * 原数据与冲销数据均标记为已冲销，调整数据的id放入adjustIds
     */
    public static void processCommonMeasures(String entityNumber, String fields, DynamicObject[] rows, List<String> measures,
                                             List<DynamicObject> writeOffs, Set<Long> adjustIds, long logId) {
        // One global id is generated per row up front, so ids[i] pairs with rows[i].
        long[] ids = DB.genGlobalLongIds(rows.length);
        List<String> fieldList = Arrays.asList(fields.split(","));
        Date now = new Date();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            DynamicObject writeOff = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            for (String field : fieldList) {
                Object value = row.get(field);
                // Only fields whose name equals a measure number are negated, and only when
                // non-null. They must hold BigDecimal or the cast fails; for example, amount
                // 120.50 becomes -120.50.
                writeOff.set(field, measures.contains(field) && value != null ? ((BigDecimal) value).negate() : value);
            }
            // These sets run after the copy loop, so they override whatever the copied fields held
            // for id, status, log, summary link and timestamps.
            writeOff.set("id", ids[i]);
            writeOff.set("offstatus", 1);
            writeOff.set("execlogid", logId);
            writeOff.set("operationstatus", OperationStatusEnum.UNUSED.getLongCode());
            // A summaryid of 0 marks the row as not yet summarized, which querySummaryIdByDetails
            // excludes.
            writeOff.set("summaryid", 0L);
            writeOff.set("createtime", now);
            writeOff.set("createstamp", now.getTime());
            writeOffs.add(writeOff);
            // The original is flagged as written off too, so getCommonOffFilter no longer selects
            // it.
            row.set("offstatus", 1);
            DataStatusEnum dataStatus = DataStatusEnum.getEnumByCode((byte) row.getInt("datastatus"));
            // Only rows from adjustments (ADJUST or OFF_ADJUST) feed adjustIds. The status is read
            // as an int and narrowed to byte for the lookup.
            if (DataStatusEnum.ADJUST == dataStatus || DataStatusEnum.OFF_ADJUST == dataStatus) {
                adjustIds.add(row.getLong("id"));
            }
        }
    }

    /**
     * 调整数据所属的调整单(明细的subexeclogid为调整执行日志)恢复为未调整
     */
    public static DynamicObject[] processAdjustStatus(String entityNumber, Set<Long> adjustIds) {
        // An empty set returns at once, skipping the three queries below.
        if (adjustIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // The chain runs from detail id to subexeclogid (the adjust log), then to
        // pa_adexeclog.ad_pk (the adjustment bill), then to pa_dataadjust. Only the adjuststatus
        // field is loaded and set to "0".
        Set<Long> adLogIds = QueryServiceHelper.query(entityNumber, "subexeclogid", new QFilter("id", "in", adjustIds).toArray())
                .stream().map(row -> row.getLong("subexeclogid")).collect(Collectors.toSet());
        Set<Long> adjustBillIds = QueryServiceHelper.query("pa_adexeclog", "ad_pk", new QFilter("id", "in", adLogIds).toArray())
                .stream().map(row -> row.getLong("ad_pk")).collect(Collectors.toSet());
        DynamicObject[] adjustBills = BusinessDataServiceHelper.load("pa_dataadjust", "adjuststatus",
                new QFilter("id", "in", adjustBillIds).toArray());
        for (DynamicObject adjustBill : adjustBills) {
            adjustBill.set("adjuststatus", "0");
        }
        return adjustBills;
    }
}
