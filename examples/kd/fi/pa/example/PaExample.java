package kd.fi.pa.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dataAdjust.DataAdjustUtils;

/**
 * The start: does the host's part for one job. It sets the request context, takes
 * {@code <data file> <job> [args] [--show e1,e2]}, loads the data file, runs the named job's entry
 * class with the arguments, prints what the job returned and then the rows of the entities named
 * after {@code --show}.
 */
public final class PaExample {

    /** The jobs the example can start, by name; each takes the job's own arguments. */
    private static final Map<String, Function<List<String>, Object>> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("rows", PaExample::printRows);
        JOBS.put("adjustcheck", PaExample::checkAdjustBills);
    }

    private PaExample() {
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: <data file> <job> [args] [--show e1,e2]; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        File dataFile = new File(args[0]);
        if (!dataFile.isFile()) {
            System.err.println("no such data file: " + dataFile);
            System.exit(2);
        }
        Function<List<String>, Object> job = JOBS.get(args[1]);
        if (job == null) {
            System.err.println("unknown job: " + args[1] + "; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        RequestContext.set(new RequestContext(1L, "example-account", "example-tenant"));
        DataFileLoader.load(dataFile);
        List<String> jobArgs = Arrays.asList(args).subList(2, args.length);
        int show = jobArgs.indexOf("--show");
        List<String> shown = show < 0 || show + 1 >= jobArgs.size() ? List.of() : Arrays.asList(jobArgs.get(show + 1).split(","));
        Object result = job.apply(show < 0 ? jobArgs : jobArgs.subList(0, show));
        System.out.println("result: " + result);
        printRows(shown);
    }

    /** Prints the stored rows of each entity, one JSON line per row; returns how many rows. */
    private static Object printRows(List<String> entities) {
        int count = 0;
        for (String entity : entities) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "", null);
            System.out.println(entity + ": " + rows.length + " rows");
            for (DynamicObject row : rows) {
                System.out.println(new DcJsonSerializer(new DynamicObjectSerializationBinder(row.getDataEntityType()))
                        .serializeToString(row, null));
            }
            count += rows.length;
        }
        return count;
    }

    /**
     * Job 13: the adjust-bill checks on the given bill ids. A bill whose model has no data table
     * gets the table check's message; the others get the column check, the row check and their
     * row indexes (unmatched source rows, matched source row -> model row id).
     */
    private static Object checkAdjustBills(List<String> ids) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Object> withTable = new ArrayList<>();
        for (String id : ids) {
            String message = DataAdjustUtils.existDBTable(Long.valueOf(id));
            if (message == null) {
                withTable.add(Long.valueOf(id));
            } else {
                result.put("table " + id, message);
            }
        }
        Object[] pks = withTable.toArray();
        result.put("wrong columns", DataAdjustUtils.getWrongAdjustJsonDataBillno(pks));
        result.put("unmatched rows", DataAdjustUtils.getUnValidRowBillNo(pks));
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "pa_dataadjust");
            Tuple<Set<Integer>, Map<Integer, Long>> rows = DataAdjustUtils.getValidAndUnvalidRowIndexs(bill);
            result.put(bill.getString("billno"), "unmatched " + rows.item1 + ", matched " + rows.item2);
        }
        return result;
    }
}
