package kd.fi.pa.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.cost.EntryTreeOperater;
import kd.fi.pa.cost.data.CvprofitQueryParam;
import kd.fi.pa.cost.data.CvprofitSchema;
import kd.fi.pa.cost.data.CvprofitSnapshoot;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.export.excel.ExportParam;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.export.excel.ShareFactorEntryExportHandler;
import kd.fi.pa.model.impl.ThreeValueTuple;
import kd.fi.pa.review.PADataReviewBuilder;
import kd.fi.pa.review.dto.PASummaryDataByStampDTO;
import kd.fi.pa.review.model.Node;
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
        // The arguments are the entity names whose rows are printed.
        JOBS.put("rows", PaExample::printRows);
        JOBS.put("businessrule", PaExample::runBusinessRules);
        // The argument is the share factor id. A template carries no entry values; an export
        // carries them.
        JOBS.put("sharefactor-template", a -> new ShareFactorEntryExportHandler().downloadTemplate(shareFactorParam(a.get(0), false)));
        JOBS.put("sharefactor-export", a -> new ShareFactorEntryExportHandler().exportData(shareFactorParam(a.get(0), true)));
        // The arguments are the share factor id and then the path of the file to import.
        JOBS.put("sharefactor-import", a -> {
            ThreeValueTuple<String, Object, Map<Integer, List<String>>> imported = new ShareFactorEntryExportHandler()
                    .importData(upload(a.get(1)), shareFactorParam(a.get(0), false));
            return "values " + imported.getMiddle() + ", errors by data row " + imported.getValue();
        });
        JOBS.put("cvprofit", PaExample::cvprofit);
        JOBS.put("cvtree", PaExample::cvtree);
        JOBS.put("adjustcheck", PaExample::checkAdjustBills);
        // <modelId> <summaryId> <measure>; <node JSON>; <share summary node id> <modelId> <detail ids> <measure>
        // <trunk detail id>; <parent node id> <node ids> <more node id> <trunk node id>
        JOBS.put("reviewInit", a -> PADataReviewBuilder.init(Long.valueOf(a.get(0)), Long.valueOf(a.get(1)), a.get(2)));
        // The argument is a node as JSON text, parsed into Node.
        JOBS.put("reviewLeftTrace", a -> PADataReviewBuilder.leftTrace(JSON.parseObject(a.get(0), Node.class)));
        JOBS.put("reviewShareDetails", a -> PADataReviewBuilder.buildShareDetailsBy(a.get(0), Long.valueOf(a.get(1)),
                longs(a.get(2)), a.get(3), Long.valueOf(a.get(4))));
        // The id list is copied into an ArrayList because Arrays.asList gives a fixed-size list.
        JOBS.put("reviewRemoveShareDetails", a -> PADataReviewBuilder.buildRemoveShareDetailsBy(a.get(0),
                new ArrayList<>(Arrays.asList(a.get(1).split(","))), Long.valueOf(a.get(2)), a.get(3)));
        JOBS.put("reviewSummary", PaExample::reviewSummary);
        JOBS.put("adjust", PaExample::runAdjust);
        JOBS.put("writeoff", PaExample::runWriteOff);
        JOBS.put("batchwriteoff", PaExample::runBatchWriteOff);
    }

    private PaExample() {
    }

    /**
     * Every usage error prints to stderr and exits with status 2 before any data is loaded.
     */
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
        // The context is set before the data file loads, so loading and every job run under the
        // same context.
        RequestContext.set(new RequestContext(1L, "example-account", "example-tenant"));
        DataFileLoader.load(dataFile);
        List<String> jobArgs = Arrays.asList(args).subList(2, args.length);
        int show = jobArgs.indexOf("--show");
        // A trailing "--show" with no value shows nothing. For example, "1 2 --show pa_a,pa_b"
        // shows [pa_a, pa_b] and runs with [1, 2].
        List<String> shown = show < 0 || show + 1 >= jobArgs.size() ? List.of() : Arrays.asList(jobArgs.get(show + 1).split(","));
        // Everything from "--show" onwards is cut from the job's arguments.
        List<String> run = show < 0 ? jobArgs : jobArgs.subList(0, show);
        // "then <job> [args]" runs a further job on the data the jobs before it left
        for (int then = run.indexOf("then"); then >= 0; then = run.indexOf("then")) {
            System.out.println("result: " + job.apply(run.subList(0, then)));
            job = JOBS.get(run.get(then + 1));
            run = run.subList(then + 2, run.size());
        }
        Object result = job.apply(run);
        System.out.println("result: " + result);
        // The shown rows are printed after the last job, so they reflect what every job stored.
        printRows(shown);
    }

    /**
     * Job 1: {@code <model id> <org ids> <period id> <business rule ids> [register]} (ids comma-separated): the
     * background run of the business rules, as the host's scheduler starts it; with {@code register} (job 8) the run
     * and its sub-tasks are registered with the task-management service, whose record of the run is then printed.
     */
    private static Object runBusinessRules(List<String> args) {
        // The arguments are the model id, the org ids, the period id and the rule ids, in that
        // order. The org and rule ids may be comma-separated.
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(Long.valueOf(args.get(0)));
        log.setOrgIds(longs(args.get(1)).toArray(new Long[0]));
        log.setStartPeriod(Long.valueOf(args.get(2)));
        log.setBusinessIdList(longs(args.get(3)));
        // Registration happens only when the fifth argument is exactly "register".
        log.setRegisterTaskInst(args.size() > 4 && "register".equals(args.get(4)));
        TaskExecuteEngineService service = (TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService();
        // The service takes a list, here a mutable list holding this one log.
        Object result = service.work(new ArrayList<>(List.of(log)));
        if (log.isRegisterTaskInst()) {
            // The run's log id is the key the task-management service is queried with. Its data is
            // printed on success, its message otherwise.
            GenericServiceResult<?> task = (GenericServiceResult<?>) DispatchServiceHelper.invokeBizService("macc", "faf",
                    "TaskManagementService", "queryTask", String.valueOf(log.getId()));
            System.out.println("task-management service: " + (task.isSuccess() ? task.getData() : task.getMessage()));
        }
        return result;
    }

    /**
     * Job 5: {@code <model id> <adjust bill ids> [confirm]}: the adjustment of the bills, as their adjust
     * operation starts it; {@code confirm} gives the user's yes to writing off the later runs an adjustment asks
     * about. Returns each bill's confirmation mark (confirmMark: asked, nothing saved; null: none).
     */
    private static Object runAdjust(List<String> args) {
        // The yes mark goes in before the engine runs, under the key the marks are read back from
        // afterwards. For example, bill 42 uses adjustConfirm_42.
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.PA);
        List<Long> billIds = longs(args.get(1));
        // "confirm" counts wherever it appears among the arguments.
        if (args.contains("confirm")) {
            billIds.forEach(id -> cache.put("adjustConfirm_" + id, "yesMark"));
        }
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(Long.valueOf(args.get(0)));
        log.setExecutionMode(ExecutionModeEnum.adjust);
        log.setBusinessIdList(billIds);
        ((ExecuteEngineService) EngineServiceFactory.getExecuteEngineService()).work(log);
        Map<Long, String> marks = new LinkedHashMap<>();
        // Each bill's mark is read after the run. A key with nothing stored yields null.
        billIds.forEach(id -> marks.put(id, cache.get("adjustConfirm_" + id)));
        return marks;
    }

    /**
     * Job 6: {@code rule|adjust <business rule id | adjust bill id> [<execution log id>]}: the write-off of one
     * run (by default the latest) of the business rule or of the adjustment, as the execution log list starts it.
     * Returns the model recalculation requests sent.
     */
    private static Object runWriteOff(List<String> args) {
        // Any first argument other than "adjust" means a business rule.
        boolean adjust = "adjust".equals(args.get(0));
        Long id = Long.valueOf(args.get(1));
        // With no log id given, the latest run is used. For an adjust bill, only runs with
        // execution_status "2" count, and the log id comes from execution_logpk. For a rule, it is
        // the execution log whose entry holds the rule.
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

    /**
     * Newest by execution_time, ties broken by the higher id. With no matching run, get(0) throws
     * IndexOutOfBoundsException.
     */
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
        // The batch write-off covers exactly one org.
        log.setOrgIds(new Long[]{Long.valueOf(args.get(1))});
        log.setStartPeriod(Long.valueOf(args.get(2)));
        log.setExecutionMode(ExecutionModeEnum.writeOff);
        log.setWriteOffType(WriteOffTypeEnum.BATCH.getCode());
        TaskExecuteEngineService service = (TaskExecuteEngineService) EngineServiceFactory.getTaskExecuteEngineService();
        return service.work(new ArrayList<>(List.of(log)));
    }

    /**
     * For example, "1,2,3" gives [1, 2, 3]. An empty part or a non-number throws
     * NumberFormatException.
     */
    private static List<Long> longs(String commaSeparated) {
        return Arrays.stream(commaSeparated.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }

    /** The share factor form's part: its model, dimensions and entry and, for an export, the entry values. */
    private static ExportParam shareFactorParam(String factorId, boolean withValues) {
        DynamicObject factor = BusinessDataServiceHelper.loadSingle(Long.valueOf(factorId), "pa_sharefactor");
        // The model is loaded through the factor's analysismodel_id. The same entry property is
        // passed as both entry arguments below.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(factor.get("analysismodel_id"), "pa_analysismodel");
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType("pa_sharefactor").getProperty("share_factor_entry");
        DynamicObjectCollection dims = factor.getDynamicObjectCollection("dimension");
        return ExportParam.createEntryDataExportParam(model, dims, factor.getString("factortype"), entry, entry,
                withValues ? entryValues(factor, model, dims) : null);
    }

    /**
     * The entry rows as the form shows them: period and base data by code, the other dimension values
     * (stored in value_pks_tag after the period's pk of a period factor) as their field holds them.
     */
    private static TableValueSetter entryValues(DynamicObject factor, DynamicObject model, DynamicObjectCollection dims) {
        // Columns are added in this order: period number, one column per dimension in the factor's
        // dimension order, then value.
        DynamicObjectCollection rows = factor.getDynamicObjectCollection("share_factor_entry");
        TableValueSetter values = new TableValueSetter();
        values.addField("period.number", rows.stream().map(r -> r.getString("period.number")).toArray());
        MainEntityType modelType = EntityMetadataCache.getDataEntityType(PACommonConstans.buildEntityName(model.getString("tablenumber")));
        // For factortype "0" the tag starts with the period's pk, so dimensions start at the
        // second part. With tag "11,22,33", dimension 0 reads "22" for type "0" and "11"
        // otherwise.
        int first = "0".equals(factor.getString("factortype")) ? 1 : 0;
        for (int d = 0; d < dims.size(); d++) {
            String number = dims.get(d).getString("fbasedataid.number");
            FieldProp prop = (FieldProp) modelType.findProperty(number);
            Object[] column = new Object[rows.size()];
            for (int r = 0; r < rows.size(); r++) {
                // A tag with fewer parts than the dimensions need throws
                // ArrayIndexOutOfBoundsException.
                Object value = prop.convert(rows.get(r).getString("value_pks_tag").split(",")[d + first]);
                // Base data values are shown by their base entity's number, in a column named
                // "<dimension>.number".
                column[r] = prop instanceof BasedataProp ? BusinessDataServiceHelper.loadSingle(value,
                        ((BasedataProp) prop).getBaseEntityId()).getString("number") : value;
            }
            values.addField(prop instanceof BasedataProp ? number + ".number" : number, column);
        }
        values.addField("value", rows.stream().map(r -> r.getBigDecimal("value")).toArray());
        return values;
    }

    /** The upload: the file goes into the temp-file cache and the import gets its URL. */
    private static ImportFile upload(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // The stream is closed once saved. ImportFile gets only the URL the cache returns.
            return new ImportFile(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(new File(path).getName(), in, 60));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Prints the stored rows of each entity, one JSON line per row; returns how many rows. */
    private static Object printRows(List<String> entities) {
        int count = 0;
        for (String entity : entities) {
            // The empty selector and null filter load every stored row of the entity.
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
     * CVP: {@code <schema id> [name=value ...]} with the query parameters (orgsetId as ids joined by
     * commas). Checks the parameters, calculates, stores a snapshot and reads it back.
     */
    private static Object cvprofit(List<String> args) {
        JSONObject json = new JSONObject();
        // Arguments after the schema id are name=value pairs, split at the first "=", so a value
        // may itself contain "=". An argument with no "=" throws ArrayIndexOutOfBoundsException.
        for (String arg : args.subList(1, args.size())) {
            String[] pair = arg.split("=", 2);
            // orgsetId becomes a string array. For example, orgsetId=1,2 gives ["1","2"].
            json.put(pair[0], "orgsetId".equals(pair[0]) ? pair[1].split(",") : pair[1]);
        }
        CvprofitQueryParam param = json.toJavaObject(CvprofitQueryParam.class);
        CvprofitSchema schema = CvprofitSchema.create(Long.valueOf(args.get(0)));
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> missing = schema.valid(param);
        out.put("missing", missing);
        // If any parameter is missing, the job returns without calculating or saving a snapshot.
        if (!missing.isEmpty()) {
            return out;
        }
        String result = SerializationUtils.toJsonString(schema.exec(param));
        out.put("exec", result);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("pa_cvprofitsnapshoot");
        row.set("number", schema.getNumber());
        row.set(CvprofitSnapshoot.F_SNAPSHOOTINFO_TAG, schema.builSnapshoot(param, result));
        // The saved row's pk is used to read the snapshot back through CvprofitSnapshoot.
        Object pk = SaveServiceHelper.save(row)[0].getPkValue();
        CvprofitSnapshoot snapshoot = CvprofitSnapshoot.create(pk);
        out.put("snapshoot", pk);
        out.put("snapshoot.queryParam", SerializationUtils.toJsonString(snapshoot.getCvprofitQueryParam()));
        out.put("snapshoot.result", snapshoot.getResult());
        // the stored snapshot recalculated from its own query parameters, its result replaced, and read back
        row.set(CvprofitSnapshoot.F_SNAPSHOOTINFO_TAG, snapshoot.updateSnapshoot(SerializationUtils.toJsonString(
                schema.exec(snapshoot.getCvprofitQueryParam()))));
        // The same row is saved again, so the stored snapshot info is replaced rather than a new
        // row added.
        SaveServiceHelper.save(row);
        out.put("updated.result", CvprofitSnapshoot.create(pk).getResult());
        out.put("builSnapshoot", snapshoot.builSnapshoot(snapshoot.getCvprofitQueryParam(), snapshoot.getResult()));
        return out;
    }

    /**
     * Job 9: {@code <model id> <summary id> <measure> <date stamp>}: the figures the review shows for a summary at a
     * point of its history: the measure's name and value, then per dimension necessity the dimension's name and value.
     */
    private static Object reviewSummary(List<String> args) {
        // The arguments are the model id, summary id, measure and date stamp, in that order.
        PASummaryDataByStampDTO summary = new PASummaryDataByStampDTO(Long.valueOf(args.get(0)), Long.valueOf(args.get(1)),
                args.get(2), Long.valueOf(args.get(3)));
        Tuple<String, String> measure = summary.getMeasureNameAndValue();
        Map<String, String> out = new LinkedHashMap<>();
        out.put("measure", measure.item1 + "=" + measure.item2);
        for (DimensionNecessityEnum necessity : DimensionNecessityEnum.values()) {
            Tuple<String, String> dimension = summary.getNecessaryDimensionNameAndValue(necessity);
            // Every necessity gets a key, in declaration order. The value is null when the summary
            // has no dimension for it.
            out.put(necessity.name(), dimension == null ? null : dimension.item1 + "=" + dimension.item2);
        }
        return out;
    }

    /**
     * CVP report-item tree on the schema form: {@code <schema id> <operation> [rows]} with the
     * selected grid rows (0-based, joined by commas). Runs the operation on the form's tree entry and
     * prints the form's rows, notifications and focus.
     */
    private static Object cvtree(List<String> args) {
        // The form is built on the stored schema. Rows are selected before the operation runs.
        // Without a third argument nothing is selected.
        FormDataModel model = new FormDataModel(BusinessDataServiceHelper.loadSingle(Long.valueOf(args.get(0)), "pa_cvprofitschema"));
        FormView view = new FormView(model);
        TreeEntryGrid grid = view.getControl("treeentryentity");
        grid.selectRows(args.size() < 3 ? new int[0] : Arrays.stream(args.get(2).split(",")).mapToInt(Integer::parseInt).toArray());
        EntryTreeOperater operater = new EntryTreeOperater(view, "treeentryentity");
        Object result = null;
        // Only the first four operations return a value; the others leave the result null. An
        // unknown name throws before anything is printed.
        switch (args.get(1)) {
            case "getSelectNode" -> result = operater.getSelectNode();
            case "cancelInsertentry" -> result = operater.cancelInsertentry();
            case "cancelDownlevelentity" -> result = operater.cancelDownlevelentity();
            case "containNotLeaf" -> result = operater.containNotLeaf();
            case "deleteentry" -> operater.deleteentry();
            case "uplevel" -> operater.uplevel();
            case "downlevel" -> operater.downlevel();
            case "copyentryrow" -> operater.copyentryrow();
            case "refresh" -> operater.refresh();
            case "clearAndLock" -> operater.clearAndLock();
            case "lock" -> operater.refreshLock();
            case "expandAll" -> operater.expandAll();
            default -> throw new IllegalArgumentException("unknown operation " + args.get(1));
        }
        for (DynamicObject row : model.getEntryEntity("treeentryentity")) {
            // seq is 1-based; getEnable takes the 0-based row index.
            int index = row.getInt("seq") - 1;
            BigDecimal fixedvalue = row.getBigDecimal("fixedvalue");
            // stripTrailingZeros prints 1.50 as 1.5. toPlainString then prints 100.00 as 100
            // rather than 1E+2.
            System.out.println("seq=" + row.get("seq") + " id=" + row.get("id") + " pid=" + row.get("pid") + " " + row.get("reportitem")
                    + " attribute=" + row.get("attribute") + " fixedvalue=" + (fixedvalue == null ? null : fixedvalue.stripTrailingZeros().toPlainString())
                    + " enabled=" + view.getEnable(index, "attribute") + "," + view.getEnable(index, "fixedvalue"));
        }
        System.out.println("notifications: " + view.getNotifications() + " focus(parent,row): " + Arrays.toString(grid.getFocus())
                + " selected: " + Arrays.toString(grid.getSelectRows()) + " expanded: " + grid.getExpandedRows());
        return result;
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
            // A null message means the model's data table exists.
            if (message == null) {
                withTable.add(Long.valueOf(id));
            } else {
                result.put("table " + id, message);
            }
        }
        // Only bills whose table exists reach the column and row checks. If none do, the checks
        // get an empty array.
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
