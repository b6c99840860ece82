/*
 * Holds the scope of one execution log. For a non-null log id, the constructor loads the org ids,
 * period, start date and end date from that log through PALogHelper. The account ids and rule
 * execution log id are never loaded here. They stay null and 0 until their setters are called.
 * With a null id, only executionLogId (null) is set.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.helper.PALogHelper;

/**
 * 执行日志配置
 */
public class LogConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = -4007542888924318414L;

    /**
     * 批次
     */
    private final Long executionLogId;

    /**
     * 组织
     */
    private ArrayList<Long> orgIds;

    /**
     * 期间
     */
    private Long period;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 截止日期
     */
    private Date endDate;

    /**
     * 科目
     */
    private Set<Long> accountIdSet;

    /**
     * 规则执行日志id
     */
    private long ruleExecutionLogId;

    public LogConfigDTO(Long logId) {
        this.executionLogId = logId;
        if (logId != null) {
            initConfig();
        }
    }

    /**
     * Final, so the constructor's call cannot reach a subclass override.
     */
    @Override
    public final void initConfig() {
        initLogBasic();
    }

    /**
     * 基本信息
     */
    private void initLogBasic() {
        // The helper must return a non-null condition for a non-null id. Start and end dates have
        // no setters, so this load is their only source.
        BusinessExecutionParamDTO executionLogConditionDTO = PALogHelper.getExecutionLogCondition(executionLogId);
        // 组织
        this.orgIds = executionLogConditionDTO.getOrgIds();
        // 期间
        this.period = executionLogConditionDTO.getPeriod();
        // 开始日期
        this.startDate = executionLogConditionDTO.getStartDate();
        // 截止日期
        this.endDate = executionLogConditionDTO.getEndDate();
    }

    public Long getExecutionLogId() {
        return executionLogId;
    }

    public ArrayList<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(ArrayList<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Set<Long> getAccountIdSet() {
        return accountIdSet;
    }

    public void setAccountIdSet(Set<Long> accountIdSet) {
        this.accountIdSet = accountIdSet;
    }

    public long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }

    public void setRuleExecutionLogId(long ruleExecutionLogId) {
        this.ruleExecutionLogId = ruleExecutionLogId;
    }
}
