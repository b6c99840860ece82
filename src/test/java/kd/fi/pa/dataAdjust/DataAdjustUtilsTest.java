package kd.fi.pa.dataAdjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.example.DataFileLoader;

public class DataAdjustUtilsTest {

    @BeforeClass
    public static void load() {
        // Reset first so rows left by other test classes cannot leak in. The load runs once for
        // the class, so no test here may change the data.
        DataFileLoader.reset();
        DataFileLoader.load(DataAdjustUtilsTest.class.getResourceAsStream("/adjust-bills.json"));
    }

    /** B1's third row is a source row whose model row is not collected; red rows are not matched. */
    @Test
    public void namesTheBillAndRowsThatMatchNoModelRow() {
        // Both bills are checked, but only B1 is listed because B2 has no unmatched row.
        assertEquals(List.of("B1"), DataAdjustUtils.getUnValidRowBillNo(new Object[]{51L, 52L}));
        Tuple<Set<Integer>, Map<Integer, Long>> rows =
                DataAdjustUtils.getValidAndUnvalidRowIndexs(BusinessDataServiceHelper.loadSingle(51L, "pa_dataadjust"));
        // item1 holds the row indexes that match no model row. The red rows appear in neither
        // item.
        assertEquals(Set.of(2), rows.item1);
        assertEquals(Map.of(0, 1L), rows.item2);
    }

    /** B1 has the model's dimension (lower-cased) and its ordinary measure; B2 lacks the measure. */
    @Test
    public void namesTheBillWhoseColumnsDoNotFitTheModel() {
        assertEquals(List.of("B2"), DataAdjustUtils.getWrongAdjustJsonDataBillno(new Object[]{51L, 52L}));
    }

    @Test
    public void refusesABillWhoseModelHasNoDataTable() {
        // A bill whose model has a data table gets null. A missing bill id gets its own message,
        // not an exception.
        assertEquals("本单所选模型未建立数据表，不允许打开。", DataAdjustUtils.existDBTable(53L));
        assertNull(DataAdjustUtils.existDBTable(51L));
        assertEquals("单据不存在。", DataAdjustUtils.existDBTable(59L));
    }
}
