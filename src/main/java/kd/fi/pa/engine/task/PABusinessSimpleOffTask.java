/*
 * Runs one write-off for the execution log carried by the DTO, inside a required transaction. The
 * DTO's write-off type selects the rule model: a single rule or single adjust uses the once model,
 * and batch uses the batch model. createAction then pairs that model with the matching action,
 * which runs against an ExecutorLog bound to the DTO's id. An exception is logged, marks the
 * transaction for rollback and becomes a failed result.
 */
package kd.fi.pa.engine.task;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.action.BatchWriteOffAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.OnceWriteOffAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enums.WriteOffTypeEnum;

/**
 *
 * Description : 核销
 */
public class PABusinessSimpleOffTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleOffTask.class);

    protected ExecutionLogDTO executionLogDTO;

    public PABusinessSimpleOffTask(Object taskKey, ExecutionLogDTO executionLogDTO) {
        super(taskKey);
        this.executionLogDTO = executionLogDTO;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info("[FI-PA] TaskExecute PABusinessSimpleOffTask doTaskJob begin");
        ExecutorLog executorLog = getExecutorLog();
        // The transaction is marked for rollback only in the catch block; otherwise the work done
        // by the action stays in it.
        try (TXHandle offHandle = TX.required("offExecute")) {
            try {
                IRule offRule = this.getRule();
                // For an unmatched write-off type getRule returns null, so nothing runs and the
                // method returns whatever taskResult already held, possibly null.
                if (offRule != null) {
                    IPaAction action = createAction(offRule);
                //执行
                action.execute(offRule, executorLog);
                this.taskResult = BusinessTaskResult.succeed(executorLog);
                }
            } catch (Exception ex) {
                onException(ex);
                offHandle.markRollback();
                this.taskResult = BusinessTaskResult.failed(ex);
            }
        }
        logger.info("[FI-PA] TaskExecute PABusinessSimpleOffTask doTaskJob end");
        return this.taskResult;
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleOffTask Msg=%s", exception.getMessage()), exception);
        }
        return this.exceptionListener == null || this.exceptionListener.onError(exception);
    }

    private IRule getRule() {
        // The char code is compared with ==, so a type must match a WriteOffTypeEnum code exactly.
        char offType = executionLogDTO.getWriteOffType();
        if (WriteOffTypeEnum.SINGLE_RULE.getCode() == offType || WriteOffTypeEnum.SINGLE_ADJUST.getCode() == offType) {
            return RuleServiceFactory.getWriteOffRuleOnce().createModel(executionLogDTO);
        } else if (WriteOffTypeEnum.BATCH.getCode() == offType) {
            return RuleServiceFactory.getBatchWriteOffRule().createModel(executionLogDTO);
        }
        return null;
    }

    private ExecutorLog getExecutorLog() {
        ExecutorLog executorLog = ExecutorLog.getInstance();
        // Only the execution log id is set here; no rule execution log id is attached for
        // write-offs.
        executorLog.setLogId(executionLogDTO.getId());
        return executorLog;
    }

    private IPaAction createAction(IRule rule) {
        // Only an OnceWriteOffRule gets the once action; every other IRule, including the batch
        // model, falls to BatchWriteOffAction.
        if(rule instanceof OnceWriteOffRule) {
            return new OnceWriteOffAction();
        } else {
            return  new BatchWriteOffAction();
        }
    }
}
