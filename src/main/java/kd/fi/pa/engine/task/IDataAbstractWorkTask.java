/*
 * Base class for tasks started through call. It logs stage 2, runs doTaskJob, stores the result in
 * taskResult and logs stage 9. On an exception it notifies the optional listener, logs stage 10
 * and rethrows unless throwException is false. Subclasses supply doTaskJob and may override the
 * stage and exception hooks. A task group may replace exceptionListener before running the task
 * when updateReference is true.
 */
package kd.fi.pa.engine.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作任务基类：按阶段执行任务并通知阶段变化
 * <p>
 * 阶段码：2 开始，9 结束，10 异常
 *
 * @param <R> 任务结果
 */
public abstract class IDataAbstractWorkTask<R> implements IDataWorkTask<R> {

    private static final Log logger = LogFactory.getLog(IDataAbstractWorkTask.class);

    /**
     * 任务标识
     */
    protected final Object taskKey;

    /**
     * 任务结果
     */
    protected R taskResult;

    /**
     * 异常监听，可为空
     */
    protected IWorkTaskExceptionListener exceptionListener;

    /**
     * 是否由所在任务组刷新引用(异常监听)
     */
    protected boolean updateReference = true;

    /**
     * 异常时是否向调用方抛出
     */
    protected boolean throwException = true;

    protected IDataAbstractWorkTask(Object taskKey) {
        this.taskKey = taskKey;
    }

    /**
     * 执行任务：开始阶段、执行工作、结束阶段；异常时通知监听并进入异常阶段
     */
    @Override
    public R call() throws Exception {
        try {
            updateTaskStageCode(2);
            this.taskResult = doTaskJob();
            updateTaskStageCode(9);
        } catch (Exception e) {
            // The listener's return value is ignored here; whether the exception is rethrown
            // depends only on throwException.
            onException(e);
            updateTaskStageCode(10);
            if (throwException) {
                throw e;
            }
        }
        // When an exception is swallowed, this returns taskResult as it was before the failed run.
        // On a first run that is null, because the assignment never happened.
        return this.taskResult;
    }

    /**
     * 执行工作任务,返回执行结果
     */
    protected abstract R doTaskJob();

    /**
     * 更新任务阶段
     *
     * @param newStageCode 阶段码
     */
    protected void updateTaskStageCode(int newStageCode) {
        logger.info(String.format("[FI-PA] TaskExecute task:%s stage:%s", taskKey, newStageCode));
    }

    /**
     * 执行异常时触发事件
     *
     * @param exception 异常
     * @return 是否可继续执行
     */
    protected boolean onException(Throwable exception) {
        // With no listener set, this returns true, meaning execution may continue.
        return this.exceptionListener == null || this.exceptionListener.onError(exception);
    }

    @Override
    public boolean getUpdateReference() {
        return updateReference;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{taskKey=" + taskKey + '}';
    }
}
