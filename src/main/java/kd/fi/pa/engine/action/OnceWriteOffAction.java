/*
 * Reverses the detail rows produced by one earlier run, identified either by a data adjustment
 * bill or by a business rule plus its execution log. execute resolves the analysis model from that
 * record and collects the detail row ids recorded under the execution log. When the log belongs to
 * a business plan, the ids are narrowed to the plan's sub-rule logs. The run aborts if no ids
 * exist or any row is already written off. For rule write-offs the set grows with related
 * adjustment rows found through summary mappings and pa_adexecdetail links, before
 * updateAndSaveData saves the results and passes the new rows to the summary handler.
 */
package kd.fi.pa.engine.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.ModelTableSummaryDetailMappingDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PATableDataHelper;

public class OnceWriteOffAction implements IPaAction {

	private static final Log logger = LogFactory.getLog(OnceWriteOffAction.class);

	@Override
	public void execute(IRule rule, ExecutorLog executorLog)  {
		logger.info("[FI-PA] OnceWriteOffAction begin");
		OnceWriteOffRule onceWriteOffRule = (OnceWriteOffRule) rule;

		// 业务id
		Long id = onceWriteOffRule.getId();
		// 冲销类型
		char writeOffType = onceWriteOffRule.getWriteOffType();
		logger.info(String.format("FI-PA] WriteOffType : %c, id : %d",writeOffType,id));
		long analysisModelId;
		// SINGLE_ADJUST reads the model id from a pa_dataadjust bill and every other type from a
		// pa_businessrule. In both branches a missing record aborts with a logged message.
		if (WriteOffTypeEnum.SINGLE_ADJUST.getCode() == writeOffType) {
			DynamicObject adjustDyo = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_dataadjust");
			if (Objects.isNull(adjustDyo)) {
				String msg = ResManager.loadKDString("未找到对应的调整单", "OnceWriteOffAction_0", "fi-pa-business",
						new Object[0]);
				executorLog.setRemarkInfo(msg);
				executorLog.setLevitationMessage(msg);
				logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
				throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
			}
			// 分析模型值
			analysisModelId = adjustDyo.getLong("analysismodel_id");
		} else {
			DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_businessrule");
			if (Objects.isNull(businessRule)) {
				String msg = ResManager.loadKDString("未找到对应的业务规则", "OnceWriteOffAction_1", "fi-pa-business",
						new Object[0]);
				executorLog.setRemarkInfo(msg);
				executorLog.setLevitationMessage(msg);
				logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
				throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
			}
			// 分析模型值
			analysisModelId = businessRule.getLong("analysismodel_id");
		}
		DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
		// 获取明细表
		String detailModelEntityNumber = PACommonConstans
				.buildDetailEntityName(analysisModel.getString("tablenumber"));

		Long executionLogId = onceWriteOffRule.getExecutorLogId();

		logger.info("[FI-PA] ExecutionLogId=%s",executionLogId);

		// Empty for adjustment write-offs or logs without a business plan; the query below then
		// filters on the execution log alone.
		Set<Long> ruleExecutionLogIds = whetherBusinessPlan(writeOffType, id, executionLogId);

		logger.info("[FI-PA] Longs=%s",ruleExecutionLogIds.toString());

		QFilter filter = new QFilter("execlogid", "=", executionLogId);

		if (!CollectionUtils.isEmpty(ruleExecutionLogIds)) {
			filter.and("subexeclogid", "in", ruleExecutionLogIds);
		}

		// id is the row to reverse; execparentbillid is its source row, used only for the summary
		// lookup and not written off itself.
		String queryField = "id,execparentbillid";
		logger.info("[FI-PA] QueryField=%s, filter=%s",queryField,filter.toString());
		DynamicObjectCollection objectCollection = QueryServiceHelper.query(detailModelEntityNumber,
				queryField, filter.toArray());
		if (objectCollection.isEmpty()) {
			String msg = ResManager.loadKDString("执行日志中未记录明细数据", "OnceWriteOffAction_2", "fi-pa-business",
					new Object[0]);
			executorLog.setRemarkInfo(msg);
			executorLog.setLevitationMessage(msg);
			logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
			throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
		}
		analysisModel.getLong("id");
		Set<Long> targetIds = new HashSet<>(10);
		Set<Long> sourceIds = new HashSet<>(10);
		for (DynamicObject dy : objectCollection) {
			targetIds.add(dy.getLong("id"));
			sourceIds.add(dy.getLong("execparentbillid"));
		}
		// ids mixes target and source rows for the summary lookup, while allWriteOffIds starts
		// with the targets only and may later gain adjustment rows.
		List<Long> ids = new ArrayList<>();
		ids.addAll(targetIds);
		ids.addAll(sourceIds);

		List<Long> allWriteOffIds = new ArrayList<>(targetIds);

		String fields = PAExecutorHelper.getPropByEntity(detailModelEntityNumber);
		QFilter filterId = new QFilter("id", "in", allWriteOffIds);
		DynamicObjectCollection query = QueryServiceHelper.query(detailModelEntityNumber,fields,new QFilter[]{filterId});
		if (query.isEmpty()){
			String msg = ResManager.loadKDString("未找到该规则所产生的结果数据", "OnceWriteOffAction_3", "fi-pa-business",
					new Object[0]);
			executorLog.setRemarkInfo(msg);
			executorLog.setLevitationMessage(msg);
			logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
			throw  new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
		}
		// A single row with offstatus 1 aborts the whole action, and nothing has been saved at
		// that point.
		for (DynamicObject dy : query) {
			long offStatus = dy.getLong("offstatus");
			if (1L == offStatus) {
				String msg = ResManager.loadKDString("明细数据已经冲销", "OnceWriteOffAction_4", "fi-pa-business",
						new Object[0]);
				executorLog.setRemarkInfo(msg);
				executorLog.setLevitationMessage(msg);
				logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
				throw  new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
			}
		}
		// Rule write-offs look up the summary rows touching any target or source detail; their
		// mappings decide which extra adjustment rows join allWriteOffIds.
		if (WriteOffTypeEnum.SINGLE_ADJUST.getCode() != writeOffType) {
			Long[] detailIds = new Long[ids.size()];
			List<Long> summaryIdList = PATableDataHelper.querySummaryIdByDetails(detailModelEntityNumber, ids.toArray(detailIds));
			Long[] summaryIds = new Long[summaryIdList.size()];
			List<ModelTableSummaryDetailMappingDTO> summaryDetails = PATableDataHelper
					.queryModelTableSummaryDetailMappings(detailModelEntityNumber, false, summaryIdList.toArray(summaryIds));
			checkAndFindAdjustIds(summaryDetails, ids, allWriteOffIds);
		}
		logger.info("[FI-PA] AllWriteOffIds=%s",allWriteOffIds.toString());
		updateAndSaveData(fields, detailModelEntityNumber, allWriteOffIds, analysisModel, executorLog);
		logger.info("[FI-PA] OnceWriteOffAction end");
	}


	/**
	 * Returns the rule execution log ids of the rule's steps within a business plan run, or an
	 * empty set when the type is SINGLE_ADJUST or the execution log has no business_plan.
	 */
	private Set<Long> whetherBusinessPlan(char writeOffType, Long businessId, Long executionLogId) {
		Set<Long> rule_execution_logIds = new HashSet<>(10);
		//调整单冲销直接返回空Set
		if (WriteOffTypeEnum.SINGLE_ADJUST.getCode() == writeOffType) {
			return rule_execution_logIds;
		}
		//判断是否为经营规划冲销（查看当前执行日志中经营规划）
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(executionLogId,
				"pa_executionlog");
		DynamicObject businessPlanObj = dynamicObject.getDynamicObject("business_plan");
		if (Objects.isNull(businessPlanObj)) {
			return rule_execution_logIds;
		}
		Set<Long> ruleIds = new HashSet<>(10);
		//找到当前批处理中执行的子规则ID
		DynamicObject business = BusinessDataServiceHelper.loadSingleFromCache(businessId,
				"pa_businessrule");
		DynamicObjectCollection dyCol = business.getDynamicObjectCollection("stepentry");
		String handleType;
		for (DynamicObject entryObj : dyCol) {
			// Handle type A takes the derivation model id; any other value, null included, takes
			// the share model id.
			handleType = (String) entryObj.get("cardhandletype");
			Long ruleId = "A".equals(handleType) ? (Long) entryObj.get("cardderivationmodel_id")
					: (Long) entryObj.get("cardsharemodel_id");
			ruleIds.add(ruleId);
		}
		//在经营规划中，根据批处理执行的子规则ID，找到对应的规则执行日志id
		QFilter filter = new QFilter("execution_logpk", "=", executionLogId);
		filter.and("rule_pk", "in", ruleIds);
		DynamicObjectCollection ruleExecLogCol = QueryServiceHelper.query("pa_ruleexeclog", "id",
				filter.toArray());
		for (DynamicObject dyo : ruleExecLogCol) {
			rule_execution_logIds.add(dyo.getLong("id"));
		}
		return rule_execution_logIds;
	}

	/**
	 * @param summaryDetails 汇总表与明细表数据
	 * @param selectDetailIds 选中明细ids
	 * @param allWriteOffIds 全部冲销明细ids
	 */
	private void checkAndFindAdjustIds(List<ModelTableSummaryDetailMappingDTO> summaryDetails,
									   List<Long> selectDetailIds, List<Long> allWriteOffIds) {
		// Within each summary mapping whose detail ids are neither all selected nor start with a
		// selected id, the leading unselected details up to the first selected one are collected.
		Set<Long> adjustId = new HashSet<>(10);
		for (ModelTableSummaryDetailMappingDTO dto : summaryDetails) {
			List<Long> detailIds = dto.getDetailIds();
			// Example: details [7,8,9] with only 9 selected collects 7 and 8; with none selected
			// all three are collected; with 7 selected the mapping is skipped.
			if (!selectDetailIds.containsAll(detailIds) && !selectDetailIds.contains(detailIds.get(0))) {
				for (Long detailId : detailIds) {
					if (selectDetailIds.contains(detailId)) {
						break;
					}
					adjustId.add(detailId);
				}
			}
		}
		// Only rows linked through selectAdjustDataId are added, not the collected ids themselves.
		allWriteOffIds.addAll(selectAdjustDataId(adjustId));
	}

	/**
	 * Two hops through pa_adexecdetail: find the source_pk of rows whose target_pk is a collected
	 * id, then return every target_pk sharing those sources. Either empty hop returns an empty
	 * set.
	 */
	private Set<Long> selectAdjustDataId(Set<Long> adjustId) {
		Set<Long> allAdjustDataId = new HashSet<>(10);
		if (adjustId.isEmpty()) {
			return allAdjustDataId;
		}
		Set<Long> sourceIds = new HashSet<>(10);
		QFilter detailFilter = new QFilter("target_pk", "in", adjustId);
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pa_adexecdetail",
				"source_pk", new QFilter[]{detailFilter});
		for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
			sourceIds.add(dynamicObject.getLong("source_pk"));
		}
		if (sourceIds.isEmpty()) {
			return allAdjustDataId;
		}
		QFilter sourceFilter = new QFilter("source_pk", "in", sourceIds);
		Map<Object, DynamicObject> dynamicObjectMapDetail = BusinessDataServiceHelper.loadFromCache("pa_adexecdetail",
				"target_pk", new QFilter[]{sourceFilter});

		for (DynamicObject dynamicObject : dynamicObjectMapDetail.values()) {
			allAdjustDataId.add(dynamicObject.getLong("target_pk"));
		}
		return allAdjustDataId;
	}

	/**
	 * Loads full rows for every write-off id, lets processCommonMeasures fill writeOffs and
	 * adjustIds, then saves in three steps and summarises the new rows.
	 */
	private void updateAndSaveData(String fields, String entityNumber,
								   List<Long> allWriteOffIds, DynamicObject analysisModel,
								   ExecutorLog executorLog) {
		QFilter filterId = new QFilter("id", "in", allWriteOffIds);
		DynamicObject[] dys = BusinessDataServiceHelper.load(entityNumber, fields, new QFilter[]{filterId});
		if (dys.length == 0) {
			//若未得到数据，则不执行冲销，记录日志并抛出异常
			String msg = ResManager.loadKDString("冲销数据为空，不执行冲销操作", "OnceWriteOffAction_5", "fi-pa-business",
					new Object[0]);
			executorLog.setRemarkInfo(msg);
			executorLog.setLevitationMessage(msg);
			logger.error("FI-PA] OnceWriteOff error! msg=%s", msg);
			throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
		}
		List<String> measureList = PAExecutorHelper.getMeasureListByModel(analysisModel);
		List<DynamicObject> writeOffs = new ArrayList<>(dys.length);

		// Both collections start empty; whatever processCommonMeasures places in them is what gets
		// saved below.
		Set<Long> adjustIds = new HashSet<>();
		PAExecutorHelper.processCommonMeasures(entityNumber, fields, dys, measureList, writeOffs, adjustIds, executorLog.getLogId());
		logger.info("[FI-PA] AdjustIds=%s",adjustIds.toString());
		DynamicObject[] adjustDys = PAExecutorHelper.processAdjustStatus(entityNumber, adjustIds);
		// Saves adjustment status rows first, then the writeOffs list, then the loaded originals.
		SaveServiceHelper.save(adjustDys);
		SaveServiceHelper.save(writeOffs.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(dys);
		summaryData(writeOffs, analysisModel.getLong("id"));

	}

	/**
	 * An empty list skips the summary handler entirely.
	 */
	private void summaryData(List<DynamicObject> writeOffsNewData, Long analysisModelId) {
		if (CollectionUtils.isEmpty(writeOffsNewData)) {
			return;
		}
		IDataSummaryHandler.getInstance().summary(writeOffsNewData, analysisModelId);

	}
}
