/*
 * Captures a pa_dimension row's type and the number of its source entity once, at construction. It
 * also offers a static check that asks ORM row metadata whether an entity's id field is text.
 */
package kd.fi.pa.model.impl;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 分析模型的维度（pa_dimension）
 */
public class PADimensionModel {

    private final DimensionTypeEnum dataType;

    private final DimensionSource source;

    public PADimensionModel(DynamicObject dimension) {
        this.dataType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        DynamicObject sourceObject = dimension.getDynamicObject("dimensionsource");
        // Only the source entity's number is kept; a dimension without dimensionsource has a null
        // source.
        this.source = sourceObject == null ? null : new DimensionSource(sourceObject.getString("number"));
    }

    public DimensionTypeEnum getDataType() {
        return dataType;
    }

    /**
     * 维度值来源实体，没有来源时为null
     */
    public DimensionSource getSource() {
        return source;
    }

    /**
     * 基础资料实体的主键是否为文本；实体编码为空时按long主键处理
     */
    public static boolean isStringPrimaryKeyType(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return false;
        }
        // Row metadata is built for the single field id, and its data type is compared with
        // StringType; any other type, such as a long key, gives false.
        return ORM.create().createRowMeta(entityNumber, "id").getField("id").getDataType() == DataType.StringType;
    }

    /**
     * 维度来源实体
     */
    public static class DimensionSource {

        private final String number;

        DimensionSource(String number) {
            this.number = number;
        }

        /**
         * 来源实体编码
         */
        public String getNumber() {
            return number;
        }
    }
}
