package kd.fi.pa.engine.task;

/**
 * 工作任务异常监听
 */
@FunctionalInterface
public interface IWorkTaskExceptionListener {

    /**
     * 任务异常时触发
     *
     * @param exception 异常
     * @return 是否可继续执行
     */
    boolean onError(Throwable exception);
}
