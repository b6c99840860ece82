/*
 * Runs one execution for an analysis model and records its progress in an execution log. work
 * assigns a log id and creates the log record. By default it then takes a model task lock scoped
 * to the detail entity, model, orgs and start period. It marks the log processing, delegates to
 * PaExecutor and marks it successful. Any failure marks the log failed and is rethrown as
 * KDBizException, and a created lock is unlocked in the finally block.
 */
package kd.fi.pa.engine.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.executor.PaExecutor;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.utils.AnalysisModelUtil;

public class ExecuteEngineService extends AbstractEngineService {
    private static final Log logger = LogFactory.getLog(ExecuteEngineService.class);

    /**
     * The DTO must be non-null and, when locking applies, carry an analysis model so
     * createTaskLock can load it.
     */
    public void work(ExecutionLogDTO executionLogDTO) {
        logger.info("[FI-PA] ExecuteEngineService work begin");
        List<ExecutionLogDTO> executionLogDTOList = Collections.singletonList(executionLogDTO);
        // Must run before createExecutionLog; the id read back from the DTO below is the one used
        // for every later status update.
        PALogHelper.genExecutionLogId(executionLogDTOList);
        //创建执行日志
        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        // Aborts before any lock is created, so no log status update or unlock is needed here.
        if (executionLogArr == null) {
            logger.error("[FI-PA] Create ExecutionLog failed");
            throw new KDBizException("Create ExecutionLog failed");
        }

        Long logId = executionLogDTO.getId();
        // Locking is the default: only an explicit false skips it, while null counts as true.
        boolean needLock = executionLogDTO.getNeedLock() == null || executionLogDTO.getNeedLock();
        ModelTaskLock taskLock = needLock ? createTaskLock(executionLogDTO) : null;
        String lockErrorMsg = "Get model task lock failed, please try later";

        // Fails fast when the lock is already held, without waiting; this check is outside the
        // try, so the finally never unlocks a lock this call did not take.
        if (taskLock != null && taskLock.existsLock()) {
            logger.error("[FI-PA] Get model task lock failed");
            PALogHelper.updateExecuteLogStatus(logId,
                    PASyncLogStatusEnum.FAILURE.getCodeString(), lockErrorMsg, lockErrorMsg);
            throw new KDBizException(lockErrorMsg);
        }

        try {
            // Bounded wait of 5000 for the lock; a false result marks the log failed just like the
            // fast check above.
            if (taskLock != null && !taskLock.tryLock(5000L)) {
                logger.error("[FI-PA] Get model task lock failed");
                PALogHelper.updateExecuteLogStatus(logId,
                        PASyncLogStatusEnum.FAILURE.getCodeString(), lockErrorMsg, lockErrorMsg);
                // Thrown before the inner try begins, so the execution catch below does not
                // rewrite this message.
                throw new KDBizException(lockErrorMsg);
            }

            try {
                //执行
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.PROCESSING.getCodeString());
                PaExecutor paExecutor = new PaExecutor();
                paExecutor.execute(executionLogDTO);

                // If this success update itself throws, the catch below marks the log failed
                // instead.
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.SUCCESS.getCodeString());

            } catch (Exception ex) {
                // Uses the exception message when it is non-empty, otherwise a localized hint
                // pointing to the logged error text.
                String remark = StringUtils
                        .isNotEmpty(ex.getMessage()) ? ex.getMessage() : ResManager
                        .loadKDString("执行异常，请在monitor平台中搜索“[FI-PA] Execute error”查看原因。",
                                "ExecuteEngineService_0", "fi-pa-business");
                PALogHelper.updateExecuteLogStatus(logId,
                        PASyncLogStatusEnum.FAILURE.getCodeString(), remark, remark);
                logger.error("[FI-PA] Execute error!", ex);
                // Only the remark is passed on; the original exception survives only in the error
                // log written just above.
                throw new KDBizException(remark);

            }
        } finally {
            if (taskLock != null) {
                taskLock.unlock();
            }
        }

        logger.info("[FI-PA] ExecuteEngineService work end");
    }

    /**
     * Builds the lock key from the model's detail entity number, derived from its "tablenumber"
     * field, plus the DTO's model, org ids and start period.
     */
    static ModelTaskLock createTaskLock(ExecutionLogDTO logDTO) {
        // 构造锁key
        DynamicObject analysisModel = PAAnalysisModelHelper
                .loadAnalysisModelFromCache(logDTO.getAnalysisModel());
        String detailEntityNum = AnalysisModelUtil
                .buildDetailEntityNumber(analysisModel.getString("tablenumber"));
        return ModelTaskLock.create(detailEntityNum, logDTO.getAnalysisModel(), logDTO.getOrgIds(),
                logDTO.getStartPeriod());
    }


}
