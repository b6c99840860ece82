/*
 * Reads tuning values from JVM system properties; Integer.getInteger falls back to the given
 * default when the property is unset or not a parsable int.
 */
package kd.fi.pa.helper;

/**
 * 系统参数：取JVM参数，未设置时取默认值
 */
public final class SystemParamHelper {

    private SystemParamHelper() {
    }

    /**
     * 按模型+组织+期间加锁的组织数上限，超过时按模型加锁
     */
    public static int getModelLockOrgThreshold() {
        return Integer.getInteger("fi.pa.modelLockOrgThreshold", 100);
    }
}
