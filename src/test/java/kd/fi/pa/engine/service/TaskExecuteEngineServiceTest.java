/*
 * Runs business rules on model 1001 for orgs 101 and 102 in period 201 through the task engine. It
 * then checks the allocation detail rows, the summary table, and the execution and rule logs that
 * the run updates. Each test sets a request context and reloads business-rule.json, so rules added
 * with loadJson in one test do not carry over to the next. log() builds one execution log per org
 * list, and work() hands any number of them to the engine in one call.
 */
package kd.fi.pa.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.example.DataFileLoader;

/**
 * Job 1 (the background business-rule run) with a fixed-rate allocation step and the summary after it.
 */
public class TaskExecuteEngineServiceTest {

    @Before
    public void setUp() {
        RequestContext.set(new RequestContext(1L, "test-account", "test-tenant"));
        DataFileLoader.reset();
        DataFileLoader.load(getClass().getResourceAsStream("/data/business-rule.json"));
    }

    private static BusinessTaskResult run(Long... businessRuleIds) {
        return work(log(new Long[]{101L, 102L}, businessRuleIds));
    }

    private static ExecutionLogDTO log(Long[] orgIds, Long... businessRuleIds) {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(1001L);
        log.setOrgIds(orgIds);
        log.setStartPeriod(201L);
        log.setBusinessIdList(List.of(businessRuleIds));
        return log;
    }

    /**
     * All logs go to the task engine in a single call; the second test uses this to run two
     * per-org logs together.
     */
    private static BusinessTaskResult work(ExecutionLogDTO... logs) {
        return ((TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService()).work(new ArrayList<>(List.of(logs)));
    }

    private static DynamicObject[] rows(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "", filters);
    }

    /** Summary amount per org/cost center. */
    private static Map<String, String> summaries() {
        Map<String, String> amounts = new TreeMap<>();
        for (DynamicObject row : rows("pa_biz")) {
            amounts.put(row.getLong("org_id") + "/" + row.getLong("costcenter_id"), plain(row.getBigDecimal("amount")));
        }
        return amounts;
    }

    private static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }

    @Test
    public void allocatesByFixedRatesAndSummarises() {
        assertEquals(BusinessTaskResult.SUCCESS_CODE, (long) run(8001L).getCode());

        // org 101 sends 1000.01 at 30/30/40: the last line takes the rounding remainder
        DynamicObject[] received = rows("pa_biz_detail", new QFilter("datastatus", "=", 1), new QFilter("org", "=", 101L));
        Map<Long, String> byCostCenter = new TreeMap<>();
        for (DynamicObject row : received) {
            byCostCenter.put(row.getLong("costcenter_id"), plain(row.getBigDecimal("amount")));
            // Every received row of org 101 names summary 1 as its parent bill.
            assertEquals(1L, row.getLong("execparentbillid"));
        }
        // 30% and 30% of 1000.01 round to 300 each, and the last line takes the rest: 1000.01 -
        // 600 = 400.01.
        assertEquals("{502=300, 503=300, 504=400.01}", byCostCenter.toString());
        // Two rows have datastatus -1, as many as the two senders 101/501 and 102/501 that fall to
        // 0 below.
        DynamicObject[] offsets = rows("pa_biz_detail", new QFilter("datastatus", "=", -1));
        assertEquals(2, offsets.length);
        // the existing summary 101/502 (50) is added to; the missing ones are created; senders are emptied
        assertEquals("{101/501=0, 101/502=350, 101/503=300, 101/504=400.01, 102/501=0, 102/502=60, 102/503=60, 102/504=80}",
                summaries().toString());
        // Every detail row ends with operationstatus 1 and a non-zero summaryid, linking it to a
        // summary row.
        for (DynamicObject detail : rows("pa_biz_detail")) {
            assertEquals(1L, detail.getLong("operationstatus"));
            assertTrue(detail.getLong("summaryid") != 0L);
        }
        // A successful run leaves the execution log and the rule log at status 2 and the entry
        // result true.
        assertEquals("2", rows("pa_executionlog")[0].getString("execution_status"));
        assertTrue(rows("pa_executionlog")[0].getDynamicObjectCollection("entryentity").get(0).getBoolean("entry_result"));
        assertEquals("2", rows("pa_ruleexeclog")[0].getString("execution_status"));
    }

    @Test
    public void failedStepMarksLogsFailedAndStopsLaterSteps() {
        // Rule 8002 has two allocation steps: the first names share model 7999 and the second
        // names 7001.
        DataFileLoader.loadJson("{\"rows\": {\"pa_businessrule\": [{\"id\": 8002, \"number\": \"BR02\", \"analysismodel\": 1001,"
                + " \"stepentry\": [{\"cardhandletype\": \"B\", \"cardsharemodel\": 7999}, {\"cardhandletype\": \"B\", \"cardsharemodel\": 7001}]}]}}");

        assertEquals(BusinessTaskResult.FAIL_CODE, (long) run(8002L).getCode());

        DynamicObject log = rows("pa_executionlog")[0];
        assertEquals("3", log.getString("execution_status"));
        assertFalse(log.getDynamicObjectCollection("entryentity").get(0).getBoolean("entry_result"));
        // The failing step's rule log has status 3, while 7001's status is empty, so the later
        // step never ran and wrote no detail rows.
        assertEquals("3", rows("pa_ruleexeclog", new QFilter("rule_pk", "=", 7999L))[0].getString("execution_status"));
        assertEquals("", rows("pa_ruleexeclog", new QFilter("rule_pk", "=", 7001L))[0].getString("execution_status"));
        assertEquals(0, rows("pa_biz_detail", new QFilter("datastatus", "!=", 0)).length);

        // two logs run as one manage group, which fails when every log fails
        assertEquals(BusinessTaskResult.FAIL_CODE, (long) work(log(new Long[]{101L}, 8002L), log(new Long[]{102L}, 8002L)).getCode());
    }

    @Test
    public void lockedModelIsRefused() {
        // Another holder takes the lock for pa_biz_detail and model 1001, so the run is refused
        // with execution status 3 and no rows written.
        ModelTaskLock other = ModelTaskLock.create("pa_biz_detail", 1001L);
        assertTrue(other.tryLock(100L));
        try {
            assertEquals(BusinessTaskResult.FAIL_CODE, (long) run(8001L).getCode());
        } finally {
            // The lock is released in finally, so the last run in the test can take it even if the
            // assertion fails.
            other.unlock();
        }
        assertEquals("3", rows("pa_executionlog")[0].getString("execution_status"));
        assertEquals(0, rows("pa_biz_detail", new QFilter("datastatus", "!=", 0)).length);
        // once the lock is given back the run goes through
        assertEquals(BusinessTaskResult.SUCCESS_CODE, (long) run(8001L).getCode());
    }
}
