/*
 * Plain mutable holder for one business-log record: task id, log id, rule-execution sub-log id,
 * account ids and business rule id are set at construction, while the levitation code, levitation
 * message and remark are filled only through setters.
 */
package kd.fi.pa.engine.bussinesslog;

import java.util.Set;

/**
 * @Description 业务日志实体类
 */
public class ExecutorLog {

    /**
     *  taskId
     */
    private String taskId;

    /**
     *  logId
     */
    private long logId;

    /**
     *  log rule sub logId
     */
    private long ruleExecutionLogId;

    /**
     *  accountIdSet
     */
    private Set<Long> accountIdSet;

    /**
     *  business_rule.id
     */
    private long businessRuleId;

    /**
     *  勾稽码
     */
    private String levitationCode;

    /**
     *  勾稽提示信息
     */
    private String levitationMessage;

    /**
     *  备注或提示信息
     */
    private String remarkInfo;


    /**
     * Returns a blank record with an empty task id, all three ids zero, accountIdSet null and the
     * three text fields null, so callers must fill it through setters before use.
     */
    public static ExecutorLog getInstance() {
        return new ExecutorLog("", 0L, 0L, null, 0L);
    }

    /**
     * The levitation code, levitation message and remark are not set here and stay null until
     * their setters run; accountIdSet is stored as the reference passed in.
     */
    public ExecutorLog(String taskId, long logId, long ruleExecutionLogId, Set<Long> accountIdSet, long businessRuleId) {
        this.taskId = taskId;
        this.logId = logId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.accountIdSet = accountIdSet;
        this.businessRuleId = businessRuleId;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getLogId() {
        return logId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    public long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }

    public void setRuleExecutionLogId(long ruleExecutionLogId) {
        this.ruleExecutionLogId = ruleExecutionLogId;
    }

    public Set<Long> getAccountIdSet() {
        return accountIdSet;
    }

    public void setAccountIdSet(Set<Long> accountIdSet) {
        this.accountIdSet = accountIdSet;
    }

    /**
     * Boxes the primitive field, so the result is never null and is 0 on a blank record.
     */
    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public String getLevitationCode() {
        return levitationCode;
    }

    public void setLevitationCode(String levitationCode) {
        this.levitationCode = levitationCode;
    }

    public String getLevitationMessage() {
        return levitationMessage;
    }

    public void setLevitationMessage(String levitationMessage) {
        this.levitationMessage = levitationMessage;
    }

    public String getRemarkInfo() {
        return remarkInfo;
    }

    public void setRemarkInfo(String remarkInfo) {
        this.remarkInfo = remarkInfo;
    }
}
