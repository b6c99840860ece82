package kd.fi.pa.engine.task.status;

/**
 * 任务状态管理：接收任务统计状态
 */
public interface IDataWorkTaskStatusMgr {

    /**
     * 更新任务状态
     *
     * @param workTaskStatusEvent 任务统计状态(本次的增量与结束、异常信息)
     */
    void updateTaskStatus(IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent);
}
