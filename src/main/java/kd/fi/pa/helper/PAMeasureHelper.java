/*
 * Looks up a measure's decimal precision within one analysis system, matched by measure number.
 */
package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 度量帮助类
 */
public class PAMeasureHelper {

    private PAMeasureHelper() {
    }

    /**
     * 分析体系内度量的精度（pa_measure.precision）
     */
    public static int getMeasureScale(long analysisSystemId, String measureNumber) {
        DynamicObject measure = QueryServiceHelper.queryOne("pa_measure", "precision", new QFilter[]{
                new QFilter("analysis_system", "=", analysisSystemId), new QFilter("number", "=", measureNumber)});
        // A missing measure raises a localized KDBizException naming the number, instead of
        // returning a default scale.
        if (measure == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析体系中不存在度量 : %s", "PAMeasureHelper_0", "fi-pa-business"), measureNumber));
        }
        return measure.getInt("precision");
    }
}
