/*
 * Turns an analysis model and its dimension settings into ORM pieces: row metadata, field lists,
 * stored dimension values and query filters. getModelFieldList sets the summary column order
 * (fixed base fields, then dimension numbers, then measure numbers), getModelDetailFieldList
 * appends the detail-only fields, and the getModel*RowMeta methods pass those lists to
 * ORM.create().createRowMeta for the entity built from the model's "tablenumber". getDimValue,
 * getDimDataType and getDimQFilter each branch on the DimensionTypeEnum parsed from the same type
 * string, so a new dimension type needs a case in each of them or their default branch throws
 * PABusinessException. parallelQFilters splits filters by id modulo so that more of them can run
 * in parallel.
 */
package kd.fi.pa.enginealgox.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.AnalysisModelUtil;

/**
 * @Description 通用
 * 类名称	ModelUtil
 */
public class ModelUtil {

    private static final Log logger = LogFactory.getLog(ModelUtil.class);

    /**
     * Private constructor keeps the class from being instantiated; every member is static.
     */
    private ModelUtil() {
    }

    /**
     * Matches the field against the entity's metadata property names with a case-sensitive equals;
     * fieldNumber must not be null because equals is called on it.
     */
    public static boolean isExistField(String entityNumber, String fieldNumber) {
        return MetadataServiceHelper.getDataEntityType(entityNumber).getProperties().stream().anyMatch(iDataEntityProperty -> fieldNumber.equals(iDataEntityProperty.getName()));
    }

    /**
     * Builds a one-field RowMeta for the entity and reads that field's type, so fieldNumber must
     * be a field the ORM can resolve on entityNumber.
     */
    public static DataType getDataType(String entityNumber, String fieldNumber) {
        RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, fieldNumber);
        Field field = rowMeta.getField(fieldNumber);
        return field.getDataType();
    }

    /**
     * 兼容方法：填充维度字段值，实为维度值
     *
     * @param type 维度类型
     * @param text 被解析的值
     */
    public static String getDimValue(String type, String text) {
        // Passes null for both fallbacks, so a blank text always returns null here.
        return getDimValue(type, text, null, null);
    }

    /**
     * 填充维度字段值，实为维度值
     *
     * @param type     维度类型
     * @param text     被解析的值
     * @param idStr    DB：维度值
     * @param valueStr 枚举：维度值
     */
    public static String getDimValue(String type, String text, String idStr, String valueStr) {
        // A non-blank text is parsed according to the dimension type; a blank text falls back to
        // valueStr for OTHER and to idStr for every other type.
        String value = null;
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(type);
        if (StringUtils.isNotBlank(text)) {
            switch (dimType) {
                case DATABASE:
                case ASSISTANTDATA:
                case DENUMS:
                    // DB, assistant-data and enum dimensions store a JSON object whose keys are
                    // the values, e.g. {"101":"A","102":"B"} gives "101,102" in the map's
                    // iteration order.
                    Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
                    });
                    value = String.join(",", map.keySet());
                    break;
                case OTHER:
                    // Other dimensions hold one value per line, e.g. "a\nb" becomes "a,b".
                    value = text.replace('\n', ',');
                    break;
                case PERIOD:
                case DATE:
                case NOTHING:
                    // Period, date and empty dimensions return null even when text is present.
                    break;
                default:
                    throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
            }
        } else {
            if (dimType == DimensionTypeEnum.OTHER) {
                value = valueStr;
            } else {
                value = idStr;
            }
        }
        return value;
    }

    /**
     * Maps the dimension type to the column data type; entityNumber is used only for DATABASE,
     * whose type is read from the entity's "id" field so that string and long keys are both
     * handled.
     */
    public static DataType getDimDataType(String type, String entityNumber) {
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(type);
        switch (dimType) {
            case DATABASE:
                return ModelUtil.getDataType(entityNumber, "id");
            case ASSISTANTDATA:
            case PERIOD:
                return DataType.LongType;
            case DENUMS:
            case OTHER:
                return DataType.StringType;
            case DATE:
                return DataType.DateType;
            case NOTHING:
                return DataType.NullType;
            default:
                throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
        }
    }

    /**
     * The outer switch picks the condition and the inner switch picks the dimension type. ALL, and
     * PERIOD, DATE or NOTHING under any condition, return null, so the result must be null-checked
     * before it is combined with other filters.
     */
    public static QFilter getDimQFilter(String type, String number, String baseEntityId, String condition, String value) {
        QFilter qFilter = null;
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(type);
        FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(condition);
        switch (conditionEnum) {
            case IN:
            case NOT_IN:
                switch (dimType) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        // 判断模型主键类型
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                        // Db过滤
                        List<Object> idList = Stream.of(value.split(",")).map(idStr -> isString ? idStr : Long.valueOf(idStr)).collect(Collectors.toList());
                        // The comma list is split without trimming; for long keys, "1,2,3" becomes
                        // [1L, 2L, 3L], and a non-numeric part makes Long.valueOf throw
                        // NumberFormatException.
                        qFilter = new QFilter(number, conditionEnum.getValue(), idList);
                        break;
                    case PERIOD:
                        break;
                    case DENUMS:
                    case OTHER:
                        // 枚举、其他维度，动态过滤（所见即所得，不区分主键类型）
                        String[] values = value.split(",");
                        // Values are kept as strings exactly as split, so "a, b" filters on "a"
                        // and " b".
                        qFilter = new QFilter(number, conditionEnum.getValue(), values);
                        break;
                    case DATE:
                        break;
                    case NOTHING:
                        break;
                    default:
                        throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
                }
                break;
            case IS_NULL:
                switch (dimType) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                        // For string keys, an empty value can be "", a single space or SQL null,
                        // so all three are ORed; numeric keys treat 0 as empty, matching
                        // dimValueIsEmpty.
                        qFilter = isString ? new QFilter(number, "=", "").or(number, "=", " ").or(number, "is null", null) : new QFilter(number, "=", 0);
                        break;
                    case PERIOD:
                        break;
                    case DENUMS:
                    case OTHER:
                        qFilter = new QFilter(number, "=", "").or(number, "=", " ").or(number, "is null", null);
                        break;
                    case DATE:
                        break;
                    case NOTHING:
                        break;
                    default:
                        throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
                }
                break;
            case IS_NOTNULL:
                switch (dimType) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                        // The negation of the IS_NULL filter: each of the three empty forms is
                        // excluded with AND.
                        qFilter = isString ? new QFilter(number, "!=", "").and(number, "!=", " ").and(number, "is not null", null) : new QFilter(number, "!=", 0);
                        break;
                    case PERIOD:
                        break;
                    case DENUMS:
                    case OTHER:
                        qFilter = new QFilter(number, "!=", "").and(number, "!=", " ").and(number, "is not null", null);
                        break;
                    case DATE:
                        break;
                    case NOTHING:
                        break;
                    default:
                        throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
                }
                break;
            // No restriction is built, so null is returned.
            case ALL:
                break;
            default:
                throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "filterCondition error");
        }
        return qFilter;
    }

    /**
     * @param fieldValue
     * @Description 维度值判空
     * @Return boolean
     */
    public static boolean dimValueIsEmpty(Object fieldValue) {
        // Null, 0L, integer 0, "" and a single space (after toString for OrmLocaleValue) count as
        // empty. Other types such as dates or decimals, and strings like two spaces, count as
        // non-empty.
        if (fieldValue == null) {
            return true;
        }
        try {
            if (fieldValue instanceof Long) { // 标准
                return (Long) fieldValue == 0L;
            } else if (fieldValue instanceof Integer) { // 标准
                return (Integer) fieldValue == 0;
            } else if (fieldValue instanceof OrmLocaleValue || fieldValue instanceof String) { // 期间、枚举、其他
                fieldValue = fieldValue.toString();
                return " ".equals(fieldValue) || "".equals(fieldValue);
            }
        } catch (Exception e) {
            // Any exception during the check is logged and the value is treated as empty.
            logger.error("[FI-PA] ModelUtil type&value is not mate", e);
            return true;
        }
        return false;
    }

    /**
     * @param analysisModel
     * @Description 获取模型的RowMeta
     * @Return RowMeta
     */
    public static RowMeta getModelRowMeta(DynamicObject analysisModel) {
        // Uses the summary entity name and the full model field list; the overload below takes the
        // caller's field list instead.
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = String.join(",", getModelFieldList(analysisModel));
        return ORM.create().createRowMeta(entityNumber, fields);
    }

    public static RowMeta getModelRowMeta(DynamicObject analysisModel, List<String> fieldList) {
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = String.join(",", fieldList);
        return ORM.create().createRowMeta(entityNumber, fields);
    }

    public static RowMeta getModelDetailRowMeta(DynamicObject analysisModel) {
        // Same as getModelRowMeta but on the detail entity, with the detail field list.
        String entityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
        String fields = String.join(",", getModelDetailFieldList(analysisModel));
        return ORM.create().createRowMeta(entityNumber, fields);
    }

    public static RowMeta getModelDetailRowMeta(DynamicObject analysisModel, List<String> fieldList) {
        String entityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
        String fields = String.join(",", fieldList);
        return ORM.create().createRowMeta(entityNumber, fields);
    }

    /**
     * @param analysisModel
     * @Description 获取模型中的字段，包括基础、维度、指标
     * @Return List<String>
     */
    public static List<String> getModelFieldList(DynamicObject analysisModel) {
        // Returns the base fields first, then each dimension number, then each measure number, so
        // the list order is the column order of the RowMeta built from it.
        String tableNumber = analysisModel.getString("tablenumber");
        String detailEntityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        String summaryEntityNumber = AnalysisModelUtil.buildEntityNumber(tableNumber);
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");

        List<String> basicFieldList = new ArrayList<>(8);
        basicFieldList.add("id");
        basicFieldList.add("collectstatus");
        basicFieldList.add("datastatus");
        basicFieldList.add("del");
        basicFieldList.add("offstatus");
        basicFieldList.add("operationstatus");
        basicFieldList.add("situationtype");
        basicFieldList.add("createtime");
        // dimhash is added only when both the detail and the summary entity contain it, so the one
        // base list fits either table.
        if (AnalysisModelHashUtil.isModelContainsDimHash(detailEntityNumber) && AnalysisModelHashUtil.isModelContainsDimHash(summaryEntityNumber)) {
            basicFieldList.add("dimhash");
        }
        // Each entry's "dimension" object supplies its "number", which serves directly as the
        // column name; measures below follow the same pattern.
        List<String> dimensionFieldList = dimensionEntry.stream().map(dy -> {
            DynamicObject dim = dy.getDynamicObject("dimension");
            return dim.getString("number");
        }).collect(Collectors.toList());
        List<String> measureFieldList = measureEntry.stream().map(dy -> {
            DynamicObject measure = dy.getDynamicObject("measure");
            return measure.getString("number");
        }).collect(Collectors.toList());

        // Presized to the exact total so the three lists are copied without growing.
        List<String> fieldList = new ArrayList<>(basicFieldList.size() + dimensionFieldList.size() + measureFieldList.size());
        fieldList.addAll(basicFieldList);
        fieldList.addAll(dimensionFieldList);
        fieldList.addAll(measureFieldList);

        return fieldList;
    }

    /**
     * @param analysisModel
     * @Description 获取明细相关的字段
     * @Return List<String>
     */
    public static List<String> getModelDetailFieldList(DynamicObject analysisModel) {
        // The detail list is the full model list followed by seven detail-only fields, so the same
        // field positions hold in the summary and detail RowMetas.
        List<String> modelFieldList = getModelFieldList(analysisModel);

        List<String> extraFieldList = new ArrayList<>(4);
        extraFieldList.add("summaryid");
        extraFieldList.add("sourceformid");
        extraFieldList.add("sourcebillid");
        extraFieldList.add("execlogid");
        extraFieldList.add("subexeclogid");
        extraFieldList.add("execparentbillid");
        extraFieldList.add("createstamp");
        List<String> fieldList = new ArrayList<>(modelFieldList.size() + extraFieldList.size());
        fieldList.addAll(modelFieldList);
        fieldList.addAll(extraFieldList);

        return fieldList;
    }

    /**
     * @Description 通过id分片提升并行化
     * @Return QFilter[]
     */
    public static QFilter[] parallelQFilters(int parallel, QFilter[] qFilters) {
        // Returns the input unchanged when it is null or empty or when parallel does not exceed
        // the filter count. Otherwise the result always has exactly parallel filters: with 6 and 2
        // filters, each is split into id%3 = 0, 1, 2; with 5 and 2 filters, the first is split
        // into id%4 = 0..3 and the second is kept.
        if (qFilters == null || qFilters.length == 0 || parallel <= qFilters.length) return qFilters;
        List<QFilter> qFilterList = new ArrayList<>(parallel);
        if (parallel % qFilters.length == 0) {
            int factor = (parallel / qFilters.length);
            for (QFilter qFilter : qFilters) {
                for (int i = 0; i < factor; i++) {
                    // "id%%%d" formats to a modulo expression such as "id%3"; "%%" yields a
                    // literal percent sign, and the remainders 0..factor-1 cover every id once.
                    qFilterList.add(new QFilter(String.format("id%%%d", factor), "=", i).and(qFilter));
                }
            }
        } else {
            int factor = (parallel - qFilters.length + 1);
            // 多出的并行度全部用于按id分片第一个过滤条件，其余条件保持不变
            for (int i = 0; i < factor; i++) {
                qFilterList.add(new QFilter(String.format("id%%%d", factor), "=", i).and(qFilters[0]));
            }
            for (int i = 1; i < qFilters.length; i++) {
                qFilterList.add(qFilters[i]);
            }
        }
        return qFilterList.toArray(new QFilter[]{});
    }

}
