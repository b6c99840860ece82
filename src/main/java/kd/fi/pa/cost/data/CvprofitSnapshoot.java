/*
 * Wraps a stored snapshot record whose tag field holds the JSON built by a scheme's builSnapshoot.
 * That JSON is parsed once, on first access, and cached. The query parameters, scheme copy and
 * result are all read from the cached map. builSnapshoot rebuilds the JSON for new parameters and
 * a new result while reusing the stored scheme copy. updateSnapshoot replaces only the result.
 * Both return text for the caller to save.
 */
package kd.fi.pa.cost.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.utils.PAUtil;

/**
 * description: 本量利分析快照
 */
public class CvprofitSnapshoot extends DynamicData {
    public static final String F_SNAPSHOOTINFO = "snapshootinfo";
    /**
     * Field holding the snapshot JSON text.
     */
    public static final String F_SNAPSHOOTINFO_TAG = F_SNAPSHOOTINFO + "_tag";
    private static final long serialVersionUID = 465911179436168932L;
    private Map<String, Object> map;
    private CvprofitQueryParam queryParam;

    public CvprofitSnapshoot(DynamicObject dynamic) {
        super(dynamic);
    }

    public static CvprofitSnapshoot create(Object pkvalue) {
        if (pkvalue == null) {
            throw new KDBizException("Snapshoot pkvalue is null");
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkvalue,
                "pa_cvprofitsnapshoot");
        return new CvprofitSnapshoot(dynamicObject);
    }

    public static CvprofitSnapshoot create(DynamicObject dynamicObject) {
        return new CvprofitSnapshoot(dynamicObject);
    }

    /**
     * builSnapshoot:构建快照. <br/>
     *
     * @param param 查询参数
     * @param result 计算结果
     * @return 快照信息
     */
    public String builSnapshoot(CvprofitQueryParam param, String result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("queryParam", SerializationUtils.toJsonString(param));
        // The scheme entries come from the existing snapshot, not the current scheme, so a
        // recalculation keeps the scheme copy the snapshot was first built with.
        Map<String, Object> objectMap = getMap();
        map.put("schema_entitytype", objectMap.get("schema_entitytype"));
        map.put("schema_map", objectMap.get("schema_map"));
        map.put("calcResult", result);
        return SerializationUtils.toJsonString(map);
    }

    /**
     * updateSnapshoot:更新快照的计算结果. <br/>
     *
     * @param result 计算结果
     * @return 快照信息
     */
    public String updateSnapshoot(String result) {
        Map<String, Object> objectMap = getMap();
        // Changes the cached map in place, so later getResult calls on this instance return the
        // new result even before it is saved.
        objectMap.put("calcResult", result);
        return SerializationUtils.toJsonString(objectMap);
    }

    private Map<String, Object> getMap() {
        if (map == null) {
            String value = dynamic.getString(F_SNAPSHOOTINFO_TAG);
            // A missing or empty tag raises a localized error and leaves the cache unset.
            if (!StringUtils.isNotEmpty(value)) {
                throw new KDBizException(ResManager.loadKDString("\u5feb\u7167\u4fe1\u606f\u7f3a\u5931\u3002",
                        "CvprofitSnapshoot_0", "fi-pa-business", new Object[0]));
            }
            map = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
        }
        return map;
    }

    public CvprofitQueryParam getCvprofitQueryParam() {
        if (queryParam == null) {
            // The parameters were stored as a nested JSON string, so they are parsed a second time
            // into the typed object, which is then cached.
            String queryParamJson = PAUtil.cast(getMap().get("queryParam"));
            queryParam = SerializationUtils.fromJsonString(queryParamJson, CvprofitQueryParam.class);
        }
        return queryParam;
    }

    public String getSchemaInfo() {
        return (String) getMap().get("schema_map");
    }

    public String getResult() {
        return (String) getMap().get("calcResult");
    }

    public String getCreateOrg() {
        // Reads the organization id as a long and returns it as decimal text.
        return String.valueOf(dynamic.getLong("schemaorg_id"));
    }
}
