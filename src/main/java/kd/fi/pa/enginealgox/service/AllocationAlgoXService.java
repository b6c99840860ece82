/*
 * Runs an allocation as an AlgoX job. The job DTO supplies the sender inputs and the receiver
 * list, a session is opened, process wires the dataflow, and the session is then committed with a
 * one-day limit. In the dataflow, sender rows are read, rows the empty filter rejects are dropped,
 * and each remaining row is expanded into allocated detail rows for the receivers. The result is
 * then split by collectstatus. DETAIL rows are reshaped to the model detail row meta and written
 * to the detail output. COLLECT rows first pass through an account/pltype measure mapping, are
 * then reshaped to the update row meta, and are written to the update output.
 */
package kd.fi.pa.enginealgox.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Output;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.TailDifferenceTypeEnum;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessor;
import kd.fi.pa.engine.executor.allocation.TailDifferenceProcessorFactory;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationEmptyFilterFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.model.job.AllocationJobDTO;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * 分摊引擎
 * 实现方式：通过算法引擎
 *
 */
public class AllocationAlgoXService {

    private static final Log logger = LogFactory.getLog(AllocationAlgoXService.class);

    /**
     * Builds the business DTO from the config manager and runs the main overload, logging before
     * and after.
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService execute begin!");
        execute(new AllocationBusinessDTO(configDTOManager), taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService execute end!");
    }

    public void execute(AllocationBusinessDTO allocationBusinessDTO, String taskUUID, String taskName) {
        // Building the job DTO runs the sender and receiver builds before any session exists.
        AllocationJobDTO allocationJobDTO = new AllocationJobDTO(allocationBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService create DTO end!");
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        process(jobSession, allocationBusinessDTO, allocationJobDTO);

        // Commits the job with a limit of one day; process must already have registered both
        // outputs, since nothing else is added to the session afterwards.
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService create JOB end!");
    }

    /**
     * Both branches start from the same pretreated dataset and filter it on collectstatus, so a
     * row whose status is neither DETAIL nor COLLECT reaches no output.
     */
    private void process(JobSession jobSession, AllocationBusinessDTO allocationBusinessDTO, AllocationJobDTO allocationJobDTO) {
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService process SESSION start!");
        // 前处理
        DataSetX resultDataSetX = pretreatmentDetailData(jobSession, allocationBusinessDTO, allocationJobDTO);
        // 累加明细处理
        DataSetX addDetailResultDataSetX = resultDataSetX
                .filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()))
                .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), allocationBusinessDTO.getModelDetailRowMeta()));
        // Detail rows, already reshaped to the model detail row meta, go to the model detail
        // output.
        Output insertModelDbOutput = allocationBusinessDTO.getModelDetailDbOutput();
        addDetailResultDataSetX.output(insertModelDbOutput);
        // 引擎数据处理
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        // COLLECT rows are remapped with the allocation measures, the calc attribute mapping, the
        // account dimension number and the pltype-0 account set before being reshaped to the
        // update row meta.
        DataSetX updateModelDataSetX = resultDataSetX
                .filter(String.format("%s=%d", "collectstatus", PACollectStatusEnum.COLLECT.getLongCode()))
                // 更新明细的科目到科目 期初期末标识数据
                .map(new AccountPltypeCalcMeasureMapFunction(resultDataSetX.getRowMeta(), allocationBusinessDTO.getAllocationCalcMeasureList(), modelConfigDTO.getCalAttrMappingMap(), modelConfigDTO.getAccountDimNumber(), modelConfigDTO.getAccountPltype0Set()))
                .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), allocationBusinessDTO.getUpdateModelRowMeta()));
        // The reshaped collect rows go to the update output.
        Output updateModelDbOutput = allocationBusinessDTO.getUpdateModelDbOutput();
        updateModelDataSetX.output(updateModelDbOutput);
        logger.info("[FI-PA] AlgoXExecute AllocationAlgoXService process SESSION end!");
    }

    /**
     * Turns sender rows into allocated detail rows. It filters out rows the empty filter rejects
     * for the allocation measures, then flatMaps each remaining row using the log ids, send rate,
     * allocation measures, related-group receiver wrapper, model hash dimensions and measure map,
     * calc measure mapping, tail difference processor, add-share flag and allocation flag
     * settings.
     */
    private DataSetX pretreatmentDetailData(JobSession jobSession, AllocationBusinessDTO allocationBusinessDTO, AllocationJobDTO allocationJobDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();

        AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();
        // All sender ORM inputs feed one DataSetX.
        DataSetX summaryDataSetX = jobSession.fromInput(allocationJobDTO.getSenderOrmInputs());
        List<Map<String, String>> receiverList = allocationJobDTO.getReceiverList();

        // 获取尾差处理器，按方案进行接收者排序
        TailDifferenceProcessor tailDifferenceProcessor =
                TailDifferenceProcessorFactory.createProcessor(
                        TailDifferenceTypeEnum.getTailDifferenceTypeEnum(allocationRule.getTailDifferenceType())
                );
        // When no processor exists for the rule's tail difference type, an error is logged and the
        // receivers keep their built order; the null processor is still handed to the flatMap
        // function.
        if (tailDifferenceProcessor == null) {
            logger.error("[FI-PA] tailDifferenceProcessor is null");
        } else {
            // Sorting happens before the related-group wrapper is built, so the wrapper and the
            // flatMap see the sorted receiver list.
            tailDifferenceProcessor.sortReceiverList(receiverList);
        }

        // 关联维度构造
        ReceiverRelateGroupWrapper receiverRelateGroupWrapper = new ReceiverRelateGroupWrapper(allocationRule.getRelatedGroupDimNums(), receiverList);

        // 过滤无效数据
        DataSetX summaryResultDataX = summaryDataSetX
                .filter(new AllocationEmptyFilterFunction(summaryDataSetX.getRowMeta(), allocationRuleConfigDTO.getAllocationMeasureNumberList()));

        // 结果明细
        DataSetX resultDataSetX = summaryResultDataX
                .flatMap(new AllocationDetailFlatMapFunction(
                        summaryResultDataX.getRowMeta(),
                        logConfigDTO.getExecutionLogId(),
                        logConfigDTO.getRuleExecutionLogId(),
                        allocationRule.getSendRate(),
                        allocationRuleConfigDTO.getAllocationMeasureNumberList(),
                        receiverRelateGroupWrapper,
                        modelConfigDTO.getModelHashDimensionNumberList(),
                        modelConfigDTO.getModelMeasureNumberMap(),
                        allocationBusinessDTO.getOrdCalMeaMappingMap(),
                        tailDifferenceProcessor,
                        allocationRule.isAddShareFlag(),
                        allocationRuleConfigDTO.getAllocationFlagEntryCount(),
                        allocationRuleConfigDTO.getAllocationFlagMap()
                ));
        // The returned dataset still mixes DETAIL and COLLECT rows; process separates them.
        return resultDataSetX;
    }

}
