/*
 * Maps each share type to one processor instance, created when the class loads and shared by every
 * caller.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.pa.common.enums.ShareTypeEnum;

/**
 * 分摊规则的接收方过滤器工厂
 *
 */
public class ShareReceiverProcessorFactory {

    /**
     * Filled with three entries through an anonymous subclass initializer; after class loading,
     * lookups only read it.
     */
    private static final Map<ShareTypeEnum, ShareReceiverProcessor> processorMap = new ConcurrentHashMap<ShareTypeEnum, ShareReceiverProcessor>(4) {{
        put(ShareTypeEnum.SHARE_FIXED, new ShareFixedReceiverProcessor());
        put(ShareTypeEnum.SHARE_FACTOR, new ShareFactorReceiverProcessor());
        put(ShareTypeEnum.SHARE_SUBJECT, new ShareAccountReceiverProcessor());
    }};

    /**
     * Returns null for a null type and for any type with no registered processor. The explicit
     * null check is needed because ConcurrentHashMap.get throws on a null key.
     */
    public static ShareReceiverProcessor createProcessor(ShareTypeEnum shareType) {
        if (shareType == null) {
            return null;
        }
        return processorMap.get(shareType);
    }

}
