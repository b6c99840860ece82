/*
 * Indexes an analysis model's dimensions by primary key from its dimension_entry rows, so getDim
 * can return the wrapped dimension for an id; loadFromDynamicObject must run first, and each call
 * clears and replaces what the previous call loaded.
 */
package kd.fi.pa.model.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分析模型（pa_analysismodel）的维度，按维度主键查找
 */
public class PAAnalysisModelModel {

    private final Map<Object, PADimensionModel> dimensions = new HashMap<>(16);

    public void loadFromDynamicObject(DynamicObject analysisModel) {
        dimensions.clear();
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            // If two entries hold the same dimension, the later entry overwrites the earlier one.
            dimensions.put(dimension.getPkValue(), new PADimensionModel(dimension));
        }
    }

    /**
     * 模型中的维度，不在模型中时返回null
     */
    public PADimensionModel getDim(Object dimensionPk) {
        return dimensions.get(dimensionPk);
    }
}
