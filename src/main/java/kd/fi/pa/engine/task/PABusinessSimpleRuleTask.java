/*
 * Runs one derivation or allocation rule and, when isSummary is set, a summary calculation
 * afterwards. execute loads a serialized ConfigDTOManager from the distributed cache under a key
 * built from executeLogId. It fills in the log settings and the rule config, then passes the
 * manager to the matching AlgoX service. Sub-task progress goes to TaskInstMService only when
 * taskInstRegistered is true. Stage changes are mirrored onto the rule execution log.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.AllocationAlgoXService;
import kd.fi.pa.enginealgox.service.DerivationAlgoXService;
import kd.fi.pa.enginealgox.service.SummaryCalculateAlgoXService;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enums.SubTaskInstStatusEnum;
import kd.fi.pa.helper.PALogHelper;

/**
 * 
 * Description : 规则任务定义
 */
public class PABusinessSimpleRuleTask extends IDataAbstractWorkTask<BusinessTaskResult> {

	private static final Log logger = LogFactory.getLog(PABusinessSimpleRuleTask.class);

	// main
	protected Long executeLogId;
	protected Long executeRuleLogId;
	protected Long ruleId;
	protected String ruleType;
	protected Long businessRuleId;
	protected Set<Long> accountIdSet;
	protected boolean isSummary;
	/**
	 * This id is passed to TaskInstMService and is only used when taskInstRegistered is true.
	 */
	private Long taskInstRequestId;
	/**
	 * When false, execute overwrites the UUID and name fields with fixed defaults, and
	 * taskInstUpdate sends nothing.
	 */
	protected boolean taskInstRegistered;
	/**
	 * The total sub-task count is sent with every sub-task update for both the rule step and the
	 * summary step.
	 */
	protected int taskCount;
	// sub
	protected int ruleTaskIndex;
	protected String ruleTaskUUID;
	protected String ruleTaskName;
	// sub
	protected int sumCalTaskIndex;
	protected String sumCalTaskUUID;
	protected String sumCalTaskName;

	public PABusinessSimpleRuleTask(Serializable taskKey, Long executeLogId, Long executeRuleLogId, Long ruleId,
			String ruleType, Long businessRuleId, Set<Long> accountIdSet, boolean isSummary, boolean taskInstRegistered,
			int taskCount, int ruleTaskIndex, int sumCalTaskIndex, Long taskInstRequestId, String ruleTaskUUID,
			String ruleTaskName, String sumCalTaskUUID, String sumCalTaskName) {
		super(taskKey);
		this.executeLogId = executeLogId;
		this.executeRuleLogId = executeRuleLogId;
		this.ruleId = ruleId;
		this.ruleType = ruleType;
		this.businessRuleId = businessRuleId;
		this.accountIdSet = accountIdSet;
		this.isSummary = isSummary;
		this.taskInstRegistered = taskInstRegistered;
		this.taskCount = taskCount;
		this.ruleTaskIndex = ruleTaskIndex;
		this.sumCalTaskIndex = sumCalTaskIndex;
		this.taskInstRequestId = taskInstRequestId;
		this.ruleTaskUUID = ruleTaskUUID;
		this.ruleTaskName = ruleTaskName;
		this.sumCalTaskUUID = sumCalTaskUUID;
		this.sumCalTaskName = sumCalTaskName;
	}

	@Override
	protected BusinessTaskResult doTaskJob() {
		logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleRuleTask doTaskJob begin simpleTask:%s", this));
		this.execute();
		logger.info(String.format("[FI-PA] TaskExecute PABusinessSimpleRuleTask doTaskJob end simpleTask:%s", this));
		return this.taskResult;
	}

	@Override
	protected void updateTaskStageCode(int newStageCode) {
		super.updateTaskStageCode(newStageCode);
		// Codes -9 and 10 write FAILURE. Code 2 writes PROCESSING with the current time. Code 9
		// takes the status from taskResult, which execute must already have set.
		switch (newStageCode) {
		case -9:
		case 10:
			PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
			break;
		case 2:
			PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(),
					System.currentTimeMillis());
			break;
		case 9:
			PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId, taskResult.getLogStatus());
			break;
		default:
			break;
		}
	}

	protected boolean onException(Throwable exception) {
		if (logger.isErrorEnabled()) {
			logger.error(String.format("[FI-PA] TaskExecute Error PABusinessSimpleRuleTask Msg=%s", exception.getMessage()), exception);
		}

		return this.exceptionListener == null || this.exceptionListener.onError(exception);
	}

	protected void execute() {
		ConfigDTOManager configDTOManager = this.getConfigDTOManager();
		// This throw happens before the try block, so it leaves doTaskJob as an exception: no
		// FAILED sub-task update is sent and no failed result is stored.
		if (configDTOManager == null) {
			throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "configDTOManager is null");
		}
		// Unregistered tasks ignore the constructor's UUID and name values and use these fixed
		// ones for the AlgoX services.
		if (!taskInstRegistered) {
			ruleTaskUUID = "pa_business_ruleexec";
			ruleTaskName = ResManager.loadKDString("盈利能力分析业务处理-规则执行", "PABusinessSimpleRuleTask_0", "fi-pa-business",
					new Object[0]);

			sumCalTaskUUID = "pa_business_sumcal";
			sumCalTaskName = ResManager.loadKDString("盈利能力分析业务处理-汇总计算", "PABusinessSimpleRuleTask_1", "fi-pa-business",
					new Object[0]);
		}
		try {
			// The order is DOING, then the run, then DONE. If the run fails, FAILED is sent with
			// the exception message and the method returns, so the summary step never starts after
			// a failed rule step.
			this.taskInstUpdate(ruleTaskIndex, taskCount, SubTaskInstStatusEnum.DOING, null, taskInstRequestId);
			this.ruleExec(configDTOManager);
			this.taskInstUpdate(ruleTaskIndex, taskCount, SubTaskInstStatusEnum.DONE, null, taskInstRequestId);
			this.taskResult = BusinessTaskResult.succeed();
		} catch (Exception e) {
			this.taskInstUpdate(ruleTaskIndex, taskCount, SubTaskInstStatusEnum.FAILED, e.getMessage(), taskInstRequestId);
			this.onException(e);
			this.taskResult = BusinessTaskResult.failed(e);
			return;
		}
		// The summary runs only after the rule step succeeded. Its outcome replaces the earlier
		// success result, so a failed summary makes the whole task fail.
		if (isSummary) {
			try {
				this.taskInstUpdate(sumCalTaskIndex, taskCount, SubTaskInstStatusEnum.DOING, null, taskInstRequestId);
				this.sumCalExec(configDTOManager);
				this.taskInstUpdate(sumCalTaskIndex, taskCount, SubTaskInstStatusEnum.DONE, null, taskInstRequestId);
				this.taskResult = BusinessTaskResult.succeed();
			} catch (Exception e) {
				this.taskInstUpdate(sumCalTaskIndex, taskCount, SubTaskInstStatusEnum.FAILED, e.getMessage(), taskInstRequestId);
				this.onException(e);
				this.taskResult = BusinessTaskResult.failed(e);
			}
		}
	}

	private void ruleExec(ConfigDTOManager configDTOManager) {
		// The cast assumes the cached manager holds a LOG entry. These setters change only this
		// deserialized copy, which is then passed to the service.
		LogConfigDTO logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
		logConfigDTO.setAccountIdSet(accountIdSet);
		logConfigDTO.setRuleExecutionLogId(executeRuleLogId);
		// Type "A" runs a derivation rule and type "B" runs an allocation rule. Any other value
		// does nothing, yet execute still marks the step DONE and succeeded. A null ruleType
		// throws inside the try, so it is reported as a failure.
		switch (ruleType) {
		case "A":
			DerivationRule derivationRule = (DerivationRule) RuleServiceFactory.getDerivationRule()
					.createModel(ruleId);
			DerivationRuleConfigDTO derivationRuleConfigDTO = new DerivationRuleConfigDTO(derivationRule);
			// The rule config is put into the manager before the service call, because the service
			// receives only the manager, the task UUID and the task name.
			configDTOManager.putConfig(ConfigDTOEnum.DERIVATION, derivationRuleConfigDTO);

			DerivationAlgoXService derivationAlgoXService = new DerivationAlgoXService();
			// 执行derivation规则
			derivationAlgoXService.execute(configDTOManager, ruleTaskUUID, ruleTaskName);
			break;
		case "B":
			AllocationRule allocationRule = (AllocationRule) RuleServiceFactory.getAllocationRule()
					.createModel(ruleId);
			AllocationRuleConfigDTO allocationRuleConfigDTO = new AllocationRuleConfigDTO(allocationRule);
			configDTOManager.putConfig(ConfigDTOEnum.ALLOCATION, allocationRuleConfigDTO);

			AllocationAlgoXService allocationAlgoXService = new AllocationAlgoXService();
			// 执行allocation规则
			allocationAlgoXService.execute(configDTOManager, ruleTaskUUID, ruleTaskName);
			break;
		default:
			break;
		}
	}

	private void sumCalExec(ConfigDTOManager configDTOManager) {
		// execute already checks isSummary, so this guard only matters if the method is called
		// from somewhere else.
		if (!isSummary) {
			return;
		}
		SummaryCalculateAlgoXService summaryCalculateAlgoXService = new SummaryCalculateAlgoXService();
		// 执行summaryCalculate计算
		summaryCalculateAlgoXService.execute(configDTOManager, sumCalTaskUUID, sumCalTaskName);
	}

	private void taskInstUpdate(int subTaskIndex, int subTaskCount, SubTaskInstStatusEnum subTaskInstStatusEnum,
			String subTaskComment, Long taskInstRequestId) {
		if (taskInstRegistered) {
			// The index and count let the service update one slot among the task instance's
			// sub-tasks, for example slot ruleTaskIndex of taskCount.
			TaskInstMService.batchUpdateSubTask(taskInstRequestId, subTaskCount, subTaskIndex,
					subTaskInstStatusEnum.getCodeString(), subTaskComment);
		}
	}

	private ConfigDTOManager getConfigDTOManager() {
		// The key is derived from executeLogId alone, so every task of the same execution reads
		// the same cached config; a null executeLogId throws here.
		String configKey = FieldUtil.configFormat(executeLogId.toString());
		logger.info("[FI-PA] PABusinessSimpleRuleTask.executeAlgoX, configkey is " + configKey);
		// The expiry is refreshed to 60 * 60 * 4 = 14400 before the read, in whatever unit
		// DistributeCacheUtil uses.
		DistributeCacheUtil.expireAfter(configKey, 60 * 60 * 4);
		byte[] configDTOManagerBytes = DistributeCacheUtil.get(configKey, byte[].class);
		// A missing entry returns null, which makes execute throw its SYSTEM exception.
		if (configDTOManagerBytes == null) {
			return null;
		}
		return (ConfigDTOManager) SerializationUtils.fromByte(configDTOManagerBytes);
	}
}
