/*
 * Builds the allocation receiver list for one allocation rule: the rule's share type selects a
 * ShareReceiverProcessor from the factory, which builds the receivers from the rule and the
 * execution config.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.engine.executor.allocation.receiver.ShareReceiverProcessor;
import kd.fi.pa.engine.executor.allocation.receiver.ShareReceiverProcessorFactory;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * @Description 分摊接收方构建
 */
public class AllocationReceiverBuildExecutor {

    private static final Log logger = LogFactory.getLog(AllocationReceiverBuildExecutor.class);

    private final AllocationRule allocationRule;

    private final DynamicObject analysisModel;

    public AllocationReceiverBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
        this.analysisModel = analysisModel;
    }

    public List<Map<String, String>> buildAlgoX(LogConfigDTO execConfig) {
        long startTime = System.currentTimeMillis();
        List<Map<String, String>> receiverList = null;

        //获取接收方维度
        ShareTypeEnum shareType = ShareTypeEnum.getShareTypeEnum(allocationRule.getShareType());
        ShareReceiverProcessor processor = ShareReceiverProcessorFactory.createProcessor(shareType);
        // When the factory yields no processor for the share type, an empty list is returned
        // instead of null, so callers can still iterate the result.
        if (processor == null) {
            logger.warn("[FI-PA] ShareReceiverProcessor is null");
            receiverList = new ArrayList<>(0);
        } else {
            receiverList = processor.buildReceivers(allocationRule, execConfig);
        }

        // Elapsed time is logged only when building took more than 1000 ms; the receiver list
        // itself is logged at info level on every call.
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000) {
            logger.info("[FI-PA] build receiverList cost {}ms", costTime);
        }

        // 打印构建结果
        logger.info(String.format("[FI-PA] AllocationReceiverBuildExecutor BuildAlgoX success! receiverList:%s", receiverList));
        return receiverList;
    }
}
