/*
 * Runs one adjustment as a work task: doTaskJob builds the adjust rule model from adjustId and
 * runs it through AdjustAction. The action gets an ExecutorLog bound to both the execution log id
 * and the adjust execution log id. The outcome is stored as a succeeded or failed
 * BusinessTaskResult. Stage changes reported through updateTaskStageCode are written onto the
 * adjust execution log. Exceptions are logged and handed to the listener instead of being
 * rethrown.
 */
package kd.fi.pa.engine.task;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.action.AdjustAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.helper.PALogHelper;

/**
 * 
 * Description : 调整
 */
public class PABusinessSimpleAdjustTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleAdjustTask.class);

    protected Long executeAdLogId;
    protected Long adjustId;
    protected Long executeLogId;

    public PABusinessSimpleAdjustTask(Object taskKey, Long executeAdLogId, Long adjustId, Long executeLogId) {
        super(taskKey);
        this.executeAdLogId = executeAdLogId;
        this.adjustId = adjustId;
        this.executeLogId = executeLogId;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info("[FI-PA] TaskExecute PABusinessSimpleAdjustTask doTaskJob begin");
        ExecutorLog executorLog = getExecutorLog();
        try {
            IRule adjustRule = RuleServiceFactory.getAdjustRule().createModel(adjustId);
            IPaAction action = new AdjustAction();
            action.execute(adjustRule, executorLog);
            // The result keeps the ExecutorLog, whose status is later read back through
            // taskResult.getLogStatus() at stage 9.
            this.taskResult = BusinessTaskResult.succeed(executorLog);
        } catch (Exception e) {
            // The listener's verdict is ignored here; the exception is swallowed so the caller
            // always gets a result object.
            onException(e);
            this.taskResult = BusinessTaskResult.failed(e);
        }
        logger.info("[FI-PA] TaskExecute PABusinessSimpleAdjustTask doTaskJob end");
        return taskResult;
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        // The notSupported handle keeps these status writes out of any enclosing transaction.
        try (TXHandle txHandle = TX.notSupported("updateExecuteRuleLogStatus")) {
            // Stage codes -9 and 10 both write FAILURE. Code 2 writes PROCESSING plus the current
            // time. Code 9 copies the status from the task result. Any other code leaves the log
            // untouched.
            switch (newStageCode) {
                case -9:
                case 10:
                    PALogHelper.updateExecuteAdjustLogStatus(executeAdLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
                    break;
                case 2:
                    PALogHelper.updateExecuteAdjustLogStatus(executeAdLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(),
                            System.currentTimeMillis());
                    break;
                case 9:
                    // This relies on doTaskJob having set taskResult before stage 9 is reported; a
                    // null result would throw here.
                    PALogHelper.updateExecuteAdjustLogStatus(executeAdLogId, taskResult.getLogStatus());
                    break;
                default:
                    break;
            }
        }
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleAdjustTask Msg=%s", exception.getMessage()), exception);
        }
        // This returns true when no listener is registered; otherwise it returns the listener's
        // answer.
        return this.exceptionListener == null || this.exceptionListener.onError(exception);
    }

    /**
     * Points the ExecutorLog at the execution log and the adjust execution log, as the synchronous
     * adjust run does, so the adjusted rows carry both.
     */
    private ExecutorLog getExecutorLog() {
        ExecutorLog executorLog = ExecutorLog.getInstance();
        executorLog.setLogId(this.executeLogId);
        executorLog.setRuleExecutionLogId(this.executeAdLogId);
        return executorLog;
    }

}
