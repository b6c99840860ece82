/*
 * Mutable, serializable carrier of one execution's conditions and mode. It is filled through
 * setters and passed to the task engine, which reads the id, mode, business ids, lock flag, org
 * ids, start period and registration flag from it. No setter validates its input.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.List;

import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行日志：一次执行的条件与方式，随任务序列化传递
 */
public class ExecutionLogDTO implements Serializable {

    /**
     * Fixed so that instances serialized before a compatible field change can still be read.
     */
    private static final long serialVersionUID = 1L;

    /** 执行日志id，创建日志前生成 */
    private Long id;
    /** 分析模型id */
    private Long analysisModel;
    /** 组织 */
    private Long[] orgIds;
    /** 期间 */
    private Long startPeriod;
    /** 执行类型，ExecutionTypeEnum的编码 */
    private String executionType;
    /** 执行方式 */
    private ExecutionModeEnum executionMode;
    /** 业务id：调整单、业务规则等 */
    private List<Long> businessIdList;
    /** 冲销类型，WriteOffTypeEnum的编码 */
    private char writeOffType;
    /** 是否加模型锁，null按加锁处理 */
    private Boolean needLock;
    /** 冲销的规则或调整单id */
    private Long currentRowBusinessRuleId;
    /** 被冲销的执行日志id */
    private Long editLogId;
    /** 是否向任务管理服务注册任务实例(主任务id为执行日志id)并报告子任务进度 */
    private boolean registerTaskInst;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(Long analysisModel) {
        this.analysisModel = analysisModel;
    }

    /**
     * The array is stored and returned as the same reference, so changes made through either
     * affect this object.
     */
    public Long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Long[] orgIds) {
        this.orgIds = orgIds;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }


    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public ExecutionModeEnum getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionModeEnum executionMode) {
        this.executionMode = executionMode;
    }

    /**
     * The meaning follows the execution mode: in adjust mode these are adjustment document ids,
     * and in rule execution they are business rule ids, each expanded into its steps.
     */
    public List<Long> getBusinessIdList() {
        return businessIdList;
    }

    public void setBusinessIdList(List<Long> businessIdList) {
        this.businessIdList = businessIdList;
    }

    /**
     * An unset value reads as '\0', since the field is a primitive char.
     */
    public char getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(char writeOffType) {
        this.writeOffType = writeOffType;
    }

    /**
     * Both null and TRUE lead the engine to take the model lock; only FALSE skips it.
     */
    public Boolean getNeedLock() {
        return needLock;
    }

    public void setNeedLock(Boolean needLock) {
        this.needLock = needLock;
    }

    public Long getCurrentRowBusinessRuleId() {
        return currentRowBusinessRuleId;
    }

    public void setCurrentRowBusinessRuleId(Long currentRowBusinessRuleId) {
        this.currentRowBusinessRuleId = currentRowBusinessRuleId;
    }

    public Long getEditLogId() {
        return editLogId;
    }

    public void setEditLogId(Long editLogId) {
        this.editLogId = editLogId;
    }

    /**
     * Defaults to false, so a task instance is registered only when this is set explicitly.
     */
    public boolean isRegisterTaskInst() {
        return registerTaskInst;
    }

    public void setRegisterTaskInst(boolean registerTaskInst) {
        this.registerTaskInst = registerTaskInst;
    }
}
