/*
 * Exercises adjust runs and their write-offs on model 1001, through both the synchronous execute
 * engine (work) and the task engine (task). Each test reloads adjust.json, so BEFORE is the
 * starting set of non-zero summaries and ADJUSTED is the set after bill 9001 is applied. A
 * write-off is expected to bring the summaries back to BEFORE. writeOffLog fills in the write-off
 * kind, the bill or rule id, and the execution log whose rows are reversed. The tests then read
 * the bill status, the adjust and execution logs and the detail rows to see what each run left.
 */
package kd.fi.pa.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.example.DataFileLoader;

/**
 * Jobs 5, 6 and 7: adjust bill 9001 moves 600 of summary 101/501 (1000.01) to 101/502 (50); write-offs of an
 * adjustment, of a rule run and of an org and period.
 */
public class AdjustWriteOffTest {

    /**
     * summaries() drops zero amounts. In ADJUSTED, 101/501 less 600 gives 400.01 and 101/502 plus
     * 600 gives 650, while 102/501 is untouched.
     */
    private static final String BEFORE = "{101/501=1000.01, 101/502=50, 102/501=200}";
    private static final String ADJUSTED = "{101/501=400.01, 101/502=650, 102/501=200}";

    @Before
    public void setUp() {
        RequestContext.set(new RequestContext(1L, "test-account", "test-tenant"));
        DataFileLoader.reset();
        DataFileLoader.load(getClass().getResourceAsStream("/data/adjust.json"));
    }

    /**
     * mode may be null, as businessRule() passes for a plain business-rule run.
     */
    private static ExecutionLogDTO log(ExecutionModeEnum mode, Long... businessIds) {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(1001L);
        log.setExecutionMode(mode);
        log.setBusinessIdList(List.of(businessIds));
        return log;
    }

    /**
     * id and editLogId may be null, as the batch write-off passes while setting orgs and a period
     * instead.
     */
    private static ExecutionLogDTO writeOffLog(WriteOffTypeEnum type, Long id, Long editLogId) {
        ExecutionLogDTO log = log(ExecutionModeEnum.writeOff);
        log.setWriteOffType(type.getCode());
        log.setCurrentRowBusinessRuleId(id);
        log.setEditLogId(editLogId);
        return log;
    }

    /**
     * The synchronous engine reports a failure by throwing, which the tests catch as
     * KDBizException.
     */
    private static void work(ExecutionLogDTO log) {
        ((ExecuteEngineService) EngineServiceFactory.getExecuteEngineService()).work(log);
    }

    private static BusinessTaskResult task(ExecutionLogDTO log) {
        return ((TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService()).work(new ArrayList<>(List.of(log)));
    }

    private static BusinessTaskResult businessRule() {
        ExecutionLogDTO log = log(null, 8001L);
        log.setOrgIds(new Long[]{101L, 102L});
        log.setStartPeriod(201L);
        return task(log);
    }

    private static DynamicObject[] rows(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "", filters);
    }

    private static String adjustStatus(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, "pa_dataadjust").getString("adjuststatus");
    }

    /** Non-zero summary amounts per org/cost center. */
    private static String summaries() {
        Map<String, String> amounts = new TreeMap<>();
        for (DynamicObject row : rows("pa_biz")) {
            BigDecimal amount = row.getBigDecimal("amount");
            if (amount.signum() != 0) {
                amounts.put(row.getLong("org_id") + "/" + row.getLong("costcenter_id"), amount.stripTrailingZeros().toPlainString());
            }
        }
        return amounts.toString();
    }

    /**
     * Reads the requests held by the recalculation service, so a test can check that a write-off
     * adds exactly one.
     */
    private static List<?> recalculationRequests() {
        return (List<?>) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFFetchDataScheduleService", "getRequests");
    }

    @Test
    public void adjustmentAndItsWriteOff() {
        work(log(ExecutionModeEnum.adjust, 9001L));

        assertEquals(ADJUSTED, summaries());
        assertEquals("2", adjustStatus(9001L));
        // The adjust log holds both the run status and the execution log key that the write-off
        // below must name.
        DynamicObject adLog = rows("pa_adexeclog")[0];
        assertEquals("2", adLog.getString("execution_status"));
        long logId = adLog.getLong("execution_logpk");
        assertEquals(9001L, rows("pa_executionlog")[0].getDynamicObjectCollection("adjustentryentity").get(0).getLong("entry_dataadjust_id"));
        // All rows written by the adjustment point to the execution log, to the adjust log and to
        // parent bill 1, and exactly one of them has datastatus -3.
        assertEquals(1, rows("pa_biz_detail", new QFilter("datastatus", "=", -3)).length);
        for (DynamicObject detail : rows("pa_biz_detail")) {
            assertEquals(logId, detail.getLong("execlogid"));
            assertEquals(adLog.getLong("id"), detail.getLong("subexeclogid"));
            assertEquals(1L, detail.getLong("execparentbillid"));
        }

        // The count is taken before the write-off, so the check after it counts only the request
        // the write-off adds.
        int requests = recalculationRequests().size();
        work(writeOffLog(WriteOffTypeEnum.SINGLE_ADJUST, 9001L, logId));
        assertEquals(BEFORE, summaries());
        assertEquals("0", adjustStatus(9001L));
        // The write-off marks the three rows of the adjust run with offstatus 1 and adds reversing
        // rows, one of them at -600, while the bill goes back to status 0.
        assertEquals(3, rows("pa_biz_detail", new QFilter("execlogid", "=", logId), new QFilter("offstatus", "=", 1)).length);
        assertEquals(1, rows("pa_biz_detail", new QFilter("amount", "=", new BigDecimal("-600"))).length);
        assertEquals(requests + 1, recalculationRequests().size());

        // writing off rows already written off is refused
        try {
            // A second write-off of the same run must throw. The 6 detail rows after it are the 3
            // from the adjustment plus the 3 from the first write-off, so the refused call added
            // none.
            work(writeOffLog(WriteOffTypeEnum.SINGLE_ADJUST, 9001L, logId));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("明细数据已经冲销"));
        }
        assertEquals(6, rows("pa_biz_detail").length);
    }

    @Test
    public void ruleRunWriteOffRestoresSummaries() {
        assertEquals(BusinessTaskResult.SUCCESS_CODE, (long) businessRule().getCode());
        // The execution log's primary key names the run to reverse; the rule write-off marks all 8
        // of that run's detail rows with offstatus 1.
        Long logId = (Long) rows("pa_executionlog")[0].getPkValue();

        work(writeOffLog(WriteOffTypeEnum.SINGLE_RULE, 8001L, logId));

        assertEquals(BEFORE, summaries());
        assertEquals(8, rows("pa_biz_detail", new QFilter("execlogid", "=", logId), new QFilter("offstatus", "=", 1)).length);
    }

    @Test
    public void adjustAndWriteOffThroughTasks() {
        // Applies the same adjustment through the task engine, which reports through a result code
        // instead of an exception.
        assertEquals(BusinessTaskResult.SUCCESS_CODE, (long) task(log(ExecutionModeEnum.adjust, 9001L)).getCode());
        assertEquals(ADJUSTED, summaries());
        assertEquals(9001L, rows("pa_executionlog")[0].getDynamicObjectCollection("adjustentryentity").get(0).getLong("entry_dataadjust_id"));
        DynamicObject adLog = rows("pa_adexeclog")[0];
        assertEquals("2", adLog.getString("execution_status"));
        // the task's rows carry the execution log and the adjust log, as the synchronous run's do
        for (DynamicObject detail : rows("pa_biz_detail")) {
            assertEquals(adLog.getLong("execution_logpk"), detail.getLong("execlogid"));
            assertEquals(adLog.getLong("id"), detail.getLong("subexeclogid"));
        }

        // The write-off names the execution log read from the adjust log, and the result's message
        // is shown if the code is not success.
        BusinessTaskResult result = task(writeOffLog(WriteOffTypeEnum.SINGLE_ADJUST, 9001L, adLog.getLong("execution_logpk")));
        assertEquals(result.getMsg(), BusinessTaskResult.SUCCESS_CODE, (long) result.getCode());
        assertEquals(BEFORE, summaries());
    }

    @Test
    public void batchWriteOffReversesOneOrgAndPeriodAndReportsAnEmptySelection() {
        // The rule run comes first, so org 101 in period 201 has rows for the batch to reverse.
        businessRule();
        ExecutionLogDTO batch = writeOffLog(WriteOffTypeEnum.BATCH, null, null);
        batch.setOrgIds(new Long[]{101L});
        batch.setStartPeriod(201L);

        assertEquals(BusinessTaskResult.SUCCESS_CODE, (long) task(batch).getCode());
        // Org 101 goes back to its starting amounts. Org 102 keeps its allocation of 60, 60 and
        // 80, and its sender stays at zero, so it does not appear.
        assertEquals("{101/501=1000.01, 101/502=50, 102/502=60, 102/503=60, 102/504=80}", summaries());

        // Running the same batch again finds nothing to reverse. batch.getId() is read after the
        // run, so the engine has set the id of the run's own execution log on the DTO.
        BusinessTaskResult empty = task(batch);
        assertEquals(BusinessTaskResult.FAIL_CODE, (long) empty.getCode());
        DynamicObject log = rows("pa_executionlog", new QFilter("id", "=", batch.getId()))[0];
        assertEquals("3", log.getString("execution_status"));
        assertTrue(log.getString("remark"), log.getString("remark").contains("查询不到模型表数据"));
    }

    @Test
    public void laterRunsNeedConfirmationBeforeTheAdjustment() {
        work(log(ExecutionModeEnum.adjust, 9001L));
        // A copy of bill 9001 saved under id 9002 with status 0 gives a second bill for the same
        // rows.
        DynamicObject second = BusinessDataServiceHelper.loadSingle(9001L, "pa_dataadjust");
        second.set("id", 9002L);
        second.set("adjuststatus", "0");
        SaveServiceHelper.save(second);
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.PA);

        // 9001's run came after 9002 was created: nothing is saved until the user confirms
        work(log(ExecutionModeEnum.adjust, 9002L));
        // Without confirmation, the run only leaves the confirmMark value under adjustConfirm_9002
        // in the PA cache. The detail count stays at 3 and bill 9002 stays at status 0.
        assertEquals("confirmMark", cache.get("adjustConfirm_9002"));
        assertEquals(3, rows("pa_biz_detail").length);
        assertEquals("0", adjustStatus(9002L));

        // Putting yesMark under the key lets the next run go ahead. It writes off 9001, applies
        // 9002, removes the key and raises the detail count from 3 to 9.
        cache.put("adjustConfirm_9002", "yesMark");
        work(log(ExecutionModeEnum.adjust, 9002L));
        assertNull(cache.get("adjustConfirm_9002"));
        assertEquals("0", adjustStatus(9001L));
        assertEquals("2", adjustStatus(9002L));
        assertEquals(ADJUSTED, summaries());
        assertEquals(9, rows("pa_biz_detail").length);

        // a third bill on the row: only 9002's run, not 9001's written-off one, is written off, then 9003 applies
        second.set("id", 9003L);
        SaveServiceHelper.save(second);
        cache.put("adjustConfirm_9003", "yesMark");
        work(log(ExecutionModeEnum.adjust, 9003L));
        assertEquals("0", adjustStatus(9002L));
        assertEquals("2", adjustStatus(9003L));
        assertEquals(ADJUSTED, summaries());
    }

    @Test
    public void errorInsideTheAdjustTransactionRollsTheRowsBack() {
        // an unused detail row with a broken dimension hash stops the summary inside the transaction
        DataFileLoader.loadJson("{\"rows\": {\"pa_biz_detail\": [{\"id\": 77, \"org\": 101, \"period\": 201, \"account\": 301,"
                + " \"costcenter\": 503, \"product\": \"P9\", \"amount\": 1.00, \"dimhash\": \"broken\"}]}}");
        // The adjust run must throw because of row 77.
        try {
            work(log(ExecutionModeEnum.adjust, 9001L));
            fail();
        } catch (KDBizException expected) {
            // reported below
        }
        // Only row 77 remains and the summaries equal BEFORE, so every row written inside the
        // transaction was rolled back.
        assertEquals(1, rows("pa_biz_detail").length);
        assertEquals(BEFORE, summaries());
        // The failure is still recorded: the bill keeps status 0 with a non-empty faildesc, and
        // the adjust log holds status 3.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(9001L, "pa_dataadjust");
        assertEquals("0", bill.getString("adjuststatus"));
        assertFalse(bill.getString("faildesc").isEmpty());
        assertEquals("3", rows("pa_adexeclog")[0].getString("execution_status"));
    }
}
