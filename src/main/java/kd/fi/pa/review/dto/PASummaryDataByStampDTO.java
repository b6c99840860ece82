/*
 * Describes one summary record of an analysis model, seen at one date stamp, and produces its
 * display values for review. The constructor fixes four keys: model id, summary id, measure number
 * and date stamp. The summary, its details for that stamp, the analysis model and the
 * dimension-necessity map are each loaded lazily on first access through helper calls and then
 * cached. getMeasureNameAndValue and getNecessaryDimensionNameAndValue build their results from
 * these cached values. Setting a key after a value has been cached does not clear the cache, so
 * keys should be final before the first getter that loads data.
 */
package kd.fi.pa.review.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PAMeasureHelper;
import kd.fi.pa.review.DataReviewHelper;

/**
 * 汇总数据
 */
public class PASummaryDataByStampDTO {
    /** 分析模型ID*/
    private Long modelId;
    /** 汇总数据ID*/
    private Long summaryId;
    /** 指标编码*/
    private String measureNumber;
    /** 时间戳*/
    private Long dateStamp;
    /** 汇总数据*/
    private DynamicObject summary;
    /** 详细数据*/
    private List<DynamicObject> detailsOfSummaryByCurrentDateStamp;

    /** 分析模型*/
    private DynamicObject anaModel;

    /** 维度必要性与维度的映射*/
    private Map<DimensionNecessityEnum,DynamicObject> dimensionNecessityMap;

    /**
     * Only the four keys are set here; nothing is loaded until a getter needs it.
     */
    public PASummaryDataByStampDTO(Long modelId,Long summaryId,String measureNumber,Long dateStamp){
        this.modelId = modelId;
        this.summaryId = summaryId;
        this.measureNumber = measureNumber;
        this.dateStamp = dateStamp;
    }

    /**
     * 获取指标信息
     * @return Tuple<指标名称,指标值>
     */
    public Tuple<String,String> getMeasureNameAndValue() {
        DynamicObject anaModel = getAnaModel();
        // Finds the name of the first measure entry whose number equals measureNumber, falling
        // back to an empty string when no entry matches.
        String measureName = anaModel.getDynamicObjectCollection("measure_entry")
                .stream()
                .filter(measureEntry -> measureEntry.getDynamicObject("measure").getString("number").equals(measureNumber))
                .map(measureEntry -> measureEntry.getDynamicObject("measure").getString("name"))
                .findFirst()
                .orElse("");
        int measureScale = PAMeasureHelper.getMeasureScale(anaModel.getDynamicObject("analysis_system").getLong("id"), measureNumber);
        // Sums the measure column over all details for this stamp; with no details the sum is
        // zero. It is rounded half up to the measure's scale, so 1.005 plus 2.1 at scale 2 gives
        // 3.105, then 3.11.
        BigDecimal measureValue = getDetailsOfSummaryByCurrentDateStamp()
                .stream()
                .map(detail -> detail.getBigDecimal(measureNumber))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO)
                .setScale(measureScale, BigDecimal.ROUND_HALF_UP);

        return new Tuple<>(measureName,measureValue.toString());
    }

    /**
     * 获取必选维度名称与维度值
     * @param dimensionNecessityEnum 枚举
     * @return Tuple<维度名称,维度值>
     */
    public Tuple<String,String> getNecessaryDimensionNameAndValue(DimensionNecessityEnum dimensionNecessityEnum){
        // Returns null, not an empty tuple, when the model has no dimension for the given
        // necessity.
        DynamicObject dimension = getDimensionNecessityMap().get(dimensionNecessityEnum);
        if(dimension == null){return null;}
        DynamicObject summary = getSummary();
        return new Tuple<>(
                dimension.getString("name"),
                DataReviewHelper.translateDataValueToDimensionValue(dimension,summary)
        );
    }

    public Long getModelId() {
        return modelId;
    }
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
    public Long getSummaryId() {
        return summaryId;
    }
    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }
    public String getMeasureNumber() {
        return measureNumber;
    }
    public void setMeasureNumber(String measureNumber) {
        this.measureNumber = measureNumber;
    }
    public Long getDateStamp() {
        return dateStamp;
    }
    public void setDateStamp(Long dateStamp) {
        this.dateStamp = dateStamp;
    }

    /**
     * Loaded once per instance; a later setSummaryId or setMeasureNumber leaves the cached summary
     * tied to the old keys.
     */
    public DynamicObject getSummary() {
        if(summary == null){
            summary = DataReviewHelper.getSummaryById(modelId,summaryId,measureNumber);
        }
        return summary;
    }

    public List<DynamicObject> getDetailsOfSummaryByCurrentDateStamp() {
        // The test is for empty, not just null, so when the helpers return no details, the fetch
        // runs again on every call.
        if(CollectionUtils.isEmpty(detailsOfSummaryByCurrentDateStamp)){
            List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber);
            // The result lists the details that match the stamp first, followed by those from the
            // last-step summary.
            detailsOfSummaryByCurrentDateStamp = new ArrayList<>(4);
            List<DynamicObject> detailsByDatestamp = DataReviewHelper.getDetailsByDatestamp(allOrderlyDetailsOfSummaryId,dateStamp);
            if (!CollectionUtils.isEmpty(detailsByDatestamp)){
                detailsOfSummaryByCurrentDateStamp.addAll(detailsByDatestamp);
            }
            detailsOfSummaryByCurrentDateStamp.addAll(DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfSummaryId, dateStamp));
        }
        return detailsOfSummaryByCurrentDateStamp;
    }

    /**
     * Goes through the helper's cache, and the result is also kept here, so repeated calls do not
     * reload it.
     */
    public DynamicObject getAnaModel() {
        if(anaModel == null){
            anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(getModelId());
        }
        return anaModel;
    }

    public Map<DimensionNecessityEnum, DynamicObject> getDimensionNecessityMap() {
        // Built from the analysis model; an empty map, like an empty detail list, triggers a
        // rebuild on every call.
        if(CollectionUtils.isEmpty(dimensionNecessityMap)){
            dimensionNecessityMap = DataReviewHelper.getDimensionNecessityMap(getAnaModel());
        }
        return dimensionNecessityMap;
    }
}
