/*
 * Builds analysis model entity numbers from a table number; each method only delegates to
 * PACommonConstans, so both always return the same result.
 */
package kd.fi.pa.utils;

import kd.fi.pa.common.constant.PACommonConstans;

/**
 * 分析模型实体编码，与PACommonConstans同名同值
 */
public class AnalysisModelUtil {

    private AnalysisModelUtil() {
    }

    public static String buildEntityNumber(String tableNumber) {
        return PACommonConstans.buildEntityName(tableNumber);
    }

    public static String buildDetailEntityNumber(String tableNumber) {
        return PACommonConstans.buildDetailEntityName(tableNumber);
    }
}
