/*
 * Decides whether an allocation rule (pa_sharerulenew) shares across orgs by scanning its receiver
 * entries for the model's org dimension.
 */
package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.MultiOrgShareEnum;

/**
 * 规则(分摊、派生)
 */
public final class PARuleHelper {

    private PARuleHelper() {
    }

    /**
     * 分摊规则未设跨组织分摊时：接收方指定了组织维度即跨组织分摊
     */
    public static MultiOrgShareEnum computeAllocationMultiOrgShare(Long ruleId, String orgDimNum) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleId, "pa_sharerulenew");
        for (DynamicObject receiver : rule.getDynamicObjectCollection("receiveentryentity")) {
            DynamicObject receiveDim = receiver.getDynamicObject("receivedimension");
            // The first receiver whose dimension number equals orgDimNum returns YES. Receivers
            // without a dimension are skipped, and NO is returned only after all are checked.
            if (receiveDim != null && StringUtils.equals(orgDimNum, receiveDim.getString("number"))) {
                return MultiOrgShareEnum.YES;
            }
        }
        return MultiOrgShareEnum.NO;
    }
}
