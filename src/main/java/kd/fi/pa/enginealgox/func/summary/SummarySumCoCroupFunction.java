/*
 * Co-groups existing summary rows with detail rows for one key and emits every detail relinked to
 * a summary plus one summed summary row. getSummaryRowXProcessor accepts at most one existing
 * summary; summaryDetailRow builds the summary from the first detail through copyDetailToSummary,
 * then adds each detail's ordinary measures and mapped calculated measures into it while emitting
 * each detail with summaryid set. The summary keeps the existing id and is flagged for update, or
 * takes a fresh id and is flagged as new; output rows use the detail meta plus a dbstatus field.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.utils.NumberUtils;

public class SummarySumCoCroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 6283742734407266652L;
    private final PARowMetaBuilder modelRowMetaBuilder;
    private final PARowMetaBuilder modelDetailRowMetaBuilder;
    /**
     * Detail meta extended with dbstatus; it shapes both the emitted details and the summary row.
     */
    private final PARowMetaBuilder resultRowMetaBuilder;
    private final PAIdCreator idCreator;
    private final List<String> ordinaryMeasureNumberList;
    private final List<String> calMeaNumberList;
    private final Map<String, String> calMeaMappingMap;

    public SummarySumCoCroupFunction(RowMeta modelRowMeta, RowMeta modelDetailRowMeta,
                                     List<String> ordinaryMeasureNumberList, List<String> calMeaNumberList, Map<String, String> calMeaMappingMap) {
        this.ordinaryMeasureNumberList = ordinaryMeasureNumberList;
        this.calMeaNumberList = calMeaNumberList;
        this.calMeaMappingMap = calMeaMappingMap;
        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);
        this.modelDetailRowMetaBuilder = new PARowMetaBuilder(modelDetailRowMeta);
        // Must run after modelDetailRowMetaBuilder is assigned, because the result meta is built
        // from it.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        idCreator = new PAIdCreator();
    }

    @Override
    public void coGroup(Iterable<RowX> sumIterable, Iterable<RowX> detailIterable, Collector collector) {
        PARowXProcessor originSummaryRowXProcessor = getSummaryRowXProcessor(sumIterable);
        PARowXProcessor resultSummaryRowXProcessor = summaryDetailRow(detailIterable, originSummaryRowXProcessor, collector);
        // With no detail rows nothing at all is emitted for the key, even when an existing summary
        // arrived on the first side.
        if (resultSummaryRowXProcessor == null) return;
        collector.collect(resultSummaryRowXProcessor.getRowX());
    }

    private PARowXProcessor getSummaryRowXProcessor(Iterable<RowX> sumIterable){
        // 原起点
        List<PARowXProcessor> summaryRowXProcessorList = new ArrayList<>(1);
        for (RowX rowX : sumIterable) {
            summaryRowXProcessorList.add(modelRowMetaBuilder.create(rowX));
        }
        // No existing summary for this key makes copyDetailToSummary create a new one.
        if (summaryRowXProcessorList.isEmpty()) return null;

        if (summaryRowXProcessorList.size() == 1) return summaryRowXProcessorList.get(0);

        // Two or more existing summaries for one key stop the run with their ids joined by commas,
        // e.g. ids 5 and 7 give "5,7".
        throw new KDBizException("duplicate summaray data. pkid is " + summaryRowXProcessorList.stream().map(summaryRowXProcessor -> String.valueOf(summaryRowXProcessor.getValue("id"))).collect(Collectors.joining(",")));
    }

    private PARowXProcessor summaryDetailRow(Iterable<RowX> detailIterable, PARowXProcessor originSummaryRowXProcessor, Collector collector){
        PARowXProcessor resultSummaryRowXProcessor = null;
        Long summaryId = null;
        for (RowX rowX : detailIterable) {
            PARowXProcessor detailRowXProcessor = modelDetailRowMetaBuilder.create(rowX);
            // 首条明细行生成汇总行
            if (resultSummaryRowXProcessor == null) {
                resultSummaryRowXProcessor = copyDetailToSummary(detailRowXProcessor, originSummaryRowXProcessor);
                // Every detail of the group, the first included, is linked to this single id.
                summaryId = (Long) resultSummaryRowXProcessor.getValue("id");
            }
            // 将汇总明细行的普通度量累加至汇总行
            for (String ordMeaNumber : this.ordinaryMeasureNumberList){
                BigDecimal detailMeasureAmount = (BigDecimal) detailRowXProcessor.getValue(ordMeaNumber);
                BigDecimal summaryMeasureAmount = (BigDecimal) resultSummaryRowXProcessor.getValue(ordMeaNumber);
                // Each amount is added to the running total; e.g. an existing summary of 100 with
                // details 30 and 20 ends at 150, while a new summary starts at 0 and ends at 50.
                resultSummaryRowXProcessor.updateValue(ordMeaNumber, NumberUtils.sum(detailMeasureAmount, summaryMeasureAmount));
            }
            // 将汇总明细行的计算度量累加至汇总行
            for (String calcMeaNumber : this.calMeaNumberList){
                String ordMeaNumber = calMeaMappingMap.get(calcMeaNumber);
                if (StringUtils.isEmpty(ordMeaNumber)){
                    continue;
                }
                BigDecimal detailMeasureAmount = (BigDecimal) detailRowXProcessor.getValue(ordMeaNumber);
                // Reads the detail's mapped ordinary measure but accumulates into the calculated
                // measure on the summary; unmapped calculated measures keep their starting value.
                BigDecimal summaryMeasureAmount = (BigDecimal) resultSummaryRowXProcessor.getValue(calcMeaNumber);
                resultSummaryRowXProcessor.updateValue(calcMeaNumber, NumberUtils.sum(detailMeasureAmount, summaryMeasureAmount));
            }

            // Each detail is converted to the result meta that carries dbstatus, then marked used
            // and pointed at the summary.
            PARowXProcessor detailResultRowXProcessor = this.resultRowMetaBuilder.createConversion(detailRowXProcessor);
            RowX resultRowX = detailResultRowXProcessor
                    .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                    .updateValue("summaryid", summaryId).getRowX();
            collector.collect(resultRowX);
        }
        return resultSummaryRowXProcessor;
    }

    /**
     * 将汇总明细行的维度、公共度量及汇总算法度量字段复制到汇总行中
     * @param detailRowXProcessor 汇总明细行
     * @param originSummaryRowXProcessor 原起点
     * @return 汇总行
     */
    private PARowXProcessor copyDetailToSummary(PARowXProcessor detailRowXProcessor, PARowXProcessor originSummaryRowXProcessor){
        // The summary starts as a conversion of the first detail, so its dimensions and other
        // fields come from that detail before id, measures and statuses are overwritten.
        PARowXProcessor summaryRowXProcessor = this.resultRowMetaBuilder.createConversion(detailRowXProcessor);

        if (originSummaryRowXProcessor != null){
            // 将dbstatus和pkValue赋值给汇总行
            summaryRowXProcessor
                    .updateValue("id", originSummaryRowXProcessor.getValue("id"))
                    .updateValue("dbstatus", BusinessAlgoXConstant.UPDATE_FLAG);
            // 汇总计算是以汇总明细行对汇总行的累加进行计算的，所以需要将原起点的值赋值汇总行。
            for (String ordMeaNumber : ordinaryMeasureNumberList){
                // A null existing amount starts at zero so that later sums add onto a number.
                BigDecimal amount = (BigDecimal) originSummaryRowXProcessor.getValue(ordMeaNumber);
                summaryRowXProcessor.updateValue(ordMeaNumber, amount != null ? amount : BigDecimal.ZERO );
            }

            for (String calcMeaNumber : calMeaNumberList){
                BigDecimal amount = (BigDecimal) originSummaryRowXProcessor.getValue(calcMeaNumber);
                summaryRowXProcessor.updateValue(calcMeaNumber, amount != null ? amount : BigDecimal.ZERO );
            }
        } else {
            // 生成主键
            Long summaryId = idCreator.getId();
            // 将dbstatus和id赋值给汇总行
            summaryRowXProcessor
                    .updateValue("id", summaryId)
                    .updateValue("dbstatus", BusinessAlgoXConstant.ADD_FLAG);
            // 其他度量初始值设为0
            for (String ordMeaNumber : ordinaryMeasureNumberList){
                summaryRowXProcessor.updateValue(ordMeaNumber, BigDecimal.ZERO);
            }

            for (String calcMeaNumber : calMeaNumberList){
                summaryRowXProcessor.updateValue(calcMeaNumber, BigDecimal.ZERO);
            }
        }
        // Written in both branches, so an updated summary also gets a new createtime and these
        // status values replace any it had.
        summaryRowXProcessor.updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode())
                .updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode())
                .updateValue("del", -1L)
                .updateValue("offstatus", 0L)
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                .updateValue("situationtype", PASituationTypeEnum.ACTUAL.getLongCode())
                .updateValue("createtime", new Date());
        return summaryRowXProcessor;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }

    private PARowMetaBuilder initResultRowMetaBuilder() {
        Field dbStatusField = new Field("dbstatus", DataType.LongType);
        // 生成结果rowmeta，在明细rowmeta基础上附加dbstatus字段
        return this.modelDetailRowMetaBuilder.addFields(dbStatusField);
    }
}
