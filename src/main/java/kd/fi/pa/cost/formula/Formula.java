/*
 * Parses a report item's evaluation tag into a measure and a filter map. On each calc, it sums
 * that measure over model summary rows selected by org set, period, an optional dimension member
 * and every filter entry. create validates the JSON once. calc loads the model and queries again
 * on every call.
 */
package kd.fi.pa.cost.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.cost.data.CvprofitModel;
import kd.fi.pa.cost.data.CvprofitQueryParam;

/**
 * description: 报表项目的取数公式. evaluation_tag 为 JSON:
 * {"measure": 度量编码, "filter": {维度编码: 成员值或成员值数组, ...}},
 * 取分析模型汇总表中该度量在查询参数的组织集合、期间和维度成员下, 满足 filter 的合计数
 */
public class Formula implements Factor {
    private final String measure;
    private final Map<String, Object> filter;

    private Formula(String measure, Map<String, Object> filter) {
        this.measure = measure;
        this.filter = filter;
    }

    /**
     * create:解析分录行的取数公式. <br/>
     *
     * @param entryIndex 分录行号, 从0开始
     * @param evaluationTag 取数公式JSON
     * @return 取数因子
     */
    public static Factor create(int entryIndex, String evaluationTag) {
        // An empty tag and a blank measure raise the same error, which names the 1-based row; for
        // example, entryIndex 0 reports row 1.
        JSONObject tag = StringUtils.isEmpty(evaluationTag) ? null : JSON.parseObject(evaluationTag);
        if (tag == null || StringUtils.isEmpty(tag.getString("measure"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行报表项目的取数公式为空。",
                    "Formula_0", "fi-pa-business", new Object[0]), entryIndex + 1));
        }
        JSONObject filter = tag.getJSONObject("filter");
        // A missing filter becomes an empty object, so calc adds no extra conditions for it.
        return new Formula(tag.getString("measure"), filter == null ? new JSONObject() : filter);
    }

    @Override
    public BigDecimal calc(CvprofitQueryParam param) {
        CvprofitModel model = CvprofitModel.create(param.getModelId());
        List<QFilter> filters = new ArrayList<>();
        // The org and period column names come from the model rather than being fixed, so one
        // formula works across models.
        filters.add(new QFilter(model.getOrgNumber(), "in", param.getOrgsetId()));
        filters.add(new QFilter(model.getPeriodNumber(), "=", param.getPeriodId()));
        // 维度成员: dimensionmember_tag 为成员在模型数据表中的存储值(基础资料为id, 枚举为枚举值)
        if (param.getDimensionId() != null && StringUtils.isNotEmpty(param.getDimensionmember_tag())) {
            DynamicObject dimension = model.getDimension(param.getDimensionId());
            filters.add(new QFilter(dimension.getString("number"), "=", param.getDimensionmember_tag()));
        }
        for (Map.Entry<String, Object> entry : filter.entrySet()) {
            Object value = entry.getValue();
            // A single value is wrapped in a one-element list so that every filter uses "in". For
            // example, {"channel":"A"} becomes channel in ["A"], while {"channel":["A","B"]} is
            // used as given.
            filters.add(new QFilter(entry.getKey(), "in", value instanceof List ? value : List.of(value)));
        }
        // Rows with a null measure are skipped, and a query that returns no rows yields zero.
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(model.getEntitynumber(), measure,
                filters.toArray(new QFilter[0]))) {
            BigDecimal value = row.getBigDecimal(measure);
            if (value != null) {
                sum = sum.add(value);
            }
        }
        return sum;
    }
}
