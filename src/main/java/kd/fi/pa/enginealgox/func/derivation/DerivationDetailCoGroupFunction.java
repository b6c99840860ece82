/*
 * Builds derived rows for an analysis model by co-grouping detail model rows with matching rows
 * from another table. coGroup first picks one other-table row for the group: the row with the
 * smallest entry sequence, or else the first row, or else an empty row. It then calls
 * createDerivationData for every model row, and only when that call maps at least one target field
 * does it go on to createOffsetData and updateSummaryData. So each model row yields either nothing
 * or three rows: a derived row carrying the mapped values, an offset row reversing its derivation
 * measures, and a copy of the model row with those measures moved out. All three use the result
 * RowMeta built once in the constructor and draw new ids from one PAIdCreator.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.util.StringUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * @Description:
 * 1、一份完整的取数数据=一份模型数据(检查面上的详情数据）+ 一份其他表数据。
 * 2、从一份完整的取数数据中，创建出新的下游数据、冲销数据，并更新汇总数据
 */
public class DerivationDetailCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = -314140845296044125L;

    /** 模型数据RowX建造者*/
    private final PARowMetaBuilder modelRowMetaBuilder;

    /** 其他表数据RowX建造者 */
    private final PARowMetaBuilder otherRowMetaBuilder;

    /**
     * 期望的RowX建造者
     */
    private final PARowMetaBuilder resultRowMetaBuilder;

    /**
     * Id生成器
     */
    private final PAIdCreator idCreator;

    /**
     * 本次取数的执行记录ID
     */
    private final Long executionLogId;

    /**
     * 本次规则的执行记录ID
     */
    private final Long ruleExecutionLogId;

    /**
     * 分析模型hash字段
     */
    private final List<String> modelHashDimensionNumberList;

    /**
     * 分析模型原始度量字段 （跟下面的字段有区别，要注意）
     */
    private final List<String> modelMeasureNumberList;

    /**
     * 分析模型度量字段 （跟上面的字段有区别，要注意）
     */
    private final List<String> derivationMeasureNumberList;

    /**
     * 目标字段映射缓存map
     */
    private final Map<String, String> targetFieldMap;

    /**
     * 目标字段与默认值的map
     */
    private final Map<String, Object> targetFieldDVMap;

    /**
     * 模型实体主实体元数据
     */
    private final MainEntityType modelMainEntity;

    /**
     * 其他表分录序号字段
     */
    private final String otherEntrySeqField;

    /**
     * 下游数据带出方式
     */
    private final String derivationMode;

    /**
     * 原始度量与计算度量的映射
     */
    private final Map<String, Set<String>> ordCalMeaMappingMap;

    public DerivationDetailCoGroupFunction(RowMeta modelRowMeta, RowMeta otherRowMeta,
                                           Long executionLogId, Long ruleExecutionLogId,List<String> modelHashDimensionNumberList,
                                           List<String> modelMeasureNumberList,
                                           List<String> derivationMeasureNumberList,
                                           Map<String, String> targetFieldMap,
                                           Map<String, Object> targetFieldDVMap,
                                           String detailModelNumber, String otherEntrySeqField, String derivationMode, Map<String, Set<String>> ordCalMeaMappingMap){
        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.modelHashDimensionNumberList = modelHashDimensionNumberList;
        this.modelMeasureNumberList = modelMeasureNumberList;
        this.derivationMeasureNumberList = derivationMeasureNumberList;
        this.targetFieldMap = targetFieldMap;
        this.targetFieldDVMap = targetFieldDVMap;
        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);
        this.otherRowMetaBuilder = new PARowMetaBuilder(otherRowMeta);
        // Must stay after the modelRowMetaBuilder assignment above, because
        // initResultRowMetaBuilder adds its fields onto that builder.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();
        // Resolved once from detailModelNumber so that isBaseField can check target field types
        // for every row without looking the entity up again.
        this.modelMainEntity = EntityMetadataCache.getDataEntityType(detailModelNumber);
        this.otherEntrySeqField = otherEntrySeqField;
        this.derivationMode = derivationMode;
        this.ordCalMeaMappingMap = ordCalMeaMappingMap;

    }


    public void coGroup(Iterable<RowX> modelIterable, Iterable<RowX> otherIterable, Collector collector) {

        RowX otherRowX = null;

        // The sequence field name is the text after the first space in otherEntrySeqField, or the
        // whole string when there is no space, since indexOf then returns -1. A null sequence
        // counts as 0, and a value that is not an int text throws NumberFormatException. Ties keep
        // the earliest row because the comparison is strict; for example, sequences 3, null, 0
        // select the second row.
        if (StringUtils.isNotEmpty(otherEntrySeqField)) {
            int minSeq=Integer.MAX_VALUE;
            // 取空格后的字段名，选出序号最小的其他表行
            String field = otherEntrySeqField.substring(otherEntrySeqField.indexOf(' ') + 1);
            for (RowX row : otherIterable) {
                PARowXProcessor otherRowXProcessor = otherRowMetaBuilder.create(row);
                Object seq = otherRowXProcessor.getValue(field);
                int realSeq = seq == null ? 0 : Integer.parseInt(String.valueOf(seq));
                if (realSeq < minSeq) {
                    minSeq = realSeq;
                    otherRowX = row;
                }
            }
        }else {
            //未指定序号字段，则只取第一行
            int count = 0;
            // Walks the whole iterable but keeps only the first row; any later rows are ignored.
            for (RowX row : otherIterable) {
                if (count<1) {
                    otherRowX = row;
                }
                count++;
            }
        }


        // An empty other-table side still gets a blank row, so its model rows are processed and
        // can still fall back to the defaults in targetFieldDVMap.
        if (otherRowX == null) {
            otherRowX = otherRowMetaBuilder.createNew().getRowX();
        }
        for (RowX modelRowX : modelIterable) {
            //创建对当前详情行生成新的下游检查面上的数据
           boolean updateFlag =  createDerivationData(modelRowX,otherRowX,collector);
            //如果其他表上条件匹配成功，则执行下述操作
            if (updateFlag){
                //生成对当前详情行的冲销行
                createOffsetData(modelRowX,collector);
                //更新汇总数据行，下游度量清零并修正计算度量
                updateSummaryData(modelRowX,collector);
            }
        }
    }

    /**
     * Schema of every row this function collects: the model row's fields plus the seven columns
     * appended in initResultRowMetaBuilder.
     */
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    //生成下游数据，返回是否有映射值，如果为false，则不生成下游数据
    private boolean createDerivationData(RowX modelRowX, RowX otherRowX, Collector collector) {
        // 模型数据RowX建造者
        PARowXProcessor modelRowXProcessor = modelRowMetaBuilder.create(modelRowX);
        // 其他表数据RowX建造者
        PARowXProcessor otherRowXProcessor = otherRowMetaBuilder.create(otherRowX);
        // 生成目标的数据Result
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);

        // 生成明细id
        long detailId = idCreator.getId();
        // 级联子表从父表获取汇总id
        Object summaryId = modelRowXProcessor.getValue("id");
        // 当前日期
        Date curDate = new Date();
        //用来标记，下游数据没有值，则不更新，新增
        boolean updateFlag=false;
        // 非下游度量清0
        for (String measureNumber : modelMeasureNumberList) {
            // Only measures missing from derivationMeasureNumberList are zeroed, so the derived
            // row keeps the model row's derivation measures. For example, with model measures
            // amount and qty and a derivation list of [amount], amount keeps its model value and
            // qty becomes 0.
            if (!derivationMeasureNumberList.contains(measureNumber)){
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }
        // 遍历目标字段与源字段的对应关系，这里不区分主附子表
        for (Map.Entry<String, String> entry : targetFieldMap.entrySet()) {
            String modelField = entry.getKey();
            String otherField = entry.getValue();
            // Lookup order for each target is the formatted other-field name, then the raw name,
            // then the default in targetFieldDVMap keyed by the other field; the first non-null
            // value wins. The raw-name read is skipped for basedata targets unless the mode is
            // mapping relationship.
            Object otherValue = otherRowXProcessor.getValueSpecial(FieldUtil.valueFormat(otherField));
            if (otherValue == null) {
                if (DerivationTypeEnum.DERIVATION_MAPPING_RELATIONSHIP.getType().equals(this.derivationMode)) {
                    // 说明这次的值是需要从其他表选择维度加载出来的
                    otherValue = otherRowXProcessor.getValueSpecial(otherField);

                } else {
                    // 判断这个字段是不是基础资料，根据detailModelNumber获取模型的实体元数据，根据目标字段获取是不是基础资料
                    otherValue = this.isBaseField(modelField) ? null : otherRowXProcessor.getValueSpecial(otherField);
                }

                // The default is used only when both reads returned null.
                if (otherValue==null){
                    //再次从默认值mapping获取，有则使用
                    otherValue=targetFieldDVMap.get(otherField);
                }

            }

            // A value still null after every fallback leaves the converted model value in that
            // field and does not set updateFlag.
            if (otherValue != null) {
                //有值赋值，下游数在才会有值，否则不更新（新增）
                updateFlag=true;
                resultRowXProcessor.updateValue(modelField, otherValue);
            }
        }

        //更新map下游需要有值（至少有一个映射条件匹配上），再更新数据
        if (updateFlag){
            // 主表ID设置
            // 设置为分录类型
            RowX derivationRowX = resultRowXProcessor.updateValue("id", detailId)
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    // 设置为下游拷贝行
                    .updateValue("datastatus", DataStatusEnum.DERIVE.getLongCode())
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    // 标记生成数据
                    .updateValue("del", -1L)
                    .updateValue("createtime", curDate)
                    .updateValue("sourceformid", " ")
                    .updateValue("sourcebillid", 0L)
                    .updateValue("execlogid", this.executionLogId)
                    .updateValue("subexeclogid", this.ruleExecutionLogId)
                    .updateValue("execparentbillid", summaryId)
                    .updateValue("createstamp", curDate.getTime())
                    .getRowX();

            // getFieldIndex with false gives a negative index when the result meta has no dimhash
            // column. When the column exists, the hash is recomputed over
            // modelHashDimensionNumberList, because the mapped values written above may differ
            // from the model row's.
            int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
            if(index >= 0) {

                // 最终的模型数据
                derivationRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), derivationRowX, this.modelHashDimensionNumberList));
            }
            collector.collect(derivationRowX);
        }
        // coGroup uses this flag to decide whether to emit the offset and summary rows for the
        // same model row.
        return updateFlag;
    }

    // 按照源模型的每条明细生成对应的冲销数据，下游度量取相反数，其余度量清零
    private void createOffsetData(RowX modelRowX,Collector collector) {
        // 模型数据RowX建造者
        PARowXProcessor modelRowXProcessor = modelRowMetaBuilder.create(modelRowX);
        // 生成目标的数据Result
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);

        // 生成明细id
        long detailId = idCreator.getId();
        // 级联子表从父表获取汇总id
        Object summaryId = modelRowXProcessor.getValue("id");
        // 当前日期
        Date curDate = new Date();
        // 将下游的度量取反，用作这里的冲销行
        modelMeasureNumberList.forEach(measureNumber -> {
            // Derivation measures are negated and all others zeroed. For example, amount 100 and
            // qty 5 with a derivation list of [amount] give amount -100 and qty 0, which offsets
            // the amount carried by the derived row.
            if(derivationMeasureNumberList.contains(measureNumber)){
                BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                resultRowXProcessor.updateValue(measureNumber, measureAmount.negate());
            }else{
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        });

        // Marked OFF_DERIVE and USED, where the derived row was DERIVE and UNUSED. It also stores
        // the model row id in summaryid as well as execparentbillid, and takes its own new id from
        // idCreator.
        RowX offSetRowX = resultRowXProcessor
                .updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.OFF_DERIVE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                // 标记生成数据
                .updateValue("del", -1L)
                .updateValue("createtime", curDate)
                .updateValue("summaryid",summaryId)
                .updateValue("sourceformid", " ")
                .updateValue("sourcebillid", 0L)
                .updateValue("execlogid", this.executionLogId)
                .updateValue("subexeclogid", this.ruleExecutionLogId)
                .updateValue("execparentbillid", summaryId)
                .updateValue("createstamp", curDate.getTime())
                .getRowX();

        // Recomputed the same way as for the derived row, but here the dimensions are the model
        // row's own.
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        if(index >= 0) {
            offSetRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), offSetRowX, this.modelHashDimensionNumberList));
        }
        collector.collect(offSetRowX);
    }

    /**
     * Emits the converted model row with no new id or status set. Each derivation measure is set
     * to 0, and its old value is subtracted from every calculated measure mapped to it in
     * ordCalMeaMappingMap. For example, an ordinary amount of 100 mapped to a calculated total of
     * 250 gives amount 0 and total 150. Null calculated measures are left as they are, and a
     * derivation measure with no mapping entry is only zeroed.
     */
    private void updateSummaryData(RowX modelRowX, Collector collector) {

        // 模型数据RowX建造者
        PARowXProcessor modelRowXProcessor = modelRowMetaBuilder.create(modelRowX);
        // 生成目标的数据Result
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);
        // 遍历下游度量字段
        this.derivationMeasureNumberList.forEach(ordMeasureNumber ->{
            // 原始度量清零
            BigDecimal ordMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(ordMeasureNumber);
            // The original amount was read just above, before zeroing, so the subtraction below
            // uses the pre-zero value.
            resultRowXProcessor.updateValue(ordMeasureNumber, BigDecimal.ZERO);
            // 对应的计算度量减去原始度量值
            Set<String> calMeasureSet = ordCalMeaMappingMap.get(ordMeasureNumber);
            if(calMeasureSet != null){
                calMeasureSet.forEach(calMeasureNumber ->{
                    BigDecimal calMeasureAmount = (BigDecimal) resultRowXProcessor.getValue(calMeasureNumber);
                    if(calMeasureAmount != null){
                        resultRowXProcessor.updateValue(calMeasureNumber, calMeasureAmount.subtract(ordMeasureAmount));
                    }

                });
            }
        });
        collector.collect(resultRowXProcessor.getRowX());
    }

    /**
     * True only when the model entity gives a BasedataProp for the field; a null property fails
     * the instanceof check and gives false.
     */
    private boolean isBaseField(String field) {
        IDataEntityProperty property = this.modelMainEntity.findProperty(field);
        return property instanceof BasedataProp;
    }


    /**
     * 初始化期望的rowMeta构建器
     * @return 生成的rowMetaBuilder
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {

        // 来源汇总id
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        // 源单id
        Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        // 源单单据标识
        Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        // 执行记录id
        Field execLogIdField = new Field("execlogid", DataType.LongType);
        // (子表)执行记录id
        Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
        // 真正的源单父id
        Field execParentBillId = new Field("execparentbillid", DataType.LongType);

        // 创建时间戳（毫秒）
        Field createStamp = new Field("createstamp", DataType.LongType);

        // Appends the seven bookkeeping columns that the create methods write to the model row's
        // fields. All three kinds of collected row are built from this builder.
        return this.modelRowMetaBuilder
                .addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField, subExecLogIdField, execParentBillId,createStamp);


    }
}
