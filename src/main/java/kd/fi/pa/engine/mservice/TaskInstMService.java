/*
 * Static wrappers around the remote TaskManagementService, called through DispatchServiceHelper
 * with the "macc" and "faf" arguments. Each method builds an ordered parameter map, serializes it
 * to one JSON string and passes that string as the only argument. It logs both the payload and the
 * result, and returns the result without checking it. registerTask calls the registerTask
 * operation for a main task. batchRegisterSubTask and batchUpdateSubTask both call
 * batchUpdateTaskStatus. They differ in whether the caller passes a list of sub-task entries or a
 * single entry built here.
 */
package kd.fi.pa.engine.mservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 任务注册表实例(调用任务管理服务)
 *
 *
 */
public class TaskInstMService {
    private static final Log logger = LogFactory.getLog(TaskInstMService.class);

    /**
     * The private constructor prevents instances, because every member is static.
     */
    private TaskInstMService(){}

    /**
     * 注册任务
     *
     * @param requestId         主任务id
     * @param forceRegisterTask 是否强制注册
     */
    @SuppressWarnings("unchecked")
    public static GenericServiceResult<String> registerTask(Long analysisModelId, Long requestId, List<Map<String, String>> orgPeriodIdList, Long creatorId, boolean forceRegisterTask, boolean testRegister, String businessKey, String businessInfo, String taskExecType) {
        // Insertion order keeps the logged JSON keys in the order they are put. Ids are
        // concatenated with "" so they go out as strings: requestId 1001 becomes "1001", and a
        // null id becomes the text "null". The sub-task methods below put requestId as a number
        // instead.
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("cloudId", "macc");
        params.put("appId", "pa");
        params.put("taskType", "2");
        params.put("anaModelId", analysisModelId + "");
        params.put("requestId", requestId + "");
        // The org and period list is passed through as given and is serialized as a nested JSON
        // array of objects.
        params.put("orgPeriodIds", orgPeriodIdList);
        params.put("creatorId", creatorId + "");
        // The flags are put as booleans, so they stay JSON booleans and are not turned into
        // strings like the ids.
        params.put("force", forceRegisterTask);
        params.put("testRegister", testRegister);
        params.put("businessKey", businessKey);
        params.put("businessInfo", businessInfo);
        params.put("taskExecType", taskExecType);

        logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService registerTask param is %s", SerializationUtils.toJsonString(params)));
        // The unchecked cast throws ClassCastException if the service returns anything other than
        // a GenericServiceResult; a null result passes through to the caller.
        GenericServiceResult<String> result = (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "registerTask", new Object[]{SerializationUtils.toJsonString(params)});
        logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService registerTask result is %s", SerializationUtils.toJsonString(result)));
        return result;
    }

    /**
     * 批量登记子任务信息
     */
    @SuppressWarnings("unchecked")
    public static GenericServiceResult<String> batchRegisterSubTask(Long requestId, int subTaskCount, List<Map<String, Object>> subTaskInfoList) {
        // Here requestId and subTaskCount go into the payload as numbers, and the caller's
        // sub-task list is sent unchanged.
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("requestId", requestId);
        params.put("subTaskCount", subTaskCount);
        params.put("subTaskInfos", subTaskInfoList);

        // The log text names batchUpdateTaskStatus because that is the remote operation this
        // method calls.
        logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService batchUpdateTaskStatus param is %s", SerializationUtils.toJsonString(params)));
        GenericServiceResult<String> result = (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "batchUpdateTaskStatus", new Object[]{SerializationUtils.toJsonString(params)});
        logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService batchUpdateTaskStatus result is %s", SerializationUtils.toJsonString(result)));
        return result;
    }

    /**
     * 更新单个子任务状态
     *
     * @param requestId      主任务id
     * @param subTaskCount   子任务总数
     * @param subTaskIndex   子任务index
     * @param subTaskStatus  子任务状态
     * @param subTaskComment 子任务提示信息
     */
    @SuppressWarnings("unchecked")
    public static GenericServiceResult<String> batchUpdateSubTask(Long requestId, int subTaskCount, int subTaskIndex, String subTaskStatus, String subTaskComment) {
        // One sub-task entry, with the same keys the batch payload expects inside subTaskInfos.
        Map<String, Object> subTaskInfoMap = new HashMap<>(16);
        subTaskInfoMap.put("subTaskIndex", subTaskIndex);
        subTaskInfoMap.put("subTaskStatus", subTaskStatus);
        subTaskInfoMap.put("subTaskComment", subTaskComment);

        //构建请求参数对象
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("requestId", requestId);
        params.put("subTaskCount", subTaskCount);
        // Wrapping the single entry in a list gives the same payload shape as
        // batchRegisterSubTask. For example, index 3 of 10 sends subTaskCount 10 and a one-element
        // subTaskInfos holding index 3.
        params.put("subTaskInfos", Collections.singletonList(subTaskInfoMap));

        logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService batchUpdateTaskStatus param is %s", SerializationUtils.toJsonString(params)));
        GenericServiceResult<String> result = (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService", "batchUpdateTaskStatus", new Object[]{SerializationUtils.toJsonString(params)});
        logger.info(String.format("[FI-PA] TaskInstMService TaskManagementService batchUpdateTaskStatus result is %s", SerializationUtils.toJsonString(result)));
        return result;
    }
}
