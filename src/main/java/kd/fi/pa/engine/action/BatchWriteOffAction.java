/*
 * Runs a batch write-off over one analysis model's detail entity. It takes the period and org from
 * the BatchWriteOffRule and the start and end dates from the condition stored on the execution
 * log, then combines the model's dimension filter with the common write-off filter. The matching
 * rows go to processResultData. When nothing matches, the message is written to the executor log
 * and a PABusinessException stops the run before any result data is built.
 */
package kd.fi.pa.engine.action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.BatchWriteOffRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PALogHelper;

public class BatchWriteOffAction implements IPaAction{

	private static final Log logger = LogFactory.getLog(BatchWriteOffAction.class);

	@Override
	public void execute(IRule rule, ExecutorLog executorLog) {
		// The cast assumes the caller passes a BatchWriteOffRule; any other IRule raises
		// ClassCastException here.
		BatchWriteOffRule currentRule = (BatchWriteOffRule) rule;
		logger.info("[FI-PA] Start the writeOff task");
		long logId = executorLog.getLogId();
		Long currentPeriodId = currentRule.getCurrentPeriodId();
		BusinessExecutionParamDTO paramDTO = PALogHelper.getExecutionLogCondition(logId);
		Date startDate = paramDTO.getStartDate();
		Date endDate = paramDTO.getEndDate();
		Long orgId = currentRule.getOrgId();
		DynamicObject analysisModel = currentRule.getAnalysisModel();
		// 获取明细表
		String detailEntityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
		DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
		// Filter inputs keyed by name for processCommonFilters: accounts is left null and
		// isAccount false, so only the period, org and date range narrow the rows.
		Map<String,Object> param = new HashMap<>(10);
		param.put("periodId",currentPeriodId);
		param.put("orgId",orgId);
		param.put("accounts",null);
		param.put("isAccount",false);
		param.put("startDate",startDate);
		param.put("endDate",endDate);
		//查询条件
		QFilter commonFilter = PAExecutorHelper.processCommonFilters(param, dimensionEntry).and(
				PAExecutorHelper.getCommonOffFilter());
		//处理数据
		DynamicObject[] dys = PAExecutorHelper.processModelDataSet(detailEntityNumber, commonFilter);
		//若未得到数据，则不生成结果表，记录日志并抛出异常
		if (dys.length == 0) {
			String msg = ResManager.loadKDString("查询冲销数据异常：根据条件查询不到模型表数据或模型表数据未经业务处理",
					"BatchWriteOffAction_0", "fi-pa-business", new Object[0]);
			// The remark and the levitation message carry the same text, so the log shows why the
			// run stopped before the exception is thrown.
			executorLog.setRemarkInfo(msg);
			executorLog.setLevitationMessage(msg);
			logger.error("[FI-PA] BatchWriteOff error! msg=%s", msg);
			throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
		}
		//处理生成结果表数据
		PAExecutorHelper.processResultData(logId, analysisModel, detailEntityNumber, dys,null);
	}
}
