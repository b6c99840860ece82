/*
 * Holds one allocation rule's settings in memory for the engine. createModel(Long) reads the rule
 * record from the pa_sharerulenew cache and its analysis model from pa_analysismodel, then copies
 * each property into a new AllocationRule. It also settles two derived values: the multi-org share
 * mode, read from the record or computed when absent, and the set of related group dimension
 * numbers. The second depends on the first, so the share mode must be set before
 * processRelatedGroupDims runs.
 */
package kd.fi.pa.engine.model;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.engine.helper.PAAllocationHelper;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 分摊规则
 *
 */
public class AllocationRule extends AbstractRule {
    private static final long serialVersionUID = 4988887102471839926L;
    private Long id;
    private String number;
    private String name;
    /**
     * Analysis model record loaded through the rule's analysismodel_id; it supplies the org
     * dimension number when the share mode or the group dimensions are derived.
     */
    private DynamicObject analysisModel;
    /**
     * 取数指标 mulbasedatafield
     */
    private DynamicObjectCollection measureEntry;
    /**
     * 发送方分录 sendentryentity
     */
    private DynamicObjectCollection senderEntry;
    /**
     * 分摊比例 sendrate
     */
    private BigDecimal sendRate;
    /**
     * 分摊方式 receiverule
     */
    private String shareType;
    /**
     * 尾差处理类型 taildifferencetype
     */
    private String tailDifferenceType;
    /**
     * 科目过滤 accountfilter_tag
     */
    private String accountFilter;
    /**
     * 限额方式 limittype
     */
    private String limitType;
    /**
     * 指标 measure
     */
    private DynamicObject measure;
    /**
     * 份额系数 sharefactor
     */
    private DynamicObject shareFactor;
    /**
     * 多组织分摊 multiorgshare
     */
    private MultiOrgShareEnum multiOrgShare;
    /**
     * 相关分组维度标识集合
     */
    private Set<String> relatedGroupDimNums;
    /**
     * 生成分摊金额标识 addshareflag
     */
    private boolean addShareFlag;
    /**
     * 相关分组维度 relatedgroupdim
     */
    private DynamicObjectCollection relatedGroupDim;
    /**
     * 接收方信息 receiveentryentity
     */
    private DynamicObjectCollection receiverEntry;
    /**
     * 接收方明细信息 savesubflexdata
     */
    private DynamicObjectCollection receiverDetailEntry;
    /**
     * 接收方限额信息 savesublimit
     */
    private DynamicObjectCollection receiverLimitEntry;
    /**
     * 标识分录 flagentryentity
     */
    private DynamicObjectCollection flagEntry;

    /**
     * Builds and returns a new rule instead of filling this one, so callers must use the return
     * value. Both records are read through loadSingleFromCache.
     */
    @Override
    public AllocationRule createModel(Long id) {
        AllocationRule rule = new AllocationRule();

        // 分摊规则
        DynamicObject allocationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_sharerulenew");
        // 分析模型
        long analysisModelId = allocationRuleDy.getLong("analysismodel_id");
        // The model id is read from the rule record, so the rule has to be loaded first.
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");

        rule.setId(id);
        rule.setNumber(allocationRuleDy.getString("number"));
        rule.setName(allocationRuleDy.getString("name"));
        rule.setAnalysisModel(analysisModelDy);

        rule.setMeasureEntry(allocationRuleDy.getDynamicObjectCollection("mulbasedatafield"));
        rule.setSenderEntry(allocationRuleDy.getDynamicObjectCollection("sendentryentity"));
        // sendrate is read as a BigDecimal, and no range is enforced here.
        rule.setSendRate(allocationRuleDy.getBigDecimal("sendrate"));
        rule.setShareType(allocationRuleDy.getString("receiverule"));
        rule.setTailDifferenceType(allocationRuleDy.getString("taildifferencetype"));
        rule.setLimitType(allocationRuleDy.getString("limittype"));
        rule.setAccountFilter(allocationRuleDy.getString("accountfilter_tag"));
        rule.setMeasure(allocationRuleDy.getDynamicObject("measure"));
        rule.setShareFactor(allocationRuleDy.getDynamicObject("sharefactor"));
        rule.setRelatedGroupDim(allocationRuleDy.getDynamicObjectCollection("relatedgroupdim"));
        rule.setAddShareFlag(allocationRuleDy.getBoolean("addshareflag"));
        rule.setReceiverEntry(allocationRuleDy.getDynamicObjectCollection("receiveentryentity"));
        rule.setReceiverDetailEntry(allocationRuleDy.getDynamicObjectCollection("savesubflexdata"));
        rule.setReceiverLimitEntry(allocationRuleDy.getDynamicObjectCollection("savesublimit"));
        rule.setFlagEntry(allocationRuleDy.getDynamicObjectCollection("flagentryentity"));

        // A null from getEnum means the stored value names no share mode; the mode is then
        // computed by PARuleHelper from the rule id and the model's org dimension number.
        MultiOrgShareEnum multiOrgShareEnum = MultiOrgShareEnum.getEnum(allocationRuleDy.getString("multiorgshare"));
        if (multiOrgShareEnum == null) {
            // multiorgshare字段可能为空，此时根据规则计算
            String orgDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModelDy);
            rule.setMultiOrgShare(PARuleHelper.computeAllocationMultiOrgShare(id, orgDimNum));
        } else {
            rule.setMultiOrgShare(multiOrgShareEnum);
        }

        // Runs after setMultiOrgShare because it reads the resolved share mode; the result can
        // hold one more number than relatedGroupDim, namely the org dimension.
        Set<String> groupDimSet = processRelatedGroupDims(rule.getShareType(),
                rule.getRelatedGroupDim(), rule.getMultiOrgShare(), analysisModelDy);
        rule.setRelatedGroupDimNums(groupDimSet);

        return rule;
    }

    /**
     * Returns the related dimension numbers in entry order without duplicates, adding the analysis
     * model's org dimension only for the SHARE_SUBJECT share type with multi-org share NO.
     * Example: entries A, B, A with SHARE_SUBJECT, NO and org dimension org give {A, B, org}; with
     * any other share type the result is {A, B}.
     */
    private Set<String> processRelatedGroupDims(String shareType,
                                                DynamicObjectCollection relatedGroupDim,
                                                MultiOrgShareEnum multiOrgShare,
                                                DynamicObject analysisModel) {
        // The LinkedHashSet drops duplicate numbers that the helper keeps; a null collection
        // yields an empty set.
        Set<String> groupDimNums = new LinkedHashSet<>(PAAllocationHelper.parseRelatedGroupDimNums(relatedGroupDim));
        if (ShareTypeEnum.SHARE_SUBJECT.getType().equals(shareType)) {
            if (MultiOrgShareEnum.NO == multiOrgShare) {
                String orgDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModel);
                // Without an org dimension number this case cannot be filled in, so the whole
                // createModel call fails.
                if (StringUtils.isEmpty(orgDimNum)) {
                    throw new KDBizException("orgDim is null");
                }
                // An org dimension already listed in the entries leaves the set unchanged.
                groupDimNums.add(orgDimNum);
            }
        }

        return groupDimNums;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public DynamicObjectCollection getSenderEntry() {
        return senderEntry;
    }

    public DynamicObjectCollection getMeasureEntry() {
        return measureEntry;
    }

    public void setMeasureEntry(DynamicObjectCollection measureEntry) {
        this.measureEntry = measureEntry;
    }

    public void setSenderEntry(DynamicObjectCollection senderEntry) {
        this.senderEntry = senderEntry;
    }

    public BigDecimal getSendRate() {
        return sendRate;
    }

    public void setSendRate(BigDecimal sendRate) {
        this.sendRate = sendRate;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public String getTailDifferenceType() {
        return tailDifferenceType;
    }

    public void setTailDifferenceType(String tailDifferenceType) {
        this.tailDifferenceType = tailDifferenceType;
    }

    public String getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(String accountFilter) {
        this.accountFilter = accountFilter;
    }

    public String getLimitType() {
        return limitType;
    }

    public void setLimitType(String limitType) {
        this.limitType = limitType;
    }

    public DynamicObject getMeasure() {
        return measure;
    }

    public void setMeasure(DynamicObject measure) {
        this.measure = measure;
    }

    public DynamicObject getShareFactor() {
        return shareFactor;
    }

    public void setShareFactor(DynamicObject shareFactor) {
        this.shareFactor = shareFactor;
    }

    /**
     * Raw entries as loaded; they lack the org dimension that processRelatedGroupDims may add
     * unless an entry names it.
     */
    public DynamicObjectCollection getRelatedGroupDim() {
        return relatedGroupDim;
    }

    public void setRelatedGroupDim(DynamicObjectCollection relatedGroupDim) {
        this.relatedGroupDim = relatedGroupDim;
    }

    public MultiOrgShareEnum getMultiOrgShare() {
        return multiOrgShare;
    }

    public void setMultiOrgShare(MultiOrgShareEnum multiOrgShare) {
        this.multiOrgShare = multiOrgShare;
    }

    /**
     * Set built by createModel; the setter stores whatever set it is given, as is.
     */
    public Set<String> getRelatedGroupDimNums() {
        return relatedGroupDimNums;
    }

    public void setRelatedGroupDimNums(Set<String> relatedGroupDimNums) {
        this.relatedGroupDimNums = relatedGroupDimNums;
    }

    public boolean isAddShareFlag() {
        return addShareFlag;
    }

    public void setAddShareFlag(boolean addShareFlag) {
        this.addShareFlag = addShareFlag;
    }

    public DynamicObjectCollection getReceiverEntry() {
        return receiverEntry;
    }

    public void setReceiverEntry(DynamicObjectCollection receiverEntry) {
        this.receiverEntry = receiverEntry;
    }

    public DynamicObjectCollection getReceiverDetailEntry() {
        return receiverDetailEntry;
    }

    public void setReceiverDetailEntry(DynamicObjectCollection receiverDetailEntry) {
        this.receiverDetailEntry = receiverDetailEntry;
    }

    public DynamicObjectCollection getReceiverLimitEntry() {
        return receiverLimitEntry;
    }

    public void setReceiverLimitEntry(DynamicObjectCollection receiverLimitEntry) {
        this.receiverLimitEntry = receiverLimitEntry;
    }

    public DynamicObjectCollection getFlagEntry() {
        return flagEntry;
    }

    public void setFlagEntry(DynamicObjectCollection flagEntry) {
        this.flagEntry = flagEntry;
    }
}
