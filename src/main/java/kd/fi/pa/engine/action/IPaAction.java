/*
 * Contract for engine actions, each running one rule and reporting through ExecutorLog.
 */
package kd.fi.pa.engine.action;

import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;

public interface IPaAction {

	void execute(IRule rule, ExecutorLog executorLog);

}
