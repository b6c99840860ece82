/*
 * Builds distributed-lock key strings for model tasks and checks whether such locks are currently
 * held by scanning DLock's full lock table. Model locks are keyed by detail entity number.
 * Model+org+period locks share a per-model prefix, so any of them can be found by a prefix match.
 */
package kd.fi.pa.helper;

import kd.bos.dlock.DLock;

/**
 * 模型任务锁的锁key：模型锁按明细实体，模型+组织+期间锁按模型、组织与期间
 */
public final class DLockHelper {

    private static final String MODEL_LOCK_PREFIX = "fi_pa_model_lock_";

    private static final String MODEL_ORG_PERIOD_LOCK_PREFIX = "fi_pa_mop_lock_";

    private DLockHelper() {
    }

    public static String getMLockKey(String detailEntityNum) {
        return MODEL_LOCK_PREFIX + detailEntityNum;
    }

    public static String getMOPLockKeyPrefix(Long modelId) {
        // The trailing "_" keeps model 5's prefix "fi_pa_mop_lock_5_" from matching keys of model
        // 51. A full key for model 5, org 7, period 9 is "fi_pa_mop_lock_5_7_9".
        return MODEL_ORG_PERIOD_LOCK_PREFIX + modelId + "_";
    }

    public static String getMOPLockKey(Long modelId, Long orgId, Long periodId) {
        return getMOPLockKeyPrefix(modelId) + orgId + "_" + periodId;
    }

    /**
     * 是否已有该明细实体的模型锁
     */
    public static boolean existsMLock(String detailEntityNum) {
        return DLock.getAllLockInfo().containsKey(getMLockKey(detailEntityNum));
    }

    /**
     * 是否已有该模型的模型+组织+期间锁
     */
    public static boolean existsMOPLock(Long modelId) {
        String prefix = getMOPLockKeyPrefix(modelId);
        return DLock.getAllLockInfo().keySet().stream().anyMatch(key -> key.startsWith(prefix));
    }
}
