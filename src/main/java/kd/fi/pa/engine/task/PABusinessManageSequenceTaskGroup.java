/*
 * Runs a management-level group whose sub-tasks are submitted through IDataWorkTaskManager, and
 * keeps going when one of them fails. Each submission raises the fetch counter, and each returned
 * result raises one of the process, skip or error counters. After every result, taskResult is
 * recomputed with the lenient getManageResult of the group's BusinessTaskResultProcessor. Stage
 * changes then push end or error status, and exceptions are logged and stored by onTaskError
 * rather than stopping the group.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * 业务管理会计任务组
 */
public class PABusinessManageSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup {

    private final static Log logger = LogFactory.getLog(PABusinessManageSequenceTaskGroup.class);

    public PABusinessManageSequenceTaskGroup(Serializable taskKey, Serializable version) {
        super(taskKey, version, new BusinessTaskResultProcessor());
        // onException delegates to this listener, so by default an error is stored and execution
        // continues.
        this.exceptionListener = this::onTaskError;
        this.continueOnSubTaskError = true;
    }

    @Override
    public void initializeTaskJob() {
        // Statistics must exist before the parent initialises the job, because every later counter
        // update starts from the event created here.
        initTaskStatistics();
        super.initializeTaskJob();
    }

    /**
     * 执行工作任务,返回执行结果
     */
    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessManageSequenceTaskGroup doTaskJob begin groupTask:%s", this));
        try {
            this.taskResult = super.doTaskJob();
        } catch (Exception e) {
            // The failed result is stored before rethrowing, so the field holds a failure when the
            // exception propagates.
            this.taskResult = BusinessTaskResult.failed(e);
            throw e;
        }
        logger.info(String.format("[FI-PA] TaskExecute PABusinessManageSequenceTaskGroup doTaskJob end groupTask:%s", this));
        return this.taskResult;
    }

    @Override
    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
        logger.info(String.format("[FI-PA] TaskExecute PABusinessManageSequenceTaskGroup executeSubTask begin taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
        super.executeSubTask(taskIndex, workTaskInfo);
        logger.info(String.format("[FI-PA] TaskExecute PABusinessManageSequenceTaskGroup executeSubTask end taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
    }

    @Override
    protected Future<BusinessTaskResult> processSubTask(IDataWorkTask<BusinessTaskResult> subWorkTask) {
        updateTaskStatistics(1, 0, 0, 0);
        // The sub-task is handed over with false as the second argument, and its result comes back
        // as a Future.
        return IDataWorkTaskManager.getInstance().submit(subWorkTask, false);
    }

    /**
     * 处理工作任务结果
     *
     * @param taskIndex         任务索引
     * @param task              工作任务
     * @param currentTaskResult 任务结果
     */
    @Override
    protected BusinessTaskResult processTaskResult(int taskIndex, IDataWorkTask<BusinessTaskResult> task, Object currentTaskResult) {
        super.processTaskResult(taskIndex, task, currentTaskResult);

        // 刷新统计信息
        if (currentTaskResult != null) {
            BusinessTaskResult businessTaskResult = (BusinessTaskResult)currentTaskResult;
            Long code = businessTaskResult.getCode();
            if (code == BusinessTaskResult.FAIL_CODE) {
                updateTaskStatistics(0, 0, 0, 1);
            } else if (code == BusinessTaskResult.SUCCESS_TIPS_CODE) {
                updateTaskStatistics(0, 0, 1, 0);
            } else {
                updateTaskStatistics(0, 1, 0, 0);
            }
        }

        BusinessTaskResultProcessor processTaskResultFunc = (BusinessTaskResultProcessor)this.processTaskResultFunc;
        // The aggregate is rebuilt even when currentTaskResult is null, so taskResult always
        // reflects every result seen so far.
        this.taskResult = processTaskResultFunc.getManageResult();
        return this.taskResult;
    }

    /**
     * 更新任务阶段并刷新统计状态
     */
    @Override
    protected void updateTaskStageCode(int newStageCode) {
        // 更新任务状态信息
        super.updateTaskStageCode(newStageCode);

        switch (newStageCode) {
            case 9:
                // taskResult must be set by this point. When it came from getManageResult its
                // message is null, so the end status carries no message.
                String endMsg = this.taskResult.getMsg();
                endTaskStatistics(endMsg);
                break;
            case 10:
            case -9:
                // Stage codes 10 and -9 share one path, which reports the generic getErrorMsg hint
                // whatever taskResult holds.
                String errorMsg = BusinessTaskResult.getErrorMsg();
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
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessManageSequenceTaskGroup Msg=%s", exception.getMessage()), exception);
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

}
