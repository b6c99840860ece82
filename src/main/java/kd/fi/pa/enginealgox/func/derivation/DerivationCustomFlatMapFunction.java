/*
 * Turns each summary row of an analysis model into derived detail rows using numbered rule
 * entries. Each entry holds a script, a source and target dimension and an optional default value.
 * When at least one entry's script returns true, three rows are emitted. The first is a derived
 * detail row with rewritten dimensions. The second is an offset row that negates the derivation
 * measures on the original dimensions. The third is the summary row itself, with those measures
 * moved out of its calculated measures. All emitted rows share one result row meta: the model row
 * meta plus seven bookkeeping fields. If no rule fires, the input row yields no output.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.common.util.ScriptEngine;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * Flat-map step that emits either nothing or exactly three rows per input row, always in the order
 * derived, offset, summary.
 */
public class DerivationCustomFlatMapFunction extends FlatMapFunction {

    private static final long serialVersionUID = 4239259319641858965L;

    private final PARowMetaBuilder modelRowMetaBuilder;
    /**
     * Extends the model meta with summary, source, log and stamp fields; this one builder creates
     * all three output rows.
     */
    private final PARowMetaBuilder resultRowMetaBuilder;
    /**
     * Supplies the ids of the derived and offset rows; the summary row keeps the model id.
     */
    private final PAIdCreator idCreator;

    private final Long executionLogId;
    private final Long ruleExecutionLogId;
    /**
     * Measures outside derivationMeasureNumberList are set to zero on the derived and offset rows.
     */
    private final List<String> modelMeasureNumberList;
    private final List<String> modelHashDimensionNumberList;
    private final List<String> derivationMeasureNumberList;
    /**
     * Maps a derivation measure to the calculated measures that must be reduced by its amount on
     * the summary row.
     */
    private final Map<String, Set<String>> ordCalMeaMappingMap;
    /**
     * Keys "1" to rowCount are looked up in customEntryMap; keys with no entry are skipped, so
     * numbering may have gaps.
     */
    private final int rowCount;

    // dim set
    private final Map<String, Set<String>> customDimMap;
    // row value set
    private final Map<String, Map<String, Object>> customEntryMap;

    public DerivationCustomFlatMapFunction(RowMeta modelRowMeta, Long executionLogId, Long ruleExecutionLogId,
                                           List<String> modelMeasureNumberList,
                                           List<String> modelHashDimensionNumberList,
                                           List<String> derivationMeasureNumberList,
                                           Map<String, Set<String>> ordCalMeaMappingMap,
                                           int rowCount,
                                           Map<String, Set<String>> customDimMap,
                                           Map<String, Map<String, Object>> customEntryMap) {
        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);
        // Must run after modelRowMetaBuilder is assigned, because initResultRowMetaBuilder extends
        // that builder.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();
        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.modelMeasureNumberList = modelMeasureNumberList;
        this.modelHashDimensionNumberList = modelHashDimensionNumberList;
        this.derivationMeasureNumberList = derivationMeasureNumberList;
        this.ordCalMeaMappingMap = ordCalMeaMappingMap;
        this.rowCount = rowCount;
        this.customDimMap = customDimMap;
        this.customEntryMap = customEntryMap;
    }

    /**
     * The offset and summary rows are produced only when the derived row was emitted, so the three
     * rows stay balanced or are all absent.
     */
    @Override
    public void flatMap(RowX modelRowX, Collector collector) {
        PARowXProcessor modelRowXProcessor = modelRowMetaBuilder.create(modelRowX);
        // 1、生成衍生数据
        boolean updateFlag = createDerivationData(modelRowXProcessor, collector);
        // 2、生成抵消数据
        if (updateFlag) {
            createOffsetData(modelRowXProcessor, collector);
            // 3、更新汇总数据（修改汇总数据的计算金额)
            updateSummaryData(modelRowXProcessor, collector);
        }
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }

    /**
     * All rules run in key order against one converted row, so a later rule's script sees
     * dimension values written by earlier rules. Returns true once any rule changed the row and
     * the derived row has been collected.
     */
    private boolean createDerivationData(PARowXProcessor modelRowXProcessor, Collector collector) {
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);
        // An id is drawn even when no rule fires and no row is emitted.
        long detailId = idCreator.getId();
        // The summary row's id becomes execparentbillid, which links the derived row back to it.
        Object summaryId = modelRowXProcessor.getValue("id");

        Date curDate = new Date();
        boolean updateFlag = false;
        ScriptEngine scriptEngine = ScriptEngine.getEngine();
        try {
            for (int i = 1; i <= this.rowCount; i++) {
                String key = String.valueOf(i);
                Map<String, Object> valueMap = this.customEntryMap.get(key);
                if (valueMap != null) {
                    // 1 run script
                    String scriptStr = (String) valueMap.get("scriptStr");

                    // Each entry must carry fieldNameSet; the script variables are read from the
                    // current converted row under these names.
                    Set<String> fieldNameSet = (Set<String>) valueMap.get("fieldNameSet");

                    Map<String, Object> fieldValueMap = createScriptFieldValueMap(resultRowXProcessor, fieldNameSet);

                    // A null or false script result leaves this rule without effect.
                    Boolean result = (Boolean) scriptEngine.runScript(scriptStr, fieldValueMap);

                    // true create
                    if (result != null && result) {
                        String targetDimNumber = (String) valueMap.get("targetDimNumber");
                        String sourceDimNumber = (String) valueMap.get("sourceDimNumber");
                        // 所有的维度
                        Set<String> sourceDimSet = this.customDimMap.get(sourceDimNumber);
                        Set<String> targetDimSet = this.customDimMap.get(targetDimNumber);

                        // {元数据字段名,固定值}
                        Object defaultValue = valueMap.get("defaultValue");
                        // have sourceDim
                        if (!StringUtils.isEmpty(sourceDimNumber)) {
                            Object sourceValueSpecial = resultRowXProcessor.getValueSpecial(sourceDimNumber);
                            // have value
                            if (sourceValueSpecial != null) {
                                // create by sourceValueSpecial
                                if (sourceDimSet == null || sourceDimSet.isEmpty()) {
                                    updateFlag = true;
                                    resultRowXProcessor.updateValue(targetDimNumber, sourceValueSpecial);
                                } else {
                                    // Otherwise matching sub-fields are copied, e.g. source a with
                                    // {id, number} fills b.id, b.number and b itself.
                                    Map<String, Object> dataValueMap = createDataValueMap(resultRowXProcessor, sourceDimNumber, sourceDimSet, targetDimNumber, targetDimSet, null);
                                    // An empty map changes nothing, so this rule does not count as
                                    // firing.
                                    if (!dataValueMap.isEmpty()) {
                                        updateFlag = true;
                                        resultRowXProcessor.updateValue(dataValueMap);
                                    }
                                }
                            } else if (defaultValue != null) {
                                // sourceDim,no value, and have default value
                                if (defaultValue instanceof Map) {
                                    Map<String, Object> defaultValueMap = (Map<String, Object>) defaultValue;
                                    // sourceDim no value
                                    Map<String, Object> dataValueMap = createDataValueMap(resultRowXProcessor, null, null, targetDimNumber, targetDimSet, defaultValueMap);
                                    if (!dataValueMap.isEmpty()) {
                                        updateFlag = true;
                                        resultRowXProcessor.updateValue(dataValueMap);
                                    }
                                } else {
                                    updateFlag = true;
                                    // id: c,[12323]
                                    resultRowXProcessor.updateValue(targetDimNumber, defaultValue);
                                }
                            }
                        } else {
                            // [no sourceDimNumber] ,and have default value
                            if (defaultValue != null) {
                                // Unlike the branch with a source dimension, the flag is set here
                                // even if the resulting map is empty.
                                if (defaultValue instanceof Map) {
                                    Map<String, Object> defaultValueMap = (Map<String, Object>) defaultValue;
                                    // sourceDim no value
                                    Map<String, Object> dataValueMap = createDataValueMap(resultRowXProcessor, null, null, targetDimNumber, targetDimSet, defaultValueMap);
                                    updateFlag = true;
                                    resultRowXProcessor.updateValue(dataValueMap);
                                } else {
                                    updateFlag = true;
                                    // id: c,[12323]
                                    resultRowXProcessor.updateValue(targetDimNumber, defaultValue);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs in finally so the engine's state is released even when a script throws.
            scriptEngine.clear();
        }

        if (updateFlag) {
            // Leaves only the derivation measures non-zero, so the derived row carries just the
            // amount being moved.
            for (String measureNumber : modelMeasureNumberList) {
                // 将非原度量字段设置为0
                if (!derivationMeasureNumberList.contains(measureNumber)) {
                    resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }

            // Derived rows are marked DERIVE and UNUSED, whereas offset rows are marked OFF_DERIVE
            // and USED. The sourceformid field gets a single space because null cannot be
            // assigned.
            RowX resultRowX = resultRowXProcessor.updateValue("id", detailId)
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.DERIVE.getLongCode())
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("createtime", curDate)
                    .updateValue("sourceformid", " ")   /* 切换因不能赋值null,需要用空格标记 */
                    .updateValue("sourcebillid", 0L)
                    .updateValue("execlogid", executionLogId)
                    .updateValue("subexeclogid", ruleExecutionLogId)
                    .updateValue("execparentbillid", summaryId)
                    .updateValue("createstamp", curDate.getTime())
                    .getRowX();
            // The hash is recomputed after the dimensions change, and only when the result meta
            // has a dimhash field.
            int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
            if (index >= 0) {
                resultRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), resultRowX, modelHashDimensionNumberList));
            }
            collector.collect(resultRowX);
        }
        return updateFlag;
    }

    /**
     * Converts the model row afresh, so the offset keeps the original dimensions, not the derived
     * ones. Each derivation measure is negated, e.g. 100 becomes -100, and all other measures
     * become zero. Unlike the derived row, it also sets summaryid.
     */
    private void createOffsetData(PARowXProcessor modelRowXProcessor, Collector collector) {
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);
        long detailId = idCreator.getId();
        Object summaryId = modelRowXProcessor.getValue("id");

        Date curDate = new Date();
        for (String measureNumber : modelMeasureNumberList) {
            if (derivationMeasureNumberList.contains(measureNumber)) {
                // Derivation measures must hold non-null BigDecimal values here, since negate is
                // called directly.
                BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                resultRowXProcessor.updateValue(measureNumber, measureAmount.negate());
            } else {
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }

        RowX offSetRowX = resultRowXProcessor.updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.OFF_DERIVE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                .updateValue("del", -1L)
                .updateValue("createtime", curDate)
                .updateValue("summaryid", summaryId)
                .updateValue("sourceformid", " ")  /* 切换因不能赋值null,需要用空格标记 */
                .updateValue("sourcebillid", 0L)
                .updateValue("execlogid", executionLogId)
                .updateValue("subexeclogid", ruleExecutionLogId)
                .updateValue("execparentbillid", summaryId)
                .updateValue("createstamp", curDate.getTime())
                .getRowX();
        // The hash is computed on the original dimensions, so it matches the source row's
        // dimension combination.
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        if (index >= 0) {
            offSetRowX.set(index,
                AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), offSetRowX, modelHashDimensionNumberList));
        }
        collector.collect(offSetRowX);
    }

    /**
     * Emits the summary row with each derivation measure zeroed and its amount subtracted from
     * every mapped calculated measure. For example, a derivation measure of 100 with a calculated
     * measure of 150 becomes 0 and 50.
     */
    private void updateSummaryData(PARowXProcessor modelRowXProcessor, Collector collector) {
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);
        for (String ordMeasureNumber : derivationMeasureNumberList) {
            // The amount is read before the zero is written, since the subtraction below needs the
            // original value.
            BigDecimal ordMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(ordMeasureNumber);
            resultRowXProcessor.updateValue(ordMeasureNumber, BigDecimal.ZERO);
            Set<String> calMeasureSet = ordCalMeaMappingMap.get(ordMeasureNumber);
            if (calMeasureSet != null) {
                for (String calMeasureNumber : calMeasureSet) {
                    // Null calculated measures are left untouched rather than set to the negated
                    // amount.
                    BigDecimal calMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(calMeasureNumber);
                    if (calMeasureAmount != null) {
                        resultRowXProcessor.updateValue(calMeasureNumber, calMeasureAmount.subtract(ordMeasureAmount));
                    }
                }
            }
        }
        // The id is not changed, so the emitted summary row keeps the model row's id.
        collector.collect(resultRowXProcessor.getRowX());
    }

    /**
     * Builds the script variables, mapping each field name to its value on the row. Missing values
     * are passed as null.
     */
    private Map<String, Object> createScriptFieldValueMap(PARowXProcessor rowXProcessor, Set<String> fieldNameSet) {

        Map<String, Object> paramValueMap = new HashMap<>(fieldNameSet.size());
        for (String fieldName : fieldNameSet) {
            Object fieldValue = rowXProcessor.getValue(fieldName);
            paramValueMap.put(fieldName, fieldValue);
        }
        return paramValueMap;
    }

    /**
     * Has two modes. Without a default map, it copies values from the source dimension's
     * sub-fields into those of the target dimension. With a default map and no source, it copies
     * from the map instead. In both modes the target dimension itself is set to the "id" entry
     * when present.
     */
    private Map<String, Object> createDataValueMap(PARowXProcessor rowXProcessor, String sourceDimNumber, Set<String> sourceDimFieldSet, String targetDimNumber, Set<String> targetDimFieldSet, Map<String, Object> defaultValueMap) {
        Map<String, Object> dataValueMap = new HashMap<>(8);
        if (defaultValueMap == null) {
            // 构建 {id: 1000},
            // 设置targetDim的值从sourceDim中获取
            List<String> actSourceDimFieldList = sourceDimFieldSet.stream()
                .map(field -> sourceDimNumber + "." + field).collect(Collectors.toList());
            // Keys come back prefixed, e.g. "a.number", and are stripped to "number" below so they
            // can be matched against target field names.
            Map<String, Object> actSourceDimValueMap = rowXProcessor.getValue(actSourceDimFieldList);
            Map<String, Object> dimValueMap = new HashMap<>(actSourceDimValueMap.size());
            for (Map.Entry<String, Object> entry : actSourceDimValueMap.entrySet()) {
                String dimKey = entry.getKey().replaceFirst(sourceDimNumber + ".", "");
                Object dimValue = entry.getValue();
                dimValueMap.put(dimKey, dimValue);
            }

            for (String targetDimField : targetDimFieldSet) {
                String key = targetDimNumber + "." + targetDimField;
                // Target fields with no counterpart in the source still get an entry, with a null
                // value.
                Object value = dimValueMap.get(targetDimField);
                dataValueMap.put(key, value);
            }
            // Sets the target dimension's own value only when the source provides an id, which
            // links the target to that record.
            Object id = dimValueMap.get("id");
            if (id != null) {
                dataValueMap.put(targetDimNumber, id);
            }
            return dataValueMap;
        } else if (sourceDimNumber == null || sourceDimFieldSet == null) {
            for (String targetDimField : targetDimFieldSet) {
                String key = targetDimNumber + "." + targetDimField;
                Object value = defaultValueMap.get(targetDimField);
                dataValueMap.put(key, value);
            }
            Object id = defaultValueMap.get("id");
            if (id != null) {
                dataValueMap.put(targetDimNumber, id);
            }
        }
        return dataValueMap;
    }

    /**
     * These seven fields are appended to the model fields, and all three output rows are written
     * against the extended meta.
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        Field execLogIdField = new Field("execlogid", DataType.LongType);
        Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
        Field execParentBillId = new Field("execparentbillid", DataType.LongType);
        Field createStamp = new Field("createstamp", DataType.LongType);
        return modelRowMetaBuilder.addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField, subExecLogIdField, execParentBillId, createStamp);
    }
}
