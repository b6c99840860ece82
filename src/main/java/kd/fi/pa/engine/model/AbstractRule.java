/*
 * Gives both IRule createModel factories null-returning defaults, so each rule subclass overrides
 * only the variant it uses.
 */
package kd.fi.pa.engine.model;

import kd.fi.pa.dto.ExecutionLogDTO;

public abstract class AbstractRule implements IRule {
	
	private static final long serialVersionUID = -4974790565778611371L;

	@Override
	public IRule createModel(Long id) {
		return null;
	}

	@Override
	public IRule createModel(ExecutionLogDTO logDTO) {
		return null;
	}
}
