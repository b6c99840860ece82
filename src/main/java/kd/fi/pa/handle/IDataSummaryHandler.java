/*
 * Declares the entry point that accumulates saved model detail rows into the model summary table.
 * getInstance returns a new PADataSummaryHandler on every call.
 */
package kd.fi.pa.handle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 明细数据累计整合：将模型明细数据汇总到模型汇总表
 */
public interface IDataSummaryHandler {

    static IDataSummaryHandler getInstance() {
        return new PADataSummaryHandler();
    }

    /**
     * 汇总明细数据所在组织、期间的未汇总明细
     *
     * @param details         已保存的模型明细数据
     * @param analysisModelId 分析模型id
     */
    void summary(List<DynamicObject> details, Long analysisModelId);
}
