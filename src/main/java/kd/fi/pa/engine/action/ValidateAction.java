/*
 * Validates a rule; execute only casts it to ValidateRule, raising ClassCastException for other
 * types.
 */
package kd.fi.pa.engine.action;

import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.ValidateRule;

public class ValidateAction implements IPaAction {

	@Override
	public void execute(IRule rule, ExecutorLog log) {

		ValidateRule currentRule = (ValidateRule) rule;

	}

}
