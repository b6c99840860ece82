/*
 * Builds the receiver list for factor-based allocation. It loads the rule's share factor record
 * and turns each factor entry's comma-joined key into a map of dimension number to value. It keeps
 * the entries that pass every receive condition and the rule's include or exclude limits, and sums
 * their factor values. The kept rows and that total then go to ReceiverRelateGroupWrapper to
 * compute rates. For period-type factors, a period_my dimension is put first in the dimension
 * list, given a current-period filter, renamed in the limit rows and stripped from the finished
 * receivers.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * 共享因子接收方过滤
 *
 */
public class ShareFactorReceiverProcessor extends AbstractShareReceiverProcessor {


    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {
        // 共享因子
        DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle(allocationRule.getShareFactor().getPkValue(), "pa_sharefactor");
        // The factor type is read once and compared with the PERIOD code at each step, so every
        // period-specific branch agrees on whether period_my is in play.
        String shareFactorType = shareFactor.getString("factortype");

        // 接收方解析
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        List<String> recvDimNums = parseReceiverDimNums(receiverEntry);
        // Inserting at index 0 makes the first part of each factor key be read as the period, with
        // every other receiver dimension shifted one place right.
        if(ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            // 基于期间过滤，需要设置一个期间维度的编码进行过滤
            recvDimNums.add(0, "period_my");
        }
        // The filters are keyed by the same dimension numbers as recvDimNums, because matching
        // looks up a filter by the dimension found at each key position.
        Map<String, Function<String, Boolean>> filterFunction = buildShareFactorFilterFunction(receiverEntry, execConfig.getPeriod(), shareFactorType);

        // 解析共享因子值
        Map<String, Object> shareFactorValueMap = parseShareFactorValue(shareFactor);

        // 根据接收方规则过滤
        Tuple<List<Map<String, Object>>, BigDecimal> tupleResult = buildShareFactorValueList(recvDimNums, filterFunction, shareFactorType, shareFactorValueMap, allocationRule);
        // An empty list covers both cases: no entry passed the filters, or the kept values summed
        // to zero. Returning early means buildRate is only reached with a non-zero total.
        if(tupleResult.item1.isEmpty()){
            return new ArrayList<>(0);
        }

        // buildRate gets the kept rows, the dimension list (still holding period_my when present)
        // and the summed total.
        ReceiverRelateGroupWrapper receiverRelateGroupWrapper = new ReceiverRelateGroupWrapper(allocationRule.getRelatedGroupDimNums());

        // 动态计算每个维度值的分摊率
        List<Map<String, String>> receiverList = receiverRelateGroupWrapper.buildRate(tupleResult.item1, recvDimNums, tupleResult.item2);
        // period_my was only added for matching, so it is removed from each receiver before
        // return; other factor types never had it.
        if(ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)){
            receiverList.forEach(receiverMap -> {
                receiverMap.remove("period_my");
            });
        }

        return receiverList;
    }


    /**
     * 解析共享因子值
     *
     * @param  shareFactor 共享因子
     * @return 共享因子配置值
     */
    private Map<String, Object> parseShareFactorValue(DynamicObject shareFactor) {
        DynamicObjectCollection shareFactorEntry = shareFactor.getDynamicObjectCollection("share_factor_entry");
        // LinkedHashMap keeps the order of the factor rows, so kept rows are collected in that
        // order. If two rows share a value_pks_tag, the later row's value replaces the earlier one
        // at the first row's position.
        Map<String, Object> shareFactorMap = new LinkedHashMap<>(shareFactorEntry.size() * 2);
        for (DynamicObject dy : shareFactorEntry) {
            shareFactorMap.put(dy.getString("value_pks_tag"), dy.get("value"));
        }
        return shareFactorMap;
    }


    /**
     * 解析接收方受限
     *
     * @param receiverLimitEntry 接收方受限实体
     * @param shareFactorType    因子类型
     * @return 接收方受限列表
     */
    private List<Map<String, Object>> parseReceiverLimit(DynamicObjectCollection receiverLimitEntry, String shareFactorType) {
        // Limit rows are compared key by key with dimValueMap. For period factors, the period key
        // is renamed to period_my so it meets the key that factor-key parsing writes.
        List<Map<String, Object>> receiverLimitList = parseReceiverLimit(receiverLimitEntry);
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)) {
            for (Map<String, Object> receiverLimit : receiverLimitList) {
                if (receiverLimit.containsKey("period")) {
                    Object sharePeriod = receiverLimit.remove("period");
                    receiverLimit.put("period_my", sharePeriod);
                }
            }
        }
        return receiverLimitList;
    }


    /**
     * 构建共享因子过滤器函数
     *
     * @param receiverEntry 接收方分录实体
     * @param currentPeriodId 当前计算期间
     * @return 过滤器函数
     */
    private Map<String, Function<String, Boolean>> buildShareFactorFilterFunction(DynamicObjectCollection receiverEntry, Long currentPeriodId, String shareFactorType) {
        Map<String, Function<String, Boolean>> filterFunction = new HashMap<>(16);
        if(ShareFactorTypeEnum.PERIOD.getCode().equals(shareFactorType)){
            // The current period id is compared as text, e.g. id 1001 matches only the key part
            // "1001".
            filterFunction.put("period_my", periodValue -> String.valueOf(currentPeriodId).equals(periodValue));
        }
        for (DynamicObject dynamicObject : receiverEntry) {
            String dimName = dynamicObject.getDynamicObject("receivedimension").getString("number");
            String receiveCondition = dynamicObject.getString("comboreceive");
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);

            // Each receiver row adds one predicate keyed by its dimension number, and a later row
            // for the same dimension replaces an earlier one. Conditions other than IN, ALL and
            // IS_NOTNULL add no predicate.
            switch (conditionEnum) {
                case IN:
                    String type = dynamicObject.getString("receivedimtype");
                    String idStr = dynamicObject.getString("receivedimid");
                    String valueStr = dynamicObject.getString("receivedimvalue");
                    String text = dynamicObject.getString("receivedimensiontext_tag");
                    // Commas are added around both sides so a value matches only a whole list
                    // item, e.g. ",12," is found in ",5,12," but the value "2" fails against
                    // ",5,12," as ",2," is absent.
                    String value = ',' + ModelUtil.getDimValue(type, text, idStr, valueStr) + ',';
                    filterFunction.put(dimName, idOrStr -> value.contains(',' + idOrStr + ','));
                    break;
                case ALL:
                    filterFunction.put(dimName, idOrStr -> true);
                    break;
                case IS_NOTNULL:
                    String baseEntityId = dynamicObject.getString("receivematename");
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                    // For numeric-key dimensions a zero id means unset, e.g. "0" is rejected and
                    // "57" accepted. String-key dimensions accept any non-empty text.
                    filterFunction.put(dimName, idOrStr -> (isString ? StringUtils.isNotEmpty(idOrStr) : (idOrStr != null && Long.parseLong(idOrStr) != 0L)));
                    break;
                default://do nothing
            }
        }
        return filterFunction;
    }

    /**
     * 构建共享因子值列表
     *
     * @param recvDimNums 接收方维度
     * @param filterFunction 过滤函数
     * @param shareFactorValueMap 共享因子值
     * @param allocationRule 分摊规则
     * @return 共享因子值列表
     */
    private Tuple<List<Map<String, Object>>, BigDecimal> buildShareFactorValueList(List<String> recvDimNums, Map<String, Function<String, Boolean>> filterFunction, String shareFactorType, Map<String, Object> shareFactorValueMap, AllocationRule allocationRule) {
        List<Map<String, Object>> factorValueList = new ArrayList<>(16);
        BigDecimal total = BigDecimal.ZERO;

        // 解析接收方受限
        List<Map<String, Object>> receiverLimitList = this.parseReceiverLimit(allocationRule.getReceiverLimitEntry(), shareFactorType);

        // Each factor entry passes two gates in order: first the receive conditions, which fill
        // dimValueMap, then the limit check, which reads that map.
        for (Map.Entry<String, Object> keyValueEntry : shareFactorValueMap.entrySet()) {
            String dimValues = keyValueEntry.getKey();
            Object factorValue = keyValueEntry.getValue();

            // A fresh map per entry keeps a rejected entry's partial values out of the kept list.
            Map<String, Object> dimValueMap = new HashMap<>(16);
            if (!filterShareFactorValueByReceiverCondition(dimValues, recvDimNums, filterFunction, dimValueMap)) {
                continue;
            }
            // 根据接收方受控信息过滤维度值
            if (!filterDimValueByReceiverLimit(receiverLimitList, dimValueMap, allocationRule.getLimitType())) {
                continue;
            }
            dimValueMap.put("factorValue", factorValue);
            // Only kept entries are summed, e.g. kept values 30 and 70 give a total of 100 as the
            // base for rates.
            total = total.add((BigDecimal) factorValue);
            factorValueList.add(dimValueMap);
        }
        // compareTo is used instead of equals so that a total such as 0.00 also counts as zero; in
        // that case the kept rows are discarded.
        if (BigDecimal.ZERO.compareTo(total) == 0) {
            return Tuple.create(new ArrayList<>(0), total);
        }
        return Tuple.create(factorValueList, total);
    }


    /**
     * 根据接收方分录的条件过滤共享因子
     * 如果全部匹配，说明是接收方
     *
     * @param dimValues 维度
     * @param recvDimNums 接收方维度编码
     * @param filterFunction 过滤函数
     * @return 是否匹配接收条件
     */
    private boolean filterShareFactorValueByReceiverCondition(String dimValues, List<String> recvDimNums, Map<String, Function<String, Boolean>> filterFunction, Map<String, Object> dimValueMap) {
        // Key parts map to dimension numbers by position. For example, key "1001,5,12" with dims
        // [period_my, dept, product] gives period_my=1001, dept=5 and product=12. The first
        // failing part ends the check and leaves dimValueMap partly filled.
        String[] dimPKValues = dimValues.split(",");
        for (int index = 0; index < dimPKValues.length; index++) {
            String dimValueStr = dimPKValues[index];
            String fieldName = recvDimNums.get(index);
            boolean fieldMatch = filterFunction.get(fieldName).apply(dimValueStr);
            if (!fieldMatch) {
                return false;
            }
            dimValueMap.put(fieldName, dimValueStr);
        }
        return true;
    }

    /**
     * 根据接收方受限信息过滤维度值
     *
     * @param receiverLimitList 接收方受限信息
     * @param dimValueMap 维度信息
     * @param limitType 受限类型
     * @return 如果在受限范围内，则返回true，否则就是false
     */
    private boolean filterDimValueByReceiverLimit(List<Map<String, Object>> receiverLimitList, Map<String, Object> dimValueMap, String limitType) {
        // No limit rows means no restriction. A limit type other than "1" or "0" also lets every
        // entry through.
        if (receiverLimitList.isEmpty()) {
            return true;
        }
        // 1 包含
        if ("1".equals(limitType)) {
            return includeReceiverLimit(receiverLimitList, dimValueMap);
        }
        // 0 排除
        if ("0".equals(limitType)) {
            return excludeReceiverLimit(receiverLimitList, dimValueMap);
        }
        return true;
    }


    /**
     * 包含
     */
    private boolean includeReceiverLimit(List<Map<String, Object>> receiverLimitList , Map<String, Object> dimValueMap) {
        // An entry passes if any limit row matches it on every one of its keys. Values are
        // compared as text, so a dimension absent from dimValueMap becomes "null" and fails to
        // match a real value.
        for (Map<String, Object> limitRowMap : receiverLimitList) {
            boolean isMatch = true;
            for (Map.Entry<String, Object> limitValueEntry : limitRowMap.entrySet()) {
                String dimNum = limitValueEntry.getKey();
                String limitValue = String.valueOf(limitValueEntry.getValue());
                String factorDimValue = String.valueOf(dimValueMap.get(dimNum));
                if (!limitValue.equals(factorDimValue)) {
                    // 维度+维度值不匹配，出了限制的范围

                    isMatch = false;
                    break;
                }
            }
            if (isMatch) {
                return true;
            }
        }
        return false;
    }


    /**
     * 排除
     */
    private boolean excludeReceiverLimit(List<Map<String, Object>> receiverLimitList, Map<String, Object> dimValueMap) {
        // Exclusion mirrors inclusion: an entry is rejected as soon as one limit row matches it on
        // all keys, and kept when no row matches fully.
        for (Map<String, Object> limitRowMap : receiverLimitList) {
            boolean isExclude = true;
            for (Map.Entry<String, Object> limitValueEntry : limitRowMap.entrySet()) {
                String dimNum = limitValueEntry.getKey();
                String limitValue = String.valueOf(limitValueEntry.getValue());
                String factorDimValue = String.valueOf(dimValueMap.get(dimNum));
                if (!limitValue.equals(factorDimValue)) {
                    // 维度+维度值不匹配，出了限制的范围
                    isExclude = false;
                    break;
                }
            }
            if (isExclude) {
                return false;
            }
        }
        return true;
    }




}
