package kd.fi.pa.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;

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
        JOBS.put("businessrule", PaExample::runBusinessRules);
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

    /**
     * Job 1: {@code <model id> <org ids> <period id> <business rule ids> [register]} (ids comma-separated): the
     * background run of the business rules, as the host's scheduler starts it; with {@code register} (job 8) the run
     * and its sub-tasks are registered with the task-management service, whose record of the run is then printed.
     */
    private static Object runBusinessRules(List<String> args) {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(Long.valueOf(args.get(0)));
        log.setOrgIds(longs(args.get(1)).toArray(new Long[0]));
        log.setStartPeriod(Long.valueOf(args.get(2)));
        log.setBusinessIdList(longs(args.get(3)));
        log.setRegisterTaskInst(args.size() > 4 && "register".equals(args.get(4)));
        TaskExecuteEngineService service = (TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService();
        Object result = service.work(new ArrayList<>(List.of(log)));
        if (log.isRegisterTaskInst()) {
            GenericServiceResult<?> task = (GenericServiceResult<?>) DispatchServiceHelper.invokeBizService("macc", "faf",
                    "TaskManagementService", "queryTask", String.valueOf(log.getId()));
            System.out.println("task-management service: " + (task.isSuccess() ? task.getData() : task.getMessage()));
        }
        return result;
    }

    private static List<Long> longs(String commaSeparated) {
        return Arrays.stream(commaSeparated.split(",")).map(Long::valueOf).collect(Collectors.toList());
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
