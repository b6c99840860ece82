/*
 * Builds and submits an AlgoX job that derives analysis-model rows from sender data. The public
 * execute overloads open a job session, let process wire the data flow, then commit it. process
 * takes the derived dataset from pretreatmentDetailData and splits it on collectstatus into detail
 * rows for the model detail output and summary rows that update the model. pretreatmentDetailData
 * picks the flow by derivation mode: the two mapping modes cogroup sender rows with a receiver
 * stream built by processReceiverDataSetX, while the custom mode expands sender rows with a
 * flatMap.
 */
package kd.fi.pa.enginealgox.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Output;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationCustomFlatMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationDetailCoGroupFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationEmptyFilterFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationOtherMapFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.model.job.DerivationJobDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * @description：pa derivation algox service
 */

public class DerivationAlgoXService {

    private static final Log logger = LogFactory.getLog(DerivationAlgoXService.class);


    /**
     * 派生执行方法
     *
     * @param configDTOManager
     * @param taskUUID
     * @param taskName
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService execute begin!");
        // Wraps the config manager in a DerivationBusinessDTO so both entry points run through the
        // same overload.
        execute(new DerivationBusinessDTO(configDTOManager), taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService execute end!");
    }


    /**
     * 派生执行方法
     *
     * @param derivationBusinessDTO
     * @param taskUUID
     * @param taskName
     */
    public void execute(DerivationBusinessDTO derivationBusinessDTO, String taskUUID, String taskName) {
        // The job DTO supplies the sender, receiver and dimension ORM inputs that the flow steps
        // read from the session.
        DerivationJobDTO derivationJobDTO = new DerivationJobDTO(derivationBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService create DTO end!");
        // The session must exist before process registers inputs and outputs on it.
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        process(jobSession, derivationBusinessDTO, derivationJobDTO);
        // The flow built by process is only submitted here, with a one-day time limit on the
        // commit.
        jobSession.commit(1, TimeUnit.DAYS);
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService create JOB end!");
    }


    /**
     * 执行方法
     *
     * @param jobSession
     * @param derivationBusinessDTO
     * @param derivationJobDTO
     */
    private void process(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO, DerivationJobDTO derivationJobDTO) {
        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService process SESSION start!");

        // A null result means the derivation mode matched no handled case, so the job is aborted
        // before any output is attached.
        DataSetX resultDataSetX = pretreatmentDetailData(jobSession, derivationBusinessDTO, derivationJobDTO);
        if (resultDataSetX == null) {
            logger.error("[FI-PA] AlgoXExecute DerivationAlgoXService orchestrate algoX error!");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "orchestrate algoX error");
        }

        // 明细数据写入模型明细表
        DataSetX addDetailResultDataSetX = resultDataSetX.filter
            (String.format("%s=%d", "collectstatus", PACollectStatusEnum.DETAIL.getLongCode()))
            .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), derivationBusinessDTO.getModelDetailRowMeta()));

        // Only rows whose collectstatus equals the DETAIL code, reshaped to the model detail row
        // layout, reach this output.
        Output insertModelDbOutput = derivationBusinessDTO.getModelDetailDbOutput();
        addDetailResultDataSetX.output(insertModelDbOutput);

        // 汇总数据更新模型数据
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();

        // The same result dataset feeds a second branch: rows with the COLLECT code get their
        // calculated measures adjusted using the account dimension and the pltype-0 account set,
        // then are reshaped to the update row layout. Both filters test exact equality, so a row
        // with any other status reaches neither output.
        DataSetX updateModelDataSetX = resultDataSetX.filter
            (String.format("%s=%d", "collectstatus", PACollectStatusEnum.COLLECT.getLongCode()))
            .map(new AccountPltypeCalcMeasureMapFunction(resultDataSetX.getRowMeta(), modelConfigDTO.getCalculateMeasureNumberList(), modelConfigDTO.getCalAttrMappingMap(), modelConfigDTO.getAccountDimNumber(), modelConfigDTO.getAccountPltype0Set()))
            .map(new BasicResultMapFunction(resultDataSetX.getRowMeta(), derivationBusinessDTO.getUpdateModelRowMeta()));

        Output updateModelDbOutput = derivationBusinessDTO.getUpdateModelDbOutput();
        updateModelDataSetX.output(updateModelDbOutput);

        logger.info("[FI-PA] AlgoXExecute DerivationAlgoXService process SESSION end!");
    }


    /**
     * 预处理明细数据
     *
     * @param jobSession            JobSession jobSession
     * @param derivationBusinessDTO DerivationBusinessDTO derivationBusinessDTO
     * @param derivationJobDTO      DerivationJobDTO derivationJobDTO
     * @return DataSetX
     */
    @SuppressWarnings("squid:S3776")
    private DataSetX pretreatmentDetailData(JobSession jobSession,
                                            DerivationBusinessDTO derivationBusinessDTO,
                                            DerivationJobDTO derivationJobDTO) {

        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();

        // Sender inputs form the main stream; rows rejected by DerivationEmptyFilterFunction over
        // the ordinary measures are dropped before any derivation.
        DataSetX summaryDataSetX = jobSession.fromInput(derivationJobDTO.getSenderOrmInputs());

        DataSetX summaryResultDataSetX = summaryDataSetX.
            filter(new DerivationEmptyFilterFunction(summaryDataSetX.getRowMeta(), derivationBusinessDTO.getOrdinaryMeasureNumberList()));

        String derivationMode = derivationRuleConfigDTO.getDerivationMode();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_TABLE:
            case DERIVATION_MAPPING_RELATIONSHIP:
                // Both mapping modes need the receiver stream; in table mode it already carries
                // left-joined dimension columns.
                DataSetX otherDataSetX = processReceiverDataSetX(jobSession, derivationBusinessDTO, derivationJobDTO);

                // Receiver rows are reshaped to the other row layout, with the mode and target
                // field mapping passed so the mapping can depend on them.
                DataSetX otherResultDataSetX = otherDataSetX.
                    map(new DerivationOtherMapFunction(otherDataSetX.getRowMeta(), derivationBusinessDTO.getOtherRowMeta(),
                        derivationRuleConfigDTO.getDerivationMode(), derivationRuleConfigDTO.getTargetFieldToMTargetFieldMap()));

                // The cogroup function gets log ids to stamp on results, the model dimension and
                // measure lists, the target field and default value maps, the detail entity and
                // entry sequence field, and the measure mapping.
                CoGroupDataSetX coGroupDataSetX = summaryResultDataSetX.
                    coGroup(otherResultDataSetX, new DerivationDetailCoGroupFunction
                        (summaryResultDataSetX.getRowMeta(), otherResultDataSetX.getRowMeta(),
                            logConfigDTO.getExecutionLogId(), logConfigDTO.getRuleExecutionLogId(),
                            modelConfigDTO.getModelHashDimensionNumberList(),
                            modelConfigDTO.getModelMeasureNumberList(),
                            derivationBusinessDTO.getOrdinaryMeasureNumberList(),
                            derivationRuleConfigDTO.getTargetFieldMap(), derivationRuleConfigDTO.getTargetFieldDVMap(),
                            modelConfigDTO.getModelDetailEntityNumber(), derivationRuleConfigDTO.getDerivationRule().getEntrySeqField(),
                            derivationRuleConfigDTO.getDerivationMode(), derivationBusinessDTO.getOrdCalMeaMappingMap()));

                // Each source field map entry adds one key pair: the map key names the sender-side
                // column, the value the receiver-side column.
                for (Map.Entry<String, String> entry : derivationRuleConfigDTO.getSourceFieldMap().entrySet()) {
                    coGroupDataSetX.on(entry.getKey(), entry.getValue());
                }
                return coGroupDataSetX;

            // Custom mode reads no receiver; each sender row may yield several rows, driven by the
            // configured entry count and the custom dimension and entry maps.
            case DERIVATION_CUSTOM:
                // 自定义实现
                return summaryResultDataSetX.flatMap(new DerivationCustomFlatMapFunction
                    (summaryResultDataSetX.getRowMeta(),
                        logConfigDTO.getExecutionLogId(), logConfigDTO.getRuleExecutionLogId(),
                        modelConfigDTO.getModelMeasureNumberList(), modelConfigDTO.getModelHashDimensionNumberList(),
                        derivationBusinessDTO.getOrdinaryMeasureNumberList(), derivationBusinessDTO.getOrdCalMeaMappingMap(),
                        derivationRuleConfigDTO.getCustomEntryCount(), derivationRuleConfigDTO.getCustomDimMap(),
                        derivationRuleConfigDTO.getCustomEntryMap()));

            // Any other mode returns null, which process turns into an exception.
            default:
                return null;
        }

    }


    /**
     * 处理另一个输入流 OTHER
     *
     * @param jobSession
     * @param derivationBusinessDTO
     * @param derivationJobDTO
     * @return
     */
    private DataSetX processReceiverDataSetX(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO,
                                             DerivationJobDTO derivationJobDTO) {

        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        String derivationMode = derivationRuleConfigDTO.getDerivationMode();

        // The receiver input is read for both mapping modes; only table mode enriches it below.
        DataSetX receiverDataSetX = jobSession.fromInput(derivationJobDTO.getReceiverOrmInput());

        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_TABLE:

                // Each target field mapping entry is joined with the dimension input at the same
                // position, so the map's iteration order must match the order of the dimension
                // input array and the array must be at least as long as the map.
                Map<String, String> targetFieldToMTargetFieldMap = derivationRuleConfigDTO.getTargetFieldToMTargetFieldMap();
                OrmInput[] dimensionOrmInput = derivationJobDTO.getDimensionOrmInput();
                if (dimensionOrmInput != null && dimensionOrmInput.length > 0) {
                    int index = 0;
                    Set<Map.Entry<String, String>> entrySet = targetFieldToMTargetFieldMap.entrySet();
                    for (Map.Entry<String, String> targetFieldToMTargetFieldEntry : entrySet) {
                        String targetField = targetFieldToMTargetFieldEntry.getKey();
                        String mTargetField = targetFieldToMTargetFieldEntry.getValue();

                        // For example mTargetField "a.b" becomes the key "other_a_b" and
                        // targetField "x.y" becomes "dim_x_y".
                        String mTargetFieldFormat = FieldUtil.otherFormat(mTargetField);
                        String targetFieldFormat = FieldUtil.dimFormat(targetField);

                        OrmInput ormInput = dimensionOrmInput[index];
                        // A null slot skips the join but the index still advances, keeping later
                        // entries aligned with their inputs.
                        if (ormInput != null) {
                            DataSetX dimDataSetX = jobSession.fromInput(ormInput);
                            // A left join keeps receiver rows that have no matching dimension row.
                            receiverDataSetX = receiverDataSetX.leftJoin(dimDataSetX).on(mTargetFieldFormat, targetFieldFormat);
                        }
                        index++;
                    }
                }

                break;
            // Relationship mode uses the receiver stream as read.
            case DERIVATION_MAPPING_RELATIONSHIP:
            default:
        }

        return receiverDataSetX;
    }


}
