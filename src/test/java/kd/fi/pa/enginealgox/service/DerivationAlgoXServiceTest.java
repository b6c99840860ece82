/*
 * Runs derivation business rules on model 1101 for orgs 101 and 102 in period 201 and compares the
 * detail and summary tables as sorted strings. run() asserts that the task succeeded, so each test
 * reaches its checks only after a successful run. details() prints each detail row's datastatus,
 * dimensions, amount and parent summary. summaries() prints only non-zero summaries, so a summary
 * emptied by a derivation drops out and its target appears in its place.
 */
package kd.fi.pa.enginealgox.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.example.DataFileLoader;

/**
 * Job 4: the three derivation modes, each a step of a business rule run through job 1.
 */
public class DerivationAlgoXServiceTest {

    @Before
    public void setUp() {
        RequestContext.set(new RequestContext(1L, "test-account", "test-tenant"));
        DataFileLoader.reset();
        DataFileLoader.load(getClass().getResourceAsStream("/data/derivation.json"));
    }

    private static void run(Long businessRuleId) {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(1101L);
        log.setOrgIds(new Long[]{101L, 102L});
        log.setStartPeriod(201L);
        log.setBusinessIdList(List.of(businessRuleId));
        BusinessTaskResult result = ((TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService())
                .work(new ArrayList<>(List.of(log)));
        assertEquals(BusinessTaskResult.SUCCESS_CODE, (long) result.getCode());
    }

    /** org/costcenter/product/channel amount of each non-zero summary, sorted. */
    private static String summaries() {
        // A TreeSet makes the output sorted regardless of load order; two equal strings would
        // appear only once.
        Set<String> rows = new TreeSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("pa_drv", "", null)) {
            if (row.getBigDecimal("amount").signum() != 0) {
                rows.add(dims(row));
            }
        }
        return String.join(", ", rows);
    }

    /** datastatus, dimensions and amount of each detail row, with the summary it came from, sorted. */
    private static String details() {
        Set<String> rows = new TreeSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("pa_drv_detail", "", null)) {
            // The trailing number after < is execparentbillid, the summary the row was derived
            // from.
            rows.add(row.getLong("datastatus") + " " + dims(row) + " <" + row.getLong("execparentbillid"));
        }
        return String.join(", ", rows);
    }

    private static String dims(DynamicObject row) {
        // channel_id is read with get, not getLong, because the channel dimension has string keys
        // such as SHOP and ONLINE.
        return row.getLong("org_id") + "/" + row.getLong("costcenter_id") + "/" + row.getString("product") + "/"
                + row.get("channel_id") + " " + row.getBigDecimal("amount").stripTrailingZeros().toPlainString();
    }

    @Test
    public void mappingRelationshipDerivesTargetsAndDefaultsUnmatchedRows() {
        // Each derived row appears as a pair pointing at the same summary. For example, summary 1
        // gives -2 with -100 on 101/501/P1 and 2 with 100 on 101/502/P1.
        run(8101L);
        // P1 is mapped to cost center 502; P2 has no mapping entry and takes the default 504
        assertEquals("-2 101/501/P1/SHOP -100 <1, -2 102/501/P2/SHOP -40 <2, 2 101/502/P1/SHOP 100 <1, 2 102/504/P2/SHOP 40 <2",
                details());
        // Summaries 101/501/P1 and 102/501/P2 fall to zero and drop out, replaced by 101/502/P1
        // 100 and 102/504/P2 40, while the other four are untouched.
        assertEquals("101/501/P3/SHOP 60, 101/501/P5/SHOP 20, 101/502/P1/SHOP 100, 102/501/P3/SHOP 30, "
                + "102/501/P5/SHOP 10, 102/504/P2/SHOP 40", summaries());
    }

    @Test
    public void mappingTableDerivesThroughDimensionLookupAndDefault() {
        run(8102L);
        // pa_ccmap maps org O01 to cost center number CC03 (id 503); O02 is not in it and takes 504
        assertEquals("-2 101/501/P3/SHOP -60 <3, -2 102/501/P3/SHOP -30 <4, 2 101/503/P3/SHOP 60 <3, 2 102/504/P3/SHOP 30 <4",
                details());
        // P3's 60 and 30 now sit on cost centers 503 and 504, while P1 and P2 keep cost center
        // 501.
        assertEquals("101/501/P1/SHOP 100, 101/501/P5/SHOP 20, 101/503/P3/SHOP 60, 102/501/P2/SHOP 40, "
                + "102/501/P5/SHOP 10, 102/504/P3/SHOP 30", summaries());
    }

    @Test
    public void customConditionSetsDefaultOfStringKeyedTarget() {
        run(8103L);
        // product = P5 and org.number = O01: only row 5; the target channel has a string pk
        assertEquals("-2 101/501/P5/SHOP -20 <5, 2 101/501/P5/ONLINE 20 <5", details());
        // Only the channel changes, from SHOP to ONLINE; 102/501/P5 fails org.number = O01 and
        // keeps SHOP.
        assertEquals("101/501/P1/SHOP 100, 101/501/P3/SHOP 60, 101/501/P5/ONLINE 20, 102/501/P2/SHOP 40, "
                + "102/501/P3/SHOP 30, 102/501/P5/SHOP 10", summaries());
    }

    @Test
    public void customConditionMatchingNothingDerivesNothing() {
        // Rule 9004 filters on product = P9, which none of the loaded summaries has, and rule 8104
        // runs it as its only derivation step.
        DataFileLoader.loadJson("{\"rows\": {\"pa_derivationrule\": [{\"id\": 9004, \"analysismodel\": 1101, \"derivationmode\": \"3\","
                + " \"custom_entryentity\": [{\"filterconditionjson_tag\": {\"filterRow\": [{\"fieldName\": \"product\", \"compareType\": \"=\","
                + " \"value\": [{\"value\": \"P9\"}]}]}, \"targetdim\": 2106, \"defaulttextvalue\": \"ONLINE\"}]}],"
                + " \"pa_businessrule\": [{\"id\": 8104, \"analysismodel\": 1101, \"stepentry\": [{\"cardhandletype\": \"A\", \"cardderivationmodel\": 9004}]}]}}");
        run(8104L);
        // The run still succeeds but writes no detail rows, and all six starting summaries keep
        // their amounts.
        assertEquals("", details());
        assertEquals("101/501/P1/SHOP 100, 101/501/P3/SHOP 60, 101/501/P5/SHOP 20, 102/501/P2/SHOP 40, "
                + "102/501/P3/SHOP 30, 102/501/P5/SHOP 10", summaries());
    }
}
