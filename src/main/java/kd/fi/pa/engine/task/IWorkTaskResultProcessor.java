package kd.fi.pa.engine.task;

/**
 * 工作任务结果处理器
 *
 * @param <T> 工作任务
 */
public interface IWorkTaskResultProcessor<T> {

    /**
     * 处理工作任务结果
     *
     * @param taskIndex  任务索引
     * @param task       工作任务
     * @param taskResult 任务结果
     */
    Object processWorkTaskResult(int taskIndex, T task, Object taskResult);
}
