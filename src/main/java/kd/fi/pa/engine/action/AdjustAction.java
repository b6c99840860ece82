/*
 * Executes an adjustment bill by rebuilding each row of its `adjustjson_tag` grid as a new record
 * of the model's detail entity. Gray (source) rows become reversing copies with fresh ids and
 * negated measures; other rows become adjustment data linked to a source id. It then looks for
 * earlier ad and rule executions on those source records within the bill's time window. If any
 * exist and the user has not confirmed through the distributed cache, it stores a confirmation
 * request and returns without saving; after confirmation it runs write-off executions for them.
 * Finally it saves the records, marks the bill done and runs the summary in a new transaction, and
 * records a failure status on error.
 */
package kd.fi.pa.engine.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.AdjustRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.ExecutionLogUtil;

/**
 * Runs an `AdjustRule`. A confirmation needs two calls: the first sets "confirmMark" under
 * "adjustConfirm_" plus the bill id, and a later call proceeds only when that key holds "yesMark".
 */
public class AdjustAction implements IPaAction {

    /**
     * Shared across nodes so the confirmation mark set in one call is visible to the next call for
     * the same bill.
     */
    private static final DistributeCache DISTRIBUTE_CACHE = DistributeCache.getCache(IDataCacheModule.PA);
    private static final String cacheKeyPrefix = "adjustConfirm_";
    private static final Log logger = LogFactory.getLog(AdjustAction.class);

    @Override
    public void execute(IRule rule, ExecutorLog log) {
        // The rule must be an `AdjustRule`; any other type throws `ClassCastException`.
        AdjustRule adjustRule = (AdjustRule)rule;
        Long adjustId = adjustRule.getId();
        // If no bill has this id, the next line fails on the null object.
        DynamicObject adjustDyo = BusinessDataServiceHelper.loadSingle(adjustId, "pa_dataadjust");
        logger.info(String.format("[FI-PA] Start the adjust task: adjustId:{%1$s}, adjustBillNo:{%2$s}", adjustId, adjustDyo.getString("billno")));
        String adjustJson = adjustDyo.getString("adjustjson_tag");
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {});
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
        String[][] columns = dynamicEntryDTO.getColumns();
        Object[][] data = dynamicEntryDTO.getData();
        // Maps a row index to another row index; the last cell of the target row supplies
        // `execparentbillid` for rows that are neither gray nor red.
        Map<Integer, Integer> supSonMap = (dynamicEntryDTO.getSupSonMap() == null) ? new HashMap<>(4) : dynamicEntryDTO.getSupSonMap();
        Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();

        //调整单关联的分析模型
        DynamicObject anaModel = adjustDyo.getDynamicObject("analysismodel");
        List<String> modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(anaModel);
        String detailModelEntityNumber = PACommonConstans.buildDetailEntityName(anaModel.getString("tablenumber"));

        BigDecimal zero = new BigDecimal("0");
        Set<Long> sourceDataIdSet = new HashSet<>(data.length - supSonMap.size());
        //GlobalLongId
        long[] ids = DB.genGlobalLongIds(supSonMap.isEmpty() ? 0 : new HashSet<>(supSonMap.values()).size());
        int idx = 0;
        List<DynamicObject> saveDataList = new ArrayList<>(data.length);
        Date now = new Date();
        // Checked once, so `dimhash` is only filled when the detail entity actually has that
        // field.
        boolean detailContainsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(detailModelEntityNumber);
        for (int i = 0; i < data.length; i++) {
            DynamicObject newDyo  = BusinessDataServiceHelper.newDynamicObject(detailModelEntityNumber);
            // Style keys use the same "adjustdatastate,rowIndex" format that
            // `DataAdjustUtils.getSourceDataRow` parses.
            String typeColor = dataStyleMap.get("adjustdatastate," + i);
            int loopSize = columns.length;
            // 最后一列为原始模型行Id
            long dataId = Long.parseLong(String.valueOf(data[i][loopSize - 1]));
            if ("gray".equals(typeColor)) {
                // 分析模型原始数据状态实体值为-3
                newDyo.set("datastatus", -3);
                // 原始数据需要将ID替换为全新的ID，变为新增
                newDyo.set("id", ids[idx++]);
                // 存放原始数据真正的id，用以执行开账与冲账
                newDyo.set("execparentbillid", dataId);
                // 确认不存放源数据,表格会额外多出一列源数据id
                loopSize = loopSize - 1;
                // The collected source ids drive the later lookup of earlier executions on those
                // records.
                sourceDataIdSet.add(dataId);
            } else if ("red".equals(typeColor)) {
                // Red rows get no `execparentbillid`.
                newDyo.set("datastatus", 3);
            } else {
                // Such a row index must be a key in the map, otherwise unboxing the missing value
                // throws.
                newDyo.set("datastatus", 3);
                newDyo.set("execparentbillid", Long.parseLong(String.valueOf(data[supSonMap.get(i)][loopSize - 1])));
            }
            // 原始数据
            for (int j = 2; j < loopSize; j++) {
                if (!"remark".equals(columns[j][1]) && !"valid".equals(columns[j][1])){
                    // In gray rows, columns whose type code at index 0 is "99" and whose index 3
                    // is not "2" are negated, so 150.00 is stored as -150.00 and reverses the
                    // source amount. Null cells stay unset, and non-null cells must be
                    // `BigDecimal`.
                    if ("gray".equals(typeColor) && "99".equals(columns[j][0]) && !"2".equals(columns[j][3])) {
                        if (data[i][j] != null) {
                            newDyo.set(columns[j][1],  zero.subtract((BigDecimal)data[i][j]));
                        }
                    } else {
                        newDyo.set(columns[j][1], data[i][j]);
                    }
                }
            }
            // 当前数据执行日志保存
            newDyo.set("execlogid", log.getLogId());
            newDyo.set("subexeclogid", log.getRuleExecutionLogId());
            newDyo.set("offstatus", 0);
            newDyo.set("collectstatus", 0);
            newDyo.set("operationstatus", 0);
            newDyo.set("situationtype", 0);
            newDyo.set("del", 0);
            newDyo.set("createtime", now);
            newDyo.set("createstamp", now.getTime());
            if (detailContainsDimHash) {
                // Computed last because the hash reads dimension values already set on `newDyo`.
                newDyo.set("dimhash", AnalysisModelHashUtil.calculateDimHash(newDyo, modelHashDimensionNumberList));
            }

            saveDataList.add(newDyo);
        }

        // 执行开账与冲账
        QFilter sourceIdFilter = new QFilter("execparentbillid", "in", sourceDataIdSet).and("offstatus", "=", 0);
        DynamicObjectCollection execCol = QueryServiceHelper.query(detailModelEntityNumber,
                "subexeclogid",
                sourceIdFilter.toArray());
        Set<Long> subExecLogIdSet = new HashSet<>(execCol.size());
        for (DynamicObject dyo : execCol) {
            subExecLogIdSet.add(dyo.getLong("subexeclogid"));
        }
        Date curTime = new Date();
        Date createTime = adjustDyo.getDate("createtime");
        Date auditTime = adjustDyo.getDate("auditdate");
        // 查询当前调整单创建到现在执行公式ad的开账日志
        QFilter timeFilterAd = new QFilter("execution_time", ">=", createTime)
                .and("execution_time", "<=", curTime)
                .and("execution_status", "=", "2");
        // Rule logs use a window that ends at the bill's audit date, while ad logs run up to the
        // current time; both require `execution_status` "2".
        QFilter timeFilterRule = new QFilter("execution_time", ">=", createTime)
                .and("execution_time", "<=", auditTime)
                .and("execution_status", "=", "2");


        // These are ad execution logs among the collected sub-log ids, newest first.
        DynamicObjectCollection adExecLogCol = QueryServiceHelper.query("pa_adexeclog",
                "execution_logpk,ad_pk",
                new QFilter("id", "in", subExecLogIdSet)
                        .and(timeFilterAd).toArray(),
                "execution_time desc");

        DynamicObjectCollection ruleExecLogCol = QueryServiceHelper.query("pa_ruleexeclog",
                "execution_logpk,rule_pk",
                new QFilter("id", "in", subExecLogIdSet)
                        .and(timeFilterRule).toArray(),
                "execution_time desc");

        // 作为判断当前用户是否已经确认调整的标识（前台弹出是否继续的提示，若继续再执行）
        String validateMark = DISTRIBUTE_CACHE.get(cacheKeyPrefix + adjustId);
        // The mark is removed before the write-offs run, so one confirmation covers only this run.
        if ("yesMark".equals(validateMark)) {
            DISTRIBUTE_CACHE.remove(cacheKeyPrefix + adjustId);
            // 前台场景在执行页面点击调整的情况，需要根据用户是否确认执行冲账才走下面逻辑
            // 对原始数据执行开账与冲账
            for (DynamicObject dyo : adExecLogCol) {
                // Each ad log gets its own write-off: `ad_pk` becomes the business rule,
                // `execution_logpk` the log to edit, and the run goes without a lock.
                ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTO(adjustDyo,
                        ExecutionTypeEnum.MANUAL.getCode(), null, ExecutionModeEnum.writeOff);
                executionLog.setCurrentRowBusinessRuleId(dyo.getLong("ad_pk"));
                executionLog.setEditLogId(dyo.getLong("execution_logpk"));
                executionLog.setWriteOffType(WriteOffTypeEnum.SINGLE_ADJUST.getCode());
                executionLog.setNeedLock(Boolean.FALSE);
                ExecuteEngineService executeEngineService =
                        (ExecuteEngineService)EngineServiceFactory.getExecuteEngineService();
                // 执行开账与冲账
                executeEngineService.work(executionLog);
            }
            if (!ruleExecLogCol.isEmpty()) {
                // 取出时间范围内规则开账日志
                // 阶梯步骤临时表模型Id，对应日志Id
                int ruleExecCnt = ruleExecLogCol.size();
                Set<Object> idSet = new HashSet<>(ruleExecCnt);
                Map<Object, Set<Object>> logStepMap = new HashMap<>(ruleExecCnt);
                for (DynamicObject dyo : ruleExecLogCol) {
                    Object logId = dyo.get("execution_logpk");
                    Set<Object> stepSet = logStepMap.computeIfAbsent(logId, k -> new HashSet<>(ruleExecCnt));
                    stepSet.add(dyo.get("rule_pk"));
                    idSet.add(logId);
                }

                // 加载当前一些的Log
                Map<Object, DynamicObject> executionLogMap =
                        BusinessDataServiceHelper.loadFromCache(idSet.toArray(),
                        "pa_executionlog");
                int logCnt = executionLogMap.size();
                Map<Object, Set<Object>> ruleLogMap = new HashMap<>(logCnt);
                idSet.clear();
                // Inverts the loaded execution logs' entries into business rule id → execution log
                // ids.
                for (DynamicObject dyo : executionLogMap.values()) {
                    for (DynamicObject ent : dyo.getDynamicObjectCollection("entryentity")) {
                        Object ruleId = ent.get("entry_businessrule_id");
                        Set<Object> logSet = ruleLogMap.computeIfAbsent(ruleId, k -> new HashSet<>(logCnt));
                        logSet.add(dyo.get("id"));
                        idSet.add(ruleId);
                    }
                }
                // 加载日志关联的业务规则
                Map<Object, DynamicObject> businessRuleMap =
                        BusinessDataServiceHelper.loadFromCache(idSet.toArray(),
                        "pa_businessrule");
                for (DynamicObject dyo : businessRuleMap.values()) {
                    Object ruleId = dyo.get("id");
                    // 根据规则Id查找对应的日志Id
                    Set<Object> logSet = ruleLogMap.get(ruleId);
                    // Rule ids come from this map's keys, so each loaded rule finds its log set.
                    for (Object logId : logSet) {
                        Set<Object> stepSet = logStepMap.get(logId);
                        for (DynamicObject ent : dyo.getDynamicObjectCollection("stepentry")) {
                            // A log and rule pair is written off only when one of the rule's step
                            // entries uses a derivation or share model recorded for that log, and
                            // the `break` limits each pair to a single write-off.
                            if (!(stepSet.contains(ent.get("cardderivationmodel_id")) ||
                                    stepSet.contains(ent.get("cardsharemodel_id")))) {
                                continue;
                            }
                            ExecutionLogDTO executionLog =
                                    ExecutionLogUtil.buildLogDTO(adjustDyo, ExecutionTypeEnum.MANUAL.getCode(),
                                            null, ExecutionModeEnum.writeOff);
                            executionLog.setCurrentRowBusinessRuleId(Long.parseLong(ruleId.toString()));
                            executionLog.setEditLogId(Long.parseLong(logId.toString()));
                            executionLog.setWriteOffType(WriteOffTypeEnum.SINGLE_RULE.getCode());
                            executionLog.setNeedLock(Boolean.FALSE);
                            ExecuteEngineService executeEngineService =
                                    (ExecuteEngineService)EngineServiceFactory.getExecuteEngineService();
                            // 执行开账与冲账
                            executeEngineService.work(executionLog);
                            break;
                        }
                    }
                }
            }
        } else {
            // 提示用户是否冲账
            if (!adExecLogCol.isEmpty() || !ruleExecLogCol.isEmpty()) {
                DISTRIBUTE_CACHE.put(cacheKeyPrefix + adjustId, "confirmMark");
                return;
            }
        }
        logger.info(String.format("[FI-PA] AdjustDyo billno:{%s}", adjustDyo.getString("billno")));
        boolean executeFail = false;
        // Saving the records, updating the bill and running the summary share one new transaction.
        // The inner catch marks it for rollback and rethrows so the outer catch logs the error.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
                adjustDyo.set("adjuststatus", "2");
                // Clears any failure text left by an earlier run.
                adjustDyo.set("faildesc", null);
                // 更新调整单状态
                SaveServiceHelper.update(adjustDyo);
                // 累计整合
                IDataSummaryHandler.getInstance().summary(saveDataList, anaModel.getLong("id"));
            } catch (Exception e) {
                executeFail = true;
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            executeFail = true;
            logger.error(String.format("[FI-PA] AdjustAction occur an error: adjustDyo:{%s},  msg:{%s}",
                    adjustDyo.getString("billno"), e));
            throw e;
        } finally {
            // The resource is already closed when `finally` runs, so this failure update happens
            // outside the rolled-back transaction and persists.
            if (executeFail) {
                adjustDyo.set("adjuststatus", "0");
                String errMsg = ResManager.loadKDString("执行出错，具体原因请在monitor平台中搜索“[FI-PA]AdjustAction occur an error”查看。",
                        "AdjustAction_0", "fi-pa-business");
                // The message is cut to at most 255 characters before it is stored.
                adjustDyo.set("faildesc", errMsg.length() > 255 ? errMsg.substring(0, 255) : errMsg);
                SaveServiceHelper.update(adjustDyo);
            }
        }
    }
}
