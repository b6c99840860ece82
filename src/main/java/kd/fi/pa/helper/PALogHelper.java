/*
 * Creates and updates three log entities: a run's execution log, its per-rule logs and its
 * per-adjustment-bill logs. createExecutionLog persists the ids already on the DTOs, such as those
 * assigned by genExecutionLogId. Later status changes go through updateStatus, which loads the
 * log, sets execution_status plus optional extra fields, and updates it. Result entries attach
 * business rule or adjustment bill ids to an existing execution log. getExecutionLogCondition
 * reads back the org, period and date range stored on a log.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionResultAdjustEntryDTO;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行日志(pa_executionlog)、规则执行日志(pa_ruleexeclog)与调整执行日志(pa_adexeclog)的读写
 */
public final class PALogHelper {

    private static final Log logger = LogFactory.getLog(PALogHelper.class);

    private static final String EXECUTION_LOG = "pa_executionlog";

    private static final String RULE_EXECUTION_LOG = "pa_ruleexeclog";

    private static final String ADJUST_EXECUTION_LOG = "pa_adexeclog";

    private PALogHelper() {
    }

    /**
     * 为执行日志生成id
     */
    public static void genExecutionLogId(List<ExecutionLogDTO> executionLogDTOList) {
        // Generates one id per DTO, matched by list position; the DTOs are changed in place.
        long[] ids = DB.genGlobalLongIds(executionLogDTOList.size());
        for (int i = 0; i < ids.length; i++) {
            executionLogDTOList.get(i).setId(ids[i]);
        }
    }

    /**
     * 创建执行日志：模型、组织、期间、执行中状态与执行时间
     *
     * @return 日志id，失败时返回null
     */
    public static Object[] createExecutionLog(List<ExecutionLogDTO> executionLogDTOList) {
        // Any exception while building or saving is logged and reported as null instead of thrown,
        // so callers must check the result.
        try {
            DynamicObject[] logs = new DynamicObject[executionLogDTOList.size()];
            for (int i = 0; i < logs.length; i++) {
                ExecutionLogDTO dto = executionLogDTOList.get(i);
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(EXECUTION_LOG);
                log.set("id", dto.getId());
                log.set("analysismodel", dto.getAnalysisModel());
                // Orgs go into the multi-select org collection, one row per id via fbasedataid. A
                // null org list leaves the collection empty.
                if (dto.getOrgIds() != null) {
                    DynamicObjectCollection orgs = log.getDynamicObjectCollection("org");
                    for (Long orgId : dto.getOrgIds()) {
                        orgs.addNew().set("fbasedataid", orgId);
                    }
                }
                // Only the start period is stored in the period field.
                log.set("period", dto.getStartPeriod());
                log.set("execution_status", PASyncLogStatusEnum.PROCESSING.getCodeString());
                log.set("execution_time", new Date());
                logs[i] = log;
            }
            SaveServiceHelper.save(logs);
            // The returned ids are the DTO ids in list order.
            return executionLogDTOList.stream().map(ExecutionLogDTO::getId).toArray();
        } catch (Exception e) {
            logger.error("[FI-PA] createExecutionLog error", e);
            return null;
        }
    }

    public static void updateExecuteLogStatus(Long logId, String status) {
        // The empty consumer means only the status changes.
        updateStatus(EXECUTION_LOG, logId, status, log -> { });
    }

    public static void updateExecuteLogStatus(Long logId, String status, String remark, String message) {
        updateStatus(EXECUTION_LOG, logId, status, log -> {
            log.set("remark", remark);
            log.set("message", message);
        });
    }

    public static void updateExecuteLogStatus(Long logId, String status, long time) {
        // time is epoch milliseconds and overwrites the stored execution time.
        updateStatus(EXECUTION_LOG, logId, status, log -> log.set("execution_time", new Date(time)));
    }

    public static void updateExecuteRuleLogStatus(Long ruleLogId, String status) {
        updateStatus(RULE_EXECUTION_LOG, ruleLogId, status, log -> { });
    }

    public static void updateExecuteRuleLogStatus(Long ruleLogId, String status, Long time) {
        updateStatus(RULE_EXECUTION_LOG, ruleLogId, status, log -> log.set("execution_time", new Date(time)));
    }

    public static void updateExecuteAdjustLogStatus(Long adLogId, String status) {
        updateStatus(ADJUST_EXECUTION_LOG, adLogId, status, log -> { });
    }

    public static void updateExecuteAdjustLogStatus(Long adLogId, String status, Long time) {
        updateStatus(ADJUST_EXECUTION_LOG, adLogId, status, log -> log.set("execution_time", new Date(time)));
    }

    /**
     * Shared by all the update overloads. A missing log is logged as an error and skipped rather
     * than thrown. The setter runs after the status is set, and the loaded row is written back
     * with update.
     */
    private static void updateStatus(String entity, Long id, String status, Consumer<DynamicObject> setter) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, entity);
        if (log == null) {
            logger.error(String.format("[FI-PA] %s %s not found, status %s not written", entity, id, status));
            return;
        }
        log.set("execution_status", status);
        setter.accept(log);
        SaveServiceHelper.update(log);
    }

    /**
     * 创建规则执行日志
     *
     * @return 规则执行日志id
     */
    public static Long createRuleExecutionLog(Long logId, Long ruleId, String ruleType) {
        DynamicObject ruleLog = BusinessDataServiceHelper.newDynamicObject(RULE_EXECUTION_LOG);
        // The id comes from a fresh global id, not from the caller, and the status is left unset
        // here.
        ruleLog.set("id", DB.genGlobalLongId());
        ruleLog.set("execution_logpk", logId);
        ruleLog.set("rule_pk", ruleId);
        ruleLog.set("rule_type", ruleType);
        ruleLog.set("execution_time", new Date());
        SaveServiceHelper.save(ruleLog);
        return (Long) ruleLog.getPkValue();
    }

    /**
     * 创建一张调整单的调整执行日志
     */
    public static void createAdExecutionSingleLog(AdExecutionLogDTO dto) {
        DynamicObject adLog = BusinessDataServiceHelper.newDynamicObject(ADJUST_EXECUTION_LOG);
        adLog.set("id", dto.getId());
        adLog.set("execution_logpk", dto.getExecutionLogId());
        adLog.set("ad_pk", dto.getAdjustId());
        // The status is stored as its code string.
        adLog.set("execution_status", dto.getStatus().getCodeString());
        adLog.set("execution_time", dto.getExecutionTime());
        adLog.set("remark", dto.getRemark());
        adLog.set("message", dto.getMessage());
        adLog.set("detailtime", dto.getDetailTime());
        SaveServiceHelper.save(adLog);
    }

    /**
     * 记录执行的调整单
     */
    public static void createResultAdjustEntry(long logId, List<ExecutionResultAdjustEntryDTO> adjustEntryDTOList) {
        // Rows are appended to adjustentryentity on the loaded log and existing rows are kept, so
        // calling this again adds the rows again.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, EXECUTION_LOG);
        DynamicObjectCollection entry = log.getDynamicObjectCollection("adjustentryentity");
        for (ExecutionResultAdjustEntryDTO adjustEntryDTO : adjustEntryDTOList) {
            entry.addNew().set("entry_dataadjust", adjustEntryDTO.getBusinessId());
        }
        SaveServiceHelper.update(log);
    }

    /**
     * 记录各业务规则的执行结果
     */
    public static void createResultEntry(ExecutionLogDTO executionLogDTO, boolean success) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(executionLogDTO.getId(), EXECUTION_LOG);
        // Nothing is written when the log is not found or no business ids were recorded.
        if (log == null || executionLogDTO.getBusinessIdList() == null) {
            return;
        }
        // 调整的业务id为调整单
        if (ExecutionModeEnum.adjust == executionLogDTO.getExecutionMode()) {
            // In adjust mode the ids are taken as adjustment bill ids, the success flag is not
            // recorded, and createResultAdjustEntry reloads and saves the log itself.
            createResultAdjustEntry(log.getLong("id"), executionLogDTO.getBusinessIdList().stream()
                    .map(ExecutionResultAdjustEntryDTO::new).collect(Collectors.toList()));
            return;
        }
        DynamicObjectCollection entry = log.getDynamicObjectCollection("entryentity");
        for (Long businessRuleId : executionLogDTO.getBusinessIdList()) {
            DynamicObject row = entry.addNew();
            row.set("entry_businessrule", businessRuleId);
            // Every rule in the list gets the same success value.
            row.set("entry_result", success);
        }
        SaveServiceHelper.update(log);
    }

    /**
     * 执行日志记录的执行条件：组织、期间与日期范围
     */
    public static BusinessExecutionParamDTO getExecutionLogCondition(Long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, EXECUTION_LOG);
        ArrayList<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : log.getDynamicObjectCollection("org")) {
            // Org ids are read from the multi-select base data's fbasedataid_id field.
            orgIds.add(org.getLong("fbasedataid_id"));
        }
        // A period id of 0 means no period was stored, so it is passed on as null alongside the
        // stored start and end dates.
        long periodId = log.getLong("period_id");
        return new BusinessExecutionParamDTO(orgIds, periodId == 0L ? null : periodId,
                log.getDate("startdate"), log.getDate("enddate"));
    }
}
