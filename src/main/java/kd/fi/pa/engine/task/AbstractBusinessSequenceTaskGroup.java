/*
 * Reports progress for a sequential group of business tasks to the status manager returned by
 * getWorkTaskStatusMgr. initTaskStatistics creates the group's status event, sized by the number
 * of queued tasks. It must run before the other methods here, because they all start from
 * getWorkTaskStatusEvent(). updateTaskStatistics, endTaskStatistics and errorTaskStatistics each
 * take copy() of that event, change the copy and push it to the manager. A failure while pushing
 * is rethrown as a PABusinessException with the SYSTEM code.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.engine.task.status.IDataWorkTaskStatusMgr;
import kd.fi.pa.engine.task.status.PAWorkTaskStatusConsumer;

/**
 * 显示(进度条等)任务统计的顺序任务组
 */
public class AbstractBusinessSequenceTaskGroup extends IDataSequenceWorkTaskGroup<BusinessTaskResult, IDataWorkTask<BusinessTaskResult>, IDataSimpleWorkTaskStatisticStatus> {

    public AbstractBusinessSequenceTaskGroup(Serializable taskKey, Serializable version, IWorkTaskResultProcessor<IDataWorkTask<BusinessTaskResult>> processTaskResultFunc) {
        super(taskKey, version, processTaskResultFunc);
    }

    /**
     * 返回任务状态消费者
     *
     * @return 任务状态消费者
     */
    protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
        // Every status push in this class goes through this method, so overriding it sends all
        // progress updates somewhere else.
        return PAWorkTaskStatusConsumer.getInstance();
    }

    /**
     * 初始化统计任务状态
     */
    protected void initTaskStatistics() {
        try {
            // The total is the size of waitingTaskQueue at this moment, so the tasks must already
            // be queued. The subclasses here call this before super.initializeTaskJob().
            workTaskStatusEvent = new IDataSimpleWorkTaskStatisticStatus(taskKey, version, waitingTaskQueue.size());
            getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
        } catch (Exception e) {
            throw new PABusinessException(e, PABusinessErrorCodeBox.SYSTEM, "initTaskStatistics error");
        }
    }

    /**
     * 刷新统计任务状态
     */
    protected void updateTaskStatistics(int fetchDataCnt, int processDataCnt, int skipErrorDataCnt, int errorDataCnt) {
        // Callers in this document pass a single 1 per call: fetch when a sub-task starts, then
        // one of process, skip or error when it ends. A SUCCESS_TIPS_CODE result is counted as
        // skip.
        IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent = this.getWorkTaskStatusEvent().copy();
        workTaskStatusEvent.updateTaskStatistics(fetchDataCnt, processDataCnt, skipErrorDataCnt, errorDataCnt, totalStatisticsPoints);

        try {
            getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
        } catch (Exception e) {
            throw new PABusinessException(e, PABusinessErrorCodeBox.SYSTEM, "updateTaskStatistics error");
        }
    }

    /**
     * 结束统计任务状态
     */
    protected void endTaskStatistics(String message) {
        IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent = this.getWorkTaskStatusEvent().copy();
        // 设置完成信息
        workTaskStatusEvent.setStatusMessage(message);
        // 标记 endwatchTask
        workTaskStatusEvent.updateTaskEndStatus(true);
        try {
            getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
        } catch (Exception e) {
            throw new PABusinessException(e, PABusinessErrorCodeBox.SYSTEM, "endTaskStatistics error");
        }
    }

    /**
     * 异常统计任务状态
     */
    protected void errorTaskStatistics(String errorMessage) {
        IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent = this.getWorkTaskStatusEvent().copy();
        workTaskStatusEvent.errorUpdateStatus(errorMessage);
        try {
            getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
        } catch (Exception e) {
            throw new PABusinessException(e, PABusinessErrorCodeBox.SYSTEM, "errorTaskStatistics error");
        }
    }

}
