package kd.fi.pa.engine.executor.allocation.receiver;

import java.util.List;
import java.util.Map;

import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * Each share type builds its receivers as maps of dimension field name to value, one map per
 * receiver.
 */
public interface ShareReceiverProcessor {


    /**
     * 构建接收方
     *
     * @param allocationRule 分摊规则
     * @param execConfig 执行配置
     * @return 维度值字段名称: 维度值, 接收方有可能是多个，也就是返回一个列表。
     */
    List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig);

}
