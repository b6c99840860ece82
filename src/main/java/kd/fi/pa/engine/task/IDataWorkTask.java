package kd.fi.pa.engine.task;

import java.util.concurrent.Callable;

/**
 * 工作任务
 *
 * @param <R> 任务结果
 */
public interface IDataWorkTask<R> extends Callable<R> {

    /**
     * 是否由所在任务组刷新引用(异常监听)
     */
    boolean getUpdateReference();
}
