// Stand-in for the task-management service of another application, called through DispatchServiceHelper as
// "TaskManagementService" (registered there). It keeps the tasks registered with it and the sub-task infos and
// states it is sent, by request id, and answers with GenericServiceResult; queryTask gives a task back as JSON.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class TaskManagementService {

    /** Registered tasks by request id: the values sent at registration, plus subTaskCount and subTasks (by index). */
    private final Map<String, JSONObject> tasks = new HashMap<>();

    /** Registers a task (JSON with requestId, force, testRegister, ...); a test registration is not kept. */
    public synchronized GenericServiceResult<String> registerTask(String paramJson) {
        JSONObject task = JSON.parseObject(paramJson, Feature.OrderedField);
        String requestId = task.getString("requestId");
        if (tasks.containsKey(requestId) && !task.getBooleanValue("force")) {
            return result(false, "task " + requestId + " is already registered", null);
        }
        if (!task.getBooleanValue("testRegister")) {
            task.put("subTasks", new JSONArray());
            tasks.put(requestId, task);
        }
        return result(true, null, requestId);
    }

    /** Registers or updates sub-tasks (JSON with requestId, subTaskCount, subTaskInfos with subTaskIndex). */
    public synchronized GenericServiceResult<String> batchUpdateTaskStatus(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        JSONObject task = tasks.get(param.getString("requestId"));
        if (task == null) {
            return result(false, "task " + param.getString("requestId") + " is not registered", null);
        }
        task.put("subTaskCount", param.getIntValue("subTaskCount"));
        JSONArray subTasks = task.getJSONArray("subTasks");
        for (int i = 0; i < param.getJSONArray("subTaskInfos").size(); i++) {
            JSONObject info = param.getJSONArray("subTaskInfos").getJSONObject(i);
            int index = info.getIntValue("subTaskIndex");
            while (subTasks.size() <= index) {
                subTasks.add(null);
            }
            if (subTasks.getJSONObject(index) == null) {
                subTasks.set(index, new JSONObject());
            }
            subTasks.getJSONObject(index).putAll(info);
        }
        return result(true, null, param.getString("requestId"));
    }

    public synchronized GenericServiceResult<String> queryTask(String requestId) {
        JSONObject task = tasks.get(requestId);
        return task == null ? result(false, "task " + requestId + " is not registered", null) : result(true, null, task.toJSONString());
    }

    private static GenericServiceResult<String> result(boolean success, String message, String data) {
        GenericServiceResult<String> result = new GenericServiceResult<>();
        result.setSuccess(success);
        result.setMessage(message);
        result.setData(data);
        return result;
    }
}
