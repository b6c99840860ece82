/*
 * Collects each sub-task's BusinessTaskResult as the task groups hand it over, and folds the list
 * into one group result on demand. getManageResult is lenient: it fails only when no sub-task
 * succeeded, and it carries no message. getBasicResult is strict: it fails when any sub-task
 * failed, and it builds a message from the failures or tips. Both recompute from the whole list on
 * every call, so callers can ask for the aggregate after each sub-task.
 */
package kd.fi.pa.engine.task;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.pa.enums.LevitationEnum;

/**
 * 业务执行结果处理器
 */
public class BusinessTaskResultProcessor implements IWorkTaskResultProcessor<IDataWorkTask<BusinessTaskResult>> {

    /**
     * 执行结果列表
     */
    private final List<BusinessTaskResult> resultList;

    public BusinessTaskResultProcessor() {
        this.resultList = new LinkedList<>();
    }

    /**
     * 处理工作任务结果
     */
    @Override
    public Object processWorkTaskResult(int taskIndex, IDataWorkTask<BusinessTaskResult> task, Object taskResult) {
        if (taskResult != null) {
            // Null results are dropped, so they count toward neither aggregate. A non-null value
            // must be a BusinessTaskResult, or the cast throws ClassCastException.
            this.resultList.add((BusinessTaskResult)taskResult);
        }
        return null;
    }

    /**
     * 获取子任务执行结果
     */
    public BusinessTaskResult getManageResult() {
        return new BusinessTaskResult(getManageResultCode(), getManageResultMsg());
    }

    /**
     * 获取子任务执行结果码
     */
    private long getManageResultCode() {
        // With no results at all, both aggregates report FAIL_CODE.
        if (this.resultList.isEmpty()) {
            return BusinessTaskResult.FAIL_CODE;
        }
        Set<Long> resultCodeSet = this.resultList.stream().map(BusinessTaskResult::getCode).collect(Collectors.toSet());
        // Manage aggregation fails only when every sub-task failed. For example, codes {0,1} give 1,
        // {0,2} give 2 because any tip outranks everything else, and {0} gives 0.
        if (resultCodeSet.contains(BusinessTaskResult.SUCCESS_TIPS_CODE)) {
            // 成功但含有提醒信息的结果集
            return BusinessTaskResult.SUCCESS_TIPS_CODE;
        }
        return resultCodeSet.contains(BusinessTaskResult.SUCCESS_CODE) ? BusinessTaskResult.SUCCESS_CODE : BusinessTaskResult.FAIL_CODE;
    }

    /**
     * 获取子任务执行结果信息
     */
    private String getManageResultMsg() {
        return null;
    }

    /**
     * 获取基础资料子任务执行结果
     */
    public BusinessTaskResult getBasicResult() {
        return new BusinessTaskResult(getBasicResultCode(), getBasicResultMsg());
    }

    /**
     * 获取子任务执行结果码
     */
    private long getBasicResultCode() {
        if (this.resultList.isEmpty()) {
            return BusinessTaskResult.FAIL_CODE;
        }
        Set<Long> resultCodeSet = this.resultList.stream().map(BusinessTaskResult::getCode).collect(Collectors.toSet());
        // Strict order: any failure wins, then any tip. For example, codes {1,2} give 2, {1,0,2}
        // give 0, and {1} gives 1.
        if (resultCodeSet.contains(BusinessTaskResult.FAIL_CODE)) {
            return BusinessTaskResult.FAIL_CODE;
        }

        if (resultCodeSet.contains(BusinessTaskResult.SUCCESS_TIPS_CODE)) {
            return BusinessTaskResult.SUCCESS_TIPS_CODE;
        }

        return BusinessTaskResult.SUCCESS_CODE;
    }

    /**
     * 获取子任务执行结果信息
     */
    private String getBasicResultMsg() {
        return getBasicResultMsg(getBasicResultCode());
    }

    /**
     * 基础资料节点执行结果信息
     */
    private String getBasicResultMsg(long resultCode) {
        if (resultCode == BusinessTaskResult.FAIL_CODE) {
            // 有失败
            return this.resultList.stream()
                    .filter(v -> v.getCode() == BusinessTaskResult.FAIL_CODE)
                    .findFirst()
                    .orElseGet(BusinessTaskResult::failed)
                    .getMsg();
        } else if (resultCode == BusinessTaskResult.SUCCESS_TIPS_CODE) {
            // 有提醒信息，按消息码分组拼接
            Map<String, List<BusinessTaskResult>> resultGroupMap = this.resultList.stream()
                    .filter(v -> v.getCode() == BusinessTaskResult.SUCCESS_TIPS_CODE)
                    .collect(Collectors.groupingBy(BusinessTaskResult::getMsgCode));
            StringBuilder sbr = new StringBuilder();
            for (Map.Entry<String, List<BusinessTaskResult>> entry : resultGroupMap.entrySet()) {
                String key = entry.getKey();
                List<BusinessTaskResult> value = entry.getValue();
                LevitationEnum levitationEnum = LevitationEnum.getLevitationEnum(key);

                // Messages within one group are joined with no separator, and LevitationEnum then
                // wraps the joined text into that group's final message.
                String msg = value.stream().map(BusinessTaskResult::getMsg).reduce((v1, v2) -> v1 + v2).orElse("");

                String resultMsg = levitationEnum.getMessage(msg);
                sbr.append(resultMsg);
            }
            return sbr.toString();
        }
        // 全部成功不需要返回任何信息
        return "";

    }
}
