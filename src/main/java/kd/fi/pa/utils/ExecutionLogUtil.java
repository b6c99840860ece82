/*
 * Builds an ExecutionLogDTO from a bill by copying the bill's analysis model id, together with the
 * execution type, business ids and mode passed in; no other DTO field is set here.
 */
package kd.fi.pa.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行日志DTO的构建
 */
public class ExecutionLogUtil {

    private ExecutionLogUtil() {
    }

    /**
     * 由业务单据（如调整单pa_dataadjust）构建执行日志：取单据的分析模型
     *
     * @param bill           带分析模型（analysismodel）的单据
     * @param executionType  ExecutionTypeEnum的编码
     * @param businessIdList 要执行的业务id，可为null
     * @param executionMode  执行方式
     */
    public static ExecutionLogDTO buildLogDTO(DynamicObject bill, String executionType, List<Long> businessIdList,
                                              ExecutionModeEnum executionMode) {
        ExecutionLogDTO logDTO = new ExecutionLogDTO();
        // Reads the foreign key analysismodel_id directly, so the referenced model is never
        // loaded.
        logDTO.setAnalysisModel(bill.getLong("analysismodel_id"));
        logDTO.setExecutionType(executionType);
        logDTO.setBusinessIdList(businessIdList);
        logDTO.setExecutionMode(executionMode);
        return logDTO;
    }
}
