/*
 * Reads tuning limits from JVM system properties via Integer.getInteger, which falls back to the
 * default when a property is unset or not a valid integer.
 */
package kd.fi.pa.helper;

/**
 * 自定义参数：取JVM参数，未设置时取默认值
 */
public final class PACustomParamHelper {

    private PACustomParamHelper() {
    }

    /**
     * 一个取数输入最多包含的组织数
     */
    public static int getMaxOrgInputCount() {
        return Integer.getInteger("fi.pa.maxOrgInputCount", 100);
    }

    /**
     * 汇总时按dimhash打标的明细数上限，超过时走全量汇总
     */
    public static int getTagSummaryDetailCountLimit() {
        return Integer.getInteger("fi.pa.tagSummaryDetailCountLimit", 20000);
    }
}
