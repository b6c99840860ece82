/*
 * Runs submitted work tasks through one shared manager instance, executing each one synchronously
 * in the caller's thread.
 */
package kd.fi.pa.engine.task;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * 工作任务管理器：执行提交的工作任务
 */
public final class IDataWorkTaskManager {

    private static final IDataWorkTaskManager INSTANCE = new IDataWorkTaskManager();

    private IDataWorkTaskManager() {
    }

    public static IDataWorkTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * 执行任务，返回其结果
     *
     * @param task           工作任务
     * @param throwException 任务异常时是否抛出(否则失败记录在任务结果中)
     */
    public <R> Future<R> submit(IDataWorkTask<R> task, boolean throwException) {
        // The exception flag can only be set on IDataAbstractWorkTask subclasses; other tasks
        // ignore the argument.
        if (task instanceof IDataAbstractWorkTask) {
            ((IDataAbstractWorkTask<R>) task).throwException = throwException;
        }
        FutureTask<R> future = new FutureTask<>(task);
        // run() executes the task before submit returns, so the returned future is already done;
        // an exception from call() is stored in it and surfaces from get() as an
        // ExecutionException.
        future.run();
        return future;
    }
}
