/*
 * Creates engine service instances by reflection and caches one instance for each pair of account
 * center and class name. Each public getter passes a fixed class name to the shared private
 * lookup. The lookup resolves the current request's corrected account id and checks the static
 * map. Only on a miss does it load, instantiate and store the class. Cached instances are shared
 * by every caller of the same account, so any field an engine holds is visible to all of them.
 */
package kd.fi.pa.engine.service;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 驱动引擎
 * 创建引擎实例
 */
public class EngineServiceFactory {

    /**
     * Keys are the center id with the class name appended directly, e.g. center "100" plus
     * "kd.fi.pa.engine.service.ExecuteEngineService" gives
     * "100kd.fi.pa.engine.service.ExecuteEngineService".
     */
    private static final ConcurrentHashMap<String, IEngineService> engineServiceMap = new ConcurrentHashMap<>();
    /**
     * Private constructor so the factory is used only through its static getters.
     */
    private EngineServiceFactory() {

    }

    /**
     * 执行
     *
     * @return ExecuteEngineService
     */
    public static IEngineService getExecuteEngineService() {
        return getEngineServiceByClassName("kd.fi.pa.engine.service.ExecuteEngineService");
    }

    /**
     * 定时执行
     *
     * @return TaskExecuteEngineService
     */
    public static IEngineService getTaskExecuteEngineService() {
        return getEngineServiceByClassName("kd.fi.pa.engine.service.TaskExecuteEngineService");
    }

    /**
     * 变化
     *
     * @return ChangeEngineService
     */
    public static IEngineService getChangeEngineService() {
        return getEngineServiceByClassName("kd.fi.pa.engine.service.ChangeEngineService");
    }

    /**
     * 解析
     *
     * @return ParseEngineService
     */
    public static IEngineService getParseEngineService() {
        return getEngineServiceByClassName("kd.fi.pa.engine.service.ParseEngineService");
    }

    /**
     * 根据类名，反射创建EngineService
     *
     * @param className 类名
     * @return IEngineService
     */
    private static IEngineService getEngineServiceByClassName(String className) {
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        // Maps the request's account and tenant to the account whose id scopes the cache, so
        // different accounts never share an instance.
        String centerId = AccountUtils.getCorrectAccount(accountId, tenantId).getAccountId();

        IEngineService cachedService = engineServiceMap.get(centerId + className);
        if (cachedService != null) {
            // 已创建缓存一个实例，直接拿来用
            return cachedService;
        }

        try {
            //构造对象
            Class<?> clazz = Class.forName(className);
            // The class needs an accessible no-argument constructor; a missing class, a failed
            // constructor or a failed cast all land in the catch below.
            IEngineService instance = (IEngineService) clazz.newInstance();

            engineServiceMap.put(centerId + className, instance);
            return instance;
        } catch (Exception e) {
            // Wraps any reflection failure in a business exception with a fixed error code,
            // keeping the cause; nothing is cached on failure.
            throw new KDBizException(e, new ErrorCode("fi.pa.engine.service.EngineServiceFactory",
                    "get engine service error"));
        }
    }

}
