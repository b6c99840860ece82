package kd.fi.pa.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.export.excel.ExportParam;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.export.excel.ShareFactorEntryExportHandler;
import kd.fi.pa.model.impl.ThreeValueTuple;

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
        JOBS.put("sharefactor-template", a -> new ShareFactorEntryExportHandler().downloadTemplate(shareFactorParam(a.get(0), false)));
        JOBS.put("sharefactor-export", a -> new ShareFactorEntryExportHandler().exportData(shareFactorParam(a.get(0), true)));
        JOBS.put("sharefactor-import", a -> {
            ThreeValueTuple<String, Object, Map<Integer, List<String>>> imported = new ShareFactorEntryExportHandler()
                    .importData(upload(a.get(1)), shareFactorParam(a.get(0), false));
            return "values " + imported.getMiddle() + ", errors by data row " + imported.getValue();
        });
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

    private static List<Long> longs(String commaSeparated) {
        return Arrays.stream(commaSeparated.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }

    /** The share factor form's part: its model, dimensions and entry and, for an export, the entry values. */
    private static ExportParam shareFactorParam(String factorId, boolean withValues) {
        DynamicObject factor = BusinessDataServiceHelper.loadSingle(Long.valueOf(factorId), "pa_sharefactor");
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
        DynamicObjectCollection rows = factor.getDynamicObjectCollection("share_factor_entry");
        TableValueSetter values = new TableValueSetter();
        values.addField("period.number", rows.stream().map(r -> r.getString("period.number")).toArray());
        MainEntityType modelType = EntityMetadataCache.getDataEntityType(PACommonConstans.buildEntityName(model.getString("tablenumber")));
        int first = "0".equals(factor.getString("factortype")) ? 1 : 0;
        for (int d = 0; d < dims.size(); d++) {
            String number = dims.get(d).getString("fbasedataid.number");
            FieldProp prop = (FieldProp) modelType.findProperty(number);
            Object[] column = new Object[rows.size()];
            for (int r = 0; r < rows.size(); r++) {
                Object value = prop.convert(rows.get(r).getString("value_pks_tag").split(",")[d + first]);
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
            return new ImportFile(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(new File(path).getName(), in, 60));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
