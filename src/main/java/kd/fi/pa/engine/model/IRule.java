/*
 * Common contract for rules built either from a rule id or from an execution log.
 */
package kd.fi.pa.engine.model;

import java.io.Serializable;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * 规则通用接口
 *
 */
public interface IRule extends Serializable {
    IRule createModel(Long ruleId);

    IRule createModel(ExecutionLogDTO logDTO);
}
