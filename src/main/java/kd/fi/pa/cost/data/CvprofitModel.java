/*
 * Wraps a loaded analysis-model record and scans its dimension entries once, at construction. The
 * scan records each dimension's number and name, and notes which dimensions are flagged as
 * organization, period or account. Callers get an instance from create with a primary key, or
 * directly from a record. The derived fields do not change after construction, while the dimension
 * lookup methods rescan the record's entries on every call. The data-table entity code is resolved
 * lazily and cached on first request.
 */
package kd.fi.pa.cost.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;

/**
 * description: 对象为本量利分析状态的分析模型
 */
public class CvprofitModel extends DynamicData {
    private static final long serialVersionUID = -3427836709756664553L;
    /**
     * Maps dimension number to name in entry order; a repeated number keeps its first position but
     * takes the later entry's name.
     */
    private final Map<String, String> dimensionsMap;
    private String entityname;
    /**
     * These stay empty strings, and periodtypeID stays null, when no entry carries the matching
     * necessity code.
     */
    private String orgFieldNumber = "";
    private String periodFieldNumber = "";
    private String periodEntityName = "";
    private Object periodtypeID;
    private String accountFieldNumber = "";

    public CvprofitModel(DynamicObject dynamic) {
        super(dynamic);
        // 扫描维度分录的维度分类字段, 获取组织、期间、核算项目字段
        DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
        dimensionsMap = new LinkedHashMap<>();
        for (DynamicObject dyn : entry) {
            DynamicObject dimension = dyn.getDynamicObject("dimension");
            String number = dimension.getString("number");
            String name = dimension.getString("name");
            dimensionsMap.put(number, name);
            String necessity = dyn.getString("necessity_dim");
            // Each check is independent, so if several entries carry the same necessity code, the
            // last one wins.
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                orgFieldNumber = number;
            }
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                periodFieldNumber = number;
                // The period dimension also supplies the entity code of its dimension source and
                // its group id, exposed through getPeriodEntityName and getPeriodtypeID.
                periodEntityName = dimension.getString("dimensionsource.number");
                periodtypeID = dimension.get("group_id");
            }
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                accountFieldNumber = number;
            }
        }
    }

    public static CvprofitModel create(Object pkvalue) {
        if (pkvalue == null) {
            throw new KDBizException("model pkvalue is null");
        }
        // A null record from the cache is rejected by the superclass constructor with a
        // KDBizException.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkvalue,
                "pa_analysismodel");
        return new CvprofitModel(dynamicObject);
    }

    /**
     * 分析模型数据表的实体编码, 为 "pa_" 加数据表编码
     *
     * @return 数据表实体编码
     */
    public String getEntitynumber() {
        // Computed once and then cached. An empty tablenumber raises a localized error and caches
        // nothing, so the next call checks again. Example: tablenumber "cv01" gives "pa_cv01".
        if (StringUtils.isEmpty(entityname)) {
            String tablenumber = dynamic.getString("tablenumber");
            if (StringUtils.isEmpty(tablenumber)) {
                throw new KDBizException(new ErrorCode("ErrorNotification",
                        ResManager.loadKDString("\u5206\u6790\u6a21\u578b\u6570\u636e\u8868\u4e0d\u5b58\u5728\u6216\u88ab\u5220\u9664\u3002", "CvprofitModel_0",
                                "fi-pa-business", new Object[0])), new Object[0]);
            }
            entityname = "pa_" + tablenumber;
        }
        return entityname;
    }

    /**
     * 组织字段短编码
     *
     * @return 组织字段短编码
     */
    public String getOrgNumber() {
        return orgFieldNumber;
    }

    public String getPeriodNumber() {
        return periodFieldNumber;
    }

    /**
     * 期间字段维度来源的实体编码
     *
     * @return 期间实体编码
     */
    public String getPeriodEntityName() {
        return periodEntityName;
    }

    public String getAccountFieldNumber() {
        return accountFieldNumber;
    }

    /**
     * 期间字段维度的分组ID
     *
     * @return 分析模型的期间类型ID
     */
    public Object getPeriodtypeID() {
        return periodtypeID;
    }

    public Map<String, String> getDimensionsMap() {
        return dimensionsMap;
    }

    public DynamicObject getDimension(Object pkvalue) {
        DynamicObjectCollection collection = dynamic.getDynamicObjectCollection("dimension_entry");
        // Returns the first entry's dimension whose primary key is equal, or null when none
        // matches. The comparison uses Objects.equals, so a key of a different boxed type (Integer
        // against a Long pk) never matches.
        for (DynamicObject dynamicObject : collection) {
            DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
            if (Objects.equals(pkvalue, dimension.getPkValue())) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 根据字段短码获取字段实体
     *
     * @param number 分析模型字段短码
     * @return 分析模型字段实体
     */
    public DynamicObject getDimension(String number) {
        DynamicObjectCollection collection = dynamic.getDynamicObjectCollection("dimension_entry");
        // Matches on the dimension's number; the first match wins, and null is returned when
        // nothing matches.
        for (DynamicObject dynamicObject : collection) {
            DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
            if (Objects.equals(number, dimension.getString("number"))) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * 获取不是组织字段、期间字段的维度id集合
     *
     * @return 普通维度ID集合
     */
    public Set<Object> getOrdinaryDimensionSet() {
        DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
        // Account dimensions and entries with no necessity code are kept; only organization and
        // period entries are dropped, and the set merges repeated primary keys.
        return entry.stream()
                .filter(dyn -> {
                    String necessity = dyn.getString("necessity_dim");
                    return !DimensionNecessityEnum.ORG.getCode().equals(necessity) && !DimensionNecessityEnum.PERIOD.getCode().equals(necessity);
                })
                .map(dynamicObject -> dynamicObject.getDynamicObject("dimension").getPkValue())
                .collect(Collectors.toSet());
    }
}
