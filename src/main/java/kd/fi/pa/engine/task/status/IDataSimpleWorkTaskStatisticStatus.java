/*
 * Holds the progress counters for one task key and version: fetched, processed, tip (skip-error)
 * and error sub-task counts, plus a total, end and error flags, and a message. Counters change
 * only through updateTaskStatistics, which adds deltas but overwrites the total. Both add and copy
 * go through it, so a copy starts at zero and then adds the source's counts.
 */
package kd.fi.pa.engine.task.status;

import java.io.Serializable;

/**
 * 任务统计状态：取数、处理、提醒、错误的子任务数，结束与异常信息
 */
public class IDataSimpleWorkTaskStatisticStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object taskKey;

    private final Object version;

    /**
     * 子任务总数
     */
    private int totalCount;

    private int fetchDataCnt;

    private int processDataCnt;

    /**
     * Shown as "tips" in toString.
     */
    private int skipErrorDataCnt;

    private int errorDataCnt;

    private String statusMessage;

    private boolean end;

    private boolean error;

    public IDataSimpleWorkTaskStatisticStatus(Object taskKey, Object version, int totalCount) {
        this.taskKey = taskKey;
        this.version = version;
        this.totalCount = totalCount;
    }

    /**
     * 复制当前状态
     */
    public IDataSimpleWorkTaskStatisticStatus copy() {
        // The new instance starts with zero counters, so add(this) makes them equal to this one's;
        // the total is set again by add with the same value.
        IDataSimpleWorkTaskStatisticStatus status = new IDataSimpleWorkTaskStatisticStatus(taskKey, version, totalCount);
        status.add(this);
        status.statusMessage = statusMessage;
        status.end = end;
        status.error = error;
        return status;
    }

    /**
     * 累加各计数，总数取最新
     */
    public void updateTaskStatistics(int fetchDataCnt, int processDataCnt, int skipErrorDataCnt, int errorDataCnt, int totalStatisticsPoints) {
        this.fetchDataCnt += fetchDataCnt;
        this.processDataCnt += processDataCnt;
        this.skipErrorDataCnt += skipErrorDataCnt;
        this.errorDataCnt += errorDataCnt;
        // The total is replaced, not summed: with total 10 and fetched 5, a call with (3, 2, 0, 0,
        // 12) leaves fetched 8 and total 12.
        this.totalCount = totalStatisticsPoints;
    }

    /**
     * 把另一状态的计数加到本状态
     */
    void add(IDataSimpleWorkTaskStatisticStatus other) {
        updateTaskStatistics(other.fetchDataCnt, other.processDataCnt, other.skipErrorDataCnt, other.errorDataCnt, other.totalCount);
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void updateTaskEndStatus(boolean end) {
        this.end = end;
    }

    /**
     * 标记异常结束
     */
    public void errorUpdateStatus(String errorMessage) {
        // An error always also ends the task.
        this.error = true;
        this.end = true;
        this.statusMessage = errorMessage;
    }

    public Object getTaskKey() {
        return taskKey;
    }

    public Object getVersion() {
        return version;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isEnd() {
        return end;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return "{taskKey=" + taskKey + ", version=" + version + ", total=" + totalCount + ", fetched=" + fetchDataCnt
                + ", processed=" + processDataCnt + ", tips=" + skipErrorDataCnt + ", error=" + errorDataCnt
                + ", end=" + end + ", failed=" + error + ", message=" + statusMessage + '}';
    }
}
