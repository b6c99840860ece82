/*
 * Splits each input analysis row into allocation detail rows, one offset row and an adjusted
 * summary row. The rows are built from receiver combinations that the wrapper derives from the
 * row. The amount to allocate per allocation measure is the source amount scaled by sendRate, and
 * each receiver gets its "sharerate" percent of it. One receiver chosen by the tail processor is
 * held back until the rounding residue has been added to it. Every emitted row uses the result
 * schema, which is the input schema plus seven bookkeeping fields. The offset row and the summary
 * row both remove the same allocated amount that the details distribute.
 */
package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessor;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * @Description 分摊明细算子, 生成分摊明细、抵消明细及修改后的汇总数据
 */
public class AllocationDetailFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = -3757237256159324480L;
    /** 比率常量 */
    private static final BigDecimal oneHundred = new BigDecimal(100);
    /** 原始数据结构转换对象 */
    private final PARowMetaBuilder rowMetaBuilder;
    /** 分摊明细结构转换对象 */
    private final PARowMetaBuilder resultRowMetaBuilder;
    /** id生成器 */
    private final PAIdCreator idCreator;
    /** 执行记录id */
    private final Long executionLogId;
    /** 规则执行记录id */
    private final Long ruleExecutionLogId;
    /** 发送比率 */
    private final BigDecimal sendRate;
    /** 修改哈希的值 */
    private final List<String> modelHashDimensionNumberList;
    /** 分摊涉及的指标 */
    private final List<String> allocationMeasureNumberList;
    /** 分摊涉及的指标, 用于判断 */
    private final Set<String> allocationMeasureNumberSet;
    /** 模型指标编号集合, 指标编号: 指标的精度 */
    private final Map<String, Integer> modelMeasureNumberMap;
    /** 分摊属性组合包装 */
    private final ReceiverRelateGroupWrapper receiverRelateGroupWrapper;
    /** 分摊指标与计算指标字段的映射 */
    private final Map<String, Set<String>> ordCalMeaMappingMap;
    /** 尾差处理器 */
    private final TailDifferenceProcessor tailDifferenceProcessor;
    /** 是否启用标记*/
    private final boolean allocationFlag;
    /** 分摊标记表格的行数*/
    private final int rowCount;
    /** 分摊标记集合*/
    private final Map<String, Map<String, Object>> allocationFlagMap;

    public AllocationDetailFlatMapFunction(RowMeta rowMeta, Long executionLogId, Long ruleExecutionLogId,
                                           BigDecimal sendRate, List<String> allocationMeasureNumberList,
                                           ReceiverRelateGroupWrapper receiverRelateGroupWrapper, List<String> modelHashDimensionNumberList,
                                           Map<String, Integer> modelMeasureNumberMap, Map<String, Set<String>> ordCalMeaMappingMap,
                                           TailDifferenceProcessor tailDifferenceProcessor, boolean allocationFlag, int rowCount,
                                           Map<String, Map<String, Object>> allocationFlagMap) {
        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.sendRate = sendRate;
        this.allocationMeasureNumberList = allocationMeasureNumberList;
        this.allocationMeasureNumberSet = new HashSet<>(allocationMeasureNumberList);
        this.receiverRelateGroupWrapper = receiverRelateGroupWrapper;
        this.modelHashDimensionNumberList = modelHashDimensionNumberList;
        this.modelMeasureNumberMap = modelMeasureNumberMap;
        this.ordCalMeaMappingMap = ordCalMeaMappingMap;
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        // initResultRowMetaBuilder reads rowMetaBuilder, so this assignment must come after the
        // one above or it would dereference null.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();
        this.tailDifferenceProcessor = tailDifferenceProcessor;
        this.allocationFlag = allocationFlag;
        this.rowCount = rowCount;
        this.allocationFlagMap = allocationFlagMap;
    }


    /**
     * The three steps each build their own result row by createConversion from the same source
     * processor, which is never updated in this class, so their changes do not leak into each
     * other.
     */
    @Override
    public void flatMap(RowX rowX, Collector collector) {
        // 模型中没有进行分摊设置
        if (receiverRelateGroupWrapper.isEmpty()) {
            // Returning here emits nothing for the row, not even the summary row, so the row is
            // dropped from the output.
            return;
        }

        // 分摊的原始数据
        PARowXProcessor sourceRowXProcessor =  rowMetaBuilder.create(rowX);
        // 分摊的属性组合数据
        List<Map<String, String>> receiverList = receiverRelateGroupWrapper.achieveReceiver(sourceRowXProcessor);
        // 没有分摊的属性组合数据则不处理
        if(CollectionUtils.isEmpty(receiverList)) {
            // Same as above: a row with no receivers produces no output at all.
            return;
        }

        // 分摊的属性组合数据中的分摊率(一个元素对应一条分摊组合数据)
        List<BigDecimal> receiverRates = getReceiverRates(receiverList);

        // 生成分摊数据
        createAllocationData(sourceRowXProcessor, collector, receiverList, receiverRates);
        // 生成被抵消的数据
        createOffsetData(sourceRowXProcessor, collector);
        // 修改进入汇总表的数据
        updateSummaryData(sourceRowXProcessor, collector);
    }

    /**
     * @Description 获取分摊的属组合数据中的分摊率(一个元素对应一条分摊组合数据)
     * @return java.util.List<java.math.BigDecimal>
     */
    private List<BigDecimal> getReceiverRates(List<Map<String, String>> receiverList) {
        // Parses the "sharerate" string of each receiver map into a BigDecimal percent; "30" means
        // 30%, because calculateAllocateAmt divides by 100. A non-numeric string makes the
        // BigDecimal constructor throw NumberFormatException.
        List<BigDecimal> receiverRates = new ArrayList<>(receiverList.size());
        for (int i = 0; i < receiverList.size(); i++) {
            Map<String, String> receiverMap = receiverList.get(i);
            for (Map.Entry<String, String> entry : receiverMap.entrySet()) {
                String key = entry.getKey();
                if("sharerate".equals(key)){
                    receiverRates.add(new BigDecimal(entry.getValue()));
                    // Only the first "sharerate" entry of a map is used.
                    break;
                }
            }
        }
        return receiverRates;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Allocation, offset and summary rows all share this schema, so each must be built through
        // resultRowMetaBuilder.
        return resultRowMetaBuilder.getRowMeta();
    }


    /**
     * @Description 生成分摊明细数据
     * @param sourceRowXProcessor 分摊的原始数据
     * @param collector  采集器
     * @param receiverList 分摊的属性组合数据
     * @param receiverRates 分摊的属性组合数据中的分摊率(一个元素对应一条分摊组合数据)
     */
    private void createAllocationData(PARowXProcessor sourceRowXProcessor, Collector collector,
                                      List<Map<String, String>> receiverList, List<BigDecimal> receiverRates) {

        // One Date per source row, so all its detail rows carry the same createtime and
        // createstamp.
        Date curDate = new Date();

        // 初始化结果返回指标个数的map，分摊的可计算指标的尾差待处理金额
        Map<String, BigDecimal> ordAllocateMeasureAmountMap = new HashMap<>(allocationMeasureNumberSet.size());

        // 初始化结果返回指标个数的map, 分摊数据
        //
        // 指标: [金额1, 金额2, 金额3]
        //      金额1 对应分摊数据组合1的金额
        Map<String, List<BigDecimal>> receiverAmtMap  = new HashMap<>(allocationMeasureNumberSet.size());

        // Set only when the loop reaches the tail receiver. That row is emitted later, after the
        // tail difference is added.
        PARowXProcessor tailDifferenceReceiverRowXProcessor = null;


        // -1 when there is no tail processor, which matches no index. Every non-zero detail is
        // then collected directly, and processAllocateTailDifference returns at once.
        int tailDifferenceReceiverIndex = tailDifferenceProcessor == null ? -1: tailDifferenceProcessor.getTailDifferenceReceiverIndex(receiverRates);

        // The source row id is written as execparentbillid so that each detail points back to the
        // row it came from.
        Object summaryId = sourceRowXProcessor.getValue("id");

        // 循环分摊的属性组合数据，生成分摊明细
        for (int i = 0; i < receiverList.size(); i++) {

            long detailId = idCreator.getId();

            // 新的分摊明细
            PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);

            //处理 分摊标记的维度值
            processAllocationFlagDimensionValue( resultRowXProcessor);

            // 用分摊出来的维度值覆盖原属性
            processAllocateDimensionValue(receiverList.get(i), resultRowXProcessor);

            // Only allocation measures can clear this flag, since all other measures are forced to
            // zero below.
            boolean allMeasureZero = true;
            // Measures are driven by modelMeasureNumberMap, which also supplies the precision. An
            // allocation measure missing from that map is never written to the detail.
            for (String measureNumber : modelMeasureNumberMap.keySet()) {
                // The amount to allocate is computed once, on the first receiver, and cached for
                // the later receivers and the tail step. Example: source 1000, sendRate 40,
                // precision 2 gives 400.00. A receiver at rate 30 then gets 400.00 × 30 / 100 =
                // 120.00.
                if (allocationMeasureNumberSet.contains(measureNumber)) {

                    // 计算待分摊的指标金额, 每个指标只在第一条分摊组合中计算一次
                    BigDecimal ordAllocateMeasureAmount = ordAllocateMeasureAmountMap.computeIfAbsent(measureNumber,
                            key -> calculateOffsetAmt((BigDecimal)sourceRowXProcessor.getValue(key), measureNumber));

                    // 计算分摊的可计算指标的分摊数
                    BigDecimal allocatedMeasureAmount = calculateAllocateAmt(ordAllocateMeasureAmount, receiverRates.get(i), measureNumber);

                    // Amounts are appended in receiver order, one per receiver, so position i
                    // matches receiverRates and receiverList. The tail receiver's amount is
                    // recorded before any correction.
                    List<BigDecimal> receiverAmts = receiverAmtMap.computeIfAbsent(measureNumber, key -> new ArrayList<>(receiverRates.size()));
                    receiverAmts.add(allocatedMeasureAmount);

                    if (allocatedMeasureAmount.compareTo(BigDecimal.ZERO) != 0) {
                        allMeasureZero = false;
                    }

                    resultRowXProcessor.updateValue(measureNumber, allocatedMeasureAmount);
                } else {
                    // Measures outside the allocation get zero, so a detail carries only the
                    // allocated amounts.
                    resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }

            // 设置其它属性
            RowX allocationRowX = resultRowXProcessor
                                .updateValue("id", detailId)
                                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                                .updateValue("datastatus", DataStatusEnum.ALLOCATE.getLongCode())
                                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                                .updateValue("del", -1L)
                                .updateValue("createtime", curDate)
                                .updateValue("sourceformid", " ")
                                .updateValue("sourcebillid", 0L)
                                .updateValue("execlogid", executionLogId)
                                .updateValue("subexeclogid", ruleExecutionLogId)
                                .updateValue("execparentbillid", summaryId)
                                .updateValue("createstamp", curDate.getTime())
                                .getRowX();

            // 设置维度哈希
            int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
            // The hash is recomputed after the flag and receiver dimensions overwrote the source
            // values. It is skipped when the schema has no "dimhash" field.
            if(index >= 0) {
                allocationRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), allocationRowX, modelHashDimensionNumberList));
            }

            // The tail receiver is held back even if its amounts are zero. Other receivers are
            // emitted only when some allocated amount is non-zero, so all-zero details are
            // dropped.
            if(tailDifferenceReceiverIndex == i) {
                tailDifferenceReceiverRowXProcessor = resultRowXProcessor;
            }else if(!allMeasureZero){
                collector.collect(allocationRowX);
            }
        }

        // Runs after the loop because the tail difference needs every receiver's amount and the
        // cached amounts to allocate.
        processAllocateTailDifference(tailDifferenceReceiverRowXProcessor, collector, receiverRates, ordAllocateMeasureAmountMap, receiverAmtMap);
    }

    /**
     * @Description 处理分摊标记维度
     * @param resultRowXProcessor 新的分摊明细
     */
    private void processAllocationFlagDimensionValue(PARowXProcessor resultRowXProcessor) {
        // Called before the receiver dimensions are applied. A SENDER copy therefore reads the
        // source's own values, and receiver dimensions win on any field both write.
        if(!allocationFlag) {
            return;
        }

        if(allocationFlagMap == null || allocationFlagMap.isEmpty()) {
            return;
        }

        // Flag rows are looked up by the string keys "1" to rowCount. Missing keys are skipped,
        // and rowCount 0 does nothing.
        for (int i = 1; i <= rowCount; i++) {
            String key = String.valueOf(i);
            Map<String, Object> valueMap = allocationFlagMap.get(key);
            if(valueMap == null) {
                continue;
            }
            String flagType = (String)valueMap.get("flagtype");
            String targetDimNumber = (String)valueMap.get("targetdimnumber");
            String sourceDimNumber = (String)valueMap.get("sourcedimnumber");
            Object value = valueMap.get("value");

            // SENDER copies the detail's current value of sourceDimNumber into targetDimNumber. An
            // empty sourceDimNumber skips it.
            if(StringUtils.equals(AllocationFlagEnum.SENDER.getCode(), flagType)&&!StringUtils.isEmpty(sourceDimNumber)) {
                //取工作簿中的源值
                Object sourceValue = resultRowXProcessor.getValue(sourceDimNumber);
                //赋给分摊标记目标值
                resultRowXProcessor.updateValue(targetDimNumber, sourceValue);
            }

            // VALUE writes the configured constant into targetDimNumber. A null constant leaves
            // the field unchanged.
            if(StringUtils.equals(AllocationFlagEnum.VALUE.getCode(), flagType)
                    && value != null) {
                resultRowXProcessor.updateValue(targetDimNumber, value);
            }
        }
    }
    /**
     * @Description 用分摊出来的维度值覆盖原属性
     *
     * @param resultRowXProcessor 新的分摊明细
     */
    private void processAllocateDimensionValue(Map<String, String> receiverMap, PARowXProcessor resultRowXProcessor) {

        // Every receiver entry except "sharerate" overwrites the field of the same name with the
        // receiver's string value.
        for (Map.Entry<String, String> entry : receiverMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if("sharerate".equals(key)){
                // 不处理分摊率
                continue;
            }

            // 处理kd.bos.algo.DataType.LongType类型
            // 分摊组合中的值为字符串, 原字段为Long时需要转换回Long
            if((resultRowXProcessor.getValue(key) instanceof Long) &&  !StringUtils.isBlank(value)) {
                // A non-numeric string makes Long.valueOf throw NumberFormatException. A blank
                // value, or a field whose current value is not a Long, gets the string written as
                // is.
                resultRowXProcessor.updateValue(key, Long.valueOf(value));
            }else {
                resultRowXProcessor.updateValue(key, value);
            }
        }
    }

    /**
     * @Description 处理分摊的尾差
     * @param tailDifferenceReceiverRowXProcessor 尾差对应接收组合的处理器
     * @param collector 采集器
     * @param receiverRates 接收组合的比率集合
     * @param ordAllocateMeasureAmountMap 原始分摊的金额 key:指标编号， value:金额
     * @param receiverAmtMap 分摊数据 key:指标编号， value: 分摊金额
     */
    private void processAllocateTailDifference(PARowXProcessor tailDifferenceReceiverRowXProcessor, Collector collector,
                                               List<BigDecimal> receiverRates, Map<String, BigDecimal> ordAllocateMeasureAmountMap,
                                               Map<String, List<BigDecimal>> receiverAmtMap) {
        // Null when no receiver index matched the tail receiver index.
        if(tailDifferenceReceiverRowXProcessor == null) {
            return;
        }
        boolean allMeasureZero = true;
        // Each allocation measure gets the difference the tail processor computes from the rates,
        // the recorded receiver amounts and the amount to allocate. That difference is added to
        // the held-back row. For example, 33.33 plus a difference of 0.01 gives 33.34.
        for (String measureNumber : allocationMeasureNumberSet) {
            // 计算尾差
            BigDecimal tailDifferenceAmount = tailDifferenceProcessor.calculateTailDifference(receiverRates, receiverAmtMap.get(measureNumber), ordAllocateMeasureAmountMap.get(measureNumber));
            // 尾差累加到设置尾差的属性组合对应的指标
            BigDecimal ordMeasureAmount = (BigDecimal) tailDifferenceReceiverRowXProcessor.getValue(measureNumber);
            BigDecimal finalMeasureAmount = ordMeasureAmount.add(tailDifferenceAmount);
            if (finalMeasureAmount.compareTo(BigDecimal.ZERO) != 0) {
                allMeasureZero = false;
            }
            tailDifferenceReceiverRowXProcessor.updateValue(measureNumber, finalMeasureAmount);
        }
        // After the correction, the held-back row is dropped if every allocation measure is zero.
        if(!allMeasureZero) {
            collector.collect(tailDifferenceReceiverRowXProcessor.getRowX());
        }
    }

    /**
     * @Description 生成被抵消的数据
     * @param sourceRowXProcessor 选中的原始工作簿
     * @param collector  采集器
     */
    private void createOffsetData(PARowXProcessor sourceRowXProcessor, Collector collector) {
        // Emits exactly one offset row per source row. It keeps the source dimensions, with no
        // receiver overwrite, and carries the negated amount to allocate. With the 1000 and 40
        // example this is -400.00. It is marked OFF_ALLOCATE and USED, and unlike the details it
        // also sets summaryid.
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);

        long detailId = idCreator.getId();
        Object summaryId = sourceRowXProcessor.getValue("id");
        // A separate timestamp from the detail rows of the same source row.
        Date curDate = new Date();

        for (String measureNumber : modelMeasureNumberMap.keySet()) {
            if (allocationMeasureNumberSet.contains(measureNumber)) {
                // 计算原始数据中进行分摊的指标的被抵消数据
                BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                BigDecimal offsetMeasureAmount = calculateOffsetAmt(measureAmount, measureNumber);
                resultRowXProcessor.updateValue(measureNumber, offsetMeasureAmount.negate());
            } else {
                // 其它指标都用0填充
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }

        // 设置其它属性
        RowX offSetRowX = resultRowXProcessor
                                .updateValue("id", detailId)
                                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                                .updateValue("datastatus", DataStatusEnum.OFF_ALLOCATE.getLongCode())
                                .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                                .updateValue("del", -1L)
                                .updateValue("createtime", curDate)
                                .updateValue("summaryid", summaryId)
                                .updateValue("sourceformid", " ")
                                .updateValue("sourcebillid", 0L)
                                .updateValue("execlogid", executionLogId)
                                .updateValue("subexeclogid", ruleExecutionLogId)
                                .updateValue("execparentbillid", summaryId)
                                .updateValue("createstamp", curDate.getTime())
                                .getRowX();

        // 设置维度哈希
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        if(index >= 0) {
            offSetRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), offSetRowX, modelHashDimensionNumberList));
        }
        collector.collect(offSetRowX);

    }


    /**
     * @param sourceRowXProcessor SRC的原始数据
     * @Description 修改进入汇总表的数据
     */
    private void updateSummaryData(PARowXProcessor sourceRowXProcessor, Collector collector) {
        // The same offset amount is subtracted from each allocation measure. It is also subtracted
        // from every calculated measure mapped to it whose value is non-null. In the example 1000
        // becomes 600.00. When sendRate is outside 0–100 the whole amount is removed, leaving 0.
        // This row is always emitted.
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(sourceRowXProcessor);

        for (String ordMeasureNumber : allocationMeasureNumberList) {
            BigDecimal ordMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(ordMeasureNumber);
            BigDecimal offsetMeasureAmount = calculateOffsetAmt(ordMeasureAmount, ordMeasureNumber);
            resultRowXProcessor.updateValue(ordMeasureNumber, ordMeasureAmount.subtract(offsetMeasureAmount));

            // Allocation measures with no calculated measures mapped need no further adjustment.
            Set<String> calMeasureSet = ordCalMeaMappingMap.get(ordMeasureNumber);
            if(calMeasureSet == null) {
                continue;
            }
            for(String calMeasureNumber : calMeasureSet) {
                BigDecimal calMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(calMeasureNumber);
                if(calMeasureAmount != null) {
                    resultRowXProcessor.updateValue(calMeasureNumber, calMeasureAmount.subtract(offsetMeasureAmount));
                }
            }
        }
        collector.collect(resultRowXProcessor.getRowX());
    }

    /**
     * @Description 计算分摊使用的数据
     * @param amt 原始数据
     * @param allocateRate 分摊的属性组合中的比率
     * @param measureNumber 指标编号
     * @return java.math.BigDecimal
     */
    private BigDecimal calculateAllocateAmt(BigDecimal amt, BigDecimal allocateRate, String measureNumber) {
        // 取指标的精度
        Integer precision = modelMeasureNumberMap.get(measureNumber);
        // The rate is a percent, rounded HALF_UP to the measure's precision; for example, 33.335
        // at precision 2 becomes 33.34. The measure must be in modelMeasureNumberMap, because a
        // null precision fails on unboxing.
        return amt.multiply(allocateRate).divide(oneHundred,  precision, RoundingMode.HALF_UP);
    }

    /**
     * @Description 计算被抵消的数据
     * @param amt 原始数据
     * @param measureNumber 指标编号
     * @return java.math.BigDecimal
     */
    private BigDecimal calculateOffsetAmt(BigDecimal amt, String measureNumber) {
        // A null sendRate, or one at or below 0 or at or above 100, returns the full amount
        // unrounded. A sendRate of 0 therefore allocates everything, not nothing.
        if(sendRate == null || sendRate.compareTo(BigDecimal.ZERO) <= 0 || sendRate.compareTo(oneHundred) >= 0) {
            return amt;
        }
        Integer precision = modelMeasureNumberMap.get(measureNumber);
        // For example, 1000 × 40 / 100 at precision 2 gives 400.00.
        return amt.multiply(sendRate).divide(oneHundred, precision, RoundingMode.HALF_UP);
    }

    /**
     * Appends seven fields to the input schema. The emitted rows fill them with ids, log ids, the
     * parent row id and a millisecond timestamp.
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        // 初始化新增的工作簿字段
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        Field sourceBillIdField = new Field("sourcebillid",DataType.LongType);
        Field sourceFormIdField = new Field("sourceformid",DataType.StringType);
        Field execLogIdField = new Field("execlogid",DataType.LongType);
        Field subExecLogIdField = new Field("subexeclogid",DataType.LongType);
        Field execParentBillId = new Field("execparentbillid",DataType.LongType);
        Field createStamp = new Field("createstamp",DataType.LongType);

        return rowMetaBuilder.addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField,
                subExecLogIdField, execParentBillId, createStamp);
    }
}
