/*
 * Runs an analysis group that is guarded by a model task lock and tied to one execution log
 * record. execute checks and takes the lock, caches a serialized ConfigDTOManager under a key
 * built from the execution log id, runs the inherited doTaskJob and releases the lock in a finally
 * block. executeSubTask calls each sub-task directly, feeds its result to the
 * BusinessTaskResultProcessor, updates the counters and recomputes taskResult with the strict
 * getBasicResult. It calls terminateOnError on a failed result. updateTaskStageCode mirrors stage
 * changes into the execution log and the progress status.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * 业务分析任务组
 */
public class PABusinessSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup {

    private final static Log logger = LogFactory.getLog(PABusinessSequenceTaskGroup.class);

    /**
     * May be null, in which case execute skips every lock step.
     */
    private ModelTaskLock taskLock;

    /**
     * Its id keys both the execution log updates and the cached config, and its analysis model id
     * feeds the MODEL config.
     */
    protected ExecutionLogDTO executionLogDTO;

    public PABusinessSequenceTaskGroup(Serializable taskKey, Serializable version, ModelTaskLock taskLock, ExecutionLogDTO executionLogDTO) {
        super(taskKey, version, new BusinessTaskResultProcessor());
        this.taskLock = taskLock;
        this.executionLogDTO = executionLogDTO;
        this.exceptionListener = this::onTaskError;
        this.updateReference = false;
        this.throwException = false;
    }

    @Override
    public void initializeTaskJob() {
        initTaskStatistics();

        super.initializeTaskJob();
    }

    /**
     * 执行工作任务,返回执行结果
     */
    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup doTaskJob begin groupTask:%s", this));
        execute();
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup doTaskJob end groupTask:%s", this));
        return this.taskResult;
    }

    @Override
    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup executeSubTask begin taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));

        // 获取子任务
        IDataWorkTask<BusinessTaskResult> subWorkTask = workTaskInfo.getKey();

        // 刷新子任务引用
        if (subWorkTask.getUpdateReference()) {
            // The reference refresh happens outside the try and before the fetch counter moves. An
            // error there skips onSubTaskError and is not counted as a started sub-task.
            updateSubTaskReference(subWorkTask);
        }

        try {
            // The fetch count is raised before call(), so progress shows the sub-task as started
            // while it runs.
            updateTaskStatistics(1, 0, 0, 0);
            // 执行子任务
            BusinessTaskResult subBusinessTaskResult = subWorkTask.call();
            // 记录执行统计
            processTaskResultFunc.processWorkTaskResult(taskIndex, subWorkTask, subBusinessTaskResult);
            if (subBusinessTaskResult != null) {
                Long code = subBusinessTaskResult.getCode();
                // A failed sub-task triggers terminateOnError and is counted as an error. A tip
                // result is counted as skip, and any other code as processed.
                if (code == BusinessTaskResult.FAIL_CODE) {
                    // 任务失败，终止后续工作任务
                    terminateOnError();
                    updateTaskStatistics(0, 0, 0, 1);
                } else if (code == BusinessTaskResult.SUCCESS_TIPS_CODE) {
                    updateTaskStatistics(0, 0, 1, 0);
                } else {
                    updateTaskStatistics(0, 1, 0, 0);
                }
            }
        } catch (Exception ex) {
            // The error goes to onSubTaskError first and is then rethrown wrapped with the SYSTEM
            // code, so taskResult is not recomputed for this sub-task.
            onSubTaskError(ex);
            throw new PABusinessException(ex, PABusinessErrorCodeBox.SYSTEM, "executeSubTask error");
        }
        BusinessTaskResultProcessor businessTaskResultProcessor = (BusinessTaskResultProcessor)processTaskResultFunc;
        // Recomputed from all results so far after each sub-task. For example, one success
        // followed by one failure yields FAIL_CODE with the failure's message.
        this.taskResult = businessTaskResultProcessor.getBasicResult();
        logger.info(String.format("[FI-PA] TaskExecute PABusinessSequenceTaskGroup executeSubTask end taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
    }

    /**
     * 更新任务阶段并刷新日志记录与统计状态
     */
    @Override
    protected void updateTaskStageCode(int newStageCode) {
        // 更新任务状态信息
        super.updateTaskStageCode(newStageCode);

        // 更新日志记录状态信息
        Long executeLogId = this.executionLogDTO.getId();
        switch (newStageCode){
            case 2:
                // Stage code 2 marks the log as processing, stamped with the current time in
                // milliseconds.
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
                break;
            case 9:
                String endMsg = this.taskResult.getMsg();
                // taskResult must be non-null here. getLogStatus maps tips to success, and the
                // same message is passed as both text arguments.
                PALogHelper.updateExecuteLogStatus(executeLogId, this.taskResult.getLogStatus(), endMsg, endMsg);
                PALogHelper.createResultEntry(this.executionLogDTO, this.taskResult.getLogResultStatus());
                endTaskStatistics(endMsg);
                break;
            case 10:
            case -9:
                String errorMsg = BusinessTaskResult.getErrorMsg();
                // Stage codes 10 and -9 log a failure with the generic hint, whatever taskResult
                // holds.
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.FAILURE.getCodeString(), errorMsg, errorMsg);
                PALogHelper.createResultEntry(this.executionLogDTO, false);
                errorTaskStatistics(errorMsg);
                break;
            default:
                break;
        }
    }

    /**
     * 执行异常时触发事件
     *
     * @param exception 异常
     */
    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSequenceTaskGroup Msg=%s", exception.getMessage()), exception);
        }
        return this.exceptionListener.onError(exception);
    }

    /**
     * 统一异常处理
     *
     * @param exception 异常
     * @return 是否可继续执行
     */
    protected boolean onTaskError(Throwable exception) {
        this.exception = exception;
        return true;
    }

    private void execute() {
        // 校验是否存在锁
        if (this.taskLock != null && this.taskLock.existsLock()) {
            PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "Get model task lock failed, please try later");
            this.taskResult = BusinessTaskResult.failed(paBusinessException);
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] Get model task lock failed");
            }
            throw paBusinessException;
        }
        // 配置信息管理器
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        try {
            // 尝试获取锁
            if (this.taskLock != null && !this.taskLock.tryLock(5000)) {
                PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "Get model task lock failed, please try later");
                this.taskResult = BusinessTaskResult.failed(paBusinessException);
                throw  paBusinessException;
            }

            // 缓存配置信息,传递关键性信息给任务执行器
            String configKey = FieldUtil.configFormat(this.executionLogDTO.getId().toString());
            // 4 * 60 * 60 is 14400, which the log line below reports as seconds, that is four
            // hours.
            int timeout = 4 * 60 * 60;
            // 放入分布式缓存
            DistributeCacheUtil.put(configKey, SerializationUtils.toByte(configDTOManager), timeout);
            logger.info("[FI-PA] TaskExecute Before exec task job, put config into cache, configKey is " + configKey + ", timeout param is " + timeout + "s");
            try {
                // 触发父类逻辑
                this.taskResult = super.doTaskJob();
                if (this.taskResult.getCode() == BusinessTaskResult.FAIL_CODE) {
                }
            } catch (Exception e) {
                // As on the lock paths, a failure is stored as taskResult before rethrowing, so
                // the field holds a failed result when the exception propagates.
                this.taskResult = BusinessTaskResult.failed(e);
                throw e;
            } finally {
                logger.info("[FI-PA] TaskExecute After exec task job, into finally block");
            }
        } finally {
            // 释放锁
            if (this.taskLock != null) {
                // Runs on every exit from the outer try, including exceptions thrown by the
                // inherited job.
                this.taskLock.unlock();
            }

        }
    }

    private ConfigDTOManager getConfigDTOManager() {
        // Chains putConfig to attach a MODEL config holding the analysis model id and a LOG config
        // holding the execution log id.
        Long analysisModelId = this.executionLogDTO.getAnalysisModel();
        Long logId = this.executionLogDTO.getId();
        return new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(analysisModelId))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId));
    }

}
