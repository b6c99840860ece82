package kd.fi.pa.common.cache;

/**
 * 分布式缓存的模块分区
 */
public enum IDataCacheModule {

    /**
     * 利润分析
     */
    PA
}
