/*
 * Holds a loaded cost-volume-profit scheme and turns it into figures for a query. Each tree entry
 * that has an attribute contributes either its fixed value or the result of a formula built from
 * its evaluation tag, and contributions are summed per attribute. Unit cost, unit expense and unit
 * price are then derived by dividing by the summed sales volume. valid tells the caller which
 * query inputs the scheme's data source type requires. builSnapshoot packs the query, a serialized
 * copy of the scheme record and a result string into one JSON text.
 */
package kd.fi.pa.cost.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.cost.CvprofitDataSourceTypeEnum;
import kd.fi.pa.cost.formula.Factor;
import kd.fi.pa.cost.formula.Formula;
import kd.fi.pa.utils.PAUtil;

/**
 * description: 本量利方案
 */
public class CvprofitSchema extends DynamicData {
    private static final long serialVersionUID = -3145143318092287767L;

    public CvprofitSchema(DynamicObject dynamic) {
        super(dynamic);
    }

    public static CvprofitSchema create(Object pkvalue) {
        if (pkvalue == null) {
            throw new KDBizException("schema pkvalue is null");
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkvalue,
                "pa_cvprofitschema");
        return new CvprofitSchema(dynamicObject);
    }

    public Map<String, ?> exec(CvprofitQueryParam param) {
        // Insertion order keeps attributes in the order their first entries appear, followed by
        // the three derived unit values.
        Map<String, BigDecimal> map = new LinkedHashMap<>();

        // 组装公式, 并执行计算出结果
        DynamicObjectCollection collection = dynamic.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            String attribute = entry.getString("attribute");
            if (!StringUtils.isEmpty(attribute)) {
                // The data source type is a header field, so every entry of one scheme takes the
                // same branch.
                String datasourcetype = dynamic.getString("datasourcetype");
                if (CvprofitDataSourceTypeEnum.FIXED.eq(datasourcetype)) {
                    BigDecimal fixedvalue = entry.getBigDecimal("fixedvalue");
                    accumulator(map, attribute, setScale(fixedvalue));
                } else {
                    String evaluation_tag = entry.getString("evaluation_tag");
                    // The entry index is passed with the tag to Formula.create, and the resulting
                    // factor is evaluated against the query parameters.
                    Factor factor = Formula.create(i, evaluation_tag);
                    BigDecimal value = factor.calc(param);
                    accumulator(map, attribute, setScale(value));
                }
            }
        }

        // 计算其他属性的值
        calcAvgValue(map);
        return map;
    }

    private BigDecimal setScale(BigDecimal value) {
        if (value == null) {
            return null;
        }
        // Rounds to two decimals, half up: 10.005 becomes 10.01 and 10.004 becomes 10.00.
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    private void accumulator(Map<String, BigDecimal> map, String attribute, BigDecimal value) {
        // Entries with the same attribute add up, and the first one starts from zero.
        map.put(attribute, map.getOrDefault(attribute, BigDecimal.ZERO).add(value));
    }

    private void calcAvgValue(Map<String, BigDecimal> map) {
        // Sales volume is the shared divisor, so a scheme without a sales_volume attribute yields
        // null unit values.
        BigDecimal divisor = map.get("sales_volume");
        // 单位变动成本、单位变动费用、单位售价
        map.put("unit_variable_cost", safeDivide(map.get("variable_cost"), divisor));
        map.put("unit_variable_expenses", safeDivide(map.get("variable_expenses"), divisor));
        map.put("unit_price", safeDivide(map.get("income"), divisor));
    }

    private BigDecimal safeDivide(BigDecimal dividend, BigDecimal divisor) {
        // Returns null rather than throwing when either operand is missing or the divisor is zero.
        // Example: income 1000.00 over sales_volume 3.00 gives 333.33.
        if (dividend == null || divisor == null || BigDecimal.ZERO.compareTo(divisor) == 0) {
            return null;
        }
        return dividend.divide(divisor, 2, RoundingMode.HALF_UP);
    }

    /**
     * valid:校验查询参数, 返回缺失的参数项. <br/>
     *
     * @param param 查询参数
     * @return 缺失的参数项
     */
    public List<String> valid(CvprofitQueryParam param) {
        String datasourcetype = dynamic.getString("datasourcetype");
        // Model-sourced schemes need a non-empty organization set and a period id; the returned
        // list names whichever is missing and is empty when both are present.
        if (CvprofitDataSourceTypeEnum.MODEL.eq(datasourcetype)) {
            List<String> list = new ArrayList<>();
            if (CollectionUtils.isEmpty(param.getOrgsetId())) {
                list.add("orgset");
            }
            if (PAUtil.idIsNull(param.getPeriodId())) {
                list.add("period");
            }
            return list;
        } else if (CvprofitDataSourceTypeEnum.FIXED.eq(datasourcetype)) {
            return Collections.emptyList();
        } else {
            // Any type other than model or fixed is rejected.
            throw new KDBizException("not support datasource type");
        }
    }

    public String builSnapshoot(CvprofitQueryParam param, String result) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The parameters are stored as a JSON string nested inside the outer JSON, which
        // CvprofitSnapshoot parses back with the same utility.
        map.put("queryParam", SerializationUtils.toJsonString(param));
        String entityId = dynamic.getDataEntityType().getName();
        map.put("schema_entitytype", entityId);
        // The record is serialized against its own entity type, so the snapshot keeps the scheme
        // as it was at calculation time.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        map.put("schema_map", jser.serializeToString(dynamic, null));
        map.put("calcResult", result);
        return SerializationUtils.toJsonString(map);
    }

}
