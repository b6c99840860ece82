package kd.fi.pa.enginealgox.model.config;

/**
 * 按需要加载的数据
 */
public interface IConfigDTO {

    /**
     * 初始化
     */
    void initConfig();
}
