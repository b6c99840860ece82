/*
 * Groups saved detail rows by period and, for each period, runs the summary calculation service
 * once over the distinct organizations found in that period. The model config is built once and
 * shared across every per-period run. Each run gets its own log config carrying that period and
 * its org list.
 */
package kd.fi.pa.handle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.SummaryCalculateAlgoXService;

/**
 * 明细数据累计整合：按明细数据的期间分组，以其组织运行汇总计算(SummaryCalculateAlgoXService)
 */
public class PADataSummaryHandler implements IDataSummaryHandler {

    private static final Log logger = LogFactory.getLog(PADataSummaryHandler.class);

    @Override
    public void summary(List<DynamicObject> details, Long analysisModelId) {
        AnalysisModelConfigDTO modelConfigDTO = new AnalysisModelConfigDTO(analysisModelId);
        String orgDimNumber = modelConfigDTO.getOrgDimNumber();
        String periodDimNumber = modelConfigDTO.getPeriodDimNumber();
        // 期间 -> 组织
        Map<Long, ArrayList<Long>> periodOrgMap = new LinkedHashMap<>(4);
        for (DynamicObject detail : details) {
            // Keys come from the "<dim>_id" fields of the model's period and org dimensions. The
            // LinkedHashMap keeps periods in first-seen order: details (P1,O1), (P2,O1), (P1,O2)
            // give P1->[O1,O2] and P2->[O1].
            ArrayList<Long> orgIds = periodOrgMap.computeIfAbsent(detail.getLong(periodDimNumber + "_id"), k -> new ArrayList<>(4));
            Long orgId = detail.getLong(orgDimNumber + "_id");
            // The contains check keeps each org once per period; it is a linear scan of that
            // period's list.
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        String taskName = ResManager.loadKDString("盈利能力分析-明细数据累计整合", "PADataSummaryHandler_0", "fi-pa-business");
        for (Map.Entry<Long, ArrayList<Long>> periodOrgs : periodOrgMap.entrySet()) {
            logger.info(String.format("[FI-PA] DataSummary model:%s period:%s orgs:%s", analysisModelId, periodOrgs.getKey(), periodOrgs.getValue()));
            LogConfigDTO logConfigDTO = new LogConfigDTO(null);
            logConfigDTO.setOrgIds(periodOrgs.getValue());
            logConfigDTO.setPeriod(periodOrgs.getKey());
            ConfigDTOManager configDTOManager = new ConfigDTOManager()
                    .putConfig(ConfigDTOEnum.MODEL, modelConfigDTO)
                    .putConfig(ConfigDTOEnum.LOG, logConfigDTO);
            // There is one service call per period, so N distinct periods mean N sequential
            // summary runs. An empty details list yields no run at all.
            new SummaryCalculateAlgoXService().execute(configDTOManager, "pa_data_summary", taskName);
        }
    }
}
