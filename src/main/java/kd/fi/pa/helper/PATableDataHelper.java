/*
 * Follows the link between detail rows and summary rows through the detail's summaryid field, in
 * both directions. One method finds the summary ids for given details; the other finds, for given
 * summary ids, their contributing detail ids. Both query the detail entity only.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.ModelTableSummaryDetailMappingDTO;

/**
 * 模型汇总表与明细表数据的对应关系(明细的summaryid)
 */
public final class PATableDataHelper {

    private PATableDataHelper() {
    }

    /**
     * 明细数据汇总到的汇总数据id，不含未汇总的明细
     */
    public static List<Long> querySummaryIdByDetails(String detailEntityNumber, Long[] detailIds) {
        List<Long> summaryIds = new ArrayList<>(detailIds.length);
        // A summaryid of 0 marks an unsummarized detail, so those rows are filtered out.
        QFilter filter = new QFilter("id", "in", detailIds).and("summaryid", "!=", 0L);
        for (DynamicObject detail : QueryServiceHelper.query(detailEntityNumber, "summaryid", filter.toArray())) {
            Long summaryId = detail.getLong("summaryid");
            // The contains check keeps each summary id once, in query order: details pointing to
            // 5, 5, 8 give [5, 8].
            if (!summaryIds.contains(summaryId)) {
                summaryIds.add(summaryId);
            }
        }
        return summaryIds;
    }

    /**
     * 汇总数据及汇总到它的明细，明细按创建先后排列
     *
     * @param includeOffData 是否包含已冲销的明细
     */
    public static List<ModelTableSummaryDetailMappingDTO> queryModelTableSummaryDetailMappings(String detailEntityNumber,
                                                                                             boolean includeOffData, Long[] summaryIds) {
        QFilter filter = new QFilter("summaryid", "in", summaryIds);
        if (!includeOffData) {
            // When off data is excluded, only details with offstatus 0 (not written off) are kept.
            filter.and("offstatus", "=", 0);
        }
        Map<Long, List<Long>> summaryDetailMap = new LinkedHashMap<>(summaryIds.length);
        // Details are sorted by createstamp and then id, so equal stamps keep a stable order. The
        // LinkedHashMap orders summaries by their first detail, not by the summaryIds array, and
        // summary ids with no matching detail are absent from the result.
        for (DynamicObject detail : QueryServiceHelper.query(detailEntityNumber, "id,summaryid", filter.toArray(), "createstamp,id")) {
            summaryDetailMap.computeIfAbsent(detail.getLong("summaryid"), k -> new ArrayList<>()).add(detail.getLong("id"));
        }
        List<ModelTableSummaryDetailMappingDTO> mappings = new ArrayList<>(summaryDetailMap.size());
        summaryDetailMap.forEach((summaryId, detailIds) -> mappings.add(new ModelTableSummaryDetailMappingDTO(summaryId, detailIds)));
        return mappings;
    }
}
