/*
 * Pairs one summary row id with the ids of the detail rows aggregated into it. Both are fixed at
 * construction, and the list is kept as the same reference that was passed in.
 */
package kd.fi.pa.dto;

import java.util.List;

/**
 * 一条汇总数据及汇总到它的明细
 */
public class ModelTableSummaryDetailMappingDTO {

    private final Long summaryId;
    private final List<Long> detailIds;

    public ModelTableSummaryDetailMappingDTO(Long summaryId, List<Long> detailIds) {
        this.summaryId = summaryId;
        this.detailIds = detailIds;
    }

    public Long getSummaryId() {
        return summaryId;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }
}
