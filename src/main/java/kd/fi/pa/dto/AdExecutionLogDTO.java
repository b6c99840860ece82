/*
 * Holds one row of the adjustment execution log. The row links a parent execution log and an
 * adjustment document, with its status, time, remark and message. All fields are final except
 * detailTime.
 */
package kd.fi.pa.dto;

import java.util.Date;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;

/**
 * 调整执行日志（pa_adexeclog）的一行
 */
public class AdExecutionLogDTO {

    /**
     * The id is a primitive and always present, whereas the two Long ids may be null.
     */
    private final long id;
    /** 所属执行日志id */
    private final Long executionLogId;
    /** 调整单id */
    private final Long adjustId;
    private final PASyncLogStatusEnum status;
    private final Date executionTime;
    private final String remark;
    private final String message;
    /** 明细时间戳（毫秒） */
    private long detailTime;

    public AdExecutionLogDTO(long id, Long executionLogId, Long adjustId, PASyncLogStatusEnum status,
                             Date executionTime, String remark, String message) {
        this.id = id;
        this.executionLogId = executionLogId;
        this.adjustId = adjustId;
        this.status = status;
        this.executionTime = executionTime;
        this.remark = remark;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public Long getExecutionLogId() {
        return executionLogId;
    }

    public Long getAdjustId() {
        return adjustId;
    }

    public PASyncLogStatusEnum getStatus() {
        return status;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public String getRemark() {
        return remark;
    }

    public String getMessage() {
        return message;
    }

    public long getDetailTime() {
        return detailTime;
    }

    /**
     * detailTime stays 0 until this setter is called, so readers cannot tell an unset time from
     * epoch zero.
     */
    public void setDetailTime(long detailTime) {
        this.detailTime = detailTime;
    }
}
