/*
 * Tests ScriptBuilder end to end on a three-row pa_dt dataset. Each case turns JSON filter rows
 * into a FilterCondition, builds a script from it, runs the script on every row through
 * ScriptEngine, and compares the ids of the matching rows. load reads the data and fixes the field
 * list once for the whole class. row and matches assemble and run one condition, and the three
 * tests group the compare types into value comparisons, texts and nulls, and joins and field
 * comparisons.
 */
package kd.fi.pa.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.fi.pa.example.DataFileLoader;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * A custom derivation's condition (filterconditionjson_tag) as a script over the model rows the sender reads:
 * the compare types and joins that the run in DerivationAlgoXServiceTest (an "and" of two "=" rows) leaves out.
 */
public class ScriptBuilderTest {

    /**
     * The assertions rest on these rows: amounts 100.50, 80 and 120.25; org 101, 102 and none;
     * org2 101, 101 and 102; txt "A1", a single space and "B%2"; row 3 has no bizdate.
     */
    private static final String DATA = "{'entities': [{'number': 'pa_dt', 'fields': ["
            + "{'name': 'org', 'type': 'basedata', 'ref': 'bos_org'}, {'name': 'org2', 'type': 'basedata', 'ref': 'bos_org'},"
            + "{'name': 'txt', 'type': 'text'}, {'name': 'amount', 'type': 'decimal'}, {'name': 'bizdate', 'type': 'date'}]}],"
            + "'rows': {'bos_org': [{'id': 101, 'number': 'O01'}, {'id': 102, 'number': 'O02'}],"
            + "'pa_dimension': [{'id': 1, 'number': 'org', 'dimensiontype': '1'}, {'id': 2, 'number': 'org2', 'dimensiontype': '1'},"
            + "{'id': 3, 'number': 'txt', 'dimensiontype': '4'}],"
            + "'pa_analysismodel': [{'id': 9, 'tablenumber': 'dt', 'dimension_entry': [{'dimension': 1}, {'dimension': 2}, {'dimension': 3}]}],"
            + "'pa_dt': [{'id': 1, 'org': 101, 'org2': 101, 'txt': 'A1', 'amount': 100.50, 'bizdate': '2024-01-15'},"
            + "{'id': 2, 'org': 102, 'org2': 101, 'txt': ' ', 'amount': 80, 'bizdate': '2024-02-01'},"
            + "{'id': 3, 'org2': 102, 'txt': 'B%2', 'amount': 120.25}]}}";

    private static String fields;

    @BeforeClass
    public static void load() {
        DataFileLoader.reset();
        // DATA is written with single quotes to avoid escaping in Java, and they become double
        // quotes before parsing.
        DataFileLoader.loadJson(DATA.replace('\'', '"'));
        Set<String> fieldSet = PAAnalysisModelHelper.getDimFieldSet(9L);
        // The dimension fields are extended with the fields getDimPkFieldSet derives from them, so
        // conditions can use both kinds of field name.
        fieldSet.addAll(PAAnalysisModelHelper.getDimPkFieldSet(fieldSet));
        // id, amount and bizdate are not model dimensions but are needed for the result and for
        // the conditions, so they are listed explicitly.
        fields = "id,amount,bizdate," + String.join(",", fieldSet);
    }

    /** Ids of the pa_dt rows the condition holds for, run row by row as DerivationCustomFlatMapFunction does. */
    private static String matches(String filterRows) {
        // The filter rows are wrapped in a filterRow array so they deserialize as one
        // FilterCondition.
        FilterCondition condition = SerializationUtils.fromJsonString(
                "{\"filterRow\": [" + filterRows.replace('\'', '"') + "]}", FilterCondition.class);
        String script = new ScriptBuilder(EntityMetadataCache.getDataEntityType("pa_dt"), condition).buildScript().getValue();
        List<Object> ids = new ArrayList<>();
        ScriptEngine engine = ScriptEngine.getEngine();
        for (Row row : new OrmInput("test", "pa_dt", fields, null).read()) {
            // Each row's values are bound as script variables under their field names, including
            // the id fields added in load.
            Map<String, Object> vars = new HashMap<>();
            for (String field : fields.split(",")) {
                vars.put(field, row.get(field));
            }
            if ((Boolean) engine.runScript(script, vars)) {
                ids.add(row.get("id"));
            }
            // The engine is cleared after every row, whether or not the row matched, before the
            // next row's variables are bound.
            engine.clear();
        }
        // List.toString gives the "[1, 3]" form the assertions compare, with ids in read order.
        return ids.toString();
    }

    private static String row(String field, String compareType, Object... values) {
        // Builds one filter row in single-quote JSON; with no values the array stays empty, as in
        // row("txt", "is null").
        StringBuilder row = new StringBuilder("{'fieldName': '" + field + "', 'compareType': '" + compareType + "', 'value': [");
        for (Object value : values) {
            // A comma goes before every value except the first, detected by the builder's last
            // character still being '['; row("org", "in", 101, 102) gives [{'value':
            // '101'},{'value': '102'}].
            row.append(row.charAt(row.length() - 1) == '[' ? "" : ",").append("{'value': '").append(value).append("'}");
        }
        return row.append("]}").toString();
    }

    @Test
    public void comparesByFieldType() {
        // Amount compares numerically: > 100.5 leaves only 120.25, >= also takes 100.50, and !=
        // "80.00" drops row 2, so 80 and 80.00 count as equal.
        assertEquals("[3]", matches(row("amount", ">", "100.5")));
        assertEquals("[1, 3]", matches(row("amount", ">=", "100.5")));
        assertEquals("[2]", matches(row("amount", "<", "100.5")));
        assertEquals("[2]", matches(row("amount", "<=", "80")));
        assertEquals("[1, 3]", matches(row("amount", "!=", "80.00")));
        // org compares by id; row 3 has no org, so it fails "=" and "in" but passes "not in".
        assertEquals("[1]", matches(row("org", "=", "101")));
        assertEquals("[1, 2]", matches(row("org", "in", 101, 102)));
        assertEquals("[2, 3]", matches(row("org", "not in", 101)));
        // Row 2's date is equal to the bound, not below it, and row 3 has no date, so only row 1
        // matches.
        assertEquals("[1]", matches(row("bizdate", "<", "2024-02-01")));
    }

    @Test
    public void matchesTextsAndEmptyValues() {
        // like treats % as any run and _ as one character, so "B_2" matches "B%2"; contains takes
        // % literally, so only "B%2" holds it; not like returns both the blank row and row 3.
        assertEquals("[1]", matches(row("txt", "like", "A%")));
        assertEquals("[2, 3]", matches(row("txt", "not like", "A%")));
        assertEquals("[3]", matches(row("txt", "like", "B_2")));
        assertEquals("[3]", matches(row("txt", "contains", "%")));
        // Row 2's single space counts as null for txt, row 3's missing org counts as null, and
        // org.number exists only where an org is set.
        assertEquals("[2]", matches(row("txt", "is null")));
        assertEquals("[3]", matches(row("org", "is null")));
        assertEquals("[1, 2]", matches(row("org.number", "is not null")));
    }

    @Test
    public void joinsRowsAndComparesFields() {
        String org102 = row("org", "=", 102);
        String org101AndBig = row("org", "=", 101) + "," + row("amount", ">", 100).replace("{", "{'logic': 'and', ");
        assertEquals("[1, 2]", matches(org102 + "," + org101AndBig.replaceFirst("\\{", "{'logic': 'or', ")));
        // An empty filterRow list builds a script that holds for every row.
        assertEquals("[1, 2, 3]", matches(""));
        // Here the value is another field name, org2, not a literal; row 1 is the only row where
        // org and org2 hold the same id.
        assertEquals("[1]", matches(row("org", "-1", "org2")));
        assertEquals("[2, 3]", matches(row("org", "-2", "org2")));
        assertEquals("[1]", matches(row("org.number", "-1", "org2.number")));
    }
}
