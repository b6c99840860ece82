/*
 * Builds the lineage graph for reviewing one analysis-model summary value, tracing it back one
 * step at a time. Each public entry point fills its own TraceModel with Node, MoreNode,
 * SourceMoreNode and TargetMoreNode objects joined by NodeEdge links, and returns the result of
 * toData. Left tracing starts from a summary node and loads the summary's ordered details through
 * DataReviewHelper. The details at the node's datestamp become detail nodes, and the preceding
 * summary step is added beside them. Derived and allocated details also pull in the summary they
 * came from, and allocations add their sibling allocations. Every node carries a NodeDataInfo
 * built from the analysis model, the detail or summary record and the rule found through the sub
 * execution log id.
 */
package kd.fi.pa.review;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAMeasureHelper;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.model.ApportionInfo;
import kd.fi.pa.review.model.MoreNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.NodeDataInfo;
import kd.fi.pa.review.model.NodeEdge;
import kd.fi.pa.review.model.NodeRuleInfo;
import kd.fi.pa.review.model.SourceMoreNode;
import kd.fi.pa.review.model.TargetMoreNode;
import kd.fi.pa.review.model.TraceModel;

/**
 * All members are static and the logger is the only field, so the class keeps no graph state
 * between calls; each public method builds its own TraceModel.
 */
public class PADataReviewBuilder {

    private static final Log logger = LogFactory.getLog(PADataReviewBuilder.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private PADataReviewBuilder() {
    }

    /**
     * Opens a review on one summary record. It creates the main summary node at the creation stamp
     * of the summary's most recent detail, adds it to a fresh TraceModel and expands it one step
     * to the left, so the returned data holds the main node plus its first upstream layer.
     */
    public static String init(Long modelId, Long summaryId, String measureNumber) {
        // 获取汇总最近一次明细的创建时间戳
        Long recentlyDetailCreateStampOfSummary = DataReviewHelper.getRecentlyDetailCreateStampOfSummary(modelId, summaryId, measureNumber);
        // The datestamp chosen here decides which details leftTrace treats as the current step.
        // createNode also loads the model and builds the node's NodeDataInfo, so a missing
        // analysis model throws KDBizException before anything is traced.
        Node node = createNode(modelId, summaryId, measureNumber, recentlyDetailCreateStampOfSummary, DataReviewBusinessTypeEnum.SUMMARY);
        // Only the starting node is flagged as main; nodes created during tracing keep the
        // default.
        node.setMain(true);
        TraceModel traceModel = new TraceModel();
        traceModel.addNode(node);
        // Unlike the public leftTrace, the starting node is already in this model, so the edges
        // pointing into it connect to a node present in the same output.
        leftTrace(traceModel, node);
        return traceModel.toData();
    }

    /**
     * 核心逻辑
     */
    public static String leftTrace(Node node) {
        // Continues tracing from a node the client already holds. The node itself is not added to
        // this TraceModel, so the returned data contains only the newly found nodes and the edges
        // that point at the given node's id.
        TraceModel traceModel = new TraceModel();
        leftTrace(traceModel, node);
        // toData is called twice, once for the log line and once for the result, on the same
        // unchanged model.
        logger.info("build ratio data" + traceModel.toData());
        return traceModel.toData();
    }

    /**
     * 核心逻辑, 按节点的明细时间戳向左追溯一步
     */
    private static void leftTrace(TraceModel traceModel, Node node) {
        // validationLeftTraceOfNode either returns true or throws. Unsupported nodes (a non-NODE
        // type, missing data or any detail business type) therefore surface as KDBizException
        // rather than as an empty result.
        boolean valid = validationLeftTraceOfNode(node);
        if (valid) {
            // The node's dataId is read as a summary id. A non-numeric dataId, modelId or detail
            // datestamp makes Long.parseLong throw NumberFormatException.
            Long summaryId = Long.parseLong(node.getDataId());
            Long modelId = Long.parseLong(node.getModelId());
            String measureNumber = node.getData().getMeasureNumber();
            List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber);
            if (CollectionUtils.isEmpty(allOrderlyDetailsOfSummaryId)) {
                // 若无任意一个明细, 将不会执行接下来的操作
                return;
            }
            // The node's detail datestamp selects one step out of the summary's ordered details;
            // lastStepDetails are the detail records of that step.
            Long currentDetailDatestamp = Long.parseLong(node.getDetailDatestamp());
            List<DynamicObject> lastStepDetails = DataReviewHelper.getDetailsByDatestamp(allOrderlyDetailsOfSummaryId, currentDetailDatestamp);
            if (CollectionUtils.isEmpty(lastStepDetails)) {
                // 若当前时间戳无任意一个明细, 将不会执行接下来的操作
                return;
            }
            // The previous summary state is found from the createstamp of only the first detail of
            // the current step. If the helper returns no details for it, no previous summary node
            // is added.
            List<DynamicObject> detailsOfLastSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfSummaryId, lastStepDetails.get(0).getLong("createstamp"));
            // Both the detail nodes and the previous summary node get edges into the current node.
            buildLeftTraceDetailNode(traceModel, node, lastStepDetails);
            buildLeftTraceSummaryNode(traceModel, node, detailsOfLastSummary);
        }
    }

    /**
     * Turns each detail of the current step into one node with an edge into the summary node, and
     * picks the node kind from the detail's datastatus. DERIVE and ALLOCATE details also trace
     * back to the summary they were produced from, and any other status yields a plain DETAIL
     * node.
     */
    private static void buildLeftTraceDetailNode(TraceModel traceModel, Node node, List<DynamicObject> lastStepDetails) {
        // 当前汇总的上一步明细
        Long modelId = Long.parseLong(node.getModelId());
        String measureNumber = node.getData().getMeasureNumber();
        // Every detail node here reuses the summary node's datestamp instead of the detail's own
        // createstamp, so all detail nodes of one step carry the same datestamp as the summary
        // they feed.
        Long currentDetailDatestamp = Long.parseLong(node.getDetailDatestamp());
        for (DynamicObject lastStepDetail : lastStepDetails) {
            // datastatus is read as an int and narrowed to byte before the enum lookup.
            DataStatusEnum dataStatusEnum = DataStatusEnum.getEnumByCode((byte) lastStepDetail.getInt("datastatus"));
            switch (dataStatusEnum) {
                case DERIVE:
                    leftTraceDeriveNode(traceModel, node, modelId, measureNumber, currentDetailDatestamp, lastStepDetail);
                    break;
                case ALLOCATE:
                    leftTraceAllocateNode(traceModel, node, modelId, measureNumber, currentDetailDatestamp, lastStepDetail);
                    break;
                default:
                    Node detailNode = createNode(modelId, lastStepDetail.getLong("id"), measureNumber, currentDetailDatestamp, DataReviewBusinessTypeEnum.DETAIL);
                    traceModel.addNode(detailNode);
                    traceModel.addEdge(new NodeEdge(detailNode.getId(), node.getId()));
            }
        }
    }

    /**
     * Adds a DERIVATION_DETAIL node for the derived record, then finds the summary the derivation
     * read from. execparentbillid names that summary, and among its details the OFF_DERIVE one
     * with the same subexeclogid marks where the value left it.
     */
    private static void leftTraceDeriveNode(TraceModel traceModel, Node node, Long modelId, String measureNumber, Long currentDetailDatestamp, DynamicObject lastStepDetail) {
        Node deriveDetailNode = createNode(modelId, lastStepDetail.getLong("id"), measureNumber, currentDetailDatestamp, DataReviewBusinessTypeEnum.DERIVATION_DETAIL);
        traceModel.addNode(deriveDetailNode);
        traceModel.addEdge(new NodeEdge(deriveDetailNode.getId(), node.getId()));
        // execparentbillid and subexeclogid together identify the derivation run; both are
        // compared as primitive longs.
        long parentIdOfDeriveDetail = lastStepDetail.getLong("execparentbillid");
        long subExecLogIdOfDerive = lastStepDetail.getLong("subexeclogid");
        // 推导源为上一步汇总，所以要继续追溯到上一步汇总的信息
        List<DynamicObject> allOrderlyDetailsOfDeriveParentId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, parentIdOfDeriveDetail, measureNumber);
        // findFirst keeps the first matching OFF_DERIVE detail in the helper's order. When none
        // matches, tracing stops after the derivation detail node and no source summary is added.
        DynamicObject offDeriveDetail = allOrderlyDetailsOfDeriveParentId.stream()
                .filter(detail -> subExecLogIdOfDerive == detail.getLong("subexeclogid")
                        && DataStatusEnum.OFF_DERIVE == DataStatusEnum.getEnumByCode(Byte.parseByte(detail.getString("datastatus"))))
                .findFirst()
                .orElse(null);
        // 生成推导的上一步汇总信息
        if (offDeriveDetail != null) {
            // The source summary's preceding step is computed relative to the OFF_DERIVE detail's
            // createstamp, not to the source summary's latest detail.
            List<DynamicObject> detailsOfParentDeriveSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfDeriveParentId, offDeriveDetail.getLong("createstamp"));
            if (!CollectionUtils.isEmpty(detailsOfParentDeriveSummary)) {
                // A '+' source node is attached only when some detail of that step neither has
                // SOURCE status nor carries an import batch.
                boolean existSourceMoreNode = isExistSourceMoreNode(detailsOfParentDeriveSummary);
                if (existSourceMoreNode) {
                    // The node is positioned at the createstamp of the first detail in that step,
                    // which a later left trace of this node reads as its datestamp.
                    Node deriveSummaryNode = createNode(modelId, parentIdOfDeriveDetail, measureNumber, detailsOfParentDeriveSummary.get(0).getLong("createstamp"), DataReviewBusinessTypeEnum.DERIVATION_SUMMARY);
                    traceModel.addNode(deriveSummaryNode);
                    traceModel.addEdge(new NodeEdge(deriveSummaryNode.getId(), deriveDetailNode.getId()));
                    SourceMoreNode deriveSourceMoreNode = createSourceMoreNode("+");
                    traceModel.addNode(deriveSourceMoreNode);
                    traceModel.addEdge(new NodeEdge(deriveSourceMoreNode.getId(), deriveSummaryNode.getId()));
                } else {
                    // In this branch the datestamp is stored as -1 and no '+' node is added.
                    Node deriveSummaryNode = createNode(modelId, parentIdOfDeriveDetail, measureNumber, -1L, DataReviewBusinessTypeEnum.DERIVATION_SUMMARY);
                    traceModel.addNode(deriveSummaryNode);
                    traceModel.addEdge(new NodeEdge(deriveSummaryNode.getId(), deriveDetailNode.getId()));
                }
            }
        }
    }

    /**
     * Works like leftTraceDeriveNode, but for allocations, with two additions. The SHARE_SUMMARY
     * node records which allocation detail led to it (the trunk). The other allocations from the
     * same run are shown beside it, one node each when there are at most two, and one collapsed
     * MoreNode otherwise.
     */
    private static void leftTraceAllocateNode(TraceModel traceModel, Node node, Long modelId, String measureNumber, Long currentDetailDatestamp, DynamicObject lastStepDetail) {
        Node allocateDetailNode = createNode(modelId, lastStepDetail.getLong("id"), measureNumber, currentDetailDatestamp, DataReviewBusinessTypeEnum.SHARE_DETAIL);
        traceModel.addNode(allocateDetailNode);
        traceModel.addEdge(new NodeEdge(allocateDetailNode.getId(), node.getId()));
        // execparentbillid names the summary the amount was allocated from. subexeclogid
        // identifies the allocation run and is matched against that summary's OFF_ALLOCATE
        // details.
        long parentIdOfShareDetail = lastStepDetail.getLong("execparentbillid");
        long subExecLogIdOfShare = lastStepDetail.getLong("subexeclogid");
        // 分摊源为上一步汇总，所以要继续追溯到上一步汇总的信息
        List<DynamicObject> allOrderlyDetailsOfShareParentId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, parentIdOfShareDetail, measureNumber);
        // If no OFF_ALLOCATE detail of the source summary matches the run, only the allocation
        // detail node is added and no siblings are looked up.
        DynamicObject offShareDetail = allOrderlyDetailsOfShareParentId.stream()
                .filter(detail -> subExecLogIdOfShare == detail.getLong("subexeclogid")
                        && DataStatusEnum.OFF_ALLOCATE == DataStatusEnum.getEnumByCode(Byte.parseByte(detail.getString("datastatus"))))
                .findFirst()
                .orElse(null);
        // 生成分摊的上一步汇总信息
        if (offShareDetail != null) {
            List<DynamicObject> detailsOfParentShareSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfShareParentId, offShareDetail.getLong("createstamp"));
            if (!CollectionUtils.isEmpty(detailsOfParentShareSummary)) {
                boolean existSourceMoreNode = isExistSourceMoreNode(detailsOfParentShareSummary);
                Node shareSummaryNode;
                if (existSourceMoreNode) {
                    shareSummaryNode = createNode(modelId, parentIdOfShareDetail, measureNumber, detailsOfParentShareSummary.get(0).getLong("createstamp"), DataReviewBusinessTypeEnum.SHARE_SUMMARY);
                    // The trunk node id and data id are stored on the summary's data.
                    // buildShareDetailsBy and buildRemoveShareDetailsBy each take a trunk id
                    // parameter and skip the matching entry.
                    shareSummaryNode.getData().setTrunkDetailNodeId(allocateDetailNode.getId());
                    shareSummaryNode.getData().setTrunkDetailDataId(allocateDetailNode.getDataId());
                    traceModel.addNode(shareSummaryNode);
                    traceModel.addEdge(new NodeEdge(shareSummaryNode.getId(), allocateDetailNode.getId()));
                    SourceMoreNode shareSourceMoreNode = createSourceMoreNode("+");
                    traceModel.addNode(shareSourceMoreNode);
                    traceModel.addEdge(new NodeEdge(shareSourceMoreNode.getId(), shareSummaryNode.getId()));
                } else {
                    shareSummaryNode = createNode(modelId, parentIdOfShareDetail, measureNumber, -1L, DataReviewBusinessTypeEnum.SHARE_SUMMARY);
                    shareSummaryNode.getData().setTrunkDetailNodeId(allocateDetailNode.getId());
                    shareSummaryNode.getData().setTrunkDetailDataId(allocateDetailNode.getDataId());
                    traceModel.addNode(shareSummaryNode);
                    traceModel.addEdge(new NodeEdge(shareSummaryNode.getId(), allocateDetailNode.getId()));
                }
                // 获取其兄弟节点
                Collection<DynamicObject> otherShareDetailsByExecLogId = DataReviewHelper.getDetailsByExecLogId(modelId, offShareDetail.getLong("execparentbillid"), offShareDetail.getLong("subexeclogid"), measureNumber, DataStatusEnum.ALLOCATE, lastStepDetail.getLong("id"));
                // The sibling query excludes the trunk detail by passing lastStepDetail's id as
                // its last argument. Zero, one or two siblings each get their own SHARE_DETAIL
                // node. Three or more collapse into one MoreNode; for example, three siblings give
                // a single node labelled with the count 3.
                if (otherShareDetailsByExecLogId.size() <= 2) {
                    for (DynamicObject shareDetail : otherShareDetailsByExecLogId) {
                        // Sibling nodes use their own createstamp, unlike the trunk detail node,
                        // which carries the traced summary's datestamp.
                        Node otherShareDetailNode = createNode(modelId, shareDetail.getLong("id"), measureNumber, shareDetail.getLong("createstamp"), DataReviewBusinessTypeEnum.SHARE_DETAIL);
                        traceModel.addNode(otherShareDetailNode);
                        // Siblings hang off the source summary node like the trunk detail, but get
                        // no edge to the summary being traced.
                        traceModel.addEdge(new NodeEdge(shareSummaryNode.getId(), otherShareDetailNode.getId()));
                        // A '+' target node marks a sibling whose receiving summary has more than
                        // one detail; a receiving summary with exactly one detail gets none.
                        boolean isExistTargetMoreNode = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, shareDetail.getLong("summaryid"), measureNumber).size() > 1;
                        if (isExistTargetMoreNode) {
                            TargetMoreNode shareDetailTargetMoreNode = createTargetMoreNode("+");
                            traceModel.addNode(shareDetailTargetMoreNode);
                            traceModel.addEdge(new NodeEdge(otherShareDetailNode.getId(), shareDetailTargetMoreNode.getId()));
                        }
                    }
                } else {
                    // Sums the siblings' measure values, counting null as zero, to show what share
                    // of the run the collapsed node holds.
                    BigDecimal otherTotalMeasureValue = otherShareDetailsByExecLogId.stream()
                        .map(detail -> {
                            BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
                            return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                        })
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                    BigDecimal percentage;
                    // Gives the collapsed siblings' percentage of the run total (trunk plus
                    // siblings), rounded half-up to two decimals. Example: siblings of 300 and a
                    // trunk of 100 give 300*100/400 = 75.00%. A zero sibling total gives 0, and a
                    // non-zero sibling total that cancels the trunk to zero gives 100.
                    if (otherTotalMeasureValue.compareTo(BigDecimal.ZERO) == 0) {
                        percentage = BigDecimal.ZERO;
                    } else {
                        BigDecimal lastStepDetailValue = lastStepDetail.getBigDecimal(measureNumber) != null ? lastStepDetail.getBigDecimal(measureNumber) : BigDecimal.ZERO;
                        BigDecimal sum = lastStepDetailValue.add(otherTotalMeasureValue);
                        if (sum.compareTo(BigDecimal.ZERO) != 0) {
                            percentage = otherTotalMeasureValue.multiply(new BigDecimal("100")).divide(sum, 2, RoundingMode.HALF_UP);
                        } else {
                            percentage = new BigDecimal("100");
                        }
                    }

                    // 创建 moreNode
                    List<Long> detailIds = otherShareDetailsByExecLogId.stream()
                        .map(detail -> detail.getLong("id"))
                        .collect(Collectors.toList());
                    // The label fills the localized count template with the number of collapsed
                    // siblings, and dataIds keeps their ids on the node for a later expansion.
                    MoreNode moreNode = createMoreNode(String.format(ResManager.loadKDString("%s个分摊", "PADataReviewBuilder_3", "fi-pa-business"), detailIds.size()), percentage.toString() + "%", detailIds);
                    traceModel.addNode(moreNode);
                    traceModel.addEdge(new NodeEdge(shareSummaryNode.getId(), moreNode.getId()));
                }
            }
        }
    }

    /**
     * Adds the summary's own previous step as a SUMMARY node with the same data id, linked into
     * the current node. Nothing is added when the helper returned no details for that step.
     */
    private static void buildLeftTraceSummaryNode(TraceModel traceModel, Node node, List<DynamicObject> detailsOfLastSummary) {
        Long summaryId = Long.parseLong(node.getDataId());
        Long modelId = Long.parseLong(node.getModelId());
        String measureNumber = node.getData().getMeasureNumber();
        // 上一步汇总
        if (!CollectionUtils.isEmpty(detailsOfLastSummary)) {
            boolean existSourceMoreNode = isExistSourceMoreNode(detailsOfLastSummary);
            if (existSourceMoreNode) {
                // The previous step is positioned at the createstamp of its first detail, which
                // becomes the datestamp a further left trace of this node reads.
                Node lastSummaryNode = createNode(modelId, summaryId, measureNumber, detailsOfLastSummary.get(0).getLong("createstamp"), DataReviewBusinessTypeEnum.SUMMARY);
                traceModel.addNode(lastSummaryNode);
                traceModel.addEdge(new NodeEdge(lastSummaryNode.getId(), node.getId()));
                SourceMoreNode summarySourceMoreNode = createSourceMoreNode("+");
                traceModel.addNode(summarySourceMoreNode);
                traceModel.addEdge(new NodeEdge(summarySourceMoreNode.getId(), lastSummaryNode.getId()));
            } else {
                Node lastSummaryNode = createNode(modelId, summaryId, measureNumber, -1L, DataReviewBusinessTypeEnum.SUMMARY);
                traceModel.addNode(lastSummaryNode);
                traceModel.addEdge(new NodeEdge(lastSummaryNode.getId(), node.getId()));
            }
        }
    }

    /**
     * Returns true when at least one detail of the step is neither SOURCE status nor imported. An
     * empty list yields false, as does a step made only of source or imported details.
     */
    private static boolean isExistSourceMoreNode(List<DynamicObject> detailsOfLastStepSummary) {
        return detailsOfLastStepSummary.stream()
                .anyMatch(
                        detail -> {
                            // Any importbatch value other than the empty string, including null,
                            // marks the detail as imported.
                            boolean isImportDetail = !"".equals(detail.getString("importbatch"));
                            boolean isSourceDetail = DataStatusEnum.SOURCE == DataStatusEnum.getEnumByCode((byte) detail.getInt("datastatus"));
                            return !isSourceDetail && !isImportDetail;
                        }
                );
    }

    /**
     * Creates the '+' node placed before a summary node. Like the other create helpers, it takes
     * its id from DB.genGlobalLongId.
     */
    private static SourceMoreNode createSourceMoreNode(String label) {
        SourceMoreNode sourceMoreNode = new SourceMoreNode();
        sourceMoreNode.setId(String.valueOf(DB.genGlobalLongId()));
        sourceMoreNode.setLabel(label);
        return sourceMoreNode;
    }

    /**
     * Creates the '+' node that follows a share detail whose receiving summary has further
     * details; the edge points from the detail to this node.
     */
    private static TargetMoreNode createTargetMoreNode(String label) {
        TargetMoreNode targetMoreNode = new TargetMoreNode();
        targetMoreNode.setId(String.valueOf(DB.genGlobalLongId()));
        targetMoreNode.setLabel(label);
        return targetMoreNode;
    }

    /**
     * Creates the collapsed node for allocation details not drawn one by one. The label is the
     * count text, percentage is the preformatted share string and dataIds holds the hidden detail
     * ids.
     */
    private static MoreNode createMoreNode(String label, String percentage, List<Long> dataIds) {
        MoreNode moreNode = new MoreNode();
        moreNode.setId(String.valueOf(DB.genGlobalLongId()));
        moreNode.setLabel(label);
        moreNode.setDataIds(dataIds);
        moreNode.setPercentage(percentage);
        return moreNode;
    }

    /**
     * Builds a graph node and its NodeDataInfo. The node id is generated, while dataId and
     * datestamp are stored as strings that leftTrace parses back with Long.parseLong.
     */
    private static Node createNode(Long modelId, Long dataId, String measureNumber, Long datestamp, DataReviewBusinessTypeEnum businessTypeEnum) {
        Node node = new Node();
        node.setId(String.valueOf(DB.genGlobalLongId()));
        node.setModelId(String.valueOf(modelId));
        node.setDataId(String.valueOf(dataId));
        node.setDetailDatestamp(String.valueOf(datestamp));
        // Each createNode call goes through the model and record lookups in createNodeDataInfo,
        // and throws KDBizException if the analysis model is missing.
        node.setData(createNodeDataInfo(modelId, dataId, datestamp, measureNumber, businessTypeEnum));
        logger.info("build ratio node" + node.toString());
        return node;
    }

    /**
     * Finds the run id shown on a source summary node. Among the details of the step after the
     * given datestamp, the last one with OFF_ALLOCATE or OFF_DERIVE status supplies its
     * subexeclogid. Any other business type, or no such detail, gives an empty string.
     */
    private static String getSubExecLogId(Long modelId, Long dataId, String measureNumber, Long datestamp, DataReviewBusinessTypeEnum businessTypeEnum) {
        if (businessTypeEnum == DataReviewBusinessTypeEnum.DERIVATION_SUMMARY || businessTypeEnum == DataReviewBusinessTypeEnum.SHARE_SUMMARY) {
            List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, dataId, measureNumber);
            List<DynamicObject> offDetails = DataReviewHelper.getDetailsOfNextStepSummary(allOrderlyDetailsOfSummaryId, datestamp)
                    .stream()
                    .filter(detail -> DataStatusEnum.OFF_ALLOCATE == DataStatusEnum.getEnumByCode(Byte.parseByte(detail.getString("datastatus")))
                            || DataStatusEnum.OFF_DERIVE == DataStatusEnum.getEnumByCode(Byte.parseByte(detail.getString("datastatus"))))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(offDetails)) {
                // When several runs took value out of the same step, the last matching detail
                // wins.
                return offDetails.get(offDetails.size() - 1).getString("subexeclogid");
            }
        }
        return "";
    }

    // =================================================== 数据加载与装配 ===================================================

    /**
     * 获取节点规则信息，只取下一步汇总的最后一条明细对应的规则
     */
    private static List<NodeRuleInfo> createNodeRulesInfo(Long modelId, Long dataId, Long datestamp, String measureNumber, DataReviewBusinessTypeEnum businessTypeEnum) {
        // A missing analysis model aborts with KDBizException naming the model id.
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business"), modelId));
        }
        // Holds at most one entry: the rule for the last detail of the next step. It stays empty
        // when there is no next step or the type is neither DERIVATION_SUMMARY nor SHARE_SUMMARY.
        List<NodeRuleInfo> nodeRuleInfos = new ArrayList<>(1);
        List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, dataId, measureNumber);
        List<DynamicObject> detailsOfNextStepSummary = DataReviewHelper.getDetailsOfNextStepSummary(allOrderlyDetailsOfSummaryId, datestamp);
        if (!CollectionUtils.isEmpty(detailsOfNextStepSummary)) {
            // Only the last detail of the next step is consulted; its subexeclogid selects the
            // derivation or share rule.
            DynamicObject detailOfNextStep = detailsOfNextStepSummary.get(detailsOfNextStepSummary.size() - 1);
            long subExecLogId = detailOfNextStep.getLong("subexeclogid");
            switch (businessTypeEnum) {
                case DERIVATION_SUMMARY:
                    PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                    DerivationTypeEnum derivationModeEnum = derivationRuleInfoDTO.getDerivationModeEnum();
                    // The title is the display name of the derivationmode combo item whose value
                    // equals the rule's mode type; with no matching item the title is empty.
                    LocaleString derivationTypeName = ((ComboProp) EntityMetadataCache.getDataEntityType("pa_derivationrule")
                            .getProperty("derivationmode"))
                            .getComboItems()
                            .stream()
                            .filter(item -> derivationModeEnum.getType().equals(item.getValue()))
                            .map(ValueMapItem::getName)
                            .findFirst()
                            .orElse(null);
                    String derivationTitle = derivationTypeName == null ? "" : derivationTypeName.toString();
                    // The detail reads as the source dimension names, an arrow, then the target
                    // dimension names, for example "Org,Product → Customer". An empty side shows
                    // the localized none text.
                    String derivationDetail = joinDimensionNameListByComma(derivationRuleInfoDTO.getSourceDimensionList())
                            + " → "
                            + joinDimensionNameListByComma(derivationRuleInfoDTO.getTargetDimensionList());
                    nodeRuleInfos.add(new NodeRuleInfo(derivationTitle, derivationDetail));
                    break;
                case SHARE_SUMMARY:
                    PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                    ShareTypeEnum shareTypeEnum = shareRuleInfoDTO.getShareTypeEnum();
                    // Does the same lookup as for derivations, against the receiverule combo of
                    // pa_sharerulenew.
                    LocaleString shareTypeName = ((ComboProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew")
                            .getProperty("receiverule"))
                            .getComboItems()
                            .stream()
                            .filter(item -> shareTypeEnum.getType().equals(item.getValue()))
                            .map(ValueMapItem::getName)
                            .findFirst()
                            .orElse(null);
                    String shareTitle = shareTypeName == null ? "" : shareTypeName.toString();
                    // Each receive dimension info is a tuple, and its item1 is the dimension
                    // object whose name is listed.
                    List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream()
                            .map(t -> t.item1)
                            .collect(Collectors.toList());
                    // Wraps the comma-joined receive dimension names in the localized receive-by
                    // template.
                    nodeRuleInfos.add(new NodeRuleInfo(shareTitle, String.format(ResManager.loadKDString("按%s接收", "PADataReviewBuilder_11", "fi-pa-business"), joinDimensionNameListByComma(new ArrayList<>(receiveDimensions)))));
                    break;
                default:
                    break;
            }
        }
        return nodeRuleInfos;
    }

    private static NodeDataInfo createNodeDataInfo(Long modelId, Long dataId, Long datestamp, String measureNumber, DataReviewBusinessTypeEnum businessTypeEnum) {
        // As in createNodeRulesInfo, the model lookup is also an existence check.
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business"), modelId));
        }
        NodeDataInfo nodeDataInfo = null;
        // Summary kinds and detail kinds use separate builders. Any other business type leaves the
        // result null, and validationLeftTraceOfNode rejects a node whose data is null.
        switch (businessTypeEnum) {
            case DERIVATION_SUMMARY:
            case SHARE_SUMMARY:
            case SUMMARY:
                nodeDataInfo = createDataInfoOfSummaryNode(anaModel, dataId, datestamp, measureNumber, businessTypeEnum);
                break;
            case DETAIL:
            case SHARE_DETAIL:
            case DERIVATION_DETAIL:
                nodeDataInfo = createDataInfoOfDetailNode(anaModel, dataId, measureNumber, businessTypeEnum);
                break;
            default:
                break;
        }
        return nodeDataInfo;
    }

    private static NodeDataInfo createDataInfoOfDetailNode(DynamicObject anaModel, Long dataId, String measureNumber, DataReviewBusinessTypeEnum businessTypeEnum) {
        DynamicObject modelData = DataReviewHelper.getDetailById(anaModel.getLong("id"), dataId, measureNumber);
        int measureScale = PAMeasureHelper.getMeasureScale(anaModel.getDynamicObject("analysis_system").getLong("id"), measureNumber);
        // The measure value is rounded half-up to the scale set for the model's analysis system.
        // For example, 12.345 at scale 2 shows as 12.35, and a null measure shows as zero at that
        // scale.
        BigDecimal measureValue = (modelData.getBigDecimal(measureNumber) != null ? modelData.getBigDecimal(measureNumber) : BigDecimal.ZERO).setScale(measureScale, RoundingMode.HALF_UP);
        NodeDataInfo nodeDataInfo = new NodeDataInfo();
        nodeDataInfo.setMeasureNumber(measureNumber);
        // The display name comes from the model's measure entries; an unknown measure number
        // yields an empty name.
        String measureName = anaModel.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> entry.getDynamicObject("measure"))
                .filter(measure -> measureNumber.equals(measure.getString("number")))
                .map(measure -> measure.getString("name"))
                .findFirst()
                .orElse("");
        nodeDataInfo.setMeasureName(measureName);
        nodeDataInfo.setMeasureValue(measureValue.toString());
        nodeDataInfo.setTypeValue(businessTypeEnum.getCode());
        nodeDataInfo.setType(ResManager.loadKDString("明细", "PADataReviewBuilder_1", "fi-pa-business"));
        // The model must define an ORG dimension and the record must hold a value for it. ACCOUNT
        // is optional, and the account field is left unset when the model has none.
        Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityMap = DataReviewHelper.getDimensionNecessityMap(anaModel);
        String orgDimensionNumber = dimensionNecessityMap.get(DimensionNecessityEnum.ORG).getString("number");
        nodeDataInfo.setOrg(modelData.getDynamicObject(orgDimensionNumber).getString("name"));
        DynamicObject accountDimension = dimensionNecessityMap.get(DimensionNecessityEnum.ACCOUNT);
        if (accountDimension != null) {
            String accountDimensionNumber = accountDimension.getString("number");
            String accountDimensionSourceNumber = accountDimension.getString("dimensionsource.number");
            DynamicObject accountDy = modelData.getDynamicObject(accountDimensionNumber);
            // Accounts sourced from bd_accountview show their fullname, and other account sources
            // show their name. A record without an account value shows an empty string.
            if ("bd_accountview".equals(accountDimensionSourceNumber)) {
                nodeDataInfo.setAccount(accountDy == null ? "" : accountDy.getString("fullname"));
            } else {
                nodeDataInfo.setAccount(accountDy == null ? "" : accountDy.getString("name"));
            }
        }
        switch (businessTypeEnum) {
            case SHARE_DETAIL:
                // For a share detail, the apportion line names the first receive dimension other
                // than the organization, with this record's value for it, plus the record's
                // percentage from getRatioValue. A rule whose only receive dimension is the
                // organization aborts with KDBizException.
                long subExecLogId = modelData.getLong("subexeclogid");
                PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream()
                        .map(t -> t.item1)
                        .collect(Collectors.toList());
                DynamicObject firstReceiveDimensionButOrg = receiveDimensions.stream()
                        .filter(dimension -> !orgDimensionNumber.equals(dimension.getString("number")))
                        .findFirst()
                        .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("当前推导业务流程不存在非组织外的源维度,模型id:%1$s,数据id:%2$s", "PADataReviewBuilder_12", "fi-pa-business"), anaModel.getLong("id"), dataId)));
                String firstReceiveDimensionName = firstReceiveDimensionButOrg.getString("name");
                String firstReceiveDimensionValue = DataReviewHelper.translateDataValueToDimensionValue(firstReceiveDimensionButOrg, modelData);
                ApportionInfo apportionInfo = new ApportionInfo(String.format("%1$s：%2$s", firstReceiveDimensionName, firstReceiveDimensionValue), getRatioValue(anaModel.getLong("id"), modelData, measureNumber));
                nodeDataInfo.setApportion(apportionInfo);
                break;
            case DERIVATION_DETAIL:
                // For a derivation detail, the apportion line uses the first target dimension
                // other than the organization. When there is none the text is empty, and no ratio
                // is shown.
                long derivationSubExecLogId = modelData.getLong("subexeclogid");
                PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(derivationSubExecLogId);
                DynamicObject firstTargetDimensionButOrg = derivationRuleInfoDTO.getTargetDimensionList()
                        .stream()
                        .filter(dimension -> !orgDimensionNumber.equals(dimension.getString("number")))
                        .findFirst()
                        .orElse(null);
                String derivationApportionDimension = "";
                if (firstTargetDimensionButOrg != null) {
                    String firstTargetDimensionName = firstTargetDimensionButOrg.getString("name");
                    String firstTargetDimensionValue = DataReviewHelper.translateDataValueToDimensionValue(firstTargetDimensionButOrg, modelData);
                    derivationApportionDimension = String.format("%1$s：%2$s", firstTargetDimensionName, firstTargetDimensionValue);
                }
                ApportionInfo derivationApportionInfo = new ApportionInfo(derivationApportionDimension, "");
                nodeDataInfo.setApportion(derivationApportionInfo);
                break;
            default:
                break;
        }
        return nodeDataInfo;
    }

    private static NodeDataInfo createDataInfoOfSummaryNode(DynamicObject anaModel, Long dataId, Long datestamp, String measureNumber, DataReviewBusinessTypeEnum businessTypeEnum) {
        // The summary's value at a datestamp is rebuilt from its details. These are the details of
        // the preceding step plus those recorded at the datestamp itself, which are inserted at
        // the front of the list.
        List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(anaModel.getLong("id"), dataId, measureNumber);
        List<DynamicObject> detailsOfLastStepSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfSummaryId, datestamp);
        List<DynamicObject> detailsByDatestamp = DataReviewHelper.getDetailsByDatestamp(allOrderlyDetailsOfSummaryId, datestamp);
        if (!CollectionUtils.isEmpty(detailsByDatestamp)) {
            detailsOfLastStepSummary.addAll(0, detailsByDatestamp);
        }
        // Organization, account and apportion values are read from the summary record itself, not
        // from its details.
        DynamicObject modelData = DataReviewHelper.getSummaryById(anaModel.getLong("id"), dataId, null);
        int measureScale = PAMeasureHelper.getMeasureScale(anaModel.getDynamicObject("analysis_system").getLong("id"), measureNumber);
        // Sums those details' measure values, counting null as zero, and rounds half-up to the
        // measure scale. For example, details of 100.004 and 50 at scale 2 give 150.00.
        BigDecimal measureValue = detailsOfLastStepSummary.stream()
                .map(detail -> {
                    BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
                    return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                })
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO)
                .setScale(measureScale, RoundingMode.HALF_UP);
        NodeDataInfo nodeDataInfo = new NodeDataInfo();
        nodeDataInfo.setMeasureNumber(measureNumber);
        String measureName = anaModel.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> entry.getDynamicObject("measure"))
                .filter(measure -> measureNumber.equals(measure.getString("number")))
                .map(measure -> measure.getString("name"))
                .findFirst()
                .orElse("");
        nodeDataInfo.setMeasureName(measureName);
        nodeDataInfo.setMeasureValue(measureValue.toString());
        nodeDataInfo.setTypeValue(businessTypeEnum.getCode());
        nodeDataInfo.setType(ResManager.loadKDString("汇总", "PADataReviewBuilder_0", "fi-pa-business"));
        Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityMap = DataReviewHelper.getDimensionNecessityMap(anaModel);
        String orgDimensionNumber = dimensionNecessityMap.get(DimensionNecessityEnum.ORG).getString("number");
        nodeDataInfo.setOrg(modelData.getDynamicObject(orgDimensionNumber).getString("name"));
        DynamicObject accountDimension = dimensionNecessityMap.get(DimensionNecessityEnum.ACCOUNT);
        if (accountDimension != null) {
            String accountDimensionNumber = accountDimension.getString("number");
            String accountDimensionSourceNumber = accountDimension.getString("dimensionsource.number");
            DynamicObject accountDy = modelData.getDynamicObject(accountDimensionNumber);
            if ("bd_accountview".equals(accountDimensionSourceNumber)) {
                nodeDataInfo.setAccount(accountDy == null ? "" : accountDy.getString("fullname"));
            } else {
                nodeDataInfo.setAccount(accountDy == null ? "" : accountDy.getString("name"));
            }
        }
        if (DataReviewBusinessTypeEnum.SHARE_SUMMARY == businessTypeEnum) {
            // Stays 0 when the summary has no next step, and the share rule is then looked up with
            // run id 0.
            long subExecLogId = 0;
            List<DynamicObject> detailsOfNextStepSummary = DataReviewHelper.getDetailsOfNextStepSummary(allOrderlyDetailsOfSummaryId, datestamp);
            if (!CollectionUtils.isEmpty(detailsOfNextStepSummary)) {
                DynamicObject detailOfNextStep = detailsOfNextStepSummary.get(detailsOfNextStepSummary.size() - 1);
                subExecLogId = detailOfNextStep.getLong("subexeclogid");
            }
            PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
            List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream()
                    .map(t -> t.item1)
                    .collect(Collectors.toList());
            // Unlike a share detail, a share summary without a non-organization receive dimension
            // gets empty apportion text instead of an exception, and it never shows a ratio.
            DynamicObject firstReceiveDimensionButOrg = receiveDimensions.stream()
                    .filter(dimension -> !orgDimensionNumber.equals(dimension.getString("number")))
                    .findFirst()
                    .orElse(null);
            String shareApportionDimension = "";
            if (firstReceiveDimensionButOrg != null) {
                String firstReceiveDimensionName = firstReceiveDimensionButOrg.getString("name");
                String firstReceiveDimensionValue = DataReviewHelper.translateDataValueToDimensionValue(firstReceiveDimensionButOrg, modelData);
                shareApportionDimension = String.format("%1$s：%2$s", firstReceiveDimensionName, firstReceiveDimensionValue);
            }
            ApportionInfo apportionInfo = new ApportionInfo(shareApportionDimension, "");
            nodeDataInfo.setApportion(apportionInfo);
        }
        // Only source summaries reached through a derivation or an allocation carry rule lines and
        // a run id; plain SUMMARY nodes have neither.
        if (DataReviewBusinessTypeEnum.DERIVATION_SUMMARY == businessTypeEnum || DataReviewBusinessTypeEnum.SHARE_SUMMARY == businessTypeEnum) {
            nodeDataInfo.setRules(createNodeRulesInfo(anaModel.getLong("id"), dataId, datestamp, measureNumber, businessTypeEnum));
            nodeDataInfo.setSubExecLogId(getSubExecLogId(anaModel.getLong("id"), dataId, measureNumber, datestamp, businessTypeEnum));
        }
        return nodeDataInfo;
    }

    /**
     * Computes this allocation detail's share of its run. It finds the source summary's
     * OFF_ALLOCATE detail for the same run, sums the run's other ALLOCATE details (excluding this
     * record) and divides. Example: this detail at 100 with siblings totalling 300 gives
     * 100*100/400 = 25.00%.
     */
    private static String getRatioValue(Long modelId, DynamicObject modelData, String measureNumber) {
        long parentIdOfShareDetail = modelData.getLong("execparentbillid");
        long subExecLogIdOfShare = modelData.getLong("subexeclogid");
        // 分摊源为上一步汇总，所以要继续追溯到上一步汇总的信息
        List<DynamicObject> allOrderlyDetailsOfShareParentId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, parentIdOfShareDetail, measureNumber);
        DynamicObject offShareDetail = allOrderlyDetailsOfShareParentId.stream()
                .filter(detail -> subExecLogIdOfShare == detail.getLong("subexeclogid")
                        && DataStatusEnum.OFF_ALLOCATE == DataStatusEnum.getEnumByCode(Byte.parseByte(detail.getString("datastatus"))))
                .findFirst()
                .orElse(null);
        // Without the matching OFF_ALLOCATE detail the siblings cannot be located, so building the
        // whole share detail node fails with KDBizException.
        if (offShareDetail == null) {
            throw new KDBizException("offShareDetail is unExist");
        }
        // 获取其兄弟节点
        Collection<DynamicObject> otherShareDetailsByExecLogId = DataReviewHelper.getDetailsByExecLogId(modelId, offShareDetail.getLong("execparentbillid"), offShareDetail.getLong("subexeclogid"), measureNumber, DataStatusEnum.ALLOCATE, modelData.getLong("id"));
        BigDecimal otherTotalMeasureValue = otherShareDetailsByExecLogId.stream()
                .map(detail -> {
                    BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
                    return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                })
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal lastStepDetailValue = modelData.getBigDecimal(measureNumber) != null ? modelData.getBigDecimal(measureNumber) : BigDecimal.ZERO;
        BigDecimal percentage;
        // A zero own value gives 0% regardless of the siblings. A non-zero value that the siblings
        // cancel to a zero total gives 100%. Otherwise the share is rounded half-up to two
        // decimals.
        if (lastStepDetailValue.compareTo(BigDecimal.ZERO) == 0) {
            percentage = BigDecimal.ZERO;
        } else {
            BigDecimal total = lastStepDetailValue.add(otherTotalMeasureValue);
            if (total.compareTo(BigDecimal.ZERO) == 0) {
                percentage = new BigDecimal("100");
            } else {
                percentage = lastStepDetailValue.multiply(new BigDecimal("100")).divide(total, 2, RoundingMode.HALF_UP);
            }

        }
        return percentage.toString() + "%";
    }

    /**
     * Joins dimension names with commas and no spaces, for example "A,B"; a null or empty list
     * yields the localized none text.
     */
    private static String joinDimensionNameListByComma(List<DynamicObject> dimensionList) {
        if (CollectionUtils.isEmpty(dimensionList)) {
            return ResManager.loadKDString("无", "PADataReviewBuilder_2", "fi-pa-business");
        }
        return dimensionList.stream()
                .map(dimension -> dimension.getString("name"))
                .collect(Collectors.joining(","));
    }


    /**
     * Checks the preconditions for left tracing: only NODE-type nodes with data and a non-detail
     * business type may be traced. It never returns false, because every rejection is thrown as a
     * KDBizException.
     */
    private static boolean validationLeftTraceOfNode(Node node) {
        DataReviewNodeTypeEnum nodeTypeEnum = DataReviewNodeTypeEnum.getEnumByCode(node.getType());
        if (DataReviewNodeTypeEnum.NODE != nodeTypeEnum) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前节点类型不支持左追溯,节点类型为 : %s", "PADataReviewBuilder_7", "fi-pa-business"), nodeTypeEnum.getCode()));
        }
        NodeDataInfo data = node.getData();
        if (data == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("节点数据信息不能为空,模型表数据id为 : %s", "PADataReviewBuilder_8", "fi-pa-business"), node.getDataId()));
        }
        // Any business type other than the three detail kinds passes.
        DataReviewBusinessTypeEnum businessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(data.getTypeValue());
        if (DataReviewBusinessTypeEnum.DETAIL == businessTypeEnum
                || DataReviewBusinessTypeEnum.DERIVATION_DETAIL == businessTypeEnum
                || DataReviewBusinessTypeEnum.SHARE_DETAIL == businessTypeEnum) {
            throw new KDBizException(String.format(ResManager.loadKDString("左追溯不支持当前节点业务类型 : %s", "PADataReviewBuilder_9", "fi-pa-business"), businessTypeEnum.getCode()));
        }
        return true;
    }

    /**
     * Expands a collapsed MoreNode under a share summary. The first id locates the allocation run,
     * and all ALLOCATE details of that run are fetched. Those listed in detailIds become
     * SHARE_DETAIL nodes under shareSummaryNodeId, and the rest are collapsed again into a new
     * MoreNode. detailIds must be non-empty, since its first element is read.
     */
    public static String buildShareDetailsBy(String shareSummaryNodeId, Long modelId, List<Long> detailIds, String measureNumber, Long trunkDetailDataId) {
        TraceModel traceModel = new TraceModel();
        DynamicObject detailById = DataReviewHelper.getDetailById(modelId, detailIds.get(0), measureNumber);
        Collection<DynamicObject> detailsByExecLogId = DataReviewHelper.getDetailsByExecLogId(modelId, detailById.getLong("execparentbillid"), detailById.getLong("subexeclogid"), measureNumber, DataStatusEnum.ALLOCATE);
        // The new nodes follow the helper's result order, not the order of detailIds; ids that do
        // not belong to the run are ignored.
        List<DynamicObject> selectedDetails = detailsByExecLogId.stream().filter(detail -> detailIds.contains(detail.getLong("id"))).collect(Collectors.toList());
        for (DynamicObject selectedDetail : selectedDetails) {
            // The trunk detail is skipped because leftTraceAllocateNode already drew it.
            // trunkDetailDataId must be non-null, since it is unboxed for this comparison.
            if (selectedDetail.getLong("id") == trunkDetailDataId) {
                continue;
            }
            Node node = createNode(modelId, selectedDetail.getLong("id"), measureNumber, selectedDetail.getLong("createstamp"), DataReviewBusinessTypeEnum.SHARE_DETAIL);
            traceModel.addNode(node);
            traceModel.addEdge(new NodeEdge(shareSummaryNodeId, node.getId()));
            // Applies the same '+' target rule as leftTraceAllocateNode: the receiving summary
            // must have more than one detail.
            boolean isExistTargetMoreNode = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, selectedDetail.getLong("summaryid"), measureNumber).size() > 1;
            if (isExistTargetMoreNode) {
                TargetMoreNode shareDetailTargetMoreNode = createTargetMoreNode("+");
                traceModel.addNode(shareDetailTargetMoreNode);
                traceModel.addEdge(new NodeEdge(node.getId(), shareDetailTargetMoreNode.getId()));
            }
        }
        List<DynamicObject> unSelectedDetails = detailsByExecLogId.stream().filter(detail -> !detailIds.contains(detail.getLong("id"))).collect(Collectors.toList());
        // When every detail of the run was selected, no MoreNode is produced.
        if (unSelectedDetails.size() != 0) {
            BigDecimal unSelectedDetailsTotalValue = unSelectedDetails.stream()
                    .map(detail -> {
                        BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
                        return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                    })
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Unlike leftTraceAllocateNode, the base here is the whole run, including the selected
            // details. Example: a run total of 1000 with 250 left unselected gives 25.00%; a zero
            // total keeps 0.00%.
            BigDecimal totalValue = detailsByExecLogId.stream()
                    .map(detail -> {
                        BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
                        return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                    })
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal percentage = new BigDecimal("0.00");
            if (totalValue.compareTo(BigDecimal.ZERO) != 0) {
                percentage = unSelectedDetailsTotalValue.multiply(new BigDecimal("100")).divide(totalValue, 2, RoundingMode.HALF_UP);
            }

            List<Long> unSelectedDetailIds = unSelectedDetails.stream().map(detail -> detail.getLong("id")).collect(Collectors.toList());
            MoreNode moreNode = createMoreNode(String.format(ResManager.loadKDString("%s个分摊", "PADataReviewBuilder_3", "fi-pa-business"), unSelectedDetails.size()), percentage.toString() + "%", unSelectedDetailIds);
            traceModel.addNode(moreNode);
            traceModel.addEdge(new NodeEdge(shareSummaryNodeId, moreNode.getId()));
        }
        return traceModel.toData();
    }

    /**
     * 根据已选节点生成数据模型
     */
    public static String buildRemoveShareDetailsBy(String parentNodeId, List<Object> oldSelectedNodeIds, Long moreNodeId, String trunkDetailNodeId) {
        // Rebuilds from ids alone the part of the graph that an earlier expansion added under
        // parentNodeId. It creates bare nodes for the previously selected ids except the trunk,
        // plus the old MoreNode, each with an edge from the parent. No data is loaded, so these
        // nodes carry only ids.
        TraceModel oldTraceModel = new TraceModel();
        for (Object oldSelectedNodeId : oldSelectedNodeIds) {
            // Each id is compared with equals against the trunk id string, and each kept id
            // becomes a node id through String.valueOf.
            if (oldSelectedNodeId.equals(trunkDetailNodeId)) {
                continue;
            }
            Node node = new Node();
            node.setId(String.valueOf(oldSelectedNodeId));
            oldTraceModel.addNode(node);
            oldTraceModel.addEdge(new NodeEdge(parentNodeId, node.getId()));
        }
        MoreNode oldMoreNode = new MoreNode();
        oldMoreNode.setId(String.valueOf(moreNodeId));
        oldTraceModel.addNode(oldMoreNode);
        oldTraceModel.addEdge(new NodeEdge(parentNodeId, oldMoreNode.getId()));
        return oldTraceModel.toData();
    }
}
