/*
 * Builds the two inputs an allocation job reads, its sender ORM inputs and its receiver list, from
 * one AllocationBusinessDTO. Both are produced once in the constructor by separate build
 * executors, each given the rule's allocation rule and analysis model, and are then held in final
 * fields behind plain getters.
 */
package kd.fi.pa.enginealgox.model.job;

import java.util.List;
import java.util.Map;

import kd.bos.algo.input.OrmInput;
import kd.fi.pa.engine.executor.AllocationReceiverBuildExecutor;
import kd.fi.pa.engine.executor.AllocationSenderBuildExecutor;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 分摊作业相关DTO
 *
 */
public class AllocationJobDTO {

    /**
     * 发送者和接收者
     */
    private final OrmInput[] senderOrmInputs;
    private final List<Map<String, String>> receiverList;

    /**
     * The sender is built before the receiver list, and each build reads the business DTO again on
     * its own, so neither result depends on the other.
     */
    public AllocationJobDTO(AllocationBusinessDTO allocationBusinessDTO) {
        this.senderOrmInputs = buildSender(allocationBusinessDTO);
        this.receiverList = buildReceiver(allocationBusinessDTO);
    }

    private OrmInput[] buildSender(AllocationBusinessDTO allocationBusinessDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();
        AllocationSenderBuildExecutor senderBuildExecutor = new AllocationSenderBuildExecutor(allocationRuleConfigDTO.getAllocationRule(), modelConfigDTO.getAnalysisModel());
        // The sender executor receives the whole business DTO plus the log config, while the
        // receiver executor below gets only the log config.
        return senderBuildExecutor.buildAlgoX(allocationBusinessDTO, logConfigDTO);
    }

    private List<Map<String, String>> buildReceiver(AllocationBusinessDTO allocationBusinessDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();
        AllocationReceiverBuildExecutor receiverBuildExecutor = new AllocationReceiverBuildExecutor(allocationRuleConfigDTO.getAllocationRule(), modelConfigDTO.getAnalysisModel());
        return receiverBuildExecutor.buildAlgoX(logConfigDTO);
    }

    /**
     * Returns the stored array itself, not a copy, so changes a caller makes to its elements are
     * seen by every later caller.
     */
    public OrmInput[] getSenderOrmInputs() {
        return senderOrmInputs;
    }

    /**
     * Returns the stored list itself; AllocationAlgoXService passes it to a tail-difference
     * processor for sorting and then to the receiver group wrapper, so any reordering done there
     * stays with this DTO.
     */
    public List<Map<String, String>> getReceiverList() {
        return receiverList;
    }
}
