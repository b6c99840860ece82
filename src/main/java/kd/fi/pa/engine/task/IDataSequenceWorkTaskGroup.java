/*
 * Runs queued sub-tasks one after another on the calling thread and passes each result, with its
 * position, to the result processor. call resets the terminated flag and counts the queued tasks
 * before doTaskJob drains the queue. A failing sub-task is reported to the group's exception
 * listener and wrapped; the group then stops unless that task was queued with continue enabled.
 * terminateOnError ends the run at the next loop check. Tasks are removed as they run, so a second
 * call does nothing unless tasks are added again.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * 顺序任务组：按加入顺序逐个执行子任务
 *
 * @param <R> 任务结果
 * @param <T> 子任务
 * @param <S> 任务统计状态
 */
public class IDataSequenceWorkTaskGroup<R, T extends IDataWorkTask<R>, S> extends IDataAbstractWorkTask<R> {

    private static final Log logger = LogFactory.getLog(IDataSequenceWorkTaskGroup.class);

    /**
     * 版本
     */
    protected final Serializable version;

    /**
     * 待执行子任务：子任务、加入时子任务是否刷新引用、出错后是否继续执行
     */
    protected final Queue<ThreeValueTuple<T, Boolean, Boolean>> waitingTaskQueue = new LinkedList<>();

    /**
     * 任务统计状态
     */
    protected S workTaskStatusEvent;

    /**
     * 统计总数(子任务数)
     */
    protected int totalStatisticsPoints;

    /**
     * 子任务结果处理器
     */
    protected final IWorkTaskResultProcessor<T> processTaskResultFunc;

    /**
     * 最近一次异常
     */
    protected Throwable exception;

    /**
     * 子任务出错后是否继续执行后续子任务
     */
    protected boolean continueOnSubTaskError;

    /**
     * 是否已终止后续子任务
     */
    private boolean terminated;

    public IDataSequenceWorkTaskGroup(Serializable taskKey, Serializable version, IWorkTaskResultProcessor<T> processTaskResultFunc) {
        super(taskKey);
        this.version = version;
        this.processTaskResultFunc = processTaskResultFunc;
    }

    /**
     * 加入子任务
     */
    public void addTask(T task) {
        // The continue flag is captured when the task is added. If continueOnSubTaskError is set
        // to true only after task A is added but before task B, a failure in A stops the group
        // while a failure in B does not.
        waitingTaskQueue.add(new ThreeValueTuple<>(task, task.getUpdateReference(), continueOnSubTaskError));
    }

    /**
     * 初始化：子任务加入后、执行前调用
     */
    public void initializeTaskJob() {
        this.terminated = false;
        // Counts only the tasks queued at this moment; tasks added later are not included.
        this.totalStatisticsPoints = waitingTaskQueue.size();
    }

    @Override
    public R call() throws Exception {
        initializeTaskJob();
        return super.call();
    }

    /**
     * 依次执行子任务，终止后或子任务出错(不继续执行时)停止
     */
    @Override
    protected R doTaskJob() {
        int taskIndex = 0;
        ThreeValueTuple<T, Boolean, Boolean> workTaskInfo;
        // terminated is checked before each poll, so the running sub-task finishes and the skipped
        // tasks stay in the queue.
        while (!terminated && (workTaskInfo = waitingTaskQueue.poll()) != null) {
            try {
                executeSubTask(taskIndex++, workTaskInfo);
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught. Unless the flag read from the tuple is TRUE
                // (null counts as false), the failure is rethrown. Otherwise it is dropped, and
                // the loop continues with taskIndex already advanced.
                if (!Boolean.TRUE.equals(workTaskInfo.getValue())) {
                    throw e;
                }
            }
        }
        // Returns the group's own taskResult field. Sub-task results reach the caller only through
        // the result processor unless a subclass sets this field.
        return this.taskResult;
    }

    /**
     * 执行子任务并处理其结果；本任务组与子任务都要求时刷新子任务引用
     */
    protected void executeSubTask(int taskIndex, ThreeValueTuple<T, Boolean, Boolean> workTaskInfo) {
        T subWorkTask = workTaskInfo.getKey();
        // The group's listener is passed on only when both the group and the sub-task allow
        // reference updates.
        if (updateReference && subWorkTask.getUpdateReference()) {
            updateSubTaskReference(subWorkTask);
        }
        try {
            // The future has already run, so get returns at once. An exception from the sub-task
            // arrives as an ExecutionException.
            processTaskResult(taskIndex, subWorkTask, processSubTask(subWorkTask).get());
        } catch (InterruptedException | ExecutionException ex) {
            // The sub-task's own exception is unwrapped so that the listener and the wrapper both
            // see the real cause; an InterruptedException is passed on unchanged.
            Throwable cause = ex instanceof ExecutionException ? ex.getCause() : ex;
            onSubTaskError(cause);
            throw new PABusinessException(cause, PABusinessErrorCodeBox.SYSTEM, "executeSubTask error");
        }
    }

    /**
     * 在当前线程执行子任务
     */
    protected Future<R> processSubTask(T subWorkTask) {
        FutureTask<R> future = new FutureTask<>(subWorkTask);
        // FutureTask.run executes on this thread and captures any exception instead of throwing
        // it; get then reports that exception.
        future.run();
        return future;
    }

    /**
     * 处理子任务结果
     */
    @SuppressWarnings("unchecked")
    protected R processTaskResult(int taskIndex, T task, Object currentTaskResult) {
        processTaskResultFunc.processWorkTaskResult(taskIndex, task, currentTaskResult);
        // The cast is unchecked; a result that is not of type R fails only where the caller uses
        // it.
        return (R) currentTaskResult;
    }

    /**
     * 终止后续子任务
     */
    protected void terminateOnError() {
        // The skipped count is the number of tasks still queued when termination is requested.
        logger.info(String.format("[FI-PA] TaskExecute group:%s terminated, %s sub tasks skipped", taskKey, waitingTaskQueue.size()));
        this.terminated = true;
    }

    /**
     * 子任务异常
     *
     * @return 是否可继续执行
     */
    protected boolean onSubTaskError(Throwable exception) {
        return onException(exception);
    }

    /**
     * 子任务异常交由本任务组的异常监听处理
     */
    protected void updateSubTaskReference(T subWorkTask) {
        // Only IDataAbstractWorkTask subclasses receive the listener. When the group's listener is
        // null, the sub-task's listener is cleared.
        if (subWorkTask instanceof IDataAbstractWorkTask) {
            ((IDataAbstractWorkTask<?>) subWorkTask).exceptionListener = this.exceptionListener;
        }
    }

    public S getWorkTaskStatusEvent() {
        return workTaskStatusEvent;
    }
}
