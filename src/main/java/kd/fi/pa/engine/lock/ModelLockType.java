package kd.fi.pa.engine.lock;

/**
 * 锁类型
 *
 */
public enum ModelLockType {
    /**
     *  模型级别的锁
     */
    MODEL,
    /**
     * 组织-期间粒度的锁
     */
    ORG_PERIOD
}
