/*
 * Wraps a single adjustment document id as one entry of an execution result. The id is fixed at
 * construction.
 */
package kd.fi.pa.dto;

/**
 * 执行结果中的调整单分录
 */
public class ExecutionResultAdjustEntryDTO {

    /** 调整单id */
    private final Long businessId;

    public ExecutionResultAdjustEntryDTO(Long businessId) {
        this.businessId = businessId;
    }

    public Long getBusinessId() {
        return businessId;
    }
}
