/*
 * Runs one model-calculation execution described by an ExecutionLogDTO, dispatching on its
 * execution mode. Single-rule and single-adjust write-offs run a OnceWriteOffAction inside one
 * transaction and then request a remote summary recalculation for the analysis model. Adjust mode
 * runs an AdjustAction for each business id, each under its own child log. The ExecutorLog is
 * given the execution log id first, and in adjust mode each adjustment's log id before its action
 * runs.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionResultAdjustEntryDTO;
import kd.fi.pa.engine.action.AdjustAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.OnceWriteOffAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.AdjustRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.helper.PALogHelper;

/**
 * pa 模型计算引擎-执行器
 */

public class PaExecutor {

	public static final Log logger = LogFactory.getLog(PaExecutor.class);

	public void execute(ExecutionLogDTO executionLog) {
		logger.info("[FI-PA] Debug Execute execute begin");
		Long logId = executionLog.getId();
		ExecutorLog log = ExecutorLog.getInstance();
		log.setLogId(logId);

		ExecutionModeEnum executionMode = executionLog.getExecutionMode();
		switch (executionMode) {
			case writeOff:
				char writeOffType = executionLog.getWriteOffType();
				// Any other write-off type runs nothing.
				if (WriteOffTypeEnum.SINGLE_RULE.getCode() == writeOffType || WriteOffTypeEnum.SINGLE_ADJUST.getCode() == writeOffType)
					this.onceWriteOffExecute(executionLog, log);
				break;
			case adjust:
				adjustExecute(executionLog, log);
				break;
			default:
				break;
		}
		logger.info("[FI-PA] Debug Execute execute end");
	}

	/**
	 * 触发取数计算，与结果保持一致
	 * @param analysisModelId 分析模型id
	 * @param errorTips 出错时日志中的提示
	 */
	private void calData(Long analysisModelId, String errorTips) {
		try {
			// Failures of the remote recalculation are only logged, so they never undo or fail the
			// calculation that preceded it.
			DispatchServiceHelper.invokeBizService("macc", "faf", "FAFFetchDataScheduleService", "calculateModelLazyTask", new Object[]{analysisModelId});
		} catch (Exception ex) {
			logger.error(String.format("[FI-PA] %s：summary calculate error, analysisModelId：%d", errorTips, analysisModelId), ex);
		}
	}

	/**
	 * 一次型抵消执行
	 *
	 * @param executionLog 执行日志DTO
	 * @param log 操作日志
	 */
	public void onceWriteOffExecute(ExecutionLogDTO executionLog, ExecutorLog log) {

		// 开启事务
		try (TXHandle h = TX.required("onceWriteOffExecute")) {
			long beginTime = System.currentTimeMillis();
			try {
				IRule rule = RuleServiceFactory.getWriteOffRuleOnce().createModel(executionLog);
				IPaAction currentAction = new OnceWriteOffAction();
				currentAction.execute(rule, log);
			} catch (Exception e) {
				// 回滚数据
				h.markRollback();
				logger.error("[FI-PA] OnceWriteOff execute error, data rolled back", e);
				// Rethrowing leaves the method, so the recalculation below is skipped when the
				// write-off fails.
				throw new KDBizException(e, new ErrorCode("fi.pa.business.executor.onceWriteOff", e.getMessage()));
			} finally {
				long endTime = System.currentTimeMillis();
				logger.info(String.format("[FI-PA] OnceWriteOffExecute time consuming %d", (endTime - beginTime)));
			}
		}
		// Runs after the transaction block has closed.
		this.calData(executionLog.getAnalysisModel(), "onceWriteOffExecute");
	}


	/**
	 * 手工调整
	 * @param executionLog  执行日志DTO
	 * @param log 操作日志
	 */
	public void adjustExecute(ExecutionLogDTO executionLog, ExecutorLog log){
		long beginTime = System.currentTimeMillis();
		List<Long> businessIdList = executionLog.getBusinessIdList();
		List<ExecutionResultAdjustEntryDTO> adjustEntryDTOList = new ArrayList<>(businessIdList.size());
		// One id per business id, matched by index, pre-generated so each adjustment's log can be
		// created before its rule runs.
		long[] adjustLogIdArr = DB.genGlobalLongIds(businessIdList.size());
		Exception exc = null;
		// Adjustments are independent: a failure is recorded and the loop moves on to the next
		// business id.
		for (int i = 0; i < businessIdList.size(); i++) {
			Long businessId = businessIdList.get(i);
			long adjustLogId =adjustLogIdArr[i];
			try {
				// 设置日志id，创建调整执行日志
				log.setRuleExecutionLogId(adjustLogId);
				// The log is created as SUCCESS up front and switched to FAILURE in the catch
				// block if this adjustment throws.
				AdExecutionLogDTO dto = new AdExecutionLogDTO(adjustLogId, executionLog.getId(), businessId, PASyncLogStatusEnum.SUCCESS, new Date(), null, null);
				dto.setDetailTime(System.currentTimeMillis());
				PALogHelper.createAdExecutionSingleLog(dto);

				IRule adjustRule = RuleServiceFactory.getAdjustRule().createModel(businessId);
				IPaAction currentAction = this.createAction(adjustRule);
				// A rule that is not an AdjustRule yields no action, so it is skipped and its log
				// stays SUCCESS.
				if (currentAction != null) {
					currentAction.execute(adjustRule, log);
				}

			} catch (Exception e) {
				logger.error("[FI-PA] Adjust execute error, data rolled back", e);
				// 更新日志状态
				PALogHelper.updateExecuteAdjustLogStatus(adjustLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
				// Only the last failure is kept and rethrown after the loop.
				exc = e;
			} finally {
				// A result entry is added for every business id, whether its adjustment succeeded
				// or failed.
				adjustEntryDTOList.add(new ExecutionResultAdjustEntryDTO(businessId));
			}
		}

		long endTime = System.currentTimeMillis();
		logger.info(String.format("[FI-PA] AdjustExecute time consuming %d", (endTime - beginTime)));

		try {
			// A failure while saving the result entries is only logged, so a stored adjustment
			// failure is still thrown below.
			PALogHelper.createResultAdjustEntry(log.getLogId(), adjustEntryDTOList);
		} catch (Exception ex) {
			logger.error("[FI-PA] save result adjust entry error", ex);
		}
		if (exc != null) {
			// Thrown only after every business id has been processed and the result entries saved.
			throw new KDBizException(exc, new ErrorCode("fi.pa.business.executor.adjustExecute", exc.getMessage()));
		}
	}

	private IPaAction createAction(IRule rule) {

		// Adjust rules are the only rule type mapped to an action here; anything else gets null.
		if (rule instanceof AdjustRule) {
			return new AdjustAction();
		}

		return null;
	}

}
