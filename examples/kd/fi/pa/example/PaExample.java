package kd.fi.pa.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.review.PADataReviewBuilder;
import kd.fi.pa.review.model.Node;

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
        // <modelId> <summaryId> <measure>; <node JSON>; <share summary node id> <modelId> <detail ids> <measure>
        // <trunk detail id>; <parent node id> <node ids> <more node id> <trunk node id>
        JOBS.put("reviewInit", a -> PADataReviewBuilder.init(Long.valueOf(a.get(0)), Long.valueOf(a.get(1)), a.get(2)));
        JOBS.put("reviewLeftTrace", a -> PADataReviewBuilder.leftTrace(JSON.parseObject(a.get(0), Node.class)));
        JOBS.put("reviewShareDetails", a -> PADataReviewBuilder.buildShareDetailsBy(a.get(0), Long.valueOf(a.get(1)),
                Arrays.stream(a.get(2).split(",")).map(Long::valueOf).collect(Collectors.toList()), a.get(3), Long.valueOf(a.get(4))));
        JOBS.put("reviewRemoveShareDetails", a -> PADataReviewBuilder.buildRemoveShareDetailsBy(a.get(0),
                new ArrayList<>(Arrays.asList(a.get(1).split(","))), Long.valueOf(a.get(2)), a.get(3)));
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
}
