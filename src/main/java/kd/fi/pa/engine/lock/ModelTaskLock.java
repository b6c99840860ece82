/*
 * Guards analysis-model task runs with DLock instances at one of two granularities, chosen when
 * the lock is built: one key for the whole model, or one key per organization for a given period.
 * The create factories validate input, pick the ModelLockType and call init, which builds every
 * DLock into dLockMap up front. tryLock then acquires them and, once they are held, asks
 * DLockHelper whether a lock of the other granularity exists, releasing everything on failure. A
 * successful tryLock leaves the locks held until unlock is called; existsLock only inspects
 * current lock keys without acquiring anything.
 */
package kd.fi.pa.engine.lock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.helper.DLockHelper;
import kd.fi.pa.helper.SystemParamHelper;

/**
 * 模型任务锁
 *
 */
public final class ModelTaskLock {
    private static final Log logger = LogFactory.getLog(ModelTaskLock.class);

    /**
     * Entity number from which the model-level key is built and which tryLock passes to
     * existsMLock; modelId feeds the org-period keys and checks instead.
     */
    private String detailEntityNum;
    /**
     * 分析模型id
     */
    private Long modelId;
    /**
     * 组织id
     */
    private Long[] orgIds;
    /**
     * 期间id
     */
    private Long periodId;

    /**
     * 各锁分别存储，先加锁，最后一起解锁
     */
    private final Map<String, DLock> dLockMap = new HashMap<>(16);

    /**
     * 锁的类型: 模型或模型+组织+期间
     */
    private ModelLockType lockType = ModelLockType.MODEL;

    /**
     * Instances come only from the create factories, which set lockType and call init so that
     * dLockMap is filled before any tryLock.
     */
    private ModelTaskLock() {
    }

    /**
     * 获取模型的锁
     *
     * @param modelId 分析模型id
     * @return model级别锁
     */
    public static ModelTaskLock create(String detailEntityNum, Long modelId) {
        // A blank entity number or a null model id is rejected before any lock object is built.
        if (StringUtils.isEmpty(detailEntityNum) || modelId == null) {
            throw new KDBizException("DLock params is invalid");
        }

        ModelTaskLock lock = new ModelTaskLock();
        lock.detailEntityNum = detailEntityNum;
        lock.modelId = modelId;
        lock.lockType = ModelLockType.MODEL;
        lock.init();
        return lock;
    }

    /**
     * 获取模型+组织+期间锁
     *
     * @param modelId 分析模型id
     * @param orgIds  组织id 组织个数超过系统参数阈值，按照模型锁锁定
     * @param period  期间id
     * @return lock 锁
     */
    public static ModelTaskLock create(String detailEntityNum, Long modelId, Long[] orgIds, Long period) {
        // Only the entity number and model id are validated; unusable org or period values do not
        // fail but fall back to a model lock below.
        if (StringUtils.isEmpty(detailEntityNum) || modelId == null) {
            throw new KDBizException("DLock params is invalid");
        }

        ModelTaskLock lock = new ModelTaskLock();
        lock.detailEntityNum = detailEntityNum;
        lock.modelId = modelId;
        lock.orgIds = orgIds;
        lock.periodId = period;
        int orgCountThreshold = SystemParamHelper.getModelLockOrgThreshold();
        // Org-period locking needs a non-null org array no longer than the system threshold and a
        // non-null, non-zero period; otherwise the whole model is locked. Example: threshold 20,
        // three orgs, period 7 gives ORG_PERIOD with three keys, while 25 orgs or period 0 gives
        // MODEL. An empty array passes the length test and yields no org keys.
        boolean forOrgPeriodLock = orgIds != null && orgIds.length <= orgCountThreshold && period != null && period != 0L;
        if (forOrgPeriodLock) {
            lock.lockType = ModelLockType.ORG_PERIOD;
        } else {
            lock.lockType = ModelLockType.MODEL;
        }
        lock.init();
        return lock;
    }

    /**
     * Builds each DLock once, passing its key as both create arguments: one per distinct org id
     * for ORG_PERIOD, since duplicate org ids collapse to one key, or the single model key for
     * MODEL.
     */
    private void init() {
        if (ModelLockType.ORG_PERIOD == this.lockType) {
            Map<Long, String> lockKeyMap = getOrgPeriodLockKey();
            for (String lockKey : lockKeyMap.values()) {
                dLockMap.put(lockKey, DLock.create(lockKey, lockKey));
            }
        } else if (ModelLockType.MODEL == this.lockType) {
            String lockKey = getModelLockKey();
            dLockMap.put(lockKey, DLock.create(lockKey, lockKey));
        }
    }

    /**
     * 加锁
     *
     * @param timeout 超时时间,单位毫秒
     * @return true 加锁成功；false 加锁失败
     */
    public boolean tryLock(long timeout) {
        // All org locks share one deadline: each doLock gets only the time left until startTime +
        // timeout, so slow early acquisitions shrink later ones. Example: timeout 5000 and a first
        // lock taking 4000 ms leaves about 1000 ms for the second. Acquisition follows dLockMap's
        // HashMap order, not the order of orgIds.
        if (ModelLockType.ORG_PERIOD == this.lockType) {
            boolean success = true;
            long startTime = System.currentTimeMillis();
            try {
                for (Map.Entry<String, DLock> entry : dLockMap.entrySet()) {
                    if (!doLock(entry.getValue(), startTime + timeout - System.currentTimeMillis())) {
                        success = false;
                        break;
                    }
                }

                // Even with every org lock held, an existing model-level lock on the same entity
                // number makes the attempt fail.
                if (success) {
                    if (DLockHelper.existsMLock(detailEntityNum)) {
                        success = false;
                    }
                }
            } finally {
                // On failure, including a thrown exception, unlock runs over every entry in
                // dLockMap, so no partially acquired lock stays held.
                if (!success) {
                    unlock();
                }
            }
            return success;
        } else if (ModelLockType.MODEL == this.lockType) {
            boolean success = false;
            String modelLockKey = getModelLockKey();
            try {
                // The model lock gets the whole timeout; once it is held, any org-period lock for
                // modelId turns the result into failure and the finally block releases it again.
                if (doLock(dLockMap.get(modelLockKey), timeout)) {
                    if (!DLockHelper.existsMOPLock(modelId)) {
                        success = true;
                    }
                }
            } finally {
                if (!success) {
                    unlock();
                }
            }

            return success;
        }
        return false;
    }

    /**
     * A missing lock or a remaining time of zero or less fails without calling DLock.tryLock; this
     * is how a used-up deadline ends the org loop.
     */
    private boolean doLock(DLock dlock, long leftTime) {
        if (dlock != null && leftTime > 0L) {
            return dlock.tryLock(leftTime);
        }
        return false;
    }

    /**
     * 获取模型锁之前，判断是否已有模型锁或模型+组织+期间锁
     *
     * @return true 存在锁 ；false 不存在锁
     */
    public boolean existsLock() {
        // Same check without reporting which orgs are locked.
        return existsLock(null);
    }

    /**
     * 获取模型锁之前，判断是否已有模型锁或模型+组织+期间锁
     *
     * @param lockedOrgIds 已经加锁的组织
     * @return true 存在锁 ；false 不存在锁
     */
    public boolean existsLock(List<Long> lockedOrgIds) {
        // Takes the set of current lock keys once; every check below tests membership in this set.
        Set<String> allLockKeySet = DLock.getAllLockInfo().keySet();

        // 有模型锁
        String modelLockKey = getModelLockKey();
        // A held model lock returns true at once, before lockedOrgIds is filled.
        if (allLockKeySet.contains(modelLockKey)) {
            return true;
        }

        // 判断模型+组织+期间锁是否存在
        boolean anyOrgLocked = false;
        Map<Long, String> lockKeyMap = getOrgPeriodLockKey();
        // The loop does not stop at the first hit, so lockedOrgIds receives every locked org of
        // this lock; for MODEL locks there are no org keys to test. A non-null list must support
        // add.
        for (Map.Entry<Long, String> entry : lockKeyMap.entrySet()) {
            if (allLockKeySet.contains(entry.getValue())) {
                anyOrgLocked = true;
                if (lockedOrgIds != null) {
                    lockedOrgIds.add(entry.getKey());
                }
            }
        }
        if (anyOrgLocked) {
            return true;
        }

        // 如果要添加模型锁，判断模型+组织+期间锁是否存在
        if (ModelLockType.MODEL == this.lockType) {
            String orgPeriodLockKeyPrefix = DLockHelper.getMOPLockKeyPrefix(modelId);
            for (String lockKey : allLockKeySet) {
                if (lockKey.startsWith(orgPeriodLockKeyPrefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获取模型锁key
     *
     * @return 模型锁key
     */
    private String getModelLockKey() {
        // The model key is derived from detailEntityNum alone, not from modelId.
        return DLockHelper.getMLockKey(detailEntityNum);
    }

    /**
     * 获取模型+组织+期间锁key
     *
     * @return 组织id与锁key的映射
     */
    private Map<Long, String> getOrgPeriodLockKey() {
        // orgIds is non-null whenever lockType is ORG_PERIOD, because the four-argument create
        // chooses that type only for a non-null array.
        if (ModelLockType.ORG_PERIOD != lockType) {
            return new HashMap<>(0);
        }

        // LinkedHashMap keeps the order of orgIds, so existsLock reports locked orgs in that
        // order.
        Map<Long, String> lockKeyMap = new LinkedHashMap<>(16);
        for (Long orgId : orgIds) {
            lockKeyMap.put(orgId, DLockHelper.getMOPLockKey(modelId, orgId, periodId));
        }
        return lockKeyMap;
    }

    /**
     * 释放锁
     */
    public void unlock() {
        // Each release is attempted on its own: a failing unlock is logged and the loop goes on,
        // so one error does not stop the rest from being released. tryLock itself calls this after
        // a failed or partial attempt.
        for (DLock dlock : dLockMap.values()) {
            if (dlock == null) {
                continue;
            }
            try {
                dlock.unlock();
            } catch (Exception e) {
                logger.error("DLock unlock error", e);
            }
        }
    }

}
