/*
 * Emits each detail row and, when its dimension hash is set in neither bit set, first emits a new
 * summary row copied from it. The summary gets a fresh id from PAIdCreator, fixed status fields,
 * and each calculated measure set to the value of its mapped ordinary measure. The detail is
 * marked immediate_sum, linked through summaryid and flagged used. Both rows use the detail row
 * meta, which getResultRowMeta returns.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

public class ImmediateSumCalDetailFlatMapFunction extends FlatMapFunction {

    private final BitSet summaryBitSet;
    private final BitSet detailDuplicateBitSet;
    private final PARowMetaBuilder detailRowMetaBuilder;
    private final List<String> calMeaNumberList;
    private final Map<String, String> calMeaMappingMap;
    private final PAIdCreator idCreator;

    public ImmediateSumCalDetailFlatMapFunction(BitSet summaryBitSet, BitSet detailDuplicateBitSet, RowMeta detailRowMeta, List<String> calMeaNumberList, Map<String, String> calMeaMappingMap) {
        this.summaryBitSet = summaryBitSet;
        this.detailDuplicateBitSet = detailDuplicateBitSet;
        this.detailRowMetaBuilder = new PARowMetaBuilder(detailRowMeta);
        this.calMeaNumberList = calMeaNumberList;
        this.calMeaMappingMap = calMeaMappingMap;
        this.idCreator = new PAIdCreator();
    }

    @Override
    public void flatMap(RowX detailRowX, Collector collector) {
        PARowXProcessor detailRowXProcessor = this.detailRowMetaBuilder.create(detailRowX);
        String dimhash = (String) detailRowXProcessor.getValue("dimhash");
        // Both bit sets are looked up with this int form of the hash, so they must be filled using
        // the same dimhashToIntValue mapping.
        int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
        // When the hash's bit is set in either set, no summary is built and the detail is emitted
        // without any field changed.
        if (!this.summaryBitSet.get(dimhashIntValue) && !this.detailDuplicateBitSet.get(dimhashIntValue)) {
            // 生成汇总行
            Long summaryId = this.idCreator.getId();
            // 立即汇总key对应明细更新immediate_sum和summaryid为汇总数据id
            detailRowXProcessor
                    .updateValue("immediate_sum", BusinessAlgoXConstant.IMMEDIATE_SUM_YES)
                    .updateValue("summaryid", summaryId)
                    .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode());
            // 创建汇总行
            PARowXProcessor summaryRowXProcessor = detailRowMetaBuilder.createCopy(detailRowXProcessor.getRowX());
            // Only the summary row gets this createtime; the detail keeps its own.
            Date curDate = new Date();
            summaryRowXProcessor
                    .updateValue("id", summaryId)
                    .updateValue("immediate_sum", BusinessAlgoXConstant.IMMEDIATE_SUM_YES)
                    .updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("offstatus", 0L)
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("situationtype", PASituationTypeEnum.ACTUAL.getLongCode())
                    .updateValue("createtime", curDate);
            // 赋值计算值
            for (String calMeaNumber : this.calMeaNumberList){
                String ordMeaNumber = this.calMeaMappingMap.get(calMeaNumber);
                // A calculated measure with no mapped ordinary measure keeps the value copied from
                // the detail.
                if (StringUtils.isEmpty(ordMeaNumber)){
                    continue;
                }
                summaryRowXProcessor.updateValue(calMeaNumber, summaryRowXProcessor.getValue(ordMeaNumber));
            }
            // The summary row is collected before its detail.
            collector.collect(summaryRowXProcessor.getRowX());
        }
        collector.collect(detailRowXProcessor.getRowX());
    }

    public RowMeta getResultRowMeta() {
        return this.detailRowMetaBuilder.getRowMeta();
    }
}
