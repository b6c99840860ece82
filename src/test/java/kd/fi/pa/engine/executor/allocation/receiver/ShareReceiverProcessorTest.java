/*
 * Runs business rules 8002 (share factors) and 8003 (account amounts) through the task engine on
 * model 1002, orgs 101 and 102, period 201. Each test checks the detail rows the allocation writes
 * and the summary amounts left behind. Every test first sets a request context and reloads
 * share-allocation.json, so edits made through setReceiver or loadJson last for that test only.
 * received() keys each detail row with datastatus 1 in a TreeMap, which makes the asserted string
 * sorted and independent of load order.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import static org.junit.Assert.assertEquals;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.example.DataFileLoader;

/**
 * Allocation by share factor (rule 7002) and by account amounts (rule 7003) through the business-rule run.
 */
public class ShareReceiverProcessorTest {

    @Before
    public void setUp() {
        RequestContext.set(new RequestContext(1L, "test-account", "test-tenant"));
        DataFileLoader.reset();
        DataFileLoader.load(getClass().getResourceAsStream("/data/share-allocation.json"));
    }

    /**
     * Builds one execution log and hands it to the task engine; callers compare the returned code
     * with BusinessTaskResult's success or fail code.
     */
    private static long run(Long... businessRuleIds) {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(1002L);
        log.setOrgIds(new Long[]{101L, 102L});
        log.setStartPeriod(201L);
        log.setBusinessIdList(List.of(businessRuleIds));
        return ((TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService()).work(new ArrayList<>(List.of(log))).getCode();
    }

    /** Sets a field of rule 7002's receiver condition. */
    private static void setReceiver(String field, String value) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(7002L, "pa_sharerulenew");
        // Only the first receiver entry is changed, and the rule is saved so the next run loads
        // the edited condition.
        rule.getDynamicObjectCollection("receiveentryentity").get(0).set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    /** Received rows as org/costcenter/product/fromcc/tag -> amount. */
    private static Map<String, String> received() {
        Map<String, String> amounts = new TreeMap<>();
        // Only rows with datastatus 1 are collected, so other rows the run writes stay out of the
        // map.
        for (DynamicObject row : BusinessDataServiceHelper.load("pa_share_detail", "", new QFilter[]{new QFilter("datastatus", "=", 1)})) {
            // stripTrailingZeros and toPlainString print 200.00 as 200, so the comparison does not
            // depend on the stored scale.
            amounts.put(row.getLong("org_id") + "/" + row.getLong("costcenter_id") + "/" + row.getString("product") + "/"
                    + row.getLong("fromcc_id") + "/" + row.getString("tag"), row.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        }
        return amounts;
    }

    private static String summaryAmount(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pa_share").getBigDecimal("amount").stripTrailingZeros().toPlainString();
    }

    @Test
    public void factorSplitsByTheCurrentPeriodsFactorsOfTheReceiversInCondition() {
        assertEquals(BusinessTaskResult.SUCCESS_CODE, run(8002L));
        // factors 1:2:2 of period 201 (cost center 505 is outside the condition), flags: sender cost center and a value
        assertEquals("{101/502/P1/501/面积=200, 101/503/P1/501/面积=400, 101/504/P1/501/面积=400,"
                + " 102/502/P1/501/面积=20, 102/503/P1/501/面积=40, 102/504/P1/501/面积=40}", received().toString());
        // Summary 1 is left at zero once the run has allocated it.
        assertEquals("0", summaryAmount(1L));
    }

    @Test
    public void inConditionMatchesWholeItemsOnly() {
        // With 503 no longer matched, org 101 splits 1000 by factors 1:2 over 502 and 504 into
        // 333.33 and 666.67, and org 102 splits 100 into 33.33 and 66.67.
        setReceiver("receivedimid", "502,1503,504");

        assertEquals(BusinessTaskResult.SUCCESS_CODE, run(8002L));
        // 503 is not in the list although "1503" ends with it
        assertEquals("{101/502/P1/501/面积=333.33, 101/504/P1/501/面积=666.67,"
                + " 102/502/P1/501/面积=33.33, 102/504/P1/501/面积=66.67}", received().toString());
    }

    @Test
    public void accountAmountsSplitWithinOrgAndRelatedGroupOnly() {
        assertEquals(BusinessTaskResult.SUCCESS_CODE, run(8003L));
        // hours (account 9001) per org and product: 101 P1 10:30, 102 P1 20:40; product P2 has no receiver
        assertEquals("{101/502/P1/0/工时=100, 101/503/P1/0/工时=300, 102/502/P1/0/工时=100, 102/504/P1/0/工时=200}",
                received().toString());
        // Summary 4 keeps its 80, and no detail row names it as parent bill, so none of it is
        // allocated.
        assertEquals("80", summaryAmount(4L));
        assertEquals(0, BusinessDataServiceHelper.load("pa_share_detail", "", new QFilter[]{new QFilter("execparentbillid", "=", 4L)}).length);
    }

    @Test
    public void receiversWithZeroTotalReceiveNothing() {
        // Adds zero factors for 502 and 503 and two zero-amount summaries in org 102, so the
        // receivers concerned have a total of zero.
        DataFileLoader.loadJson("{\"rows\": {\"pa_sharefactor\": [{\"id\": 6001, \"analysismodel\": 1002, \"factortype\": \"0\","
                + " \"share_factor_entry\": [{\"value_pks_tag\": \"201,502\", \"value\": 0}, {\"value_pks_tag\": \"201,503\", \"value\": 0}]}],"
                + " \"pa_share\": [{\"id\": 8, \"collectstatus\": 1, \"org\": 102, \"period\": 201, \"account\": 305, \"costcenter\": 502, \"product\": \"P1\", \"amount\": 0},"
                + " {\"id\": 9, \"collectstatus\": 1, \"org\": 102, \"period\": 201, \"account\": 305, \"costcenter\": 504, \"product\": \"P1\", \"amount\": 0}]}}");

        // Both rules run in one log. 8002 allocates nothing, so summary 1 keeps 1000, and 8003 now
        // gives rows only in org 101, leaving summary 5 at 300.
        assertEquals(BusinessTaskResult.SUCCESS_CODE, run(8002L, 8003L));
        assertEquals("{101/502/P1/0/工时=100, 101/503/P1/0/工时=300}", received().toString());
        assertEquals("1000", summaryAmount(1L));
        assertEquals("300", summaryAmount(5L));
    }

    @Test
    public void unknownReceiverConditionFailsTheStep() {
        // A receiver condition code of 9 is set so that the step has a condition it cannot handle.
        setReceiver("comboreceive", "9");

        assertEquals(BusinessTaskResult.FAIL_CODE, run(8002L));
        // The rule log's status becomes 3 and no detail rows exist, so the failed step leaves
        // nothing written.
        assertEquals("3", BusinessDataServiceHelper.load("pa_ruleexeclog", "", null)[0].getString("execution_status"));
        assertEquals(0, BusinessDataServiceHelper.load("pa_share_detail", "", null).length);
    }
}
