/*
 * Tests CvprofitSchema calculations and the CvprofitSnapshoot storage round trip against data
 * reloaded from cvprofit.json before each test. Schema 9001 reads model data selected by the query
 * parameter built in param. Schema 9002 computes its result from an empty parameter. The snapshot
 * test serializes a result, stores it with its parameter, and checks that updating or rebuilding a
 * snapshot keeps the schema part.
 */
package kd.fi.pa.cost.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.example.DataFileLoader;

public class CvprofitSchemaTest {

    @Before
    public void load() {
        DataFileLoader.reset();
        DataFileLoader.load(getClass().getResourceAsStream("/cvprofit.json"));
    }

    private static CvprofitQueryParam param(Long periodId) {
        CvprofitQueryParam param = new CvprofitQueryParam();
        param.setModelId(1101L);
        // Two orgs, period, dimension and member together select the model data that schema 9001
        // sums.
        param.setOrgsetId(Set.of(101L, 102L));
        param.setPeriodId(periodId);
        param.setDimensionId(4L);
        param.setDimensionmember_tag("P1");
        return param;
    }

    private static void assertValue(String expected, Object actual) {
        // BigDecimal.equals also compares scale, so "1500.00" fails against 1500.0; results must
        // carry exactly the expected number of decimals.
        assertEquals(new BigDecimal(expected), actual);
    }

    @Test
    public void execSumsModelDataAndSnapshotKeepsParamAndResult() {
        CvprofitSchema schema = CvprofitSchema.create(9001L);
        CvprofitQueryParam param = param(201L);
        Map<String, ?> result = schema.exec(param);
        assertValue("1500.00", result.get("income"));
        assertValue("60.00", result.get("sales_volume"));
        assertValue("900.00", result.get("variable_cost"));
        assertValue("70.00", result.get("variable_expenses"));
        // Unit values divide by sales volume: 1500/60 = 25.00, 900/60 = 15.00, and 70/60 = 1.1666…
        // rounds to 1.17.
        assertValue("25.00", result.get("unit_price"));
        assertValue("15.00", result.get("unit_variable_cost"));
        assertValue("1.17", result.get("unit_variable_expenses"));

        String json = SerializationUtils.toJsonString(result);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("pa_cvprofitsnapshoot");
        // The snapshot text is built from the parameter and the result JSON, then read back by
        // CvprofitSnapshoot from the same field.
        row.set(CvprofitSnapshoot.F_SNAPSHOOTINFO_TAG, schema.builSnapshoot(param, json));
        CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(row);
        assertEquals(param, snapshoot.getCvprofitQueryParam());
        assertEquals(json, snapshoot.getResult());

        // a recalculation replaces only the result; a snapshot built from the stored one keeps its schema
        row.set(CvprofitSnapshoot.F_SNAPSHOOTINFO_TAG, snapshoot.updateSnapshoot("{}"));
        CvprofitSnapshoot updated = CvprofitSnapshoot.create(row);
        // Result and schema info are joined into one string, so a single assertion checks both
        // parts.
        assertEquals("{}|" + snapshoot.getSchemaInfo(), updated.getResult() + "|" + updated.getSchemaInfo());
        // Building from the updated snapshot with period 202 replaces the parameter and the
        // result, but keeps the schema info from the first snapshot.
        row.set(CvprofitSnapshoot.F_SNAPSHOOTINFO_TAG, updated.builSnapshoot(param(202L), json));
        CvprofitSnapshoot built = CvprofitSnapshoot.create(row);
        assertEquals(param(202L), built.getCvprofitQueryParam());
        assertEquals(json + "|" + snapshoot.getSchemaInfo(), built.getResult() + "|" + built.getSchemaInfo());
    }

    @Test
    public void validNamesMissingOrgsetAndPeriodOnlyForModelSource() {
        CvprofitQueryParam empty = new CvprofitQueryParam();
        // valid lists the missing required fields in order, orgset then period, for schema 9001,
        // and nothing for schema 9002.
        assertEquals(List.of("orgset", "period"), CvprofitSchema.create(9001L).valid(empty));
        assertTrue(CvprofitSchema.create(9002L).valid(empty).isEmpty());
    }

    @Test
    public void fixedValuesAreRoundedPerEntryThenSummed() {
        // Schema 9002 computes with an entirely empty parameter; unit_variable_expenses comes back
        // null rather than zero.
        Map<String, ?> result = CvprofitSchema.create(9002L).exec(new CvprofitQueryParam());
        assertValue("100.02", result.get("variable_cost"));
        assertValue("333.33", result.get("unit_price"));
        assertValue("33.34", result.get("unit_variable_cost"));
        assertNull(result.get("unit_variable_expenses"));
    }

    @Test
    public void zeroSalesVolumeGivesNoUnitValues() {
        // Period 202 has income but zero sales volume, so the unit values are null instead of the
        // result of a division by zero.
        Map<String, ?> result = CvprofitSchema.create(9001L).exec(param(202L));
        assertValue("999.00", result.get("income"));
        assertNull(result.get("unit_price"));
        assertNull(result.get("unit_variable_cost"));
    }
}
