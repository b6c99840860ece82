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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.utils.ExecutionLogUtil;

/**
 * The start: does the host's part for one job. It sets the request context, takes
 * {@code <data file> <job> [args] [then <job> [args]] [--show e1,e2]}, loads the data file, runs the named job's entry
 * class with the arguments, prints what the job returned and then the rows of the entities named
 * after {@code --show}.
 */
public final class PaExample {

    /** The jobs the example can start, by name; each takes the job's own arguments. */
    private static final Map<String, Function<List<String>, Object>> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("rows", PaExample::printRows);
        JOBS.put("businessrule", PaExample::runBusinessRules);
        JOBS.put("adjust", PaExample::runAdjust);
        JOBS.put("writeoff", PaExample::runWriteOff);
        JOBS.put("batchwriteoff", PaExample::runBatchWriteOff);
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
        List<String> run = show < 0 ? jobArgs : jobArgs.subList(0, show);
        // "then <job> [args]" runs a further job on the data the jobs before it left
        for (int then = run.indexOf("then"); then >= 0; then = run.indexOf("then")) {
            System.out.println("result: " + job.apply(run.subList(0, then)));
            job = JOBS.get(run.get(then + 1));
            run = run.subList(then + 2, run.size());
        }
        Object result = job.apply(run);
        System.out.println("result: " + result);
        printRows(shown);
    }

    /**
     * Job 1: {@code <model id> <org ids> <period id> <business rule ids>} (ids comma-separated): the
     * background run of the business rules, as the host's scheduler starts it.
     */
    private static Object runBusinessRules(List<String> args) {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(Long.valueOf(args.get(0)));
        log.setOrgIds(longs(args.get(1)).toArray(new Long[0]));
        log.setStartPeriod(Long.valueOf(args.get(2)));
        log.setBusinessIdList(longs(args.get(3)));
        TaskExecuteEngineService service = (TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService();
        return service.work(new ArrayList<>(List.of(log)));
    }

    /**
     * Job 5: {@code <model id> <adjust bill ids> [confirm]}: the adjustment of the bills, as their adjust
     * operation starts it; {@code confirm} gives the user's yes to writing off the later runs an adjustment asks
     * about. Returns each bill's confirmation mark (confirmMark: asked, nothing saved; null: none).
     */
    private static Object runAdjust(List<String> args) {
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.PA);
        List<Long> billIds = longs(args.get(1));
        if (args.contains("confirm")) {
            billIds.forEach(id -> cache.put("adjustConfirm_" + id, "yesMark"));
        }
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(Long.valueOf(args.get(0)));
        log.setExecutionMode(ExecutionModeEnum.adjust);
        log.setBusinessIdList(billIds);
        ((ExecuteEngineService) EngineServiceFactory.getExecuteEngineService()).work(log);
        Map<Long, String> marks = new LinkedHashMap<>();
        billIds.forEach(id -> marks.put(id, cache.get("adjustConfirm_" + id)));
        return marks;
    }

    /**
     * Job 6: {@code rule|adjust <business rule id | adjust bill id> [<execution log id>]}: the write-off of one
     * run (by default the latest) of the business rule or of the adjustment, as the execution log list starts it.
     * Returns the model recalculation requests sent.
     */
    private static Object runWriteOff(List<String> args) {
        boolean adjust = "adjust".equals(args.get(0));
        Long id = Long.valueOf(args.get(1));
        Long logId = args.size() > 2 ? Long.valueOf(args.get(2)) : adjust
                ? lastRun("pa_adexeclog", "execution_logpk", new QFilter("ad_pk", "=", id).and("execution_status", "=", "2"))
                : lastRun("pa_executionlog", "id", new QFilter("entryentity.entry_businessrule", "=", id));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, adjust ? "pa_dataadjust" : "pa_businessrule");
        ExecutionLogDTO log = ExecutionLogUtil.buildLogDTO(bill, ExecutionTypeEnum.MANUAL.getCode(), null, ExecutionModeEnum.writeOff);
        log.setWriteOffType((adjust ? WriteOffTypeEnum.SINGLE_ADJUST : WriteOffTypeEnum.SINGLE_RULE).getCode());
        log.setCurrentRowBusinessRuleId(id);
        log.setEditLogId(logId);
        ((ExecuteEngineService) EngineServiceFactory.getExecuteEngineService()).work(log);
        return "recalculation requests " + DispatchServiceHelper.invokeBizService("macc", "faf", "FAFFetchDataScheduleService", "getRequests");
    }

    private static Long lastRun(String entity, String logField, QFilter filter) {
        return QueryServiceHelper.query(entity, logField, filter.toArray(), "execution_time desc, id desc").get(0).getLong(logField);
    }

    /**
     * Job 7: {@code <model id> <org id> <period id>}: the background write-off of the model's processed data of
     * the org and period. Returns the task result.
     */
    private static Object runBatchWriteOff(List<String> args) {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(Long.valueOf(args.get(0)));
        log.setOrgIds(new Long[]{Long.valueOf(args.get(1))});
        log.setStartPeriod(Long.valueOf(args.get(2)));
        log.setExecutionMode(ExecutionModeEnum.writeOff);
        log.setWriteOffType(WriteOffTypeEnum.BATCH.getCode());
        TaskExecuteEngineService service = (TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService();
        return service.work(new ArrayList<>(List.of(log)));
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
