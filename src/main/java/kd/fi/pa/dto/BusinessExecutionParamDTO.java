/*
 * Holds the orgs, period and date range of one execution as fields that cannot be reassigned. The
 * constructor keeps the caller's list and getOrgIds returns that same instance, so changes made
 * through either are seen here.
 */
package kd.fi.pa.dto;

import java.util.ArrayList;
import java.util.Date;

/**
 * 执行日志记录的执行条件
 */
public class BusinessExecutionParamDTO {

    private final ArrayList<Long> orgIds;
    private final Long period;
    private final Date startDate;
    private final Date endDate;

    public BusinessExecutionParamDTO(ArrayList<Long> orgIds, Long period, Date startDate, Date endDate) {
        this.orgIds = orgIds;
        this.period = period;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public ArrayList<Long> getOrgIds() {
        return orgIds;
    }

    public Long getPeriod() {
        return period;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
