/*
 * Loads an analysis model's summary and detail rows for data tracing and turns the rules that
 * produced them into DTOs for display. Each query first loads the model by id from cache. It then
 * builds a select list from the model's dimension numbers plus tracing fields, and reads from the
 * summary or detail entity named after the model's table number. getAllOrderlyDetailsOfSummaryId
 * returns a summary's details newest first, with each reversal detail swapped into the place of
 * the earliest detail of its sub execution log. The step methods then split that list by creation
 * stamp into the current, previous and next step. The rule methods read a rule execution log, find
 * the business rule that holds the step, and copy the step's settings into a derivation or share
 * DTO. translateDataValueToDimensionValue renders one dimension value of a model row as display
 * text.
 */
package kd.fi.pa.review;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewRuleTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.utils.AnalysisModelUtil;

/**
 * 数据产源溯源帮助类
 */
public class DataReviewHelper {

    /**
     * Entity and field keys shared by the queries below; FI_PA_BUSINESS is the resource project
     * passed to ResManager for the error texts.
     */
    private static final String PA_ANALYSISMODEL = "pa_analysismodel";
    private static final String FI_PA_BUSINESS = "fi-pa-business";
    private static final String DIMENSION_ENTRY = "dimension_entry";
    private static final String DIMENSION = "dimension";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String FULL_NAME = "fullname";
    private static final String ID = "id";
    private static final String DATA_STATUS = "datastatus";
    private static final String CREATE_STAMP = "createstamp";
    private static final String IMPORT_BATCH = "importbatch";
    private static final String EXEC_LOGID = "execlogid";
    private static final String SUB_EXEC_LOGID = "subexeclogid";
    private static final String SUMMARY_ID = "summaryid";
    private static final String EXEC_PARENT_BILLID = "execparentbillid";
    private static final String NECESSITY_DIM = "necessity_dim";
    private static final String RULE_EXEC_LOG = "pa_ruleexeclog";
    private static final String PA_DERIVATION_RULE = "pa_derivationrule";
    private static final String PA_SHARE_RULE_NEW = "pa_sharerulenew";
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";
    private static final String ACCOUNT_VIEW_NUMBER = "bd_accountview";

    /**
     * 获取汇总的所有内部明细 以明细创建时间倒序排序 有可能是个溯源汇总
     *
     * @param modelId 模型id
     * @param summaryId 汇总id
     * @param measureNumber 指标字段编码
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> getAllOrderlyDetailsOfSummaryId(Long modelId, Long summaryId, String measureNumber) {
        // Every loader repeats this check, so an unknown model id fails with a business exception
        // naming the id instead of a null dereference further down.
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, PA_ANALYSISMODEL);
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s",
                    "DataReviewHelper_4", FI_PA_BUSINESS, new Object[0]), modelId));
        }
        // Select list: id, every dimension number of the model, then the fixed tracing fields,
        // with measureNumber last; a blank measureNumber is skipped.
        StringBuilder selectFieldStr = new StringBuilder();
        selectFieldStr.append("id").append(',');
        // Each dimension entry adds its dimension's number as a column, so the loaded rows carry a
        // value for every dimension the model defines.
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection(DIMENSION_ENTRY)) {
            String dimensionNumber = dimensionEntry.getDynamicObject(DIMENSION).getString(NUMBER);
            selectFieldStr.append(dimensionNumber).append(',');
        }
        selectFieldStr.append(DATA_STATUS).append(',');
        selectFieldStr.append(CREATE_STAMP).append(',');
        selectFieldStr.append(IMPORT_BATCH).append(',');
        selectFieldStr.append(EXEC_LOGID).append(',');
        selectFieldStr.append(SUB_EXEC_LOGID).append(',');
        selectFieldStr.append(SUMMARY_ID).append(',');
        selectFieldStr.append(EXEC_PARENT_BILLID);
        if (StringUtils.isNotBlank(measureNumber)) {
            selectFieldStr.append(',').append(measureNumber);
        }

        QFilter summaryIdFilter = new QFilter(SUMMARY_ID, "=", summaryId);
        // Details live in the entity built by buildDetailEntityNumber from the model's table
        // number, while getSummaryById reads the entity built by buildEntityNumber.
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(anaModel.getString("tablenumber"));
        // The query asks for the newest detail first; the reorder below and the step methods that
        // compare creation stamps rely on this descending order.
        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache(entityNumber, selectFieldStr.toString(), new QFilter[]{summaryIdFilter},
                "createstamp desc");

        // An empty result returns a new empty list rather than null, so callers can stream over it
        // directly.
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return new ArrayList<>(0);
        }
        //将冲销明细与同一子执行日志中最早的明细交换位置和创建时间后返回
        return reOrderSelfRuleOffDetails(new ArrayList<>(dynamicObjectMap.values()));
    }

    /**
     * Finds each reversal detail (OFF_ALLOCATE, OFF_DERIVE, OFF_ADJUST) and the earliest other
     * detail with the same sub execution log id. When the reversal sits before that detail in the
     * newest-first list, it swaps both their places and their creation stamps. Example: [A off t3
     * sub 7, B t2 sub 7, C t1 sub 7] gives partners [B, C], earliest C at index 2, pair (0, 2),
     * result [C with t3, B, A with t1].
     */
    private static List<DynamicObject> reOrderSelfRuleOffDetails(List<DynamicObject> details) {
        // Pairs are collected during the scan and applied afterwards, so every index found in the
        // scan refers to the list as loaded.
        List<Tuple<Integer, Integer>> swapIndexTuples = new ArrayList<>(2);
        for (int i = 0; i < details.size(); i++) {
            DynamicObject detail = details.get(i);
            // datastatus is read as a string and parsed as a byte, so a non-numeric value throws
            // NumberFormatException here.
            DataStatusEnum dataStatus = DataStatusEnum.getEnumByCode(Byte.parseByte(detail.getString(DATA_STATUS)));
            switch (dataStatus) {
                case OFF_ALLOCATE:
                case OFF_DERIVE:
                case OFF_ADJUST:
                    long detailId = detail.getLong(ID);
                    long detailSubExecLogId = detail.getLong(SUB_EXEC_LOGID);
                    //查找subExecLogId相同的其他明细
                    List<DynamicObject> businessDetailOfSameSubId = details.stream()
                            //防止自己找自己
                            .filter(d -> detailId != d.getLong(ID))
                            .filter(d -> detailSubExecLogId == d.getLong(SUB_EXEC_LOGID))
                            .collect(Collectors.toList());
                    // A reversal with no other detail in its sub execution log is left where it
                    // is.
                    if (CollectionUtils.isEmpty(businessDetailOfSameSubId)) {
                        //没有
                        break;
                    }
                    //取最早创建的明细并定位其下标
                    int selfBusinessDetailIndex = 0;
                    // The filtered list keeps the newest-first order of details, so its last
                    // element is the earliest partner.
                    DynamicObject detailOfEarliest = businessDetailOfSameSubId.get(businessDetailOfSameSubId.size() - 1);
                    long selfBusinessDetailId = detailOfEarliest.getLong(ID);
                    // Counts positions until the partner's id matches; the partner came from
                    // details, so the search always stops inside the list.
                    for (DynamicObject dy : details) {
                        if (selfBusinessDetailId == dy.getLong(ID)) {
                            break;
                        }
                        selfBusinessDetailIndex++;
                    }
                    // A reversal that already comes after its earliest partner, meaning it is
                    // older, needs no swap.
                    if (i < selfBusinessDetailIndex) {
                        swapIndexTuples.add(new Tuple<>(i, selfBusinessDetailIndex));
                    }
                    break;
                default:
                    break;
            }
        }
        // Exchanging the stamps together with the positions keeps the list sorted by createstamp
        // descending, so the stamp filters in the step methods still agree with list order.
        for (Tuple<Integer, Integer> tuple : swapIndexTuples) {
            //交换创建时间及位置
            DynamicObject offDetail = details.get(tuple.item1);
            DynamicObject selfBusinessDetail = details.get(tuple.item2);
            Date offDetailCreateStamp = offDetail.getDate(CREATE_STAMP);
            Date selfBusinessDetailCreateStamp = selfBusinessDetail.getDate(CREATE_STAMP);
            offDetail.set(CREATE_STAMP, selfBusinessDetailCreateStamp);
            selfBusinessDetail.set(CREATE_STAMP, offDetailCreateStamp);
            Collections.swap(details, tuple.item1, tuple.item2);
        }
        return details;

    }

    /**
     * 根据分析模型id构建数据实体
     *
     * @param modelId       分析模型Id
     * @param summaryId     汇总表Id
     * @param measureNumber 度量字段名
     * @return DynamicObject
     */
    public static DynamicObject getSummaryById(Long modelId, Long summaryId, String measureNumber) {
        //根据分析模型id加载所需要的字段
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, PA_ANALYSISMODEL);
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s",
                    "DataReviewHelper_4", FI_PA_BUSINESS, new Object[0]), modelId));
        }
        // The summary select list holds only id, the dimensions, datastatus and the optional
        // measure; it has none of the tracing fields that the detail loaders add.
        StringBuilder selectFieldStr = new StringBuilder();
        selectFieldStr.append("id").append(',');
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection(DIMENSION_ENTRY)) {
            String dimensionNumber = dimensionEntry.getDynamicObject(DIMENSION).getString(NUMBER);
            selectFieldStr.append(dimensionNumber).append(',');
        }
        selectFieldStr.append(DATA_STATUS);
        if (StringUtils.isNotBlank(measureNumber)) {
            selectFieldStr.append(',').append(measureNumber);
        }
        // Reads the summary entity, not the detail entity, and filters on the summary's own id.
        String entityNumber = AnalysisModelUtil.buildEntityNumber(anaModel.getString("tablenumber"));
        return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFieldStr.toString(),
                new QFilter[]{new QFilter(ID, "=", summaryId)});
    }

    /**
     * Wraps the single id in an array for getDetailsByIds; an empty result becomes a business
     * exception that carries the detail id.
     */
    public static DynamicObject getDetailById(Long modelId, Long detailId, String measureNumber) {
        Collection<DynamicObject> detailsByIds = getDetailsByIds(modelId, new Long[]{detailId}, measureNumber);
        return detailsByIds.stream().findFirst()
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("明细数据不存在,明细id:%s",
                        "DataReviewHelper_0", FI_PA_BUSINESS, new Object[0]), detailId)));
    }

    /**
     * 根据分析模型id生构建数据实体
     *
     * @param modelId       分析模型Id
     * @param detailIds     明细ids
     * @param measureNumber 度量字段名
     * @return 明细collection
     */
    public static Collection<DynamicObject> getDetailsByIds(Long modelId, Long[] detailIds, String measureNumber) {
        //根据分析模型id加载所需要的字段
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, PA_ANALYSISMODEL);
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s",
                    "DataReviewHelper_4", FI_PA_BUSINESS, new Object[0]), modelId));
        }
        // Same columns as getAllOrderlyDetailsOfSummaryId except importbatch.
        StringBuilder selectFieldStr = new StringBuilder();
        selectFieldStr.append("id").append(',');
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection(DIMENSION_ENTRY)) {
            String dimensionNumber = dimensionEntry.getDynamicObject(DIMENSION).getString(NUMBER);
            selectFieldStr.append(dimensionNumber).append(',');
        }
        selectFieldStr.append(DATA_STATUS).append(',');
        selectFieldStr.append(CREATE_STAMP).append(',');
        selectFieldStr.append(EXEC_LOGID).append(',');
        selectFieldStr.append(SUB_EXEC_LOGID).append(',');
        selectFieldStr.append(SUMMARY_ID).append(',');
        selectFieldStr.append(EXEC_PARENT_BILLID);
        if (StringUtils.isNotBlank(measureNumber)) {
            selectFieldStr.append(',').append(measureNumber);
        }
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(anaModel.getString("tablenumber"));
        // Loads every detail whose id is in the given array and returns only the values of the
        // id-keyed map.
        return BusinessDataServiceHelper.loadFromCache(entityNumber, selectFieldStr.toString(), new QFilter[]{new QFilter("id",
                        "in", detailIds)}).values();
    }

    /**
     * Returns only the primary keys of the details that belong to the summary, with no ordering,
     * as an Object array.
     */
    public static Object[] getDetailsBySummaryId(Long summaryId, Long modelId) {
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, PA_ANALYSISMODEL);
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(anaModel.getString("tablenumber"));
        return QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{new QFilter(SUMMARY_ID, "=", summaryId)}, null,
                -1).toArray();
    }

    /**
     * 根据子执行日志id和执行父单据id获取指定数据状态的明细
     * 数据状态只支持分配、派生或调整
     *
     * @param modelId        模型id
     * @param parentId       分析模型原始单据ID
     * @param subExecLogId   子执行日志id
     * @param measureNumber  指标字段名
     * @param dataStatusEnum 分配/派生/调整的类型
     * @param excludeIds     需要排除的明细id
     * @return 明细集合
     */
    public static Collection<DynamicObject> getDetailsByExecLogId(Long modelId, Long parentId,
                                                                  Long subExecLogId, String measureNumber,
                                                                  DataStatusEnum dataStatusEnum,
                                                                  Long... excludeIds) {
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, PA_ANALYSISMODEL);
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s",
                    "DataReviewHelper_4", FI_PA_BUSINESS, new Object[0]), modelId));
        }
        StringBuilder selectFieldStr = new StringBuilder();
        selectFieldStr.append("id").append(',');
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection(DIMENSION_ENTRY)) {
            String dimensionNumber = dimensionEntry.getDynamicObject(DIMENSION).getString(NUMBER);
            selectFieldStr.append(dimensionNumber).append(',');
        }
        selectFieldStr.append(DATA_STATUS).append(',');
        selectFieldStr.append(CREATE_STAMP).append(',');
        selectFieldStr.append(EXEC_LOGID).append(',');
        selectFieldStr.append(SUB_EXEC_LOGID).append(',');
        selectFieldStr.append(SUMMARY_ID).append(',');
        selectFieldStr.append(EXEC_PARENT_BILLID);
        if (StringUtils.isNotBlank(measureNumber)) {
            selectFieldStr.append(',').append(measureNumber);
        }
        // The three filters together keep details that came from one sub execution log for one
        // parent bill and have the requested status.
        QFilter execLogIdFilter = new QFilter(SUB_EXEC_LOGID, "=", subExecLogId);
        QFilter parentIdFilter = new QFilter(EXEC_PARENT_BILLID, "=", parentId);
        QFilter statusEnumFilter;
        // Only the forward statuses ALLOCATE, DERIVE and ADJUST can be traced; any other status
        // throws with its code in the message.
        if (DataStatusEnum.ALLOCATE == dataStatusEnum || DataStatusEnum.DERIVE == dataStatusEnum ||
                DataStatusEnum.ADJUST == dataStatusEnum) {
            statusEnumFilter = new QFilter(DATA_STATUS, "=", dataStatusEnum.getCode());
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("当前数据状态类型不支持的有追溯操作 : %s",
                    "DataReviewHelper_1", FI_PA_BUSINESS, new Object[0]), dataStatusEnum.getCode()));
        }
        // Stays null when excludeIds is null or empty, and is then passed along in the filter
        // array.
        QFilter excludeIdsFilter = null;
        if (ArrayUtils.isNotEmpty(excludeIds)) {
            excludeIdsFilter = new QFilter(ID, "not in", excludeIds);
        }
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(anaModel.getString("tablenumber"));
        return BusinessDataServiceHelper.loadFromCache(entityNumber, selectFieldStr.toString(),
                new QFilter[]{execLogIdFilter, parentIdFilter, statusEnumFilter, excludeIdsFilter}).values();

    }

    /**
     * Reloads all details of the summary and returns the createstamp of the first business detail
     * in the reordered newest-first list, or -1 when the summary has none.
     */
    public static Long getRecentlyDetailCreateStampOfSummary(Long modelId, Long summaryId, String measureNumber) {
        //需要查出来该汇总的所有明细，再根据最新一次的明细所属业务步骤进行筛选
        List<DynamicObject> allOrderlyDetailsOfSummaryId = getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber);
        return allOrderlyDetailsOfSummaryId.stream()
                //去除所有非业务明细
                .filter(DataReviewHelper::isBusinessDetail)
                .findFirst()
                .map(detail -> detail.getLong(CREATE_STAMP))
                .orElse(-1L);
    }

    /**
     * Keeps the business details whose createstamp equals the given stamp exactly, so the details
     * written by one step share a single stamp.
     */
    public static List<DynamicObject> getDetailsByDatestamp(List<DynamicObject> allOrderlyDetailsOfSummaryId, Long currentDetailDatestamp) {
        //过滤掉source 和导入步骤
        return allOrderlyDetailsOfSummaryId.stream()
                .filter(DataReviewHelper::isBusinessDetail)
                //创建时间等于当前时间戳
                .filter(detail -> detail.getLong(CREATE_STAMP) == currentDetailDatestamp)
                .collect(Collectors.toList());
    }

    /**
     * The previous step is made of the details older than the given stamp plus every source or
     * import detail, whatever its stamp. Source ids are removed from the older set, so no detail
     * appears twice. Example: stamps t5 business, t3 business, t1 source with current t5 give [t3
     * business, t1 source]. Older details come first and source details last.
     */
    public static List<DynamicObject> getDetailsOfLastStepSummary(List<DynamicObject> allOrderlyDetailsOfSummaryId, Long currentDetailDatestamp) {
        List<DynamicObject> sourceDetails = allOrderlyDetailsOfSummaryId.stream()
                .filter(detail -> !isBusinessDetail(detail))
                .collect(Collectors.toList());
        List<Long> sourceDetailIds = sourceDetails.stream()
                .map(dy -> dy.getLong(ID))
                .collect(Collectors.toList());
        //前一步骤汇总的所有明细,明细创建时间在当前明细的创建时间之前且不在首步号总明细中
        List<DynamicObject> notSourceDetailBeforeCurrentSummary = allOrderlyDetailsOfSummaryId.stream()
                .filter(detail -> detail.getLong(CREATE_STAMP) < currentDetailDatestamp)
                .filter(detail -> !sourceDetailIds.contains(detail.getLong(ID)))
                .collect(Collectors.toList());
        // An empty older set contributes nothing, so with no earlier steps the result is just the
        // source and import details.
        List<DynamicObject> remainDetails = new ArrayList<>();
        if (!CollectionUtils.isEmpty(notSourceDetailBeforeCurrentSummary)) {
            remainDetails.addAll(notSourceDetailBeforeCurrentSummary);
        }
        remainDetails.addAll(sourceDetails);
        return remainDetails;
    }

    /**
     * The next step is every business detail newer than the given stamp, kept in newest-first
     * order.
     */
    public static List<DynamicObject> getDetailsOfNextStepSummary(List<DynamicObject> allOrderlyDetailsOfSummaryId, Long currentDetailDatestamp) {
        return allOrderlyDetailsOfSummaryId.stream()
                //且明细创造时间要大于当前时间戳
                .filter(detail -> detail.getLong(CREATE_STAMP) > currentDetailDatestamp)
                //过滤掉非业务明细
                .filter(DataReviewHelper::isBusinessDetail)
                .collect(Collectors.toList());
    }

    /**
     * A detail counts as business when it has datastatus other than SOURCE and an importbatch
     * equal to the empty string. A null importbatch fails the equals check and is treated as
     * imported.
     */
    private static boolean isBusinessDetail(DynamicObject detail) {
        boolean isImportDetail = !("".equals(detail.getString(IMPORT_BATCH)));
        // Unlike the reorder, this reads datastatus as an int and narrows it to a byte before the
        // enum lookup.
        boolean isSourceDetail = DataStatusEnum.SOURCE == DataStatusEnum.getEnumByCode((byte) detail.getInt(DATA_STATUS));
        return !isSourceDetail && !isImportDetail;
    }

    /**
     * Maps each necessity value set on a dimension entry to that entry's dimension. Entries whose
     * necessity code has no enum are skipped. When two entries share a necessity, the later one
     * wins.
     */
    public static Map<DimensionNecessityEnum, DynamicObject> getDimensionNecessityMap(DynamicObject model) {
        Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDyMap = new HashMap<>(3);
        DynamicObjectCollection dimensionEntries = model.getDynamicObjectCollection(DIMENSION_ENTRY);
        for (DynamicObject dynamicObject : dimensionEntries) {
            DynamicObject dimension = dynamicObject.getDynamicObject(DIMENSION);
            DimensionNecessityEnum anEnum = DimensionNecessityEnum.getEnum(dynamicObject.getString(NECESSITY_DIM));
            if (anEnum != null) {
                dimensionNecessityEnumDyMap.put(anEnum, dimension);
            }

        }
        return dimensionNecessityEnumDyMap;
    }

    /**
     * The execution log's rule_pk is used twice: to find the business rule that holds the step and
     * to load the derivation step itself. The derivation mode then decides which entry entity and
     * field supply the source and target dimensions.
     */
    public static PADerivationRuleInfoDTO getDerivationRuleInfoByExeLogId(Long ruleExecLogId) {
        PADerivationRuleInfoDTO paDerivationRuleInfoDTO = new PADerivationRuleInfoDTO();
        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLogId, RULE_EXEC_LOG);
        Tuple<Long, String> businessRuleIdAndName = getBusinessRuleIdAndName(ruleExecLog.getLong("rule_pk"),
                ruleExecLog.getString("rule_type"));
        paDerivationRuleInfoDTO.setBusinessRuleId(businessRuleIdAndName.item1);
        paDerivationRuleInfoDTO.setBusinessRuleName(businessRuleIdAndName.item2);
        // rule_type is not checked here, so this assumes the log was written by a derivation step.
        DynamicObject derivationStep = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLog.getLong("rule_pk"), PA_DERIVATION_RULE);
        DerivationTypeEnum derivationModeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationStep.getString("derivationmode"));
        paDerivationRuleInfoDTO.setDerivationModeEnum(derivationModeEnum);
        List<DynamicObject> mtSourceDimensions;
        List<DynamicObject> mtTargetDimensions;
        List<DynamicObject> cusSourceFieldDimensions;
        List<DynamicObject> cusTargetFieldDimensions;
        DynamicObject baseDataObject;
        switch (derivationModeEnum) {
            case DERIVATION_MAPPING_TABLE:
                // In mapping-table mode, mappingmaptype is an entity object id, and that entity
                // object is stored as the source base data.
                baseDataObject = BusinessDataServiceHelper.loadSingleFromCache(derivationStep.getString("mappingmaptype"),
                        BOS_ENTITYOBJECT);
                paDerivationRuleInfoDTO.setSourceBaseData(baseDataObject);
                mtSourceDimensions = getDimensionListOfDerivationStep(derivationStep, "mt_source_entryentity", "mt_source");
                paDerivationRuleInfoDTO.setSourceDimensionList(mtSourceDimensions);
                mtTargetDimensions = getDimensionListOfDerivationStep(derivationStep, "mt_target_entryentity", "mt_target");
                paDerivationRuleInfoDTO.setTargetDimensionList(mtTargetDimensions);
                break;
            case DERIVATION_MAPPING_RELATIONSHIP:
                paDerivationRuleInfoDTO.setMappingRelationship(derivationStep.getDynamicObject("mappingrelationship"));
                cusSourceFieldDimensions = getDimensionListOfDerivationStep(derivationStep, "source_entryentity", "sourcefield");
                paDerivationRuleInfoDTO.setSourceDimensionList(cusSourceFieldDimensions);
                cusTargetFieldDimensions = getDimensionListOfDerivationStep(derivationStep, "target_entryentity", "targetfield");
                paDerivationRuleInfoDTO.setTargetDimensionList(cusTargetFieldDimensions);
                break;
            // Custom mode reads both source and target dimensions from the same entry entity,
            // using different fields.
            case DERIVATION_CUSTOM:
                cusSourceFieldDimensions = getDimensionListOfDerivationStep(derivationStep, "custom_entryentity", "sourcedim");
                paDerivationRuleInfoDTO.setSourceDimensionList(cusSourceFieldDimensions);
                cusTargetFieldDimensions = getDimensionListOfDerivationStep(derivationStep, "custom_entryentity", "targetdim");
                paDerivationRuleInfoDTO.setTargetDimensionList(cusTargetFieldDimensions);
                break;
            // Any other mode leaves only the business rule and the mode set on the DTO.
            default:

                break;
        }

        return paDerivationRuleInfoDTO;
    }

    /**
     * Collects the dimension id from each entry in entry order, loads them in one call, and
     * returns the loaded dimensions in that same order. Repeated ids yield repeated dimensions.
     */
    private static List<DynamicObject> getDimensionListOfDerivationStep(DynamicObject derivationStep,
                                                                        String entryEntityNumber,
                                                                        String dimFieldNumber) {
        Object[] dimensionIds = derivationStep.getDynamicObjectCollection(entryEntityNumber)
                .stream()
                .map(entry -> {
                    DynamicObject dimension = entry.getDynamicObject(dimFieldNumber);
                    if (dimension == null) {
                        // An entry with an empty dimension field contributes 0L, which drops out
                        // at the filter unless the cache returns a dimension for it.
                        return  0L;
                    }
                    return dimension.getLong(ID);
                })
                .toArray();
        Map<Object, DynamicObject> dimensionMap =
                PADimensionHelper.loadDimensionFromCache(dimensionIds);
        return Stream.of(dimensionIds)
                .filter(dimensionMap::containsKey)
                .map(dimensionMap::get)
                .collect(Collectors.toList());
    }


    /**
     * Like the derivation case, rule_pk both finds the business rule and loads the share step, and
     * receiverule picks the fields to copy. The send and receive conditions are copied for every
     * share type.
     */
    public static PAShareRuleInfoDTO getShareRuleInfoByExeLogId(Long ruleExecLogId) {
        PAShareRuleInfoDTO paShareRuleInfoDTO = new PAShareRuleInfoDTO();
        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLogId, RULE_EXEC_LOG);
        //需要查出规则的详情
        //先查出当前所用规则绑定的业务规则
        Tuple<Long, String> businessRuleIdAndName = getBusinessRuleIdAndName(ruleExecLog.getLong("rule_pk"),
                ruleExecLog.getString("rule_type"));
        paShareRuleInfoDTO.setBusinessRuleId(businessRuleIdAndName.item1);
        paShareRuleInfoDTO.setBusinessRuleName(businessRuleIdAndName.item2);
        DynamicObject shareStep = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLog.getLong("rule_pk"), PA_SHARE_RULE_NEW);
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(shareStep.getString("receiverule"));
        paShareRuleInfoDTO.setShareTypeEnum(shareTypeEnum);
        switch (shareTypeEnum) {
            // Factor sharing keeps the share factor and the per-receiver ratio rows.
            case SHARE_FACTOR:
                paShareRuleInfoDTO.setShareFactor(shareStep.getDynamicObject("sharefactor"));
                List<Map<String, Object>> receiveDimensionRatioMap = shareStep.getDynamicObjectCollection("savesubflexdata")
                        .stream()
                        .map(entry -> {
                            // Each savesubflexdata row holds JSON in subvalue_tag, which is parsed
                            // into a LinkedHashMap so the key order of the JSON is kept.
                            LinkedHashMap<String, Object> subValueTag = JSON.parseObject(entry.getString("subvalue_tag"), new TypeReference<LinkedHashMap<String,
                                    Object>>() {
                            });
                            return subValueTag;
                        })
                        .collect(Collectors.toList());
                paShareRuleInfoDTO.setReceiveDimensionRatioMap(receiveDimensionRatioMap);
                break;
            // Subject sharing needs only the measure, so no ratio rows are set.
            case SHARE_SUBJECT:
                paShareRuleInfoDTO.setMeasure(shareStep.getDynamicObject("measure"));
                break;
            // Fixed sharing uses the same ratio rows as factor sharing but no factor.
            case SHARE_FIXED:
                receiveDimensionRatioMap = shareStep.getDynamicObjectCollection("savesubflexdata")
                        .stream()
                        .map(entry -> {
                            LinkedHashMap<String, Object> subValueTag = JSON.parseObject(entry.getString("subvalue_tag"), new TypeReference<LinkedHashMap<String,
                                    Object>>() {
                            });
                            return subValueTag;
                        })
                        .collect(Collectors.toList());
                paShareRuleInfoDTO.setReceiveDimensionRatioMap(receiveDimensionRatioMap);
                break;
            default:

                break;
        }
        // Each send entry becomes a triple of the dimension, the combofield value and the
        // dimension value text, in entry order.
        List<ThreeTuple<DynamicObject, String, String>> sendDimensionConditions = shareStep.getDynamicObjectCollection("sendentryentity")
                .stream()
                .map(entry -> new ThreeTuple<>(entry.getDynamicObject("senddimension"), entry.getString("combofield"),
                        entry.getString("dimensionvalue")))
                .collect(Collectors.toList());
        paShareRuleInfoDTO.setSendDimensionInfos(sendDimensionConditions);
        // Receive conditions follow the same layout, taken from the receive entry fields.
        List<ThreeTuple<DynamicObject, String, String>> receiveDimensionConditions = shareStep.getDynamicObjectCollection("receiveentryentity")
                .stream()
                .map(entry -> new ThreeTuple<>(entry.getDynamicObject("receivedimension"), entry.getString("comboreceive"),
                        entry.getString("receivedimvalue")))
                .collect(Collectors.toList());
        paShareRuleInfoDTO.setReceiveDimensionInfos(receiveDimensionConditions);
        return paShareRuleInfoDTO;
    }

    /**
     * Finds the business rule whose step entry references the given step id. The step's rule type
     * selects the derivation or share reference field, and any other type throws.
     */
    private static Tuple<Long, String> getBusinessRuleIdAndName(Long businessRuleStepPkId, String ruleStepType) {
        DataReviewRuleTypeEnum dataReviewRuleTypeEnum = DataReviewRuleTypeEnum.getEnumByCode(ruleStepType);
        QFilter qfilter;
        switch (dataReviewRuleTypeEnum) {
            case DERIVATION:
                qfilter = new QFilter("stepentry.cardderivationmodel.id", "=", businessRuleStepPkId);
                break;
            case SHARE:
                qfilter = new QFilter("stepentry.cardsharemodel.id", "=", businessRuleStepPkId);
                break;
            default:
                throw new KDBizException("error DataReviewRuleTypeEnum");
        }
        DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache("pa_businessrule",
                qfilter.toArray());
        // Returns the business rule's id and name as item1 and item2, which the DTO setters above
        // read.
        return new Tuple<>(businessRule.getLong(ID), businessRule.getString("name"));
    }

    /**
     * Renders one dimension of a model row by the dimension's type. For base data and assistant
     * data it returns the referenced object's name, or "" when the row holds none.
     */
    public static String translateDataValueToDimensionValue(DynamicObject dimension, DynamicObject modelData) {
        String dimensionNumber = dimension.getString(NUMBER);

        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        switch (dimensionTypeEnum) {
            case DATABASE:
                String baseDataSourceNumber = dimension.getDynamicObject("dimensionsource").getString(NUMBER);
                DynamicObject baseData = modelData.getDynamicObject(dimensionNumber);
                // Base data from the bd_accountview source shows its fullname instead of its name.
                if (ACCOUNT_VIEW_NUMBER.equals(baseDataSourceNumber)) {
                    return baseData == null ? "" : baseData.getString(FULL_NAME);
                }
                return baseData == null ? "" : baseData.getString(NAME);
            case ASSISTANTDATA:
                DynamicObject assistantData = modelData.getDynamicObject(dimensionNumber);
                return assistantData == null ? "" : assistantData.getString(NAME);
            case DATE:
                // A new formatter is built on each call, and dates are shown to the second; a null
                // date gives "".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = modelData.getDate(dimensionNumber);
                return date == null ? "" : simpleDateFormat.format(modelData.getDate(dimensionNumber));
            case DENUMS:
                String enumValue = modelData.getString(dimensionNumber);
                DynamicObjectCollection entryEntityEnums = dimension.getDynamicObjectCollection("entryentityenums");
                // Enum dimensions show the title of the first entry whose value equals the stored
                // value, or "" when none matches.
                return entryEntityEnums.stream()
                        .filter(entry -> entry.getString("value").equals(enumValue))
                        .map(entry -> entry.getString("title"))
                        .findFirst()
                        .orElse("");
            default:
                // Any other dimension type is returned as the raw string value of the field.
                return modelData.getString(dimensionNumber);
        }
    }

}
