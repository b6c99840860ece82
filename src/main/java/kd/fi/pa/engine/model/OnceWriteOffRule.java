/*
 * Carries the rule id, the execution log id and the write-off type for a one-time write-off, all
 * taken from an execution log entry.
 */
package kd.fi.pa.engine.model;

import kd.fi.pa.dto.ExecutionLogDTO;

public class OnceWriteOffRule extends AbstractRule {
    private static final long serialVersionUID = -7361875370397970287L;

    /**
     * 取数规则ID
     */
    private Long id;

    /**
     * 执行操作记录ID
     */
    private Long executorLogId;

    /**
     * 冲销类型
     */
    private char writeOffType;

    /**
     * Unlike the id-based factories, this fills and returns the same instance. Reusing one object
     * for several logs therefore overwrites earlier values.
     */
    @Override
    public IRule createModel(ExecutionLogDTO logDTO) {
        setId(logDTO.getCurrentRowBusinessRuleId());
        setExecutorLogId(logDTO.getEditLogId());
        setWriteOffType(logDTO.getWriteOffType());
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExecutorLogId() {
        return executorLogId;
    }

    public void setExecutorLogId(Long executorLogId) {
        this.executorLogId = executorLogId;
    }

    public char getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(char writeOffType) {
        this.writeOffType = writeOffType;
    }
}
