/*
 * Reshapes each other-table row into the detail-row schema of targetPARowMeta. The derivation mode
 * picks the shape. In mapping-relationship mode, the row's source and target dimension JSON texts
 * are unpacked into a fresh row. In mapping-table mode, the row is converted and then each target
 * dimension value is copied into its mapped column. Any other mode yields null. getResultRowMeta
 * exposes the schema of the returned rows.
 */
package kd.fi.pa.enginealgox.func.derivation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.enginealgox.utils.FieldUtil;

/**
 * 其他表的数据先加工一遍，将其数据统一格式为详情行+目标格式的数据
 */
public class DerivationOtherMapFunction extends MapFunction {

    private static final long serialVersionUID = 7834761270595708366L;

    /**
     * 其他表行rowXBuild
     */
    private final PARowMetaBuilder sourcePARowMetaBuilder;

    /**
     *  详情行rowxbuild
     */
    private final PARowMetaBuilder targetPARowMetaBuilder;

    /**
     * 下游数据带出逻辑
     */
    private final String derivationMode;

    /**
     * 目标字段与主表及分录目标字段的映射关系
     */
    private final LinkedHashMap<String, String> targetFieldToMTargetFieldMap;

    public DerivationOtherMapFunction(RowMeta sourcePARowMeta, RowMeta targetPARowMeta,
                                      String derivationMode, LinkedHashMap<String, String> targetFieldToMTargetFieldMap){
        this.sourcePARowMetaBuilder = new PARowMetaBuilder(sourcePARowMeta);
        this.targetPARowMetaBuilder = new PARowMetaBuilder(targetPARowMeta);
        this.derivationMode = derivationMode;
        this.targetFieldToMTargetFieldMap = targetFieldToMTargetFieldMap;
    }

    public RowX map(RowX rowX) {

        //获取连接后的数据
        PARowXProcessor rowXProcessor = this.sourcePARowMetaBuilder.create(rowX);
        //获取下游数据获取逻辑前置判断
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(this.derivationMode);

        switch (derivationTypeEnum){
            case DERIVATION_MAPPING_RELATIONSHIP:
                //映射关系：按源维度和目标维度加工成详情行
                //获取源和目标维度
                String sourceDimText = (String) rowXProcessor.getValue("source_dimtext");
                String targetDimText = (String) rowXProcessor.getValue("target_dimtext");

                // Each text is parsed as a JSON object into a field-to-value map. Source keys then
                // go through FieldUtil.sourceFormat and target keys through
                // FieldUtil.targetFormat, so the two sets of values are written under separately
                // formatted names.
                Map<String, Object> sourceDimMap = JSON.parseObject(sourceDimText, new TypeReference<Map<String, Object>>(){}, new Feature[0]);
                Map<String, Object> targetDimMap = JSON.parseObject(targetDimText, new TypeReference<Map<String, Object>>(){}, new Feature[0]);
                //将映射的值放入详情行
                PARowXProcessor mappingShipRowXProcessor = this.targetPARowMetaBuilder.createNew();

                // 源维度字段赋值
                sourceDimMap.forEach((field, value) -> {
                    String fieldFormat = FieldUtil.sourceFormat(field);
                    mappingShipRowXProcessor.updateValueSpecial(fieldFormat, value);
                });
                // 目标维度字段赋值
                targetDimMap.forEach((field, value) -> {
                    String fieldFormat = FieldUtil.targetFormat(field);
                    mappingShipRowXProcessor.updateValueSpecial(fieldFormat, value);
                });

                return mappingShipRowXProcessor.getRowX();

            case DERIVATION_MAPPING_TABLE:
                //映射表：按其他表行转换成详情行
                PARowXProcessor tableRowXProcessor = this.targetPARowMetaBuilder.createConversion(rowXProcessor);
                //目标字段映射获取赋值
                Set<Map.Entry<String, String>> entrySet = this.targetFieldToMTargetFieldMap.entrySet();
                for (Map.Entry<String, String> targetFieldToMTargetFieldEntry : entrySet) {
                    String targetField = targetFieldToMTargetFieldEntry.getKey();
                    String mTargetField = targetFieldToMTargetFieldEntry.getValue();
                    //获取目标字段在源表中的值
                    Object mTargetFormatValue = rowXProcessor.getValue(FieldUtil.dimValueFormat(targetField));
                    // A null source value leaves the converted value in place. Entries are applied
                    // in the LinkedHashMap's insertion order, so if two entries format to the same
                    // column, the later non-null value wins.
                    if (mTargetFormatValue!=null){
                        //值为空则忽略
                        tableRowXProcessor.updateValue(FieldUtil.otherValueFormat(mTargetField), mTargetFormatValue);
                    }
                }
                return tableRowXProcessor.getRowX();
            default:
                // Modes other than the two mapping types produce no row.
                return null;

        }


    }

    public RowMeta getResultRowMeta() {
        return this.targetPARowMetaBuilder.getRowMeta();

    }
}
