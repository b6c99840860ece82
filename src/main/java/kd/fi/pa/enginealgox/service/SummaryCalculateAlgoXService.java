/*
 * Runs an incremental summary that folds analysis-model detail rows into the summary model as one
 * AlgoX job. It first fills any missing dimhash values. It then scans the detail dimhashes: when
 * their count stays within a configured limit, the matching summary rows are tagged with a batch
 * id in the database and only those rows are read back. Otherwise a Bloom filter and bitsets
 * narrow the summary rows and let some detail rows be summed at once. Detail and summary datasets
 * are then co-grouped on every dimension field, feeding detail status updates and summary inserts
 * or updates. Static ThreadLocals carry the scan results to the dataset-building steps, so the
 * scan must run first.
 */
package kd.fi.pa.enginealgox.service;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.summary.AccountPltypeCalcMeasureMapFunction;
import kd.fi.pa.enginealgox.func.summary.DimhashFilterFunction;
import kd.fi.pa.enginealgox.func.summary.ImmediateSumCalDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.summary.SummarySumCoCroupFunction;
import kd.fi.pa.enginealgox.model.business.SummaryCalculateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PAFilterHelper;
import kd.fi.pa.utils.AnalysisModelHashUtil;
import kd.fi.pa.utils.CollectionUtils;

/**
 * 单据即时汇总和增量汇总service
 */
public class SummaryCalculateAlgoXService {

    private static final Log logger = LogFactory.getLog(SummaryCalculateAlgoXService.class);

    /**
     * Used as the algo key of every OrmInput built for the detail and summary inputs.
     */
    private static final String ALGO_KEY = SummaryCalculateAlgoXService.class.getName();

    /**
     * Per-thread state written during the scan and read while the job graph is built. The Bloom
     * filter and both BitSets are set only when the detail count exceeds the tag limit. The org
     * ids are set whenever the model has a dimhash field.
     */
    private static final ThreadLocal<BloomFilter<String>> detailBloomFilterTL = new ThreadLocal<>();
    private static final ThreadLocal<BitSet> detailDuplicateBitSetTL = new ThreadLocal<>();
    private static final ThreadLocal<BitSet> summaryBitSetTL = new ThreadLocal<>();
    private static final ThreadLocal<Set<Object>> detailOrgIdsTL = new ThreadLocal<>();

    /**
     * Public entry point: wraps the config manager in the business DTO and runs the whole summary
     * inside a new AlgoX session.
     */
    public void execute(ConfigDTOManager configDTOManager, String taskUUID, String taskName) {
        logger.info("[FI-PA] AlgoXExecute SummaryCalculateAlgoXService execute begin!");
        execute(new SummaryCalculateBusinessDTO(configDTOManager), taskUUID, taskName);
        logger.info("[FI-PA] AlgoXExecute SummaryCalculateAlgoXService execute end!");
    }

    private void execute(SummaryCalculateBusinessDTO summaryCalculateDTO, String taskUUID, String taskName) {
        // The session is keyed by task name and UUID, and every DataSetX input and output created
        // below belongs to it.
        JobSession jobSession = AlgoX.createSession(taskName, taskUUID);
        summaryCalculateProcess(jobSession, summaryCalculateDTO);
        // The commit comes after summaryCalculateProcess, so all outputs declared during the
        // process are part of this job; the wait is bounded at one day.
        jobSession.commit(1, TimeUnit.DAYS);
    }

    /**
     * 增量汇总核心逻辑
     *
     * @param jobSession
     * @param summaryCalculateDTO
     */
    private void summaryCalculateProcess(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO) {
        // 增量明细过滤条件：未使用状态 + 经组织 + 当前期间
        QFilter modelDetailFilter = buildModelDetailQFilter(summaryCalculateDTO, true);
        // Both fills run before the scan because the later dimhash readers throw KDBizException on
        // any invalid dimhash. The first call fixes the unused detail rows, and the call below it
        // fixes the summary rows of the configured orgs and current period.
        fillModelDimHash(summaryCalculateDTO, modelDetailFilter, true);
        // 当前经组织和期间
        fillModelDimHash(summaryCalculateDTO, buildOrgPeriodQFilter(summaryCalculateDTO, buildCurrentPeriodQFilter(summaryCalculateDTO)), false);
        // The finally block runs after the graph is built but before commit executes it. This is
        // harmless because the BitSets and the Bloom filter were already passed by reference into
        // the function objects. Clearing them keeps a reused thread from seeing a previous run's
        // filters.
        try {
            //打标方式汇总增量明细数据
            String summaryTagId = tagIncrementSummaryData(summaryCalculateDTO, modelDetailFilter);
            //增量汇总分析模型数据
            DataSetX incrementSummaryDataSetX = summaryIncrementData(jobSession, summaryCalculateDTO, summaryTagId);
            //输出增量汇总的数据
            outputIncrementSummaryData(summaryCalculateDTO, incrementSummaryDataSetX);
        } finally {
            // 清空ThreadLocal
            detailBloomFilterTL.remove();
            detailDuplicateBitSetTL.remove();
            summaryBitSetTL.remove();
            detailOrgIdsTL.remove();
        }
    }

    /**
     * 补齐模型dimhash字段值
     */
    private void fillModelDimHash(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelFilter, boolean isDetail) {
        // Without a dimhash field nothing is filled, and tagIncrementSummaryData also returns ""
        // and sets no ThreadLocals, so the job reads the full summary data for the configured
        // orgs.
        if (!summaryCalculateDTO.isModelContainsDimHash()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        // The update SQL and the entity both depend on isDetail, so detail and summary rows are
        // patched by separate statements supplied by the DTO.
        String entityName = null, updateSql = summaryCalculateDTO.getUpdateDimHashSql(isDetail);
        if (isDetail) {
            entityName = summaryCalculateDTO.getModelConfigDTO().getModelDetailEntityNumber();
        } else {
            entityName = summaryCalculateDTO.getModelConfigDTO().getModelEntityNumber();
        }
        int batchSize = 5000;
        List<Object[]> params = new ArrayList<>(batchSize);
        List<String> modelHashDimensionNumberList = summaryCalculateDTO.getModelConfigDTO().getModelHashDimensionNumberList();
        // 查询dimhash为空的数据，计算dimhash后分批更新
        QFilter dimhashEmptyFilter = new QFilter("dimhash", "=", " ");
        // Reads the id plus the configured hash dimension fields for rows that match both the
        // caller's filter and the dimhash-empty filter.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryEmptyDimHash", entityName, "id," + String.join(",", modelHashDimensionNumberList),
                new QFilter[]{modelFilter, dimhashEmptyFilter}, null)) {
            for (Row row : ds) {
                // Each parameter row is {dimhash, id}, so the update SQL from the DTO must take
                // the dimhash first and the id second.
                params.add(new Object[]{AnalysisModelHashUtil.calculateDimHash(row, modelHashDimensionNumberList), row.getLong("id")});
                // executeBatchDB clears the list after running. With 12,000 rows this flushes at
                // 5,000 and at 10,000 inside the loop, and the last 2,000 go after it.
                if (params.size() == batchSize) {
                    logger.warn("[FI-PA] model {} data's dimhash is empty, warning", entityName);
                    executeBatchDB(updateSql, params);
                }
            }
        }
        // Flushes the final partial batch, which the size check inside the loop never reaches.
        if (params.size() > 0) {
            logger.warn("[FI-PA] model {} data's dimhash is empty, warning", entityName);
            executeBatchDB(updateSql, params);
        }
        long costTime = (System.currentTimeMillis() - startTime);
        // Timing is logged only above one second. The same pattern appears in the other scan and
        // tag steps.
        if (costTime > 1000) {
            logger.info("[FI-PA] fill model {} dimhash cost {}ms", entityName, costTime);
        }
    }

    /**
     * 打标方式汇总数据
     *
     * @param dto
     */
    private String tagIncrementSummaryData(SummaryCalculateBusinessDTO dto, QFilter modelDetailFilter) {
        // An empty tag id means untagged, so buildModelSummaryOrmInput adds no importbatch
        // condition.
        if (!dto.isModelContainsDimHash()) {
            return "";
        }
        // The key says whether to tag (true) or narrow by Bloom filter (false). The value holds
        // the collected detail dimhashes and is used only when the key is true.
        Pair<Boolean, Set<String>> analysisResult = shouldTagIncrementSummaryData(dto, modelDetailFilter);
        // 明细数量超过配置的阈值时，不走打标汇总，构建汇总模型的BitSet
        if (!analysisResult.getKey()) {
            // With the limit exceeded, no rows are tagged. Instead the summary BitSet is built for
            // the immediate-sum step, and "" is returned so the summary input stays unrestricted
            // by batch.
            buildIncrementSummaryDataBitSet(dto);
            return "";
        }
        return tagIncrementSummaryDataByDimhash(dto, analysisResult.getValue());
    }


    /**
     * 分析模型增量明细数据，判断是走打标汇总方式，还是全量汇总模型
     * <p>
     * true-走打标汇总方式 false-全量数据汇总
     *
     * @param dto
     * @return
     */
    private Pair<Boolean, Set<String>> shouldTagIncrementSummaryData(SummaryCalculateBusinessDTO dto, QFilter modelDetailFilter) {
        long startTime = System.currentTimeMillis();
        boolean shouldTagSummary = true;
        // The limit bounds both the decision and the initial size of dimhashSet.
        int tagSummaryDetailCountLimit = PACustomParamHelper.getTagSummaryDetailCountLimit();
        Set<Object> detailOrgIds = new HashSet<>(32);
        // 存放明细数据的dimhash，仅在未超过阈值时收集
        Set<String> dimhashSet = new HashSet<>(tagSummaryDetailCountLimit);
        // 根据增量明细数据构建布隆过滤器
        BloomFilter<String> detailBloomFilter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 10_000_000, 0.01);
        // dimhash索引最大值为0xFFFFFF
        BitSet detailDuplicateBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        // detailBitSet marks every index seen so far, and detailDuplicateBitSet marks an index on
        // its second and later sightings. The Bloom filter above is sized for ten million entries
        // at a 1% false-positive rate.
        BitSet detailBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        String detailEntityNumber = dto.getModelConfigDTO().getModelDetailEntityNumber();
        long detailCount = 0;
        String orgDimNumber = dto.getModelConfigDTO().getOrgDimNumber();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDetailModelDimhash", detailEntityNumber,
                orgDimNumber + "," + "dimhash", new QFilter[]{modelDetailFilter}, null)) {
            for (Row row : ds) {
                String dimhash = row.getString("dimhash");
                // One invalid detail dimhash aborts the whole summary.
                if (!AnalysisModelHashUtil.isValidDimhash(dimhash)) {
                    throw new KDBizException(String.format("detail model %s data's dimhash is empty or length is not equal to 16, stop summary", detailEntityNumber));
                }
                // Org ids are gathered from every row on both paths. Both input builders later
                // split their filters by these ids instead of the configured org list.
                detailOrgIds.add(row.get(orgDimNumber));
                detailCount++;
                // Every dimhash goes into the Bloom filter, but the filter is published only when
                // tagging is abandoned.
                detailBloomFilter.put(dimhash);
                // 如果一直没超过阈值，dimhash加入到dimhashSet
                if (shouldTagSummary) {
                    // With a limit of 3, rows 1 to 3 are added to the set. Row 4 makes detailCount
                    // 4, which flips the flag, and after that the set is never touched again.
                    if (detailCount <= tagSummaryDetailCountLimit) {
                        dimhashSet.add(dimhash);
                    } else {
                        shouldTagSummary = false;
                    }
                }
                // dimhash转成整数索引，记录重复出现的dimhash
                int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
                // If dimhash A maps to index i, the first A sets only detailBitSet[i]. A second A
                // finds that bit already set and marks detailDuplicateBitSet[i].
                if (detailBitSet.get(dimhashIntValue)) {
                    detailDuplicateBitSet.set(dimhashIntValue);
                }
                detailBitSet.set(dimhashIntValue);
            }
        }
        // On the tag path these stay unset, which is how summaryIncrementData later knows to skip
        // the immediate-sum step and the Bloom filtering.
        if (!shouldTagSummary) {
            detailBloomFilterTL.set(detailBloomFilter);
            detailDuplicateBitSetTL.set(detailDuplicateBitSet);
        }
        detailOrgIdsTL.set(detailOrgIds);
        long costTime = (System.currentTimeMillis() - startTime);
        if (costTime > 1000) {
            logger.info("[FI-PA] build detail model {} data's dimhash bloomFilter cost {}ms, total detail count is {}",
                    detailEntityNumber, costTime, detailCount);
        }
        // When the flag is false, the set still holds the first limit dimhashes, but
        // tagIncrementSummaryData ignores it.
        return new Pair<>(shouldTagSummary, dimhashSet);
    }

    /**
     * 构建汇总模型中与增量明细匹配的dimhash的BitSet
     *
     * @param dto
     */
    private void buildIncrementSummaryDataBitSet(SummaryCalculateBusinessDTO dto) {
        long startTime = System.currentTimeMillis();
        long summaryCount = 0;
        // Limited to the configured orgs and current period, the same scope used when filling the
        // summary dimhash.
        QFilter summaryOrgPeriodQFilter = buildOrgPeriodQFilter(dto, buildCurrentPeriodQFilter(dto));
        String summaryEntityNumber = dto.getModelConfigDTO().getModelEntityNumber();
        // This method is called only when shouldTagIncrementSummaryData returned false, which is
        // exactly when this ThreadLocal was set.
        BloomFilter<String> detailBloomFilter = detailBloomFilterTL.get();
        BitSet summaryBitSet = new BitSet(Integer.parseInt("FFFFFF", 16));
        try (DataSet ds = QueryServiceHelper.queryDataSet("querySummaryModelDimhash", summaryEntityNumber,
                "dimhash", new QFilter[]{summaryOrgPeriodQFilter}, null)) {
            for (Row row : ds) {
                String dimhash = row.getString("dimhash");
                if (!AnalysisModelHashUtil.isValidDimhash(dimhash)) {
                    throw new KDBizException(String.format("summary model %s data's dimhash is empty or length is not equal to 16, stop summary", summaryEntityNumber));
                }
                // Summary rows whose dimhash is definitely absent from the details are skipped.
                // Bloom false positives only add extra bits and never drop a real match.
                if (!detailBloomFilter.mightContain(dimhash)) {
                    continue;
                }
                summaryCount++;
                int dimhashIntValue = AnalysisModelHashUtil.dimhashToIntValue(dimhash);
                // The summary BitSet therefore marks indexes of summary rows that probably share a
                // dimhash with some detail row. The immediate-sum function receives it together
                // with the duplicate BitSet.
                summaryBitSet.set(dimhashIntValue);
            }
        }
        summaryBitSetTL.set(summaryBitSet);
        long costTime = (System.currentTimeMillis() - startTime);
        if (costTime > 1000) {
            logger.info("[FI-PA] build summary model {} data's dimhash bitSet cost {}ms, total summary count is {}",
                    summaryEntityNumber, costTime, summaryCount);
        }
    }

    /**
     * 根据dimhash打标分析模型中的数据
     *
     * @param dto
     * @param dimhashSet
     * @return 批次标记值
     */
    private String tagIncrementSummaryDataByDimhash(SummaryCalculateBusinessDTO dto, Set<String> dimhashSet) {
        long startTime = System.currentTimeMillis();
        String summaryEntityNumber = dto.getModelConfigDTO().getModelEntityNumber();
        QFilter summaryOrgPeriodQFilter = buildOrgPeriodQFilter(dto, buildCurrentPeriodQFilter(dto));
        // A fresh global id serves as the batch tag written into fimportbatch. The summary input
        // is later filtered on importbatch by this value.
        String tagId = String.valueOf(DB.genGlobalLongId());
        // 每批最多20000个dimhash
        List<String[]> dimhashList = CollectionUtils.splitArray(dimhashSet.toArray(new String[0]), 20000);
        // This single-element list is reused for every batch. executeBatchDB clears it after each
        // run, so each UPDATE executes once with the tag id.
        List<Object[]> params = new ArrayList<>(1);
        String orgFieldName = dto.getModelConfigDTO().getOrgDimNumber();
        String periodFieldName = dto.getModelConfigDTO().getPeriodDimNumber();
        for (String[] dimhashArr : dimhashList) {
            // The filter text is reused as a WHERE clause, with the org and period field names
            // given an "f" prefix to match column names, and the dimhashes inlined as quoted
            // literals. For example, 45,000 dimhashes give three UPDATEs covering 20,000, 20,000
            // and 5,000 values.
            String updateSql = String.format("update %s set %s=? where %s and %s in (%s) ", dto.getModelConfigDTO().getModelTableNumber(),
                    "fimportbatch",
                    summaryOrgPeriodQFilter.toString().replaceAll(orgFieldName, "f" + orgFieldName)
                            .replaceAll(periodFieldName, "f" + periodFieldName), "fdimhash",
                    "'" + String.join("','", dimhashArr) + "'");
            params.add(new Object[]{tagId});
            executeBatchDB(updateSql, params);
        }
        long costTime = (System.currentTimeMillis() - startTime);
        if (costTime > 1000) {
            logger.info("[FI-PA] tag summary model {} data cost {}ms", summaryEntityNumber, costTime);
        }
        // The caller passes this id to summaryIncrementData so that only the tagged summary rows
        // are read.
        return tagId;
    }

    /**
     * Does nothing on an empty list. Otherwise it runs the batch on the fias route and clears the
     * list, which lets the callers keep reusing one buffer.
     */
    private static void executeBatchDB(String sql, List<Object[]> params) {
        if (kd.bos.util.CollectionUtils.isEmpty(params)) {
            return;
        }
        DB.executeBatch(DBRoute.of("fias"), sql, params);
        params.clear();
    }

    /**
     * 增量汇总核心逻辑
     *
     * @param jobSession
     * @param summaryCalculateDTO
     * @param summaryTagId        打标批次，为空表示未打标
     * @return
     */
    private DataSetX summaryIncrementData(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO,
                                          String summaryTagId) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();

        //增量明细数据，满足条件时先进行即时汇总
        OrmInput[] modelDetailOrmInputs = buildModelDetailOrmInput(summaryCalculateDTO);
        // All OrmInputs, one per org-filter chunk, are read together as one detail dataset.
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailOrmInputs);
        BitSet summaryBitSet = summaryBitSetTL.get();
        BitSet detailDuplicateBitSet = detailDuplicateBitSetTL.get();
        // Both BitSets exist only on the over-limit path. On the tag path, every detail row goes
        // straight to the co-group.
        if (null != summaryBitSet && null != detailDuplicateBitSet) {
            modelDetailDataSetX =
                    immediateSumCalDetailData(summaryBitSet, detailDuplicateBitSet, modelDetailDataSetX, summaryCalculateDTO);
        }


        //增量汇总分析模型
        OrmInput[] modelSummaryOrmInputs =
                buildModelSummaryOrmInput(summaryCalculateDTO, summaryTagId, buildCurrentPeriodQFilter(summaryCalculateDTO));
        // On the tag path, this input already carries the importbatch condition, so only the
        // tagged summary rows are read.
        DataSetX modelSummaryDataSetX = jobSession.fromInput(modelSummaryOrmInputs);
        BloomFilter<String> detailBloomFilter = detailBloomFilterTL.get();
        // Set only on the over-limit path, where the summary input is not tagged. Summary rows
        // whose dimhash the Bloom filter rules out are dropped here instead.
        if (detailBloomFilter != null) {
            modelSummaryDataSetX = modelSummaryDataSetX
                    .filter(new DimhashFilterFunction(modelSummaryDataSetX.getRowMeta(), detailBloomFilter));
        }


        //增量汇总分析模型和增量明细数据集合并，并且计算汇总增量数据
        CoGroupDataSetX coGroupDataSetX = modelSummaryDataSetX.coGroup(modelDetailDataSetX,
                new SummarySumCoCroupFunction(modelSummaryDataSetX.getRowMeta(), modelDetailDataSetX.getRowMeta(),
                        modelConfigDTO.getOrdinaryMeasureNumberList(), modelConfigDTO.getCalculateMeasureNumberList(),
                        modelConfigDTO.getCalMeaMappingMap()));
        // Summary and detail groups are matched on every model dimension field, pairing each field
        // with the same-named field on the other side.
        for (String number : modelConfigDTO.getModelDimensionNumberList()) {
            coGroupDataSetX = coGroupDataSetX.on(number, number);
        }

        //更新明细collectstatus字段
        outputUpdateDetailData(summaryCalculateDTO,
                coGroupDataSetX.filter(buildCollectStatusFilter(PACollectStatusEnum.DETAIL)));

        // The co-group result is split by collectstatus. The DETAIL rows go to the detail update
        // output declared just above, and the COLLECT rows are returned for the summary output.
        return coGroupDataSetX.filter(buildCollectStatusFilter(PACollectStatusEnum.COLLECT));
    }

    /**
     * 单据即时汇总
     *
     * @param summaryBitSet         汇总模型dimhash索引
     * @param detailDuplicateBitSet 明细模型重复dimhash索引
     * @param modelDetailDataSetX
     * @param summaryCalculateDTO
     * @return
     */
    private DataSetX immediateSumCalDetailData(BitSet summaryBitSet, BitSet detailDuplicateBitSet,
                                               DataSetX modelDetailDataSetX, SummaryCalculateBusinessDTO summaryCalculateDTO) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        // Adds immediate_sum with a default of 0, so the flat-map function has a column in which
        // to mark rows for immediate summing.
        modelDetailDataSetX = modelDetailDataSetX.addFields(new Field[]{new Field("immediate_sum", DataType.IntegerType)},
                new Object[]{0});
        modelDetailDataSetX = modelDetailDataSetX.flatMap(new ImmediateSumCalDetailFlatMapFunction(summaryBitSet,
                detailDuplicateBitSet, modelDetailDataSetX.getRowMeta(), modelConfigDTO.getCalculateMeasureNumberList(),
                modelConfigDTO.getCalMeaMappingMap()));


        // 即时汇总的数据：更新明细并输出汇总结果
        DataSetX summaryResultDataSetX = modelDetailDataSetX.filter("immediate_sum=1");
        // Rows marked 1 skip the co-group entirely. They are split by collectstatus just like the
        // co-group output, into detail updates and summary writes.
        outputUpdateDetailData(summaryCalculateDTO, summaryResultDataSetX.filter(buildCollectStatusFilter(PACollectStatusEnum.DETAIL)));
        outputIncrementSummaryData(summaryCalculateDTO,
                summaryResultDataSetX.filter(buildCollectStatusFilter(PACollectStatusEnum.COLLECT)));

        // Rows left at 0 continue into the co-group. The helper column is removed first so that
        // those rows carry the original detail fields again.
        return modelDetailDataSetX.filter("immediate_sum=0").removeFields("immediate_sum");

    }

    private void outputIncrementSummaryData(SummaryCalculateBusinessDTO summaryCalculateDTO,
                                            DataSetX incrementSummaryDataSetX) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        // Every summary row passes through the account P/L-type calculation map before any insert
        // or update routing.
        incrementSummaryDataSetX =
                incrementSummaryDataSetX.map(new AccountPltypeCalcMeasureMapFunction(incrementSummaryDataSetX.getRowMeta(),
                        modelConfigDTO.getCalculateMeasureNumberList(), modelConfigDTO.getCalAttrMappingMap(),
                        modelConfigDTO.getAccountDimNumber(), modelConfigDTO.getAccountPltype0Set()));

        // dbstatus为1执行插入，为2执行更新；无dbstatus字段时全部插入
        if (incrementSummaryDataSetX.getRowMeta().getFieldIndex("dbstatus", false) >= 0) {
            DataSetX addSumDataSetX = incrementSummaryDataSetX.filter("dbstatus" + "=1");
            DataSetX addSumResultDataSetX = addSumDataSetX
                    .map(new BasicResultMapFunction(addSumDataSetX.getRowMeta(), summaryCalculateDTO.getInsertModelRowMeta()));
            DataSetX updateSumDataSetX = incrementSummaryDataSetX.filter("dbstatus" + "=2");
            DataSetX updateSumResultDataSetX = updateSumDataSetX
                    .map(new BasicResultMapFunction(updateSumDataSetX.getRowMeta(), summaryCalculateDTO.getUpdateModelRowMeta()));
            Output insertModelDbOutput = summaryCalculateDTO.getInsertModelDbOutput();
            Output updateModelDbOutput = summaryCalculateDTO.getUpdateModelDbOutput();
            addSumResultDataSetX.output(insertModelDbOutput);
            updateSumResultDataSetX.output(updateModelDbOutput);
        } else {
            DataSetX addSumResultDataSetX = incrementSummaryDataSetX.map(
                    new BasicResultMapFunction(incrementSummaryDataSetX.getRowMeta(), summaryCalculateDTO.getInsertModelRowMeta()));
            Output insertModelDbOutput = summaryCalculateDTO.getInsertModelDbOutput();
            addSumResultDataSetX.output(insertModelDbOutput);
        }

    }

    /**
     * Projects detail rows onto the detail update row meta and writes them to the detail update
     * output. It is used both for immediately summed rows and for the DETAIL rows from the
     * co-group.
     */
    private void outputUpdateDetailData(SummaryCalculateBusinessDTO summaryCalculateDTO, DataSetX detailDataSetX) {
        DataSetX updateDetailResultDataSetX =
                detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), summaryCalculateDTO.getUpdateModelDetailRowMeta()));
        Output updateModelDetailDbOutput = summaryCalculateDTO.getUpdateModelDetailDbOutput();
        updateDetailResultDataSetX.output(updateModelDetailDbOutput);
    }

    /**
     * 构建源模型符合当前期间与操作状态的过滤条件
     *
     * @param summaryCalculateDTO
     * @return
     */
    private QFilter buildModelDetailQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO, boolean includeOrgQFilter) {
        // Only detail rows still in the UNUSED operation status take part in the summary.
        QFilter qFilter = new QFilter("operationstatus", "=", OperationStatusEnum.UNUSED.getLongCode());
        QFilter periodQFilter = buildCurrentPeriodQFilter(summaryCalculateDTO);
        // Passing false leaves out the configured org condition, for callers that add their own
        // org split based on the detail org ids.
        if (includeOrgQFilter) {
            QFilter orgQFilter = buildOrgQFilter(summaryCalculateDTO);
            return qFilter.and(orgQFilter).and(periodQFilter);
        }
        return qFilter.and(periodQFilter);
    }

    /**
     * 构建经组织过滤条件
     *
     * @param summaryCalculateDTO
     * @return
     */
    private QFilter buildOrgQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        // 开启多组织共享时，不按组织过滤
        AllocationRuleConfigDTO allocationRuleConfigDTO =
                (AllocationRuleConfigDTO) summaryCalculateDTO.getConfigDTOManager().getConfig(ConfigDTOEnum.ALLOCATION);
        // When an allocation config marks multi-org sharing, every org is included. A 1=1 filter
        // keeps the and() chaining used by callers working.
        if (allocationRuleConfigDTO != null) {
            AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();
            if (MultiOrgShareEnum.YES == allocationRule.getMultiOrgShare()) {
                return QFilter.of("1=1");
            }
        }
        String orgDimNumber = summaryCalculateDTO.getModelConfigDTO().getOrgDimNumber();
        // Otherwise rows are limited to the org ids from the log config.
        return new QFilter(orgDimNumber, "in", summaryCalculateDTO.getLogConfigDTO().getOrgIds());
    }

    /**
     * 构建源模型当前期间过滤条件
     *
     * @param summaryCalculateDTO
     * @return
     */
    private QFilter buildCurrentPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        String periodDimNumber = summaryCalculateDTO.getModelConfigDTO().getPeriodDimNumber();
        Object periodId = summaryCalculateDTO.getLogConfigDTO().getPeriod();
        // A null period yields an always-true filter, so the rest of the code can AND it in
        // without special cases.
        if (periodId == null) {
            // 无期间时不过滤期间
            return new QFilter("1", "=", 1);
        }
        return new QFilter(periodDimNumber, "=", periodId);
    }

    /**
     * 目标模型：经组织+期间过滤
     *
     * @param summaryCalculateDTO
     * @param periodQFilter
     * @return
     */
    private QFilter buildOrgPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter periodQFilter) {
        QFilter orgQFilter = buildOrgQFilter(summaryCalculateDTO);
        if (periodQFilter != null) {
            return orgQFilter.and(periodQFilter);
        }
        return orgQFilter;
    }

    /**
     * 源模型sql input
     *
     * @param summaryCalculateDTO
     * @return
     */
    private OrmInput[] buildModelDetailOrmInput(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        String modelDetailEntityNumber = modelConfigDTO.getModelDetailEntityNumber();
        String fields = processModelDetailFields(modelConfigDTO);
        QFilter[] includeOrgQFilters = null;
        Set<Object> detailOrgIds = detailOrgIdsTL.get();
        // An empty or missing org set occurs when the model has no dimhash or no detail rows were
        // scanned, so the configured orgs are used instead.
        if (detailOrgIds == null || detailOrgIds.isEmpty()) {
            // 没有明细组织时按配置的经组织过滤
            QFilter includeOrgQFilter = buildModelDetailQFilter(summaryCalculateDTO, true);
            includeOrgQFilters = new QFilter[]{includeOrgQFilter};
        } else {
            QFilter excludeOrgQFilter = buildModelDetailQFilter(summaryCalculateDTO, false);
            int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
            String orgDimNumber = summaryCalculateDTO.getModelConfigDTO().getOrgDimNumber();
            // The org-less filter is combined with the detail org ids actually scanned.
            // PAFilterHelper.splitQFilters receives them with the configured maximum, so no single
            // input carries too many org ids.
            includeOrgQFilters = PAFilterHelper.splitQFilters(excludeOrgQFilter, orgDimNumber, detailOrgIds.toArray(), maxOrgInputCount);
        }

        // Each filter becomes its own OrmInput, and fromInput later reads them as one dataset.
        List<OrmInput> ormInputList = new ArrayList<>(includeOrgQFilters.length);
        for (QFilter qFilter : includeOrgQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelDetailEntityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }

    /**
     * 目标模型sql input
     *
     * @param summaryCalculateDTO
     * @param summaryTagId
     * @param periodQFilter
     * @return
     */
    private OrmInput[] buildModelSummaryOrmInput(SummaryCalculateBusinessDTO summaryCalculateDTO, String summaryTagId,
                                                 QFilter periodQFilter) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        String modelEntityNumber = modelConfigDTO.getModelEntityNumber();
        String fields = processModelSummaryFields(modelConfigDTO.getAnalysisModel());
        // A non-blank tag restricts the summary input to the rows tagged in the database earlier
        // in this run.
        if (StringUtils.isNotBlank(summaryTagId)) {
            periodQFilter.and("importbatch", "=", summaryTagId);
        }
        QFilter[] includeOrgQFilters = null;
        Set<Object> detailOrgIds = detailOrgIdsTL.get();
        // Uses the same fallback rule as the detail input, so both sides read the same org scope.
        if (detailOrgIds == null || detailOrgIds.isEmpty()) {
            // 没有明细组织时按配置的经组织过滤
            QFilter includeOrgQFilter = periodQFilter.and(buildOrgQFilter(summaryCalculateDTO));
            includeOrgQFilters = new QFilter[]{includeOrgQFilter};
        } else {
            int maxOrgInputCount = PACustomParamHelper.getMaxOrgInputCount();
            String orgDimNumber = summaryCalculateDTO.getModelConfigDTO().getOrgDimNumber();
            // The summary rows are split by the detail org ids, so only orgs that actually have
            // detail rows are read.
            includeOrgQFilters = PAFilterHelper.splitQFilters(periodQFilter, orgDimNumber, detailOrgIds.toArray(), maxOrgInputCount);
        }


        List<OrmInput> ormInputList = new ArrayList<>(includeOrgQFilters.length);
        for (QFilter qFilter : includeOrgQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelEntityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[0]);
    }

    /**
     * The summary input reads every field that ModelUtil lists for the analysis model.
     */
    private String processModelSummaryFields(DynamicObject analysisModel) {
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);
        return String.join(",", fieldList);
    }

    /**
     * Source-bill, execution-log and createstamp fields are removed from the detail field list, so
     * the detail input does not read them.
     */
    private String processModelDetailFields(AnalysisModelConfigDTO modelConfigDTO) {
        List<String> fieldList = ModelUtil.getModelDetailFieldList(modelConfigDTO.getAnalysisModel());
        fieldList.remove("sourceformid");
        fieldList.remove("sourcebillid");
        fieldList.remove("execlogid");
        fieldList.remove("subexeclogid");
        fieldList.remove("execparentbillid");
        fieldList.remove("createstamp");
        return String.join(",", fieldList);
    }

    /**
     * Produces a DataSetX filter expression such as "collectstatus=<code>", which is used to split
     * results into detail updates and summary writes.
     */
    private String buildCollectStatusFilter(PACollectStatusEnum collectStatus) {
        return String.format("%s=%d", "collectstatus", collectStatus.getLongCode());
    }

}
