/*
 * Runs business rules with setRegisterTaskInst(true) and reads back what the task-management
 * service recorded for the run. The record is looked up by the id the engine put on the execution
 * log. runRegistered parses the service's JSON answer, so each test can check the model, the
 * creator, the org-period list and the sub-tasks of each step. The request context is built with
 * user 7, which the recorded creatorId must match.
 */
package kd.fi.pa.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.example.DataFileLoader;

/**
 * Job 8: a business-rule run that asks for registration registers itself and its sub-tasks with the
 * task-management service, and each rule task reports its sub-tasks' states there.
 */
public class TaskInstRegistrationTest {

    @Before
    public void setUp() {
        RequestContext.set(new RequestContext(7L, "test-account", "test-tenant"));
        DataFileLoader.reset();
        DataFileLoader.load(getClass().getResourceAsStream("/data/business-rule.json"));
    }

    /** Runs the business rule with registration and returns the service's record of the run. */
    private static JSONObject runRegistered(Long businessRuleId) {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(1001L);
        log.setOrgIds(new Long[]{101L, 102L});
        log.setStartPeriod(201L);
        log.setBusinessIdList(List.of(businessRuleId));
        log.setRegisterTaskInst(true);
        ((TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService()).work(new ArrayList<>(List.of(log)));
        GenericServiceResult<?> task = (GenericServiceResult<?>) DispatchServiceHelper.invokeBizService("macc", "faf",
                "TaskManagementService", "queryTask", String.valueOf(log.getId()));
        // The service's message is shown if the query is not a success.
        assertTrue(task.getMessage(), task.isSuccess());
        return JSON.parseObject((String) task.getData());
    }

    @Test
    public void registeredRunLeavesItsSubTasksDone() {
        JSONObject task = runRegistered(8001L);

        // The model and the creator come back as strings, and two org-period entries come back for
        // the two orgs in period 201.
        assertEquals("1001", task.getString("anaModelId"));
        assertEquals("7", task.getString("creatorId"));
        assertEquals(2, task.getJSONArray("orgPeriodIds").size());
        // Two sub-tasks, the run of rule 7001 and its summary, are indexed 0 and 1 in that order,
        // and both end with status 2.
        assertEquals(2, task.getIntValue("subTaskCount"));
        JSONArray subTasks = task.getJSONArray("subTasks");
        assertEquals(2, subTasks.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i, subTasks.getJSONObject(i).getIntValue("subTaskIndex"));
            assertEquals("2", subTasks.getJSONObject(i).getString("subTaskStatus"));
        }
        // Each sub-task name is the kind of work followed by the rule id 7001.
        assertEquals("规则执行-7001", subTasks.getJSONObject(0).getString("subTaskName"));
        assertEquals("汇总计算-7001", subTasks.getJSONObject(1).getString("subTaskName"));
    }

    @Test
    public void failingStepLeavesItsSubTaskFailed() {
        DataFileLoader.loadJson("{\"rows\": {\"pa_businessrule\": [{\"id\": 8002, \"number\": \"BR02\", \"analysismodel\": 1001,"
                + " \"stepentry\": [{\"cardhandletype\": \"B\", \"cardsharemodel\": 7999}, {\"cardhandletype\": \"B\", \"cardsharemodel\": 7001}]}]}}");

        // Two steps give four sub-tasks, a rule run and a summary for each step.
        JSONArray subTasks = runRegistered(8002L).getJSONArray("subTasks");

        // the failed rule's sub-task is failed with the error; its summary and the later step are registered, never started
        assertEquals(4, subTasks.size());
        assertEquals("3", subTasks.getJSONObject(0).getString("subTaskStatus"));
        // fastjson's getString returns null for a missing key, so the unstarted sub-tasks below
        // are compared with null.
        assertTrue(subTasks.getJSONObject(0).getString("subTaskComment") != null);
        for (int i = 1; i < 4; i++) {
            assertEquals(null, subTasks.getJSONObject(i).getString("subTaskStatus"));
        }
    }
}
