/*
 * Creates rule implementations from the kd.fi.pa.engine.model package by reflection and caches one
 * instance for each pair of account center and class name. The six public getters each pass a
 * fixed class name to the shared private lookup. The lookup resolves the corrected account id from
 * the current request context and returns a cached instance when present. Otherwise it loads and
 * instantiates the class and stores it in the map. Cached rule objects are shared by all callers
 * of the same account.
 */
package kd.fi.pa.engine.service;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.pa.engine.model.IRule;

/**
 * 规则引擎
 * 创建规则引擎实例
 */
public class RuleServiceFactory {

    /**
     * Keyed by center id with the class name appended; kept separate from the engine service
     * cache, so the two factories never see each other's entries.
     */
    private static final ConcurrentHashMap<String, IRule> ruleServiceMap = new ConcurrentHashMap<>();
    private RuleServiceFactory() {

    }

    /**
     * 分配
     *
     * @return AllocationRule
     */
    public static IRule getAllocationRule() {
        return getIRuleServiceByClassName("kd.fi.pa.engine.model.AllocationRule");
    }

    /**
     * 衍生
     *
     * @return DerivationRule
     */
    public static IRule getDerivationRule() {
        return getIRuleServiceByClassName("kd.fi.pa.engine.model.DerivationRule");
    }

    /**
     * 校验
     *
     * @return ValidateRule
     */
    public static IRule getValidateRule() {
        return getIRuleServiceByClassName("kd.fi.pa.engine.model.ValidateRule");
    }

    /**
     * 调整分录
     *
     * @return AdjustRule
     */
    public static IRule getAdjustRule() {
        return getIRuleServiceByClassName("kd.fi.pa.engine.model.AdjustRule");
    }

    /**
     * 分录一次性抵销
     *
     * @return OnceWriteOffRule
     */
    public static IRule getWriteOffRuleOnce() {
        return getIRuleServiceByClassName("kd.fi.pa.engine.model.OnceWriteOffRule");
    }

    /**
     * 分录分批抵销
     *
     * @return BatchWriteOffRule
     */
    public static IRule getBatchWriteOffRule() {
        return getIRuleServiceByClassName("kd.fi.pa.engine.model.BatchWriteOffRule");
    }

    /**
     * 根据类名，反射创建RuleService
     *
     * @param className 类名
     * @return IRule
     */
    private static IRule getIRuleServiceByClassName(String className) {
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        // The corrected account id scopes the cache, so each account gets its own rule instances.
        String centerId = AccountUtils.getCorrectAccount(accountId, tenantId).getAccountId();
        IRule cachedRuleEngine = ruleServiceMap.get(centerId + className);
        if (cachedRuleEngine != null) {
            return cachedRuleEngine;
        }

        try {
            //构造对象
            Class<?> clazz = Class.forName(className);
            // The class needs an accessible no-argument constructor and must implement IRule, or
            // the catch below wraps the failure.
            IRule instance = (IRule) clazz.newInstance();
            // 放进缓存
            ruleServiceMap.put(centerId + className, instance);
            return instance;
        } catch (Exception e) {
            // Any reflection or cast failure becomes a business exception with a fixed error code,
            // keeping the cause, and nothing is cached.
            throw new KDBizException(e, new ErrorCode("fi.pa.engine.service.RuleServiceFactory",
                    "get rule service error"));
        }
    }

}
