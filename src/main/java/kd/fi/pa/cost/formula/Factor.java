package kd.fi.pa.cost.formula;

import java.math.BigDecimal;

import kd.fi.pa.cost.data.CvprofitQueryParam;

/**
 * description: 本量利取数因子, 按查询参数计算取值
 */
public interface Factor {

    /**
     * calc:按查询参数的分析模型、组织集合、期间和维度成员取数. <br/>
     *
     * @param param 查询参数
     * @return 取数结果, 无数据时为0
     */
    BigDecimal calc(CvprofitQueryParam param);
}
