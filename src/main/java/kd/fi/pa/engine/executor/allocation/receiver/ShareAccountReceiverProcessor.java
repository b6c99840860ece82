/*
 * Builds allocation receivers for a rule from analysis-model data selected by an account range.
 * The query reads the receiver dimensions, related group dimensions and the measure. It is
 * filtered by data status, account IDs, org and period scope, and receiver-entry conditions, and
 * the receiver-group limits then keep or drop rows in memory. The remaining rows are summed per
 * combined group-and-receiver key. Those sums and their grand total go to
 * ReceiverRelateGroupWrapper, which produces the rate-bearing receiver maps.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.utils.AnalysisModelUtil;

/**
 * 按账户范围从分析模型构建分摊接受者
 */
public class ShareAccountReceiverProcessor extends AbstractShareReceiverProcessor {
    private static final Log logger = LogFactory.getLog(ShareAccountReceiverProcessor.class);
    /**
     * Used as the algorithm key for the dataset query.
     */
    private static final String ALGO = ShareAccountReceiverProcessor.class.getName();

    /**
     * 获取分摊接受者
     * 先查询分析模型数据并按接受组限定条件过滤，
     * 再按分组维度与接受者维度汇总度量值，最后计算各接受者的分摊比例
     */
    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        // Held in a set, so repeated receiver dimensions are merged before grouping.
        Set<String> recvDimNums = new HashSet<>(this.parseReceiverDimNums(receiverEntry));
        // try-with-resources closes the filtered dataset once the grouped rows have been copied
        // into maps.
        try (DataSet resultDataSet = getModelResultDataSet(allocationRule, execConfig)) {
            Set<String> groupDimNums = allocationRule.getRelatedGroupDimNums();

            // The measure number names both the field that is summed and the source of each factor
            // value.
            String groupMeasureNum = allocationRule.getMeasure().getString("number");
            return buildReceiverDataAndRate(resultDataSet, groupMeasureNum, groupDimNums, recvDimNums);
        }
    }

    /**
     * 获取接受方的维度数据，并计算比例
     * @param resultDataSet 数据集
     * @param groupMeasureNum 金额字段
     * @param groupDimNums 分组维度
     * @param recvDimNums 接受方维度
     * @return 带分摊比例的接受者列表
     */
    private List<Map<String, String>> buildReceiverDataAndRate(DataSet resultDataSet, String groupMeasureNum,
                                                               Set<String> groupDimNums, Set<String> recvDimNums) {
        List<Map<String, Object>> originReceiverDatas = new ArrayList<>(16);
        //分组维度和接受方维度合并
        Set<String> recvGroupDimNums = new HashSet<>(groupDimNums);
        // Grouping on the group and receiver dimensions together gives one summed row per receiver
        // within each related group. A dimension present in both sets appears only once.
        recvGroupDimNums.addAll(recvDimNums);

        //初始化因子（接受组）合计值，方便后面计算比例的时候做除数
        BigDecimal totalAmount = BigDecimal.ZERO;
        //接下来求每一个组（接受方）合计数据
        try (DataSet detailResultDataSet = resultDataSet.groupBy(recvGroupDimNums.toArray(new String[0])).sum(groupMeasureNum).finish()) {
            // Each grouped row becomes a map holding its sum under factorValue plus every grouping
            // dimension as a string. totalAmount adds up all rows, so sums of 30 and 70 give a
            // total of 100.
            for (Row row : detailResultDataSet) {
                //获取接受方的某一组维度+成员的金额
                BigDecimal oneMeasure = row.getBigDecimal(groupMeasureNum);
                totalAmount = totalAmount.add(oneMeasure);
                Map<String, Object> map = new HashMap<>(16);
                map.put("factorValue", oneMeasure);
                for (String fieldName : recvGroupDimNums) {
                    // String.valueOf turns a null dimension value into the text "null", which then
                    // acts like any other value.
                    map.put(fieldName, String.valueOf(row.get(fieldName)));
                }
                originReceiverDatas.add(map);
            }
        }
        ReceiverRelateGroupWrapper receiverRelateGroupWrapper =  new ReceiverRelateGroupWrapper(groupDimNums);

       // Every summed row, the combined dimension list and the grand total go to the wrapper built
       // on the group dimensions. The wrapper returns the receiver maps.
       return receiverRelateGroupWrapper.buildRate(originReceiverDatas, new ArrayList<>(recvGroupDimNums), totalAmount);
    }

    /**
     * 获取已经过滤了接受组的维度数据
     */
    private DataSet getModelResultDataSet(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // The model's tablenumber is converted into the entity number that is queried.
        String entityNumber = AnalysisModelUtil.buildEntityNumber(allocationRule.getAnalysisModel().getString("tablenumber"));
        List<String> fields = getModelFields(allocationRule);
        QFilter qFilter = getModelQFilter(allocationRule, execConfig);

        // The field list is joined into a comma-separated select string. The single filter carries
        // every condition built by getModelQFilter.
        DataSet receiverDataSet = QueryServiceHelper.queryDataSet(ALGO, entityNumber, String.join(",", fields), new QFilter[]{qFilter}, null);
        List<Map<String, Object>> receiverLimitList = this.parseReceiverLimit(allocationRule.getReceiverLimitEntry());
        // Receiver-group limits are applied to the queried dataset in memory, not inside the
        // QFilter.
        return filterDimValueByReceiverLimit(receiverDataSet, receiverLimitList, allocationRule.getLimitType());
    }

    /**
     * 获取结果模型字段
     */
    private List<String> getModelFields(AllocationRule allocationRule) {
        // LinkedHashSet drops duplicates while keeping order: receiver dimensions first, then
        // related group dimensions, then the measure.
        LinkedHashSet<String> fields = new LinkedHashSet<>(16);
        fields.addAll(this.parseReceiverDimNums(allocationRule.getReceiverEntry()));
        fields.addAll(allocationRule.getRelatedGroupDimNums());

        String groupMeasureNum = allocationRule.getMeasure().getString("number");
        fields.add(groupMeasureNum);
        return new ArrayList<>(fields);
    }

    /**
     * 获取结果模型查询条件
     * 过滤条件包括：数据状态、账户范围、组织期间范围（包含组织、期间、日期）及接受者维度条件
     */
    private QFilter getModelQFilter(AllocationRule allocationRule, LogConfigDTO execConfig) {
        Set<Object> accountIdSet = getAccountIdSet(allocationRule);

        // Only rows with source data status, used collect status and the actual situation type are
        // read.
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
                .and(new QFilter("collectstatus", "=", OperationStatusEnum.USED.getLongCode()))
                .and(new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getLongCode()));

        // When multi-org sharing is NO, the query is limited to the run's org IDs; otherwise null
        // is passed for the orgs.
        List<Long> orgIds = MultiOrgShareEnum.NO == allocationRule.getMultiOrgShare() ? execConfig.getOrgIds() : null;
        QFilter orgPeriodAccountQFilter = PAExecutorHelper.buildOrgPeriodAccountQFilter(allocationRule.getAnalysisModel(), orgIds,
                execConfig.getPeriod(), execConfig.getStartDate(), execConfig.getEndDate(), accountIdSet);

        // The receiver-entry conditions are ANDed after the fixed and org-period-account
        // conditions.
        QFilter receiverQFilter = buildQFilterOfReceiverEntry(allocationRule.getReceiverEntry());
        return qFilter.and(orgPeriodAccountQFilter).and(receiverQFilter);
    }

    /**
     * 构建接收方维度过滤条件 QFilter
     */
    private QFilter buildQFilterOfReceiverEntry(DynamicObjectCollection receiverEntry) {
        // Starts from an always-true filter so each receiver row's condition can be ANDed on. An
        // empty entry therefore adds no restriction.
        QFilter qFilter = QFilter.of("1=1");
        String type, number, receiveCondition, idStr, valueStr, value, text, baseEntityId;
        QFilter dimQFilter;
        FilterConditionEnum conditionEnum;
        for (DynamicObject entryRow : receiverEntry) {
            type = entryRow.getString("receivedimtype");
            number = entryRow.getDynamicObject("receivedimension").getString("number");
            receiveCondition = entryRow.getString("comboreceive");
            idStr = entryRow.getString("receivedimid");
            valueStr = entryRow.getString("receivedimvalue");
            text = entryRow.getString("receivedimensiontext_tag");
            baseEntityId = entryRow.getString("receivematename");
            // Reset for each row, so any condition other than IN or NOT_IN gets an empty value
            // rather than the previous row's value.
            value = "";
            conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            // Only IN and NOT_IN need member values, resolved from the row's type, text, id and
            // value fields.
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                value = ModelUtil.getDimValue(type, text, idStr, valueStr);
            }
            dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, receiveCondition, value);
            qFilter.and(dimQFilter);
        }
        return qFilter;
    }

    /**
     * 获取账户ID集合
     * 账户过滤条件解析后，去查询并返回账户ID集合
     */
    private Set<Object> getAccountIdSet(AllocationRule allocationRule) {
        DynamicObjectCollection dimensionEntry = allocationRule.getAnalysisModel().getDynamicObjectCollection("dimension_entry");
        String accountFilterStr = allocationRule.getAccountFilter();
        // Stays 0 if no model dimension is marked as the account dimension. If several are marked,
        // the last one wins.
        long accountDimId = 0L;

        for (DynamicObject dim : dimensionEntry) {
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dim.getString("necessity_dim"))) {
                accountDimId = dim.getLong("dimension_id");
            }
        }

        DynamicObject accountDimDynamicObject = PADimensionHelper.loadDimension(accountDimId);
        // A missing account dimension stops the build with a system error instead of querying
        // without an account range.
        if (Objects.isNull(accountDimDynamicObject)) {
            logger.error("[FI-PA]ReceiverBuildExecutor Build account is null");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "account is null");
        }

        // The dimension source's primary key is used as the entity number for the account lookup.
        String accountEntityName = accountDimDynamicObject.getDynamicObject("dimensionsource").getPkValue().toString();
        // Removes the account dimension's number plus a dot from every field path in the filter
        // JSON. This lets the paths resolve against the account entity: for dimension number D,
        // "D.field" becomes "field".
        String filterJson = accountFilterStr.replace(accountDimDynamicObject.getString("number") + ".", "");
        QFilter accountFilter = this.getQFilterFromFilterCondition(filterJson, accountEntityName);
        QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(accountDimDynamicObject);
        // loadFromCache returns objects keyed by primary key. The key set is therefore the IDs of
        // accounts that match both the parsed filter and the dimension-type condition.
        return BusinessDataServiceHelper.loadFromCache(accountEntityName, new QFilter[]{accountFilter, dimensionTypeQFilter}).keySet();
    }

    /**
     * 过滤条件JSON转为QFilter
     */
    private QFilter getQFilterFromFilterCondition(String filterJson, String entityNumber) {
        // The JSON is a serialized FilterCondition, which FilterBuilder turns into a QFilter using
        // the entity's metadata.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 过滤数据集（判断是否在分摊接收组的维度映射值中）
     * limitType 为 "1" 时按包含方式过滤，为 "0" 时按排除方式过滤
     */
    private DataSet filterDimValueByReceiverLimit(DataSet receiverDataSet, List<Map<String, Object>> receiverLimitList, String limitType) {
        // With no limit rows, every queried row is kept.
        if (receiverLimitList.isEmpty()) {
            return receiverDataSet;
        }
        // A limitType of "1" keeps matching rows and "0" drops them. Any other value returns the
        // dataset unfiltered.
        if ("1".equals(limitType)) {
            return receiverDataSet.filter(includeReceiverLimit(receiverLimitList));
        } else if ("0".equals(limitType)) {
            return receiverDataSet.filter(excludeReceiverLimit(receiverLimitList));
        }
        return receiverDataSet;
    }

    /**
     * 数据集保留条件验证，维度值包含方式
     */
    private FilterFunction includeReceiverLimit(final List<Map<String, Object>> receiverLimitList) {
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // A row is kept when it matches at least one limit map, and matching means every
                // dimension in that map equals the row's value. For example, limits {A=1,B=2} and
                // {A=3} keep rows with A=1 and B=2, and rows with A=3 and any B. Values are
                // compared as strings, so a null row value matches only a limit of "null". An
                // empty limit map matches every row.
                for (Map<String, Object> limitRowMap : receiverLimitList) {
                    boolean isMatch = true;

                    // 遍历每一行的所有维度限制条件
                    for (Map.Entry<String, Object> limitValueEntry : limitRowMap.entrySet()) {
                        String dimNum = limitValueEntry.getKey();
                        String limitValue = String.valueOf(limitValueEntry.getValue());
                        String rowDimValue = String.valueOf(row.get(dimNum));

                        // 如果当前维度不符合限制，直接标记为不匹配
                        if (!limitValue.equals(rowDimValue)) {
                            isMatch = false;
                            break;
                        }
                    }

                    // 如果这一行的所有条件都满足，直接返回 true
                    if (isMatch) {
                        return true;
                    }
                }
                // 遍历完所有限制条件后，没有找到匹配的行
                return false;
            }
        };
    }

    /**
     * 数据集保留条件验证，维度值排除方式
     */
    private FilterFunction excludeReceiverLimit(final List<Map<String, Object>> receiverLimitList) {
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // This mirrors the include test: a row is dropped when it fully matches any limit
                // map and kept otherwise. An empty limit map therefore drops every row.
                for (Map<String, Object> limitRowMap : receiverLimitList) {
                    boolean isExclude = true;

                    // 遍历每一行的所有维度限制条件
                    for (Map.Entry<String, Object> limitValueEntry : limitRowMap.entrySet()) {
                        String dimNum = limitValueEntry.getKey();
                        String limitValue = String.valueOf(limitValueEntry.getValue());
                        String rowDimValue = String.valueOf(row.get(dimNum));

                        // 如果当前维度不符合限制，直接标记为不排除
                        if (!limitValue.equals(rowDimValue)) {
                            isExclude = false;
                            break;
                        }
                    }

                    // 如果这一行的所有条件都满足排除条件，直接返回 false
                    if (isExclude) {
                        return false;
                    }
                }
                return true; // 没有命中排除条件，保留该数据
            }
        };
    }
}
