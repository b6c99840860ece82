/*
 * Turns a list of execution logs into task groups and runs them by calling the groups directly.
 * work first assigns ids and persists the logs, then builds one sequence group per log. In adjust
 * mode a group holds one adjust task per adjustment, each with its own log row; in write-off mode
 * it holds a single write-off task; otherwise each business rule step becomes a rule task with a
 * rule execution log and two sub-task slots. With more than one log, the groups are nested in a
 * manage group that runs them in list order. Sub-task progress is registered with the task
 * management service only when the log asks for it and registration succeeds.
 */
package kd.fi.pa.engine.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.engine.task.PABusinessManageSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSimpleAdjustTask;
import kd.fi.pa.engine.task.PABusinessSimpleOffTask;
import kd.fi.pa.engine.task.PABusinessSimpleRuleTask;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.PALogHelper;

/**
 * 后台执行：每个执行日志一个任务组，业务规则(pa_businessrule)的每个步骤一个规则任务(派生或分摊，随后汇总计算)；
 * 多个执行日志由管理任务组依次执行
 */
public class TaskExecuteEngineService extends AbstractEngineService {

    private static final Log logger = LogFactory.getLog(TaskExecuteEngineService.class);

    private static final String TASK_KEY_PREFIX = "pa_business_";

    /**
     * 创建执行日志并执行，返回执行结果(失败记录在结果与日志中)
     */
    public BusinessTaskResult work(List<ExecutionLogDTO> executionLogDTOList) {
        logger.info("[FI-PA] TaskExecuteEngineService work begin");
        // Ids must be assigned before the logs are created, because buildTaskGroup later derives
        // task keys and child log links from each DTO's id.
        PALogHelper.genExecutionLogId(executionLogDTOList);
        // A null result stops the run before any task is built or any lock is taken.
        if (PALogHelper.createExecutionLog(executionLogDTOList) == null) {
            logger.error("[FI-PA] Create ExecutionLog failed");
            throw new KDBizException("Create ExecutionLog failed");
        }
        try {
            // A single log runs its own group directly, without a manage group.
            if (executionLogDTOList.size() == 1) {
                return buildTaskGroup(executionLogDTOList.get(0)).call();
            }
            PABusinessManageSequenceTaskGroup manageTaskGroup = new PABusinessManageSequenceTaskGroup(
                    TASK_KEY_PREFIX + "manage_" + executionLogDTOList.get(0).getId(), System.currentTimeMillis());
            for (ExecutionLogDTO executionLogDTO : executionLogDTOList) {
                manageTaskGroup.addTask(buildTaskGroup(executionLogDTO));
            }
            return manageTaskGroup.call();
        } catch (Exception e) {
            throw new PABusinessException(e, PABusinessErrorCodeBox.SYSTEM, "TaskExecuteEngineService work error");
        } finally {
            logger.info("[FI-PA] TaskExecuteEngineService work end");
        }
    }

    /**
     * 执行日志的任务组：按业务规则及其步骤顺序加入规则任务，每个步骤建立规则执行日志
     */
    private PABusinessSequenceTaskGroup buildTaskGroup(ExecutionLogDTO executionLogDTO) {
        Long logId = executionLogDTO.getId();
        String taskKey = TASK_KEY_PREFIX + logId;
        // Only an explicit FALSE skips the lock; a null value locks, as does TRUE.
        boolean needLock = executionLogDTO.getNeedLock() == null || executionLogDTO.getNeedLock();
        PABusinessSequenceTaskGroup taskGroup = new PABusinessSequenceTaskGroup(taskKey, System.currentTimeMillis(),
                needLock ? ExecuteEngineService.createTaskLock(executionLogDTO) : null, executionLogDTO);
        // 调整：每张调整单一个调整任务及其调整执行日志；冲销：一个冲销任务
        if (ExecutionModeEnum.adjust == executionLogDTO.getExecutionMode()) {
            for (Long adjustId : executionLogDTO.getBusinessIdList()) {
                // Each adjustment gets a fresh global id for its log row. That row is written with
                // PROCESSING status before any task in the group runs, and the task receives the
                // same id.
                long adLogId = DB.genGlobalLongId();
                PALogHelper.createAdExecutionSingleLog(new AdExecutionLogDTO(adLogId, logId, adjustId,
                        PASyncLogStatusEnum.PROCESSING, new Date(), null, null));
                taskGroup.addTask(new PABusinessSimpleAdjustTask(taskKey, adLogId, adjustId, logId));
            }
            // Adjust mode returns without loading business rules or registering a task instance.
            return taskGroup;
        }
        if (ExecutionModeEnum.writeOff == executionLogDTO.getExecutionMode()) {
            taskGroup.addTask(new PABusinessSimpleOffTask(taskKey, executionLogDTO));
            return taskGroup;
        }

        // 规则步骤：业务规则id、规则类型、规则id
        List<Object[]> steps = new ArrayList<>();
        // Steps are collected in businessIdList order and, within each rule, in stepentry order.
        // This order determines the sub-task indexes below.
        for (Long businessRuleId : executionLogDTO.getBusinessIdList()) {
            DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
            for (DynamicObject step : businessRule.getDynamicObjectCollection("stepentry")) {
                String ruleType = step.getString("cardhandletype");
                // Type "A" reads the derivation model id; every other type reads the share model
                // id.
                long ruleId = "A".equals(ruleType) ? step.getLong("cardderivationmodel_id") : step.getLong("cardsharemodel_id");
                steps.add(new Object[]{businessRuleId, ruleType, ruleId});
            }
        }
        // 每个步骤两个子任务：规则执行与汇总计算
        int taskCount = steps.size() * 2;
        // Registration happens after all steps are counted, so the total passed to each rule task
        // is already final.
        TaskInst taskInst = registerTaskInst(executionLogDTO, taskKey);
        List<Map<String, Object>> subTaskInfos = new ArrayList<>(taskCount);
        for (int i = 0; i < steps.size(); i++) {
            Object[] step = steps.get(i);
            String ruleType = (String) step[1];
            Long ruleId = (Long) step[2];
            // Each step gets its own rule execution log id, which also names its two sub-tasks.
            Long ruleLogId = PALogHelper.createRuleExecutionLog(logId, ruleId, ruleType);
            String[] subTask = addSubTaskInfos(subTaskInfos, ruleLogId, ruleId);
            taskGroup.addTask(new PABusinessSimpleRuleTask(taskKey, logId, ruleLogId, ruleId, ruleType, (Long) step[0],
                    null, true, taskInst.isRegistered(), taskCount, i * 2, i * 2 + 1, taskInst.getRequestId(),
                    subTask[0], subTask[1], subTask[2], subTask[3]));
        }
        if (taskInst.isRegistered()) {
            // Sub-tasks are registered in one batch after every rule task has been added. When
            // registration was not requested or failed, this step is skipped and each rule task
            // receives false.
            TaskInstMService.batchRegisterSubTask(taskInst.getRequestId(), taskCount, subTaskInfos);
        }
        return taskGroup;
    }

    /**
     * 执行日志要求时向任务管理服务注册任务实例，主任务id为执行日志id，组织与期间逐一登记；未要求或注册失败时不报告子任务进度
     */
    private TaskInst registerTaskInst(ExecutionLogDTO logDTO, String taskKey) {
        // When registration is not requested, the result is an unregistered TaskInst with a null
        // request id.
        if (!logDTO.isRegisterTaskInst()) {
            return new TaskInst(false, null);
        }
        List<Map<String, String>> orgPeriodIds = new ArrayList<>();
        // Builds one org-period pair per org, all sharing the start period. For example, orgs
        // [1,2] with period 7 give [{orgId:"1",periodId:"7"},{orgId:"2",periodId:"7"}].
        for (Long orgId : logDTO.getOrgIds()) {
            Map<String, String> orgPeriod = new HashMap<>(2);
            orgPeriod.put("orgId", String.valueOf(orgId));
            orgPeriod.put("periodId", String.valueOf(logDTO.getStartPeriod()));
            orgPeriodIds.add(orgPeriod);
        }
        GenericServiceResult<String> result = TaskInstMService.registerTask(logDTO.getAnalysisModel(), logDTO.getId(),
                orgPeriodIds, RequestContext.get().getCurrUserId(), false, false, taskKey,
                String.valueOf(logDTO.getBusinessIdList()), logDTO.getExecutionType());
        // The request id is the execution log id. A null or unsuccessful result marks the instance
        // unregistered instead of throwing, so execution continues without progress reporting.
        TaskInst taskInst = new TaskInst(result != null && result.isSuccess(), logDTO.getId());
        logger.info("[FI-PA] TaskExecuteEngineService registerTaskInst " + taskInst);
        return taskInst;
    }

    /**
     * 一个步骤的两个子任务(规则执行、汇总计算)的登记信息，序号为已登记的个数；返回两者的标识与名称
     */
    private String[] addSubTaskInfos(List<Map<String, Object>> subTaskInfos, Long ruleLogId, Long ruleId) {
        // Layout is [0] execution key, [1] execution name, [2] summary key, [3] summary name. The
        // rule task constructor takes these four values in this order.
        String[] subTask = {"pa_business_ruleexec_" + ruleLogId,
                ResManager.loadKDString("规则执行-%s", "TaskExecuteEngineService_0", "fi-pa-business", ruleId),
                "pa_business_sumcal_" + ruleLogId,
                ResManager.loadKDString("汇总计算-%s", "TaskExecuteEngineService_1", "fi-pa-business", ruleId)};
        for (int i = 0; i < subTask.length; i += 2) {
            Map<String, Object> subTaskInfo = new HashMap<>(4);
            // The index is the list size before each add, so indexes run on across steps: the
            // first step gets 0 and 1, the second 2 and 3. These match i*2 and i*2+1 in
            // buildTaskGroup.
            subTaskInfo.put("subTaskIndex", subTaskInfos.size());
            subTaskInfo.put("subTaskUUID", subTask[i]);
            subTaskInfo.put("subTaskName", subTask[i + 1]);
            subTaskInfos.add(subTaskInfo);
        }
        return subTask;
    }
}
